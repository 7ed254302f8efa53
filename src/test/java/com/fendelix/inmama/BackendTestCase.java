package com.fendelix.inmama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fendelix.inmama.base.web.Controller;
import com.fendelix.inmama.base.web.Request;
import com.fendelix.inmama.base.web.Request.Method;
import com.fendelix.inmama.base.web.Response;

import stubserver.BackendServer;

/** Points the app at the stand-in backend: the one named by -Dinmama.server, else one started here. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

	protected static BackendServer server;
	/** The password of the users the tests make. */
	protected static final String PASSWORD = "secret1";
	private static final Random RANDOM = new Random();

	@BeforeClass
	public static void startBackend() {
		if (server == null && (System.getProperty("inmama.server") == null || Boolean.getBoolean("inmama.inprocess"))) {
			server = BackendServer.start(0);
			System.setProperty("inmama.inprocess", "true");
			System.setProperty("inmama.server", "localhost:" + server.port());
			System.setProperty("inmama.upyun", "localhost:" + server.port());
		}
	}

	/** Lets this test's worker threads finish and deliver their messages, so that none lands in the next test. */
	@After
	public void settle() {
		int[] quiet = { 0 };
		waitFor(() -> (busy() ? quiet[0] = 0 : ++quiet[0]) >= 3);
		if (server != null) {
			server.down();
		}
	}

	/** An app thread (its own, AsyncTask's or the image loader's) is still at work. */
	private static boolean busy() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			String name = t.getName();
			if (name.startsWith("Thread-") || (name.startsWith("AsyncTask") || name.startsWith("pool-"))
					&& t.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper until the condition holds, while the app's worker threads talk to the backend. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("condition not reached in 15 s");
	}

	/** A phone number for a new user: 139 and eight random digits. */
	protected static String newPhone() {
		return "139" + String.format("%08d", RANDOM.nextInt(100000000));
	}

	/** A request through the app's Controller (in its cookie session), with name, value pairs as parameters. */
	protected static <T> Response<T> call(Class<T> type, Method method, String path, String... params) throws IOException {
		Request r = new Request(method, path);
		for (int i = 0; i < params.length; i += 2) {
			r.addParam(params[i], params[i + 1]);
		}
		return Controller.getInstance().execute(r, type);
	}

	/**
	 * Registers a new user (type 0) through the server's calls, as the register screens do; returns the phone number.
	 * A null nickName gives 妈妈 and the phone's last four digits.
	 */
	protected static String register(String nickName, String password) {
		String phone = newPhone();
		try {
			assertEquals(200, call(null, Method.GET, "/verification", "phone_number", phone).code);
			assertEquals(200, call(null, Method.GET, "/registerTicket", "phone_number", phone, "verification",
					server.smsCode(phone)).code);
			assertEquals(200, call(null, Method.POST, "/users", "userId", phone, "nickName",
					nickName != null ? nickName : "妈妈" + phone.substring(7), "password", password, "type", "0").code);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return phone;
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
	protected static void login(String phone, String password) {
		prefs().edit().putString("username", phone).putString("password", password).commit();
		assertEquals(200, executeLogin());
		assertFalse(prefs().getString("token", "").isEmpty());
	}

	/** The intent the activity started last. */
	protected static Intent next(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}
}
