/*
 * Drives the rows of the Setup screen and checks their effects on shared state. This covers
 * preferences held by AppController, scheduled alarms, started intents, the test server's update
 * answer, and the cache tables and image cache directory. Some effects show on other screens, such
 * as the text size picked here changing the list text on a freshly opened Home. Update checks and
 * cache clearing finish later, so those tests poll with waitUntil until the expected intent or
 * toast appears.
 */
package com.fenrivo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.db.DBHelper;
import com.fenrivo.ui.Home;
import com.fenrivo.ui.IsUpgrade;
import com.fenrivo.ui.Login;
import com.fenrivo.ui.Setup;
import com.fenrivo.ui.ThreadContent;
import com.fenrivo.views.BottomTabBar;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** 设置页（底部标签 4）各行，以及设置对读取它的页面的影响 */
public class SetupTest extends AppTestBase {

	@Test
	public void settingsTabTextSizeChangesHomeList() throws Exception {
		Home home = open(Home.class, null);
		// BottomTabBar.ACTIVE_SETUP is the setup tab's view id. Clicking it only starts Setup, so
		// the test then opens Setup with that intent.
		home.findViewById(R.id.tab_bar).findViewById(BottomTabBar.ACTIVE_SETUP).performClick();
		Intent next = nextStarted();
		assertEquals(Setup.class.getName(), next.getComponent().getClassName());
		Setup setup = open(Setup.class, next);
		setup.findViewById(R.id.steup_textSize).performClick();
		// After item 2 of the size dialog is picked, the list item text must measure 24sp.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();

		Home again = open(Home.class, null);
		// The list fills in later, so the test waits until the known item's text view exists
		// before measuring.
		waitUntil(() -> find(again.getWindow().getDecorView(), "周末去哪吃火锅") != null);
		// Converts 24sp through the display metrics into the pixel size getTextSize reports. For
		// example, at a scale of 1 that is 24.0.
		float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.getResources().getDisplayMetrics());
		assertEquals(large, find(again.getWindow().getDecorView(), "周末去哪吃火锅").getTextSize(), 0.01);
	}

	@Test
	public void logoutAsksFirst() {
		logInAlice();
		Setup setup = open(Setup.class, null);
		setup.findViewById(R.id.setup_login).performClick();
		assertEquals(app.getString(R.string.logout_message), dialogMessage());
		// Cancelling the dialog must leave the user logged in.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(AppController.getInstance().isLogged(app));

		setup.findViewById(R.id.setup_login).performClick();
		confirm();
		assertFalse(AppController.getInstance().isLogged(app));
		// Once logged out, the same row starts Login instead of asking.
		setup.findViewById(R.id.setup_login).performClick();
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void remindingOffCancelsAlarm() {
		Setup setup = open(Setup.class, null);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The row toggles. The first click sets messageReminding and schedules an alarm, and the
		// second clears it and leaves no alarm.
		setup.findViewById(R.id.steup_message_reminding).performClick();
		assertTrue(AppController.getInstance().getSP(app).getBoolean("messageReminding", false));
		assertNotNull(shadowOf(am).getNextScheduledAlarm());

		setup.findViewById(R.id.steup_message_reminding).performClick();
		assertFalse(AppController.getInstance().getSP(app).getBoolean("messageReminding", true));
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void checkUpdateAsksServerAndOffersUpgrade() throws Exception {
		// With the newest known version set to 10, the check ends in IsUpgrade carrying the update
		// message it stored.
		AppController.getInstance().initNewVersion(app, 10);
		Setup setup = open(Setup.class, null);
		setup.findViewById(R.id.setup_update).performClick();
		Intent[] next = new Intent[1];
		// The polled intent is kept in a one-element array because a lambda can only capture
		// effectively final locals.
		waitUntil(() -> (next[0] = nextStarted()) != null);
		assertEquals(IsUpgrade.class.getName(), next[0].getComponent().getClassName());
		assertEquals(AppController.getInstance().getSP(app).getString("updateMessage", null),
				next[0].getStringExtra("message"));
		// The check also stores the download URL, which must point at the apk path.
		assertTrue(AppController.getInstance().getUpdateURL(app).endsWith("download/fenrivo.apk"));
	}

	@Test
	public void checkUpdateSaysNoneWhenCurrent() throws Exception {
		// The installed versionCode is made 11 to match the newest known, so the check starts
		// nothing and only shows upgrade_no_text.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 11;
		AppController.getInstance().initNewVersion(app, 11);
		Setup setup = open(Setup.class, null);
		setup.findViewById(R.id.setup_update).performClick();
		String none = app.getString(R.string.upgrade_no_text);
		waitUntil(() -> none.equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStarted());
	}

	@Test
	public void clearCacheAfterConfirming() throws Exception {
		// Opening a thread and waiting for its text leaves rows in the cache tables, checked as
		// positive below.
		ThreadContent tc = open(ThreadContent.class, new Intent().putExtra("threadId", 1002));
		waitUntil(() -> texts(tc).contains("恭喜"));
		File cacheDir = new File(AppController.getInstance().getImgCacheDir());
		cacheDir.mkdirs();
		// A file is also put in the image cache directory so its emptying can be checked.
		assertTrue(new File(cacheDir, "cached.png").createNewFile());
		assertTrue(cacheRows() > 0);

		Setup setup = open(Setup.class, null);
		setup.findViewById(R.id.setup_clean_up_cache).performClick();
		confirm();
		String done = app.getString(R.string.setup_clean_up_complete);
		waitUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		// After confirming, both the cache tables and the image cache directory must be empty.
		assertEquals(0, cacheRows());
		assertEquals(0, cacheDir.list().length);
	}

	/** Rows in the tables that clearing the cache empties. */
	private long cacheRows() {
		// Opens the database named by getDataName and sums queryNumEntries over the listed tables.
		// The sum is 0 only when every one is empty, and the database is closed before returning.
		SQLiteDatabase db = new DBHelper(app, AppController.getInstance().getDataName()).getReadableDatabase();
		long rows = 0;
		for (String table : new String[] {"forumThreadListCache", "hotForums", "threadsCache", "replysCache",
				"myThreadListCache", "myFavoritesListCache", "myPmListCache"}) {
			rows += DatabaseUtils.queryNumEntries(db, table);
		}
		db.close();
		return rows;
	}
}
