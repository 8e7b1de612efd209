/*
 * Exercises the private-message inbox, a single conversation, the reminder list and a reminder's
 * detail, each reached from My91town after logging in as alice. Tests read screens through texts
 * and the views helper, and act through clicks, long presses and dialog buttons. They then check
 * the server through api calls as well as the screen, so a delete or a send is proven on both
 * sides. After an action the wait dialog shows its result text, then closes, and the screen
 * updates, which is why waitDialogSays is followed by 2500 ms idles. Failure cases stop the server
 * after the screens have loaded, so only the later actions fail.
 */
package com.fenrivo.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ErrData;
import com.fenrivo.db.DBHelper;
import com.fenrivo.ui.His91town;
import com.fenrivo.ui.My91town;
import com.fenrivo.ui.MyPm;
import com.fenrivo.ui.MyPmDialog;
import com.fenrivo.ui.MyRemind;
import com.fenrivo.ui.MyRemindContent;
import com.fenrivo.ui.ThreadContent;
import com.fenrivo.views.PmListItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Private messages and reminders (jobs U23-U26), each from My91town against the stand-in server. */
public class MessagesTest extends AppTestBase {

	@Test
	public void inboxShowsConversationsAndOpensThem() throws Exception {
		MyPm pm = openFromMy91town(R.id.my_pm, MyPm.class);
		waitUntil(() -> texts(pm).contains("卡罗") && texts(pm).contains("周末一起去吗？"));
		// Rows come in screen order: row 0 is the conversation with uid 3, row 1 the one with uid
		// 2.
		List<PmListItem> rows = views(pm.getWindow().getDecorView(), PmListItem.class);
		// The unread count sits on a line of its own in the row's texts; the leading newline lets
		// a match on the first line work too.
		waitUntil(() -> ("\n" + texts(rows.get(0))).contains("\n1\n")); // 未读气泡
		rows.get(0).performClick();
		idle();
		Intent dialog = nextStarted();
		assertEquals(MyPmDialog.class.getName(), dialog.getComponent().getClassName());
		assertEquals("3", dialog.getStringExtra("andUid"));
		// Tapping a row's avatar opens that user's profile instead of the conversation.
		rows.get(1).getAvatarView().performClick();
		idle();
		Intent his = nextStarted();
		assertEquals(His91town.class.getName(), his.getComponent().getClassName());
		assertEquals("2", his.getStringExtra("uid"));
	}

	@Test
	public void inboxDeleteAsksFirst() throws Exception {
		MyPm pm = openFromMy91town(R.id.my_pm, MyPm.class);
		waitUntil(() -> texts(pm).contains("卡罗"));
		views(pm.getWindow().getDecorView(), PmListItem.class).get(0).performLongClick();
		// Item 2 of the long-press menu is delete, and it asks before sending any request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(pm.getString(R.string.alert_dialog_del), shadowOf(confirm).getMessage().toString());
		// The negative button cancels, so the server still lists the conversation.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(api("pm?filter=2&username=alice@example.com").contains("卡罗"));
		views(pm.getWindow().getDecorView(), PmListItem.class).get(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		confirm();
		waitDialogSays(pm.getString(R.string.alert_dialog_del_success));
		assertFalse(api("pm?filter=2&username=alice@example.com").contains("卡罗"));
		// The list is redrawn after the wait dialog's delay, and only the deleted conversation is
		// gone.
		idleFor(2500);
		assertFalse(texts(pm).contains("卡罗"));
		assertTrue(texts(pm).contains("老宝"));
	}

	@Test
	public void longPressShowsOptionsWithoutOpening() throws Exception {
		MyPm pm = openFromMy91town(R.id.my_pm, MyPm.class);
		waitUntil(() -> texts(pm).contains("卡罗"));
		longPress(views(pm.getWindow().getDecorView(), PmListItem.class).get(0));
		// The inbox menu has four items and the reminder menu three; neither long press may also
		// open its item.
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		assertNotStarted(MyPmDialog.class);
		MyRemind remind = openFromMy91town(R.id.my_remind, MyRemind.class);
		waitUntil(() -> texts(remind).contains("卡罗 回复了您的帖子"));
		longPress((View) remind.findViewById(R.id.list_remind_body).getParent());
		assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		assertNotStarted(MyRemindContent.class);
	}

	@Test
	public void emptyInboxSaysSo() throws Exception {
		// Deletes all of alice's messages on the server before the inbox opens.
		api("pmdel?username=alice@example.com&all=1");
		MyPm pm = openFromMy91town(R.id.my_pm, MyPm.class);
		waitUntil(() -> texts(pm).contains(pm.getString(R.string.dialog_list_null)));
	}

	@Test
	public void conversationMarksReadAndSends() throws Exception {
		MyPm pm = openFromMy91town(R.id.my_pm, MyPm.class);
		waitUntil(() -> texts(pm).contains("老宝"));
		views(pm.getWindow().getDecorView(), PmListItem.class).get(1).performClick();
		idle();
		MyPmDialog dialog = open(MyPmDialog.class, nextStarted());
		waitUntil(() -> texts(dialog).contains("周末一起去吗？") && texts(dialog).contains("谢谢！"));
		waitUntil(() -> api("newpm?username=alice@example.com").contains("<message>3</message>")); // 2 PMs + 2 reminders unread before
		// Opening the conversation also drops the stored new count for the pair 2 and 1 to 0.
		assertEquals(0, db().getPmNewCount("2", "1").getNewCount());
		TextView input = dialog.findViewById(R.id.dialog_input);
		input.setText("周五&周六都行");
		// The counter shows characters typed against the 140 limit; the seven here include the
		// ampersand.
		assertEquals("7/140", ((TextView) dialog.findViewById(R.id.dialog_words)).getText().toString());
		dialog.findViewById(R.id.dialog_button).performClick();
		waitDialogSays(dialog.getString(R.string.dialog_post_success));
		// Bob's side holds the message with the ampersand escaped as in XML, so the text reached
		// the server intact.
		assertTrue(api("pmdialog?username=bob@example.com&touid=1").contains("周五&amp;周六都行"));
		idleFor(2500);
		assertEquals("", input.getText().toString());
		// After the send the input is emptied and the new message is listed above the older ones.
		assertTrue(texts(dialog).indexOf("周五&周六都行") < texts(dialog).indexOf("周末一起去吗？"));
	}

	@Test
	public void blankMessageIsNotSent() throws Exception {
		logInAlice();
		MyPmDialog dialog = open(MyPmDialog.class, conversationWith("2", 0));
		((TextView) dialog.findViewById(R.id.dialog_input)).setText("   ");
		dialog.findViewById(R.id.dialog_button).performClick();
		assertEquals(dialog.getString(R.string.dialog_input_err), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedSendSaysSo() throws Exception {
		logInAlice();
		// uid 99 is unknown, so the server refuses the send and the wait dialog shows
		// dialog_post_failure.
		MyPmDialog dialog = open(MyPmDialog.class, conversationWith("99", 0));
		((TextView) dialog.findViewById(R.id.dialog_input)).setText("在吗");
		dialog.findViewById(R.id.dialog_button).performClick();
		waitDialogSays(dialog.getString(R.string.dialog_post_failure));
	}

	@Test
	public void remindersOpenAndDeleteThere() throws Exception {
		MyRemind remind = openFromMy91town(R.id.my_remind, MyRemind.class);
		waitUntil(() -> texts(remind).contains("卡罗 回复了您的帖子") && texts(remind).contains("老宝 回复了您的帖子"));
		View row = (View) remind.findViewById(R.id.list_remind_body).getParent();
		row.performClick();
		idle();
		Intent open = nextStarted();
		assertEquals(MyRemindContent.class.getName(), open.getComponent().getClassName());
		MyRemindContent content = open(MyRemindContent.class, open);
		waitUntil(() -> texts(content).contains("卡罗 回复了您的帖子 周末去哪吃火锅"));
		waitUntil(() -> api("newpm?username=alice@example.com").contains("<message>3</message>"));
		// Opening the reminder marks it read on the server, and its stored read state becomes 0.
		assertEquals(0, db().getRemindReadState(2, "1"));
		// The title bar's right button deletes the reminder once confirmed.
		tapTitleBar(content, true);
		confirm();
		waitDialogSays(content.getString(R.string.alert_dialog_del_success));
		assertFalse(api("pm?filter=1&username=alice@example.com").contains("卡罗"));
		idleFor(2500);
		assertTrue(content.isFinishing());
		// Robolectric does not deliver the result on its own, so the test hands the finished
		// content screen's result intent to MyRemind, which then drops the deleted reminder.
		shadowOf(remind).receiveResult(open, Activity.RESULT_OK, shadowOf(content).getResultIntent());
		idle();
		assertFalse(texts(remind).contains("卡罗 回复了您的帖子"));
		assertTrue(texts(remind).contains("老宝 回复了您的帖子"));
	}

	@Test
	public void deleteOrSendWithoutAnAnswerSaysSo() throws Exception {
		MyPm pm = openFromMy91town(R.id.my_pm, MyPm.class);
		waitUntil(() -> texts(pm).contains("卡罗"));
		MyRemind remind = openFromMy91town(R.id.my_remind, MyRemind.class);
		waitUntil(() -> texts(remind).contains("卡罗 回复了您的帖子"));
		((View) remind.findViewById(R.id.list_remind_body).getParent()).performClick();
		idle();
		MyRemindContent content = open(MyRemindContent.class, nextStarted());
		waitUntil(() -> texts(content).contains("卡罗 回复了您的帖子 周末去哪吃火锅"));
		MyPmDialog dialog = open(MyPmDialog.class, conversationWith("2", 0));
		// All four screens are loaded first; only the actions after this point meet a stopped
		// server.
		server.stop();

		views(pm.getWindow().getDecorView(), PmListItem.class).get(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		confirm();
		// A failed delete shows ErrData.RESULT_ERR; the dialog then closes and the row stays.
		waitDialogSays(ErrData.RESULT_ERR);
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		idleFor(2500);
		assertFalse(wait.isShowing());
		assertTrue(texts(pm).contains("卡罗"));

		tapTitleBar(content, true);
		confirm();
		waitDialogSays(ErrData.RESULT_ERR);
		idleFor(2500);
		assertTrue(content.isFinishing());
		// The content screen still finishes after a failed delete, but its result carries action
		// 0.
		assertEquals(0, shadowOf(content).getResultIntent().getIntExtra("action", -1));

		((View) remind.findViewById(R.id.list_remind_body).getParent()).performLongClick();
		// Item 1 of the reminder's menu is delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		confirm();
		waitDialogSays(ErrData.RESULT_ERR);
		AlertDialog remindWait = ShadowAlertDialog.getLatestAlertDialog();
		idleFor(2500);
		assertFalse(remindWait.isShowing());
		assertTrue(texts(remind).contains("卡罗 回复了您的帖子"));

		((TextView) dialog.findViewById(R.id.dialog_input)).setText("在吗");
		dialog.findViewById(R.id.dialog_button).performClick();
		waitDialogSays(dialog.getString(R.string.dialog_post_failure));
	}

	@Test
	public void reminderLinkOpensThread() throws Exception {
		MyRemind remind = openFromMy91town(R.id.my_remind, MyRemind.class);
		waitUntil(() -> texts(remind).contains("卡罗 回复了您的帖子"));
		((View) remind.findViewById(R.id.list_remind_body).getParent()).performClick();
		idle();
		MyRemindContent content = open(MyRemindContent.class, nextStarted());
		TextView text = content.findViewById(R.id.my_remind_content);
		// The link span is present only once the content has loaded, so the test waits for a
		// ClickableSpan before calling its onClick.
		waitUntil(() -> text.getText() instanceof Spanned
				&& ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class).length > 0);
		((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
		Intent thread = nextStarted();
		assertEquals(ThreadContent.class.getName(), thread.getComponent().getClassName());
		// The thread id 1001 is carried by the reminder's link.
		assertEquals(1001, thread.getIntExtra("threadId", 0));
	}

	// ---------------------------------------------------------------- helpers

	private <T extends Activity> T openFromMy91town(int option, Class<T> cls) {
		// Logs in, opens My91town and clicks the option, then skips started intents until one
		// names cls, because My91town may start other screens first.
		logInAlice();
		My91town my = open(My91town.class, null);
		my.findViewById(option).performClick();
		Intent next;
		do {
			next = nextStarted();
		} while (!cls.getName().equals(next.getComponent().getClassName()));
		return open(cls, next);
	}

	/** A finger held on the row past the long-press time, then lifted. */
	private void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		// Presses at (1, 1) and idles past the long-press timeout so the pending long press fires,
		// then lifts with the current time.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idleFor(ViewConfiguration.getLongPressTimeout() + 200);
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	private void assertNotStarted(Class<?> cls) {
		// Drains every started intent, so later nextStarted calls see none of the ones started
		// before this check.
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			assertFalse(cls.getName().equals(i.getComponent().getClassName()));
		}
	}

	/** Waits until the latest dialog (the wait dialog) shows the text. */
	private void waitDialogSays(String text) throws InterruptedException {
		// Idles first so that the wait dialog exists before it is taken as the latest one.
		idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		waitUntil(() -> texts(d.getWindow().getDecorView()).contains(text));
	}

	private DBHelper db() {
		return new DBHelper(app, AppController.getInstance().getDataName());
	}

	/**
	 * Builds the extras MyPmDialog reads: the other user's uid, nickname, avatar and unread count.
	 */
	private static Intent conversationWith(String uid, int newCount) {
		Intent intent = new Intent();
		intent.putExtra("andUid", uid);
		intent.putExtra("nickname", "老宝");
		intent.putExtra("andAvatar", "");
		intent.putExtra("newCount", newCount);
		return intent;
	}

	/**
	 * Collects matching views depth first, parent before children, so indexes follow screen order;
	 * isShown also fails for anything under a hidden parent, so hidden rows are never collected.
	 */
	static <T extends View> List<T> views(View v, Class<T> cls) {
		List<T> list = new ArrayList<>();
		if (cls.isInstance(v) && v.isShown()) {
			list.add(cls.cast(v));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				list.addAll(views(((ViewGroup) v).getChildAt(i), cls));
			}
		}
		return list;
	}
}
