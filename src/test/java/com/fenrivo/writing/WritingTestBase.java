/*
 * Test helpers layered on AppTestBase for the writing tests. One runs the PostService start the
 * app requested, with the intent the app used, so queued sends happen only when a test asks.
 * Others read a screen's whole list as one string and find a view by type. The last makes a
 * mounted SD card with room before photo or image-cache code needs it.
 */
package com.fenrivo.writing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fenrivo.AppTestBase;
import com.fenrivo.service.PostService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** Helpers for the writing jobs: running queued sends, the rows a thread shows, an SD card. */
public abstract class WritingTestBase extends AppTestBase {

	/** Runs the PostService start the app asked for, as the host would. */
	protected ServiceController<PostService> runPostService() {
		// getNextStartedService removes the intent it returns, so a later call sees the next start
		// or null. Anything other than a PostService start fails the test.
		Intent started = shadowOf(app).getNextStartedService();
		if (started == null || !PostService.class.getName().equals(started.getComponent().getClassName())) {
			throw new AssertionError("PostService was not started: " + started);
		}
		// The service is built with the app's own intent, so its extras reach onStartCommand, and
		// it is given startId 1.
		return Robolectric.buildService(PostService.class, started).create().startCommand(0, 1);
	}

	/** The texts of every row of the screen's list, drawn through its adapter (rows off screen too). */
	protected static String rows(Activity activity) {
		android.widget.ListView list = find(activity.getWindow().getDecorView(), android.widget.ListView.class);
		StringBuilder sb = new StringBuilder();
		// With no list or no adapter the loop never runs and an empty string is returned.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			sb.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return sb.toString();
	}

	static <T extends View> T find(View v, Class<T> cls) {
		// Depth first, the view itself before its children, so the first match in that order is
		// returned, and null when nothing matches.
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

	/** A mounted SD card with room, and the app's image cache folder on it. */
	protected void prepareSdCard() {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// ShadowStatFs reports 100000 blocks in all, free and available for the card's path, so
		// space checks on it find room.
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		com.fenrivo.app.AppController.getInstance().initSdDefaultPath();
		// The cache folder is made after the app's path setup, at the directory the app then
		// reports.
		new java.io.File(com.fenrivo.app.AppController.getInstance().getImgCacheDir()).mkdirs();
	}
}
