/*
 * Writes posts through the UI. A new thread is written from Home, sent by PostService and then
 * looked for in Home's list. An empty title or empty content is refused before anything is sent.
 */
package com.fenrivo.writing;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.db.DBUtil;
import com.fenrivo.ui.Home;
import com.fenrivo.ui.Post;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PostTest extends WritingTestBase {

	@Test
	public void newThreadFromHomeAppearsInTheList() throws Exception {
		logInAlice();
		new DBUtil(app, AppController.getInstance().getDataName()).initData();
		Home home = open(Home.class, null);
		waitUntil(() -> texts(home).contains("周末去哪吃火锅"));
		tapTitleBar(home, true);
		Post post = open(Post.class, nextStarted());
		post.findViewById(R.id.post_forum).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		ExpandableListView list = (ExpandableListView) popup.getContentView().findViewById(R.id.forums_ListView);
		waitUntil(() -> list.getExpandableListAdapter() != null);
		// Child 1 of group 1 of the forum list is drawn through its adapter and tapped, and the
		// forum field must then show that forum's name.
		View child = list.getExpandableListAdapter().getChildView(1, 1, false, null, list);
		tap(child, 1, 1);
		assertEquals("美食", ((TextView) post.findViewById(R.id.post_forum)).getText().toString());
		((EditText) post.findViewById(R.id.post_title)).setText("新帖 a&b=c 100%");
		// The title holds &, = and %, which the server's form parsing would split or decode if
		// they reached it unencoded, so finding the title whole in the list shows it was encoded.
		EditText content = (EditText) post.findViewById(R.id.Post_Content);
		content.setText("内容 hello world");
		// With the cursor at the end, the emoticon from item 0 is appended rather than inserted at
		// the start.
		content.setSelection(content.length());
		post.findViewById(R.id.Post_Exp).performClick();
		GridView exp = (GridView) post.findViewById(R.id.Post_Exp_Body);
		exp.performItemClick(null, 0, 0);
		assertEquals("内容 hello world[m]b_h[/m]", content.getText().toString());
		tapTitleBar(post, true);
		assertEquals(app.getString(R.string.service_post_bigin), ShadowToast.getTextOfLatestToast());
		// Post shows the sending toast and finishes at once; the send itself happens only in
		// runPostService.
		assertTrue(post.isFinishing());
		runPostService();
		waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.post_success)));
		Home again = open(Home.class, null);
		waitUntil(() -> rows(again).contains("新帖 a&b=c 100%"));
	}

	@Test
	public void emptyTitleOrContentIsNotSent() {
		logInAlice();
		Post post = open(Post.class, new Intent().putExtra("action", 1).putExtra("forumId", 101));
		// With no title, the title error comes first. Once a title is set, the content error
		// follows, and neither error finishes the screen or starts a service.
		tapTitleBar(post, true);
		assertEquals(app.getString(R.string.post_err_title_null), ShadowToast.getTextOfLatestToast());
		((EditText) post.findViewById(R.id.post_title)).setText("标题");
		tapTitleBar(post, true);
		assertEquals(app.getString(R.string.post_err_content_null), ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());
		assertNull(shadowOf(app).getNextStartedService());
	}
}
