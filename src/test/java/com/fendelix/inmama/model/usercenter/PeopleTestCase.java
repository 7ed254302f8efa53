package com.fendelix.inmama.model.usercenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fendelix.inmama.BackendTestCase;
import com.fendelix.inmama.MyApplication;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Users made through the server; the app's user logs in through MyApplication. */
public abstract class PeopleTestCase extends BackendTestCase {

	protected static final String PASSWORD = "secret1";
	private static final Random random = new Random();

	/** Another user's request, outside the app (no cookies); the answer of a 200. */
	protected static JsonObject json(String method, String path, String... params) {
		try {
			String form = "";
			for (int i = 0; i < params.length; i += 2) {
				form += (i == 0 ? "" : "&") + params[i] + "=" + URLEncoder.encode(params[i + 1], "utf-8");
			}
			boolean get = method.equals("GET");
			URL url = new URL("http://" + System.getProperty("inmama.server") + path + (get ? "?" + form : ""));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod(method);
			if (!get) {
				conn.setDoOutput(true);
				conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			}
			assertEquals(200, conn.getResponseCode());
			return JsonParser.parseString(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** Registers a user (type 0) and returns the phone number. */
	protected static String register(String nickName) {
		String phone = "139" + String.format("%08d", random.nextInt(100000000));
		json("GET", "/verification", "phone_number", phone);
		json("GET", "/registerTicket", "phone_number", phone, "verification", server.smsCode(phone));
		json("POST", "/users", "userId", phone, "nickName", nickName, "password", PASSWORD, "type", "0");
		return phone;
	}

	protected static String token(String phone) {
		return json("POST", "/login", "userId", phone, "password", PASSWORD, "getToken", "1").getAsJsonObject("result")
				.get("token").getAsString();
	}

	/** Posts a talk as that user and returns the user's talkerId. */
	protected static int post(String token, String title) {
		String talkId = json("POST", "/coterieTalks", "token", token, "coterieId", "1", "talkTitle", title, "firstReplyContent",
				"内容").getAsJsonObject("result").get("talkId").getAsString();
		return json("GET", "/talk", "talkId", talkId).getAsJsonArray("result").get(0).getAsJsonObject().get("talkerId").getAsInt();
	}

	protected static void follow(String token, int talkerId) {
		json("POST", "/favFriend", "token", token, "action", "add", "talkerId", String.valueOf(talkerId));
	}

	/** The intent the activity started last, checked to start that screen. */
	protected static Intent started(Activity from, Class<?> to) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the screen the activity started last. */
	protected static <T extends Activity> T next(Activity from, Class<T> to) {
		return Robolectric.buildActivity(to, started(from, to)).setup().get();
	}

	protected static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE);
	}

	/** MyApplication.executeLogin with the stored account; its answer. */
	protected static int executeLogin() {
		final int[] code = { 0 };
		((MyApplication) RuntimeEnvironment.getApplication()).executeLogin(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				code[0] = msg.what;
			}
		});
		waitFor(() -> code[0] != 0);
		return code[0];
	}

	/** Logs the app in as that user the way the app does: the stored account, then executeLogin. */
	protected static void login(String phone) {
		prefs().edit().putString("username", phone).putString("password", PASSWORD).commit();
		assertEquals(200, executeLogin());
	}
}
