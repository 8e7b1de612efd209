/*
 * Sends a reply the server refuses and follows the failure path. PostService starts PostFailure,
 * whose dialog either opens Post again with the stored text or cancels the stored job. The same
 * failure intent is opened twice, once for each button, and the local write-thread table is
 * checked between the two.
 */
package com.fenrivo.writing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.db.DBUtil;
import com.fenrivo.ui.Post;
import com.fenrivo.ui.PostFailure;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PostFailureTest extends WritingTestBase {

	@Test
	public void refusedReplyReachesPostFailureToRepostOrCancel() throws Exception {
		logInAlice();
		// 回复一个服务器上已不存在的帖子
		Post post = open(Post.class, new Intent().putExtra("action", 2).putExtra("threadId", 424242).putExtra("forumId", 101));
		((EditText) post.findViewById(R.id.Post_Content)).setText("还在吗");
		tapTitleBar(post, true);
		runPostService();
		// A one-element array lets the waitUntil lambda keep the intent nextStarted returns, since
		// a lambda cannot assign a local variable.
		Intent[] failure = new Intent[1];
		waitUntil(() -> (failure[0] = nextStarted()) != null);
		assertEquals(PostFailure.class.getName(), failure[0].getComponent().getClassName());

		// Each PostFailure gets its own copy of the failure intent, so it can be opened a second
		// time below.
		open(PostFailure.class, new Intent(failure[0]));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog shows the refusal text just as the server sent it.
		assertEquals("帖子不存在", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent repost = nextStarted();
		assertEquals(8, repost.getIntExtra("action", 0));
		Post again = open(Post.class, repost);
		assertEquals("还在吗", ((EditText) again.findViewById(R.id.Post_Content)).getText().toString());

		// After the repost the failed job is still stored. Cancelling in the second PostFailure
		// must remove it, and an empty table may come back as null or as an empty list.
		DBUtil db = new DBUtil(app, AppController.getInstance().getDataName());
		assertEquals(1, db.getWriteThreadDone().size());
		open(PostFailure.class, new Intent(failure[0]));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(db.getWriteThreadDone() == null || db.getWriteThreadDone().isEmpty());
	}
}
