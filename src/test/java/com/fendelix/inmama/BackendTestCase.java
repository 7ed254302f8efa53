package com.fendelix.inmama;

import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.os.Looper;

import stubserver.BackendServer;

/** Points the app at the stand-in backend: the one named by -Dinmama.server, else one started here. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestCase {

	protected static BackendServer server;

	@BeforeClass
	public static void startBackend() {
		if (server == null && (System.getProperty("inmama.server") == null || Boolean.getBoolean("inmama.inprocess"))) {
			server = BackendServer.start(0);
			System.setProperty("inmama.inprocess", "true");
			System.setProperty("inmama.server", "localhost:" + server.port());
			System.setProperty("inmama.upyun", "localhost:" + server.port());
		}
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
}
