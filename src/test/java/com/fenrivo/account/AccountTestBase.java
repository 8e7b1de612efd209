/*
 * Lets the account tests restart the app and wait for Home, so they can check that a stored login
 * outlives the process.
 */
package com.fenrivo.account;

import android.content.Intent;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.AppController;
import com.fenrivo.app.AppStart;
import com.fenrivo.inc.Constant;
import com.fenrivo.ui.Home;

import org.robolectric.Robolectric;

/** What the account tests share: a restart of the app. */
abstract class AccountTestBase extends AppTestBase {

	/** Starts AppStart afresh, as after the process ended, and waits until its splash opens Home. */
	protected void restartApp() throws InterruptedException {
		AppController.getInstance().setPreferences(null);
		Robolectric.buildActivity(AppStart.class, new Intent()).setup();
		// Each round lets the splash run for DELAY_TIME_SHORT and reads the next started screen;
		// rounds repeat until that screen is Home, since none may have started yet.
		waitUntil(() -> {
			idleFor(Constant.DELAY_TIME_SHORT);
			Intent next = nextStarted();
			return next != null && Home.class.getName().equals(next.getComponent().getClassName());
		});
	}
}
