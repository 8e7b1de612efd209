/*
 * Covers the profile screens: My91town for the logged-in user, His91town for another user reached
 * through a space.php link, and the thread and favourite lists opened from them. Each test reaches
 * its screen the way a user would, by a tab, link or row click, and opens the next started intent
 * to go on. Failure cases ask for an unknown uid or stop the server, then check the wait dialog's
 * message and that it closes. refreshOffline is the shared step where a list refreshes with the
 * server gone.
 */
package com.fenrivo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.fenrivo.activity.ListActivity;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.db.DBHelper;
import com.fenrivo.inc.Constant;
import com.fenrivo.ui.His91town;
import com.fenrivo.ui.HisThreads;
import com.fenrivo.ui.Home;
import com.fenrivo.ui.My91town;
import com.fenrivo.ui.MyFav;
import com.fenrivo.ui.MyPmDialog;
import com.fenrivo.ui.MyThreads;
import com.fenrivo.views.BottomTabBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My page (U20), another user's page and threads (U21, U22), my threads (U27), my favourites (U28). */
public class MyPagesTest extends AccountTestBase {

	@Test
	public void mineTabShowsStoredThenServerProfileWithNewMarks() throws Exception {
		logInAlice();
		Home home = open(Home.class, null);
		home.findViewById(BottomTabBar.ACTIVE_MY).performClick();
		My91town my = open(My91town.class, nextStarted());
		// The nickname is there at once from storage, before the group title from the server
		// arrives.
		assertEquals("小爱", ((TextView) my.findViewById(R.id.my_nickname)).getText().toString());
		waitUntil(() -> "版主".contentEquals(((TextView) my.findViewById(R.id.my_group)).getText()));
		waitUntil(() -> texts(my.findViewById(R.id.my_pm)).contains(app.getString(R.string.my_new)));
		assertEquals("1200", ((TextView) my.findViewById(R.id.my_mi)).getText().toString());
		assertTrue(texts(my.findViewById(R.id.my_thread)).contains("3"));
		assertTrue(texts(my.findViewById(R.id.my_fav)).contains("1"));
		assertTrue(texts(my.findViewById(R.id.my_remind)).contains(app.getString(R.string.my_new)));
		// The server's reminder count is also kept in the preferences under remindCount.
		assertEquals(2, AppController.getInstance().getSP(app).getInt("remindCount", 0));

		my.findViewById(R.id.my_pm).performClick();
		// The PM row starts its screen with action 1 in the extras.
		assertEquals(1, nextStarted().getExtras().getInt("action"));
	}

	@Test
	public void userLinkOpensProfileThenThreadsAndMessage() throws Exception {
		// Home's resolveUrl routes a space.php URL carrying a uid to His91town.
		open(Home.class, null).resolveUrl(server.baseUrl() + "space.php?uid=2");
		His91town his = open(His91town.class, nextStarted());
		waitUntil(() -> "老宝".contentEquals(((TextView) his.findViewById(R.id.his_nickname)).getText()));
		assertEquals("会员", ((TextView) his.findViewById(R.id.his_group)).getText().toString());

		his.findViewById(R.id.his_pm_post).performClick();
		Intent pm = nextStarted();
		assertEquals(MyPmDialog.class.getName(), pm.getComponent().getClassName());
		assertEquals("2", pm.getExtras().getString("andUid"));

		his.findViewById(R.id.his_thread).performClick();
		HisThreads threads = open(HisThreads.class, nextStarted());
		waitUntil(() -> texts(threads).contains("今天心情不错"));
		assertTrue(texts(threads).contains("路口积水严重"));
	}

	@Test
	public void failedProfileLoadShowsItsMessage() throws Exception {
		// uid 99 is unknown to the server, so the wait dialog shows the server's error text, and
		// afterwards the threads row starts nothing.
		open(Home.class, null).resolveUrl(server.baseUrl() + "space.php?uid=99");
		His91town his = open(His91town.class, nextStarted());
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> "用户不存在".contentEquals(((TextView) wait.findViewById(R.id.Wait_Text)).getText()));
		idleFor(Constant.DELAY_TIME_SHORT);
		assertFalse(wait.isShowing());
		his.findViewById(R.id.his_thread).performClick();
		assertNull(nextStarted());

		server.stop();
		// Opened directly with a uid extra; with no server the dialog falls back to
		// alert_dialog_failure.
		open(His91town.class, new Intent().putExtra("uid", "2"));
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> app.getString(R.string.alert_dialog_failure).contentEquals(((TextView) none.findViewById(R.id.Wait_Text)).getText()));
		idleFor(Constant.DELAY_TIME_SHORT);
		assertFalse(none.isShowing());
	}

	@Test
	public void myThreadsListedAndShownFromCacheWhenRefreshFails() throws Exception {
		logInAlice();
		My91town my = open(My91town.class, null);
		my.findViewById(R.id.my_thread).performClick();
		MyThreads list = open(MyThreads.class, nextStarted());
		waitUntil(() -> texts(list).contains("周末去哪吃火锅"));
		refreshOffline(list);
		assertTrue(texts(list).contains("早知道：明天降温"));
	}

	@Test
	public void myFavouritesListedAndShownFromCacheWhenRefreshFails() throws Exception {
		logInAlice();
		My91town my = open(My91town.class, null);
		my.findViewById(R.id.my_fav).performClick();
		MyFav list = open(MyFav.class, nextStarted());
		waitUntil(() -> texts(list).contains("新手机到手，晒图"));
		DBHelper db = new DBHelper(app, AppController.getInstance().getDataName());
		// The fallback needs page 1 already stored, so the test waits until getMyFavorites finds
		// rows for uid 1 before the server stops.
		waitUntil(() -> db.getMyFavorites(15, "1") != null);
		db.close();
		refreshOffline(list);
		assertTrue(texts(list).contains("新手机到手，晒图"));
	}

	/** Refreshes with the server gone: the list falls back to its stored page 1. */
	private void refreshOffline(Activity list) throws InterruptedException {
		server.stop();
		// Clearing toasts first makes sure the refresh_err toast awaited below comes from this
		// refresh; the short idle lets the list redraw from storage.
		ShadowToast.reset();
		((ListActivity) list).onRefresh();
		waitUntil(() -> app.getString(R.string.refresh_err).equals(ShadowToast.getTextOfLatestToast()));
		idleFor(100);
	}
}
