/*
 * Quote-replies to a reply added on the server and checks how the thread then shows it. longPress
 * finds the row showing given words and long-presses its text. The first item of the dialog that
 * opens must start Post with action 2, and the sent reply must then appear under its quote.
 */
package com.fenrivo.writing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.fenrivo.app.R;
import com.fenrivo.ui.Post;
import com.fenrivo.ui.ThreadContent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReplyTest extends WritingTestBase {

	/** A quote-reply of a post with "&": the quote block (head, quoted text) and then the whole reply. */
	@Test
	public void quoteReplyShowsInTheThread() throws Exception {
		logInAlice();
		server.addReply(1001, 2, "排队一小时 & 值得");
		ThreadContent thread = open(ThreadContent.class, new Intent().putExtra("threadId", 1001));
		waitUntil(() -> rows(thread).contains("排队一小时 & 值得"));
		longPress(thread, "排队一小时 & 值得");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent next = nextStarted();
		assertEquals(2, next.getIntExtra("action", 0));
		Post post = open(Post.class, next);
		((EditText) post.findViewById(R.id.Post_Content)).setText("我也去过 a&b");
		tapTitleBar(post, true);
		runPostService();
		String ok = app.getString(R.string.post_success);
		waitUntil(() -> ShadowToast.showedToast(ok));
		ThreadContent again = open(ThreadContent.class, new Intent().putExtra("threadId", 1001));
		waitUntil(() -> rows(again).contains("我也去过 a&b"));
		String shown = rows(again);
		// The regex wants the quote's head line, then the quoted text, then only whitespace before
		// the new reply. The second assert checks that no closing tag beginning "[/" is left in
		// what is shown.
		assertTrue(shown, shown.matches("(?s).*\n老宝 发表于[^\n]+\n排队一小时 & 值得\\s+我也去过 a&b\n.*"));
		assertFalse(shown, shown.contains("[/"));
	}

	/** Long-presses the text of the post that shows the given words. */
	private void longPress(ThreadContent thread, String words) {
		ListView list = find(thread.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is drawn fresh through the adapter, so rows off screen are searched too.
			// The long-click must therefore be handled by a listener the adapter sets while
			// building the row.
			View row = list.getAdapter().getView(i, null, list);
			if (texts(row).contains(words)) {
				row.findViewById(R.id.thread_content_text).performLongClick();
				idle();
				return;
			}
		}
		// Reached only when no row shows the words.
		fail("no row shows " + words);
	}
}
