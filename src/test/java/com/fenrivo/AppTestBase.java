package com.fenrivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fenrivo.app.AppController;
import com.fenrivo.common.URLs;
import com.fenrivo.stubs.ForumServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Test base: a fresh stand-in forum server per test, the app's addresses pointed at it, and the
 * app's cached preferences dropped so that each test starts from a clean install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ForumServer server;

	@Before
	public void startServer() throws Exception {
		server = ForumServer.start(0);
		URLs.setBaseUrl(server.baseUrl());
		AppController.getInstance().setPreferences(null);
		AppController.getInstance().putAppStatus(RuntimeEnvironment.getApplication(), 1);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts a screen as the host would, with the given extras intent (or none). */
	protected <T extends Activity> T open(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent();
		}
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** Runs what is due on the main thread. */
	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main thread's clock run on, for delayed posts. */
	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits, running the main thread, until the background work the condition needs is done. */
	protected void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in time");
	}

	/** The next screen the app asked the host to start, or null. */
	protected Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Stores the login of seeded user alice (uid 1), as Login does on success. */
	protected void logInAlice() {
		AppController.getInstance().putLoggedInfo(RuntimeEnvironment.getApplication(), "1",
				"alice@example.com", "alice@example.com", "小爱",
				"e52d98c459819a11775936d8dfbb7929", true);
	}
}
