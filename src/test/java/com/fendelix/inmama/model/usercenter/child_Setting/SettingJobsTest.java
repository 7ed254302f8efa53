/*
 * Tests the settings screen, which is UserChildActivity opened with flag 1, covering the cache row
 * and its clearing, the about screen, logout and password change with its checks and server
 * errors. A given cache size is set up by writing a file of that length into FileCache's
 * directory. Rows are read by building views from the list adapter. Logout and password results
 * are checked through the stored preferences from prefs() and through the Controller's session.
 */
package com.fendelix.inmama.model.usercenter.child_Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.StartActivity;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.model.usercenter.Other_Info_Activity;
import com.fendelix.inmama.model.usercenter.PeopleTestCase;
import com.fendelix.inmama.model.usercenter.UserChildActivity;
import com.fendelix.inmama.util.image.FileCache;

/** Settings reached from the own profile: cache, about, log out, password. */
public class SettingJobsTest extends PeopleTestCase {

	/** Own profile → 设置, with the list loaded. */
	private static UserChildActivity settings() {
		// An intent without extras opens the own profile. The settings entry becomes visible only
		// after loading, hence the wait.
		Other_Info_Activity profile = Robolectric.buildActivity(Other_Info_Activity.class).setup().get();
		View setting = profile.findViewById(R.id.group_infyout_Setting);
		waitFor(() -> setting.getVisibility() == View.VISIBLE);
		setting.performClick();
		Intent intent = started(profile, UserChildActivity.class);
		// Flag 1 is what the profile sends to open the settings content.
		assertEquals(1, intent.getIntExtra("flag", 0));
		return settings(intent);
	}

	/**
	 * Opens settings straight from an intent, with no login needed first.
	 */
	private static UserChildActivity settings(Intent intent) {
		UserChildActivity child = Robolectric.buildActivity(UserChildActivity.class, intent).setup().get();
		waitFor(() -> list(child).getAdapter() != null);
		return child;
	}

	private static ListView list(UserChildActivity child) {
		return (ListView) child.findViewById(R.id.content_setting_listview);
	}

	private static String cacheSize(UserChildActivity child) {
		// Row 1 is the cache row; row 0 opens the password change and row 2 the about screen.
		View row = list(child).getAdapter().getView(1, null, list(child));
		return ((TextView) row.findViewById(R.id.content_setting_item_value)).getText().toString();
	}

	private static File cacheFile(long bytes) throws Exception {
		// Every call writes the same file name, so a later call replaces the earlier size rather
		// than adding to it.
		File file = new File(new FileCache(RuntimeEnvironment.getApplication()).getCacheDir(), "cached");
		RandomAccessFile f = new RandomAccessFile(file, "rw");
		// setLength gives the file its size without writing any data.
		f.setLength(bytes);
		f.close();
		return file;
	}

	@Test
	public void settingsListCleanCacheAndAbout() throws Exception {
		login(register("设置妈", PASSWORD), PASSWORD);
		// 1300000 bytes over 1048576 is 1.2398, shown as 1.24M.
		File cached = cacheFile(1300000);
		UserChildActivity child = settings();
		assertEquals(3, list(child).getAdapter().getCount());
		assertEquals("1.24M", cacheSize(child));

		list(child).performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_clean_cache_confirm_btn).performClick();
		// After the confirm the size reads 0.0M and the file is gone.
		waitFor(() -> cacheSize(child).equals("0.0M"));
		assertFalse(cached.exists());

		list(child).performItemClick(null, 2, 2);
		Setting_AboutActivity about = next(child, Setting_AboutActivity.class);
		assertEquals("V1.0", ((TextView) about.findViewById(R.id.dialog_setting_about_text1)).getText().toString());
	}

	@Test
	public void cacheSizeIsRoundedToTwoPlacesAndUnderOneMegabyteIsZero() throws Exception {
		Intent intent = new Intent().putExtra("flag", 1);
		// 2621440 is 2.5 times 1048576, shown as 2.5M and not 2.50M.
		cacheFile(2621440);
		assertEquals("2.5M", cacheSize(settings(intent)));
		// 1037000 is below 1048576, and the row shows 0.0M rather than 0.99M.
		cacheFile(1037000);
		assertEquals("0.0M", cacheSize(settings(intent)));
	}

	@Test
	public void logOutForgetsTheLoginAndRestartsAtTheLauncher() throws Exception {
		String me = register("退出妈", PASSWORD);
		login(me, PASSWORD);
		// Login stores four entries; after logout only the username is left.
		assertEquals(4, prefs().getAll().size());
		UserChildActivity child = settings();
		child.findViewById(R.id.btn_loginOut).performClick();

		assertEquals("{username=" + me + "}", prefs().getAll().toString());
		// A request through the app's own Controller now gets a 401, so the session was dropped
		// too.
		assertEquals(401, Controller.getInstance().execute(new Request(Request.Method.GET, "/userinfo"), null).code);
		Intent restart = started(child, StartActivity.class);
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(child.isFinishing());
	}

	@Test
	public void changePasswordChecksEachFieldThenTheNextLoginTakesTheNewOne() {
		login(register("改密妈", PASSWORD), PASSWORD);
		UserChildActivity child = settings();
		list(child).performItemClick(null, 0, 0);
		Setting_ChangePasswordActivity change = next(child, Setting_ChangePasswordActivity.class);
		// Each case lists the old, new and repeated password and the expected toast. The cases run
		// in the order the checks are expected to apply.
		String[][] cases = { { "", "", "", "旧密码不能为空" }, { "wrong", "", "", "旧密码错误" }, { PASSWORD, "", "", "新密码不能为空" },
				{ PASSWORD, "newpass", "", "请再次输入新密码" }, { PASSWORD, "newpass", "other", "两次密码不一致" } };
		for (String[] c : cases) {
			fill(change, c[0], c[1], c[2]);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		fill(change, PASSWORD, "newpass", "newpass");
		waitFor(() -> "修改密码成功".equals(ShadowToast.getTextOfLatestToast()));
		// A successful change also updates the stored password.
		assertEquals("newpass", prefs().getString("password", ""));
		started(change, StartActivity.class);
		// executeLogin is expected to use the stored password. The new one gets 200; with the old
		// one put back it gets 400, so the server took the change.
		assertEquals(200, executeLogin());
		prefs().edit().putString("password", PASSWORD).commit();
		assertEquals(400, executeLogin());
	}

	private static void fill(Setting_ChangePasswordActivity change, String old, String pw, String again) {
		((EditText) change.findViewById(R.id.changePassword_ald_password)).setText(old);
		((EditText) change.findViewById(R.id.changePassword_new_password)).setText(pw);
		((EditText) change.findViewById(R.id.changePassword_new_password_algin)).setText(again);
		change.findViewById(R.id.dialog_setting_changePassword_Button).performClick();
	}

	@Test
	public void passwordNeedsALoginAndAnswers400And401() {
		// Without a login, the password row shows the no-login toast and starts nothing.
		UserChildActivity child = settings(new Intent().putExtra("flag", 1));
		list(child).performItemClick(null, 0, 0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.common_no_login), ShadowToast.getTextOfLatestToast());
		assertNull(next(child));

		String me = register("失败妈", PASSWORD);
		login(me, PASSWORD);
		Setting_ChangePasswordActivity change = Robolectric.buildActivity(Setting_ChangePasswordActivity.class).setup().get();
		// the password was changed elsewhere: the stored one no longer matches on the server
		json("PUT", "/userpassword", "token", token(me), "oldpwd", PASSWORD, "newpwd", "elsewhere");
		fill(change, PASSWORD, "newpass", "newpass");
		waitFor(() -> "密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(PASSWORD, prefs().getString("password", ""));

		// With the session cleared the server answers 401, shown as 未登录，无执行权限.
		Controller.getInstance().clear();
		change = Robolectric.buildActivity(Setting_ChangePasswordActivity.class).setup().get();
		fill(change, PASSWORD, "newpass", "newpass");
		waitFor(() -> "未登录，无执行权限".equals(ShadowToast.getTextOfLatestToast()));

		// no answer at all: the dialog closes and the change is reported failed
		server.down("/userpassword");
		change = Robolectric.buildActivity(Setting_ChangePasswordActivity.class).setup().get();
		fill(change, PASSWORD, "newpass", "newpass");
		waitFor(() -> "密码修改失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
