/*
 * Drives the login and registration screen under Robolectric against the test backend: each test
 * builds a LoginRegisterActivity, fills its fields, taps a button and waits for the toast,
 * activity result or started activity the app answers with. click resets the shadow toast before
 * each tap, so a message left by an earlier step cannot end the next wait early. The registration
 * test passes the intent it starts to a Group_Note_Manager_Activity and hands that activity's
 * result back to the login screen. The last test writes the "Login" preferences by hand and reruns
 * the application's onCreate to check that a stored session is restored.
 */
package com.fendelix.inmama.model.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.fendelix.inmama.BackendTestCase;
import com.fendelix.inmama.MyApplication;
import com.fendelix.inmama.R;
import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.model.manger.Group_Note_Manager_Activity;
import com.fendelix.inmama.model.usercenter.UserChildActivity;

/** Jobs: log in, register (then the coterie manager's auto-login), auto-login after a restart. */
public class LoginJobsTest extends BackendTestCase {

	/**
	 * The private "Login" preferences hold the username, password, isLogin and token the
	 * assertions read; the restart test writes the same file through the application context.
	 */
	private static SharedPreferences prefs(Activity a) {
		return a.getSharedPreferences("Login", Context.MODE_PRIVATE);
	}

	/** Types into the given fields, clicks, and waits for a new toast with the given text. */
	private static void click(Activity a, int button, int msgId, Object... fieldsAndTexts) {
		// The varargs alternate view id and text, so they are read in pairs: (R.id.username_input,
		// " ", R.id.password_input, "x") sets two fields, and passing none just taps the button.
		for (int i = 0; i < fieldsAndTexts.length; i += 2) {
			((EditText) a.findViewById((Integer) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
		}
		// Clearing first means getTextOfLatestToast can only match a toast raised by this tap; two
		// steps in a row may expect the same message.
		ShadowToast.reset();
		a.findViewById(button).performClick();
		String want = a.getString(msgId);
		// The toast appears only after the server replies, so the check is polled rather than
		// asserted right after the click.
		waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void logInStoresTheAccountAndClosesWithOk() throws Exception {
		// The account must already exist on the backend; its returned phone number is the login
		// name.
		String phone = register(null, "secret");
		LoginRegisterActivity a = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		// The three failures run in order and reuse the fields: a single space counts as no
		// username, an empty password is refused, and the third call changes only the password,
		// keeping the phone typed before it.
		click(a, R.id.btn_login, R.string.login_no_username, R.id.username_input, " ", R.id.password_input, "x");
		click(a, R.id.btn_login, R.string.login_no_password, R.id.username_input, phone, R.id.password_input, "");
		click(a, R.id.btn_login, R.string.login_login_failed, R.id.password_input, "wrong");
		assertFalse(a.isFinishing());

		((EditText) a.findViewById(R.id.password_input)).setText("secret");
		a.findViewById(R.id.btn_login).performClick();
		// A successful login finishes the screen instead of showing a toast, so the wait is on
		// isFinishing.
		waitFor(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		SharedPreferences sp = prefs(a);
		assertEquals(phone, sp.getString("username", null));
		assertEquals("secret", sp.getString("password", null));
		assertTrue(sp.getBoolean("isLogin", false));
		// The server issues the token, so only its presence is checked.
		assertTrue(sp.getString("token", "").length() > 0);
	}

	@Test
	public void repeatedFailuresAreRefusedWith406() throws Exception {
		String phone = register(null, "secret");
		LoginRegisterActivity a = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		((EditText) a.findViewById(R.id.username_input)).setText(phone);
		// Five wrong passwords in a row; after them even the correct password is refused with
		// login_try_too_much and the screen stays open.
		for (int i = 0; i < 5; i++) {
			click(a, R.id.btn_login, R.string.login_login_failed, R.id.password_input, "wrong");
		}
		click(a, R.id.btn_login, R.string.login_try_too_much, R.id.password_input, "secret");
		assertFalse(a.isFinishing());
	}

	@Test
	public void registerLogsInAndTheCoterieManagerLoadsAfterAutoLogin() throws Exception {
		// taken is already registered and is used for the "number registered" check; phone is an
		// unused number for the real registration.
		String taken = register(null, "secret");
		String phone = newPhone();
		LoginRegisterActivity a = Robolectric.buildActivity(LoginRegisterActivity.class).setup().get();
		// Each tap moves to the next step, whose views are added only then, so every step waits
		// for its button to exist.
		a.findViewById(R.id.register_txt).performClick();
		waitFor(() -> a.findViewById(R.id.tr) != null);
		a.findViewById(R.id.tr).performClick();
		waitFor(() -> a.findViewById(R.id.btn_get_verification) != null);

		// The checks run in order: empty number, the malformed "12345", an already registered
		// number, then the fresh number, for which the code is sent.
		click(a, R.id.btn_get_verification, R.string.register_no_phone_number);
		click(a, R.id.btn_get_verification, R.string.register_phone_number_invalid, R.id.phone_number_input, "12345");
		click(a, R.id.btn_get_verification, R.string.register_phone_number_registered, R.id.phone_number_input, taken);
		click(a, R.id.btn_get_verification, R.string.register_verification_sended, R.id.phone_number_input, phone);
		click(a, R.id.btn_submit, R.string.register_no_verification);
		String code = server.smsCode(phone);
		// wrong is chosen to differ from whatever code the server issued, so the mismatch case is
		// certain.
		String wrong = code.equals("000000") ? "111111" : "000000";
		click(a, R.id.btn_submit, R.string.register_verification_notmatch, R.id.verification_input, wrong);
		((EditText) a.findViewById(R.id.verification_input)).setText(code);
		a.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> a.findViewById(R.id.btn_login_3) != null);

		// A nickname of a single space counts as none; with a nickname but no password the
		// password message follows.
		click(a, R.id.btn_login_3, R.string.register_no_nickname, R.id.nickname_input, " ");
		click(a, R.id.btn_login_3, R.string.register_no_password, R.id.nickname_input, "新妈妈");
		((EditText) a.findViewById(R.id.password_input)).setText("pw1");
		a.findViewById(R.id.btn_login_3).performClick();
		// Finishing registration starts the coterie manager for a result instead of closing.
		// isLogin is already true, but the token is still empty until the manager has loaded.
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent manager = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Group_Note_Manager_Activity.class.getName(), manager.getComponent().getClassName());
		assertTrue(prefs(a).getBoolean("isLogin", false));
		assertEquals("", prefs(a).getString("token", null));

		// The manager is built from the very intent the login screen started. Its grid filling and
		// the token becoming non-empty show that it logged the new user in.
		Group_Note_Manager_Activity m = Robolectric.buildActivity(Group_Note_Manager_Activity.class, manager).setup().get();
		GridView grid = (GridView) m.findViewById(R.id.dragGridView);
		waitFor(() -> grid.getAdapter() != null);
		assertTrue(grid.getAdapter().getCount() >= 12);
		assertTrue(prefs(a).getString("token", "").length() > 0);
		// Leaving the manager with the left title button finishes it. Feeding RESULT_CANCELED back
		// to the login screen still closes that screen with RESULT_OK.
		m.findViewById(R.id.group_info_TitleBtnLeft).performClick();
		assertTrue(m.isFinishing());
		shadowOf(a).receiveResult(manager, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void afterARestartTokenlessRequestsActAsTheStoredUser() throws Exception {
		String phone = register(null, "secret");
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		SharedPreferences sp = app.getSharedPreferences("Login", Context.MODE_PRIVATE);
		// This writes a session as an earlier run would have left it, with a stale token "old".
		sp.edit().putString("username", phone).putString("password", "secret").putBoolean("isLogin", true)
				.putString("token", "old").commit();
		// Clearing the Controller drops any session it holds, so rerunning onCreate must log in
		// again from the stored username and password; the wait ends once that has replaced the
		// token.
		Controller.getInstance().clear();
		app.onCreate();
		waitFor(() -> !sp.getString("token", "old").equals("old"));
		Intent edit = new Intent(app, UserChildActivity.class).putExtra("flag", 2);
		Activity a = Robolectric.buildActivity(UserChildActivity.class, edit).setup().get();
		TextView nick = (TextView) a.findViewById(R.id.content_userinfo_nickname);
		// Seeing this user's nickname proves that requests sent after the restart act as the
		// stored user. For an eleven-digit number, substring(7) is its last four digits, so
		// 13800001234 would show 妈妈1234.
		waitFor(() -> nick.getText().toString().equals("妈妈" + phone.substring(7)));
	}
}
