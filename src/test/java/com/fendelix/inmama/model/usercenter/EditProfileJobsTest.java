/*
 * Tests profile editing against a running backend: each test registers and logs in a user, walks
 * from the own profile to the edit screen, and waits for fields to show the server's answer before
 * it asserts. editScreen opens the profile and then the edit screen. type opens one field's editor
 * from the intent the edit screen started and saves it. pickAvatar stands in for the photo picker
 * by writing a PNG where the picker was asked to put its crop. The screens are built as separate
 * activities, so the test hands each result back with receiveResult. Failures are forced with
 * server.down and Controller.clear.
 */
package com.fendelix.inmama.model.usercenter;

import static com.fendelix.inmama.model.usercenter.ProfileJobsTest.open;
import static com.fendelix.inmama.model.usercenter.ProfileJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.model.usercenter.child_InfoEdit.Setting_Update_State;
import com.fendelix.inmama.model.usercenter.child_InfoEdit.Setting_Update_Userinfo;

/** Profile editing (nickname, signature, state) and the avatar from the own profile; the profile requests' 400 and 401. */
public class EditProfileJobsTest extends PeopleTestCase {

	/** Own profile → 修改资料 → the edit screen, loaded. */
	private static UserChildActivity editScreen(String nickName) {
		// A bare intent carries no talkerId, and the tests use it to open the own profile; open
		// waits until the pager holds its three pages.
		Other_Info_Activity profile = open(new Intent());
		profile.findViewById(R.id.group_infyout_Setting_Edit).performClick();
		UserChildActivity child = next(profile, UserChildActivity.class);
		// The caller passes the nickname the account has on the server at that moment; with a
		// stale name this wait never succeeds.
		waitFor(() -> text(child, R.id.content_userinfo_nickname).equals(nickName));
		return child;
	}

	/** Opens the field's editor from the edit screen, types the text and saves; returns the editor. */
	private static Setting_Update_Userinfo type(UserChildActivity child, int field, String text) {
		child.findViewById(field).performClick();
		// The started intent is kept because receiveResult needs it as the request the result
		// answers.
		Intent request = started(child, Setting_Update_Userinfo.class);
		Setting_Update_Userinfo editor = Robolectric.buildActivity(Setting_Update_Userinfo.class, request).setup().get();
		((EditText) editor.findViewById(R.id.content_user_info_Nick_userinfo_texz)).setText(text);
		editor.findViewById(R.id.dialog_setting_about_back_imageview_save).performClick();
		// The editor finishes only when it accepts the text. A rejected entry, such as a blank
		// nickname, leaves it open and no result reaches the edit screen.
		if (editor.isFinishing()) {
			shadowOf(child).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		}
		return editor;
	}

	/** Picks a green square as the avatar on the edit screen; returns the crop file it uploads. */
	private static File pickAvatar(UserChildActivity child) throws Exception {
		child.findViewById(R.id.updateHeadView_layout).performClick();
		// Clicking the avatar opens a popup window, and its pick-photo button starts the picker
		// intent read below.
		shadowOf(child.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_pick_photo).performClick();
		Intent pick = next(child);

		// the picker writes its crop where it was asked to, then answers OK
		File crop = new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The crop's folder may not exist yet, and FileOutputStream would fail without it.
		crop.getParentFile().mkdirs();
		// The image is opaque green at 40 by 40, so its centre pixel, 20 by 20, identifies it
		// later on the profile. PNG keeps that colour exact.
		Bitmap green = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		green.eraseColor(0xff00ff00);
		FileOutputStream out = new FileOutputStream(crop);
		green.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// The result carries no data, so the app must take the image from the crop file it named.
		shadowOf(child).receiveResult(pick, Activity.RESULT_OK, null);
		return crop;
	}

	@Test
	public void editNicknameSignatureAndState() {
		login(register("旧名字", PASSWORD), PASSWORD);
		UserChildActivity child = editScreen("旧名字");

		// A nickname of only spaces counts as empty: the editor stays open and a toast explains.
		assertFalse(type(child, R.id.content_userinfo_Layout_NickName, "  ").isFinishing());
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		type(child, R.id.content_userinfo_Layout_NickName, "新名字");
		waitFor(() -> text(child, R.id.content_userinfo_user_temp1).equals("新名字"));
		type(child, R.id.content_userinfo_Layout_Sign, "爱生活");
		waitFor(() -> text(child, R.id.content_userinfo_sign).equals("爱生活"));

		child.findViewById(R.id.content_userinfo_Layout_State).performClick();
		Intent request = started(child, Setting_Update_State.class);
		Setting_Update_State state = Robolectric.buildActivity(Setting_Update_State.class, request).setup().get();
		// The test expects the br4 option to mean 未婚, as the wait below checks.
		state.findViewById(R.id.br4).performClick();
		shadowOf(child).receiveResult(request, shadowOf(state).getResultCode(), shadowOf(state).getResultIntent());
		waitFor(() -> text(child, R.id.content_userinfo_state).equals("未婚"));

		// A freshly opened profile loads from the server, so this proves the changes were saved
		// and not only shown.
		Other_Info_Activity profile = open(new Intent());
		assertEquals("新名字", text(profile, R.id.group_info_content_listview_item_nickname_viewpager_other));
		assertEquals("未婚", text(profile, R.id.group_info_contickname_viewpagercasretext_other));

		// A second save that changes only the name must not reset the state that was saved
		// earlier.
		UserChildActivity again = editScreen("新名字");
		type(again, R.id.content_userinfo_Layout_NickName, "只改名字");
		waitFor(() -> text(again, R.id.content_userinfo_user_temp1).equals("只改名字"));
		assertEquals("未婚", text(open(new Intent()), R.id.group_info_contickname_viewpagercasretext_other));
	}

	@Test
	public void profileRequestsAnswer400And401() {
		login(register("小绿", PASSWORD), PASSWORD);
		// No user has talkerId 999999; the server's 400 shows as 数据不合法 and the loading dialog is
		// closed.
		Robolectric.buildActivity(Other_Info_Activity.class, ProfileJobsTest.profileOf(999999)).setup();
		waitFor(() -> "数据不合法".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		UserChildActivity child = editScreen("小绿");
		// Clearing the Controller drops the session, so the next requests get a 401.
		Controller.getInstance().clear();
		type(child, R.id.content_userinfo_Layout_Sign, "没有会话");
		waitFor(() -> "未登录，无法执行操作".equals(ShadowToast.getTextOfLatestToast()));
		// After the reset, the wait below can only pass on a new toast with the same text.
		ShadowToast.reset();
		Robolectric.buildActivity(Other_Info_Activity.class).setup();
		waitFor(() -> "未登录，无法执行操作".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void avatarPickedUploadedAndShownOnTheProfile() throws Exception {
		String me = register("头像妈", PASSWORD);
		login(me, PASSWORD);
		UserChildActivity child = editScreen("头像妈");
		File crop = pickAvatar(child);
		waitFor(() -> "头像更新成功".equals(ShadowToast.getTextOfLatestToast()));
		// The bytes are read before the file is deleted, so they can be compared with what the URL
		// serves.
		byte[] sent = Files.readAllBytes(crop.toPath());
		crop.delete();

		// the user's image URL serves the file, and the profile shows it
		String url = json("GET", "/userinfo", "token", token(me)).getAsJsonObject("result").get("imageUrl").getAsString();
		assertArrayEquals(sent, new URL(url).openStream().readAllBytes());
		Other_Info_Activity profile = open(new Intent());
		ImageView logo = (ImageView) profile.findViewById(R.id.group_info_content_listview_item_icon_viewpager_other);
		waitFor(() -> logo.getDrawable() != null);
		assertEquals(0xff00ff00, ((BitmapDrawable) logo.getDrawable()).getBitmap().getPixel(20, 20));
	}

	@Test
	public void networkFailuresOfProfileAndAvatarCloseTheDialogAndSaySo() throws Exception {
		login(register("断网妈", PASSWORD), PASSWORD);
		UserChildActivity child = editScreen("断网妈");
		// the upload credentials, then the upload itself, go unanswered; then the session is gone (401)
		for (String path : new String[] { "/upyunImg", "/inmama", null }) {
			if (path != null) {
				server.down(path);
			} else {
				Controller.getInstance().clear();
			}
			// Each round resets the toasts, so the wait sees that round's failure and not the one
			// before.
			ShadowToast.reset();
			File crop = pickAvatar(child);
			waitFor(() -> "头像更新失败".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			crop.delete();
		}
		// With /userinfo down, the profile gets no answer and shows 网络连接失败.
		server.down("/userinfo");
		Robolectric.buildActivity(Other_Info_Activity.class).setup();
		waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
