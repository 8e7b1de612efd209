/*
 * Tests the background refresh service from boot to the tap on its notice. A boot broadcast
 * schedules an alarm. The test takes the service intent out of that alarm's PendingIntent and
 * starts the service with it. It then waits until notice 91028 changes and no alarm is left
 * scheduled. The "zaozhidao" refresh time chooses which notice a run posts: set to now it is the
 * new-messages notice, and set to 0 it is the 早知道 notice. A tap always passes through AppStart,
 * which forwards the notice's extras to the screen it opens next.
 */
package com.fenrivo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.AppController;
import com.fenrivo.app.AppStart;
import com.fenrivo.app.BootReceiver;
import com.fenrivo.service.RefreshDataService;
import com.fenrivo.ui.My91town;
import com.fenrivo.ui.ThreadContent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The background check for new messages and the 早知道 notice (jobs S6, S7), from the boot alarm to the notification's tap. */
public class RefreshDataServiceTest extends AppTestBase {

	@Test
	public void newMessagesNotifyAndTapOpensMy91town() throws Exception {
		logInAlice();
		// Marking the 早知道 check as just done leaves the new messages as the only thing this run
		// can report.
		AppController.getInstance().setRefreshTimestamp(app, "zaozhidao", System.currentTimeMillis() / 1000);
		Notification n = bootAndRunAlarm();
		assertEquals("您有4条新短消息，点击查看", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()); // 2 PMs + 2 reminders
		Intent next = tap(n);
		assertEquals(My91town.class.getName(), next.getComponent().getClassName());
		// The tapped notice carries the same count of 4 that its text showed.
		assertEquals(4, next.getIntExtra("newPmCount", 0));
	}

	@Test
	public void zaoZhiDaoNotifiesAndTapOpensThread() throws Exception {
		logInAlice();
		AppController.getInstance().setRefreshTimestamp(app, "zaozhidao", System.currentTimeMillis() / 1000);
		bootAndRunAlarm(); // a messages notice first: the later notice must not reuse its extras
		// A zero time makes the 早知道 check due again, so this second run posts that notice under
		// the same id and replaces the messages one.
		AppController.getInstance().setRefreshTimestamp(app, "zaozhidao", 0);
		Notification n = bootAndRunAlarm();
		assertEquals("早知道", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent next = tap(n);
		assertEquals(ThreadContent.class.getName(), next.getComponent().getClassName());
		assertEquals(1005, next.getIntExtra("threadId", 0));
		assertEquals(1, next.getIntExtra("activity", 0)); // back from the thread goes to Home
	}

	@Test
	public void nothingWhenRemindingIsOff() throws Exception {
		logInAlice();
		AppController.getInstance().putValue(app, "messageReminding", false);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With reminding off, the boot receiver leaves no alarm behind.
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		// an alarm left from before reminding was turned off
		Robolectric.buildService(RefreshDataService.class, new Intent(app, RefreshDataService.class)).create().startCommand(0, 1);
		// The service reads the setting as well, so starting it directly still posts nothing.
		assertEquals(0, shadowOf(notifications()).size());
	}

	/** The alarm's start returns while the server is slow: the requests wait on a thread of their own. */
	@Test
	public void startDoesNotWaitForTheServer() throws Exception {
		// No login is done here, and the only notice awaited below is the 早知道 one.
		AppController.getInstance().putValue(app, "messageReminding", true);
		long start = System.currentTimeMillis();
		synchronized (server) { // the stand-in answers nothing while the test holds it
			Robolectric.buildService(RefreshDataService.class).create().startCommand(0, 1);
			// This check runs while the lock is still held, so startCommand must have returned
			// without any reply from the server.
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		// The worker's request can be answered only once the block above releases the lock.
		waitUntil(() -> shadowOf(notifications()).getNotification(91028) != null); // then the 早知道 notice
	}

	/** Boots with reminding on, then runs the service the alarm starts; returns the notice. */
	private Notification bootAndRunAlarm() throws InterruptedException {
		AppController.getInstance().putValue(app, "messageReminding", true);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Starting the service with the exact intent saved in the alarm tests what the alarm
		// itself would deliver.
		Intent service = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		// Both kinds of notice use id 91028, so the earlier notice is kept to tell a fresh post
		// apart from one left by a previous run.
		Notification before = shadowOf(notifications()).getNotification(91028);
		Robolectric.buildService(RefreshDataService.class, service).create().startCommand(0, 1);
		// the service asks the server on a thread of its own; a notice stops the alarm
		waitUntil(() -> shadowOf(notifications()).getNotification(91028) != before && shadowOf(am).getNextScheduledAlarm() == null);
		// The wait above guarantees that this is the notice the current run posted.
		return shadowOf(notifications()).getNotification(91028);
	}

	/** Taps the notice: AppStart (not a first run) routes its extras after the splash. */
	private Intent tap(Notification n) {
		// The value must be in place before AppStart is built, because the activity reads it while
		// starting.
		AppController.getInstance().putValue(app, "count", 3);
		Intent start = shadowOf(n.contentIntent).getSavedIntent();
		// Every notice opens AppStart first, never the target screen directly.
		assertEquals(AppStart.class.getName(), start.getComponent().getClassName());
		Robolectric.buildActivity(AppStart.class, start).setup();
		// The 1500 ms idle runs the splash delay out on the scheduler clock, so AppStart has
		// started the routed screen by the next line.
		idleFor(1500);
		return nextStarted();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
