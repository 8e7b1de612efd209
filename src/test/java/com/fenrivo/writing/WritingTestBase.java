package com.fenrivo.writing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.R;
import com.fenrivo.service.PostService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Helpers for the writing jobs: tapping the drawn title-bar buttons and running queued sends. */
public abstract class WritingTestBase extends AppTestBase {

	/** Taps the right (or left) button of a screen's title bar, as a finger would. */
	protected void tapTitleBar(Activity activity, boolean right) {
		View bar = activity.findViewById(R.id.title_bar);
		bar.draw(new Canvas(Bitmap.createBitmap(Math.max(bar.getWidth(), 1), Math.max(bar.getHeight(), 1), Bitmap.Config.ARGB_8888)));
		float x = right ? bar.getWidth() - 2 : 1;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 2, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 2, 0));
		idle();
	}

	/** Runs the PostService start the app asked for, as the host would. */
	protected ServiceController<PostService> runPostService() {
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started == null || !PostService.class.getName().equals(started.getComponent().getClassName())) {
			throw new AssertionError("PostService was not started: " + started);
		}
		return Robolectric.buildService(PostService.class, started).create().startCommand(0, 1);
	}

	/** All the texts a view tree shows, one a line. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.widget.TextView) {
			sb.append(((android.widget.TextView) v).getText()).append('\n');
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				sb.append(texts(g.getChildAt(i)));
			}
		}
		return sb.toString();
	}

	/** The texts of every row of the screen's list, drawn through its adapter (rows off screen too). */
	protected static String rows(Activity activity) {
		android.widget.ListView list = find(activity.getWindow().getDecorView(), android.widget.ListView.class);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			sb.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	static <T extends View> T find(View v, Class<T> cls) {
		if (cls.isInstance(v)) {
			return cls.cast(v);
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), cls);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Presses and lifts a finger on a view (rows that act on touch rather than on click). */
	protected void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** A mounted SD card with room, and the app's image cache folder on it. */
	protected void prepareSdCard() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		com.fenrivo.app.AppController.getInstance().initSdDefaultPath();
		new java.io.File(com.fenrivo.app.AppController.getInstance().getImgCacheDir()).mkdirs();
	}
}
