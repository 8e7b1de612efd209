/*
 * Checks state that outlives single screens: exiting from a tab screen, the EndService run after
 * exit, the next launch through AppStart, the HOME-key notice and the daily update check. The
 * screens share this state through the AppController singleton and its SharedPreferences, so each
 * test seeds values there before starting screens and reads them back afterwards. In the update
 * test order matters: EndService must stop itself and record the newer version before AppStart is
 * built.
 */
package com.fenrivo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.AppController;
import com.fenrivo.app.AppStart;
import com.fenrivo.app.R;
import com.fenrivo.common.Util;
import com.fenrivo.inc.Constant;
import com.fenrivo.service.EndService;
import com.fenrivo.ui.Forums;
import com.fenrivo.ui.Home;
import com.fenrivo.ui.Setup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** 退出、退出后取更新信息、下次启动的更新标记与版本变化重置、HOME 键提醒、每日更新检查 */
public class LifecycleTest extends AppTestBase {

	@Test
	public void backOnTabScreenExitsAfterConfirming() {
		// With message reminding on, exiting is expected to leave an alarm scheduled, as checked
		// below.
		AppController.getInstance().putValue(app, "messageReminding", true);
		Home home = open(Home.class, null);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getString(R.string.alert_dialog_exit_app), dialogMessage());
		confirm();

		assertTrue(home.isFinishing());
		assertEquals(EndService.class.getName(), shadowOf(app)
				.getNextStartedService().getComponent().getClassName());
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		// After the exit, any screen opened later finishes itself at once.
		Forums later = open(Forums.class, null);
		assertTrue(later.isFinishing());
	}

	@Test
	public void updateFoundAfterExitShowsOnNextStart() throws Exception {
		// Both the newest known version and the before-upgrade code start at 10. After EndService
		// runs, newVersion reads 11, so the next start sees a version change.
		AppController.getInstance().initNewVersion(app, 10);
		AppController.getInstance().putBeforeUpgradeVersionCode(app, 10);
		AppController.getInstance().putValue(app, "count", 5);
		// Seeds the text sizes. After the restart, the list title size reads back 18, the second
		// value passed.
		AppController.getInstance().PutTextSize(app, 24, 18, 25, 22);
		// startCommand passes flags 0 and start id 1. The service finishes later, so the test
		// waits until it has stopped itself before destroying it.
		ServiceController<EndService> end = Robolectric.buildService(EndService.class).create().startCommand(0, 1);
		waitUntil(() -> shadowOf(end.get()).isStoppedBySelf());
		end.destroy();
		assertEquals(11, AppController.getInstance().getSP(app).getInt("newVersion", 0));

		Robolectric.buildActivity(AppStart.class, new Intent()).setup();
		// AppStart moves on only after Constant.DELAY_TIME_SHORT, so the clock is advanced by that
		// much before reading the started intent.
		idleFor(Constant.DELAY_TIME_SHORT);
		Intent next = nextStarted();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertEquals(18, AppController.getInstance().getListTitleTextSize());
		assertTrue(AppController.getInstance().getSP(app).getBoolean("forumsLoad", false));
		// After the start, the before-upgrade code has moved up to 11 and forumsLoad is true.
		assertEquals(11, AppController.getInstance().getBeforeUpgradeVersionCode(app));
		Home home = open(Home.class, next);
		Object setupTab = home.findViewById(R.id.tab_bar).findViewById(4);
		// The setup tab (view id 4) must carry the hasNews flag, read by reflection.
		assertTrue((Boolean) ReflectionHelpers.getField(setupTab, "hasNews"));
	}

	@Test
	public void homeKeyNoticeUntilAScreenResumes() {
		Home home = open(Home.class, null);
		// Opening Home ran the daily check and stored today's date in CheckForAutomaticUpdates, so
		// isCheckAutoUpdate is false for the rest of the day.
		assertFalse(AppController.getInstance().isCheckAutoUpdate(app)); // 今天已查过
		assertEquals(Util.getFormatDate(Constant.DATEFORMAT),
				AppController.getInstance().getSP(app).getString("CheckForAutomaticUpdates", null));
		home.onKeyDown(KeyEvent.KEYCODE_HOME, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// HOME posts a notification under this id and starts the launcher intent.
		assertNotNull(shadowOf(nm).getNotification(91029));
		assertTrue(nextStarted().hasCategory(Intent.CATEGORY_HOME));

		open(Setup.class, null);
		// Resuming any app screen, here Setup, cancels that notification.
		assertNull(shadowOf(nm).getNotification(91029));
	}
}
