/*
 * Runs the launcher screen under Robolectric and checks that it routes to Home, counting launches
 * in the preferences under count. The second test removes the active network, so the splash first
 * shows a dialog that must be confirmed before the route to Home goes on.
 */
package com.fenrivo.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.fenrivo.AppTestBase;
import com.fenrivo.ui.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher screen's routing and launch count. */
public class AppStartTest extends AppTestBase {

	private int launch() {
		ActivityController<AppStart> splash = Robolectric.buildActivity(AppStart.class, new Intent()).setup();
		// Three seconds of idle time let the splash delay run out before the started screen and
		// the stored count are read; -1 would mean no count was stored.
		idleFor(3000);
		splash.pause();
		assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
		return AppController.getInstance().getSP(splash.get()).getInt("count", -1);
	}

	@Test
	public void firstAndLaterLaunchOpenHomeAndCountLaunches() {
		// The count is 1 after the first launch and grows by one with each later launch.
		assertEquals(1, launch());
		assertEquals(2, launch());
	}

	@Test
	public void withoutNetworkTheDialogLetsTheUserGoOn() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Robolectric.buildActivity(AppStart.class, new Intent()).setup();
		idle();
		confirm();
		idleFor(3000);
		assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
	}
}
