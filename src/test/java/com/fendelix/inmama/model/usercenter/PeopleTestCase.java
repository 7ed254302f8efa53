package com.fendelix.inmama.model.usercenter;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;

import com.fendelix.inmama.BackendTestCase;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Other users' requests over plain HTTP with a token; the screens the app's user starts. */
public abstract class PeopleTestCase extends BackendTestCase {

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
		Intent intent = next(from);
		assertEquals(to.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the screen the activity started last. */
	protected static <T extends Activity> T next(Activity from, Class<T> to) {
		return Robolectric.buildActivity(to, started(from, to)).setup().get();
	}
}
