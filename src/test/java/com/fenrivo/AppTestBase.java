/*
 * JUnit base for Robolectric tests of the app: before each test it starts a ForumServer, points
 * URLs at it and resets the app's stored state, and afterwards stops the server. Helpers open
 * activities, run the main looper, wait for background work, read the texts a screen shows, send
 * taps and drive the latest AlertDialog. open, tap and press each end by calling idle, so the
 * effects of an action are in place before the test checks them.
 */
package com.fenrivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.common.URLs;
import com.fenrivo.stubs.ForumServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test base: a fresh stand-in forum server per test, the app's addresses pointed at it, and the
 * app's cached preferences dropped so that each test starts from a clean install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ForumServer server;
	/**
	 * JUnit makes a new instance per test, so this is read again for each test.
	 */
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		server = ForumServer.start(0);
		// Done before any screen opens, so requests the app builds later go to this test's server.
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
		// setup runs the activity's create, start and resume steps and makes it visible; idle then
		// runs what those steps posted.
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
		// Gives up after 15 seconds; each round runs the main looper so results posted back from
		// background threads arrive before the condition is checked, then sleeps 20 ms.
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
		// Each call takes the oldest recorded start off the queue, so repeated calls step through
		// them in order.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Stores the login of seeded user alice (uid 1), as Login does on success. */
	protected void logInAlice() {
		// The uid passed here must match the user seeded on the server for requests made as this
		// user to succeed.
		AppController.getInstance().putLoggedInfo(RuntimeEnvironment.getApplication(), "1",
				"alice@example.com", "alice@example.com", "小爱",
				"e52d98c459819a11775936d8dfbb7929", true);
	}

	/** The texts a screen shows, one a line. */
	protected static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/** The texts a view and its visible children show, one a line. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		// An invisible or gone view drops its whole subtree; an empty visible TextView still adds
		// a blank line.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Buttons and EditTexts are TextViews, so their text is included too.
		if (v instanceof TextView) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** The first visible text under v that contains the text, or null. */
	protected static TextView find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Substring match in depth-first order, parent before children; an empty search text
		// matches the first visible TextView.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** A finger's tap at (x, y); a laid-out view is drawn first, since the title bars work out their button areas when drawn. */
	protected void tap(View v, float x, float y) {
		// Skipped for a zero-sized view, since a bitmap cannot have zero width or height.
		if (v.getWidth() > 0 && v.getHeight() > 0) {
			v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		long t = SystemClock.uptimeMillis();
		// DOWN and UP at the same spot, 50 ms apart, with no meta state, so the view sees a click
		// rather than a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Taps the right (or left) button of a screen's title bar. */
	protected void tapTitleBar(Activity activity, boolean right) {
		View bar = activity.findViewById(R.id.title_bar);
		// Hits 2 px in from the right edge, or 1 px from the left, 2 px below the top.
		tap(bar, right ? bar.getWidth() - 2 : 1, 2);
	}

	/** The latest dialog's message. */
	protected String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE / BUTTON_NEGATIVE) of the latest dialog. */
	protected void press(int which) {
		// Clicks the button directly, then runs the main looper so its handler's follow-up work is
		// done.
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	/** A GET of the stand-in server's api/ page, to see its state. */
	protected String api(String path) {
		// Reads the whole body as UTF-8; any failure is rethrown unchecked so callers need no
		// throws clause.
		try (InputStream in = new URL(server.baseUrl() + "api/" + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	protected void confirm() {
		// Presses the latest dialog's positive button.
		press(AlertDialog.BUTTON_POSITIVE);
	}
}
