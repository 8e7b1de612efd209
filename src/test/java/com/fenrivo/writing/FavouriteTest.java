/*
 * Drives a thread's action menu under Robolectric and checks favouriting from it. Each test opens
 * thread 1002 with openThread, which waits until the thread's rows have loaded. tapMore clicks the
 * thread bar's More button and takes the started menu intent. chooseInMenu opens that menu, taps
 * one row and hands the menu's result back to the thread by hand, because Robolectric does not
 * deliver results between activities by itself. The outcome is then read from the latest toast,
 * dialog or started activity, so each step must settle through idle or waitUntil before it is
 * checked.
 */
package com.fenrivo.writing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fenrivo.app.R;
import com.fenrivo.ui.Login;
import com.fenrivo.ui.ThreadActionMenu;
import com.fenrivo.ui.ThreadContent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FavouriteTest extends WritingTestBase {

	/**
	 * Row 3 of the menu toggles between the two labels. Each assertTrue checks both that the tap
	 * happened and that the row read as expected, so after the cancel the same row must read as
	 * the favourite label. Waiting for each toast lets one change finish before the next menu
	 * opens.
	 */
	@Test
	public void unfavouriteThenFavouriteAgainFromTheMenu() throws Exception {
		logInAlice();
		ThreadContent thread = openThread(1002);
		assertTrue(chooseInMenu(thread, 3, R.string.thread_menu_fav_cancel));
		waitUntil(() -> app.getString(R.string.del_fav_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(chooseInMenu(thread, 3, R.string.thread_menu_favorite));
		waitUntil(() -> app.getString(R.string.add_fav_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Back finishes the menu with whatever result it holds. After that code and data reach the
	 * thread, its More button must still start a new menu, which tapMore asserts again.
	 */
	@Test
	public void backOnTheMenuLeavesMoreWorking() throws Exception {
		ThreadContent thread = openThread(1002);
		Intent menuIntent = tapMore(thread);
		ThreadActionMenu menu = open(ThreadActionMenu.class, menuIntent);
		menu.onBackPressed();
		// receiveResult finds the request code through the intent the thread started, so the
		// intent tapMore returned is the one passed here.
		shadowOf(thread).receiveResult(menuIntent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
		assertNotNull(tapMore(thread));
	}

	/**
	 * A press on the first row that slides 40 pixels past its right edge before lifting must
	 * choose nothing. A plain tap afterwards must still choose the row. For a row 480 pixels wide,
	 * the move and the lift land at x = 520.
	 */
	@Test
	public void slidingOffAMenuItemChoosesNothing() throws Exception {
		ThreadContent thread = openThread(1002);
		ThreadActionMenu menu = open(ThreadActionMenu.class, tapMore(thread));
		View row = ((android.widget.ListView) menu.findViewById(R.id.thread_menu_list)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// All three events share downTime t, so they form one gesture, and the event times t, t+50
		// and t+100 keep them in order.
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, row.getWidth() + 40, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, row.getWidth() + 40, 1, 0));
		idle();
		assertFalse(menu.isFinishing());
		tap(row, 1, 1);
		assertTrue(menu.isFinishing());
	}

	/**
	 * No log-in step runs here, so choosing the favourite row must raise the not-logged-in dialog,
	 * and that dialog's positive button must start Login.
	 */
	@Test
	public void favouriteWhenNotLoggedInAsksToLogIn() throws Exception {
		ThreadContent thread = openThread(1002);
		// The label check's answer is ignored here; only the dialog that follows is asserted.
		chooseInMenu(thread, 3, R.string.thread_menu_favorite);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_dialog_not_logged_in), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
	}

	private ThreadContent openThread(int threadId) throws Exception {
		ThreadContent thread = open(ThreadContent.class, new Intent().putExtra("threadId", threadId));
		// Menus are only opened once the list shows text this thread is known to contain, so they
		// act on a loaded thread.
		waitUntil(() -> rows(thread).contains("刚买的手机"));
		return thread;
	}

	private Intent tapMore(ThreadContent thread) {
		ViewGroup bar = (ViewGroup) thread.findViewById(R.id.thread_bar);
		// The More button is the last child of thread_bar. getNextStartedActivity removes the
		// intent it returns, so each call sees only the start made by this click.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		Intent intent = shadowOf(thread).getNextStartedActivity();
		assertEquals(ThreadActionMenu.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Opens the thread's menu, taps the item with the given id, hands the result back; tells whether the item read as label. */
	private boolean chooseInMenu(ThreadContent thread, int item, int label) {
		Intent menuIntent = tapMore(thread);
		ThreadActionMenu menu = open(ThreadActionMenu.class, menuIntent);
		android.widget.ListView list = (android.widget.ListView) menu.findViewById(R.id.thread_menu_list);
		// item is a 1-based position, not a view id: item 3 reads child 2 of the list.
		android.view.View row = list.getChildAt(item - 1);
		// The label is read before the tap, so the answer tells what the row showed when it was
		// chosen.
		boolean shown = texts(row).trim().equals(app.getString(label));
		tap(row, 1, 1);
		// RESULT_OK is always passed, whatever code the menu set, together with the data the menu
		// left on tapping. idle lets the thread act on it before this method returns.
		shadowOf(thread).receiveResult(menuIntent, Activity.RESULT_OK, shadowOf(menu).getResultIntent());
		idle();
		return shown;
	}
}
