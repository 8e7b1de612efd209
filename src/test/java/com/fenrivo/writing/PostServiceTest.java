/*
 * Puts jobs straight into the write-thread table with queue, runs PostService over them, and then
 * reads the server's state back. The first test checks that a single start sends every queued job,
 * uploads an image and shares to Weibo. The second checks that two starts made back to back send
 * the head job only once.
 */
package com.fenrivo.writing;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.bean.WeiboData;
import com.fenrivo.db.DBUtil;
import com.fenrivo.image.ImageFileCache;
import com.fenrivo.service.PostService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PostServiceTest extends WritingTestBase {

	@Test
	public void sendsTheWholeQueueWithImagesAndSharesToWeibo() throws Exception {
		// The card is prepared first so ImageFileCache can save the 40x30 bitmap whose path is
		// queued as the new thread's image.
		prepareSdCard();
		logInAlice();
		DBUtil db = new DBUtil(app, AppController.getInstance().getDataName());
		WeiboData weibo = new WeiboData();
		weibo.setAccessToken_weibo("sina-token");
		// A Sina token stored for uid "1", the uid every queued job carries; the recorded share
		// must send it as access_token.
		db.updateOrInsertWeiboData(weibo, "1", WeiboData.TYPE_SINA_WEIBO);
		ImageFileCache cache = new ImageFileCache();
		cache.saveBmpToSd(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "1.jpg");
		queue(db, 1, 0, "%E6%99%92%E5%9B%BE", cache.getFile().getPath(), true);
		queue(db, 2, 1001, "%E9%A1%B6%E4%B8%80%E4%B8%8B", "", false);

		// A single start command with startId 1 must work through both jobs; the null from
		// getWriteThreadDone afterwards shows the queue was emptied.
		Robolectric.buildService(PostService.class).create().startCommand(0, 1);
		String ok = app.getString(R.string.post_success);
		waitUntil(() -> ShadowToast.showedToast(ok));
		assertNull(db.getWriteThreadDone());
		assertTrue(api("thread?tid=1001").contains("顶一下"));
		String list = api("threads?fid=101");
		// The regex keeps only the id just before the queued title. If nothing matches, replaceAll
		// returns the list unchanged and the thread lookup below fails.
		String tid = list.replaceAll("(?s).*<id>(\\d+)</id><title>%E6%99%92%E5%9B%BE.*", "$1");
		// The server lists the [img] links of the first post under images, so an uploads path
		// there shows the image was uploaded and linked into the content.
		assertTrue(api("thread?tid=" + tid).matches("(?s).*<images>[^<]*/uploads/.*"));
		waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.post_weibo_success)));
		assertEquals(1, server.weiboShares().size());
		assertTrue(server.weiboShares().get(0).contains("access_token=sina-token"));
	}

	/** A second start while the queue's head is still being sent does not send it again. */
	@Test
	public void startAgainWhileSendingSendsOnce() throws Exception {
		logInAlice();
		DBUtil db = new DBUtil(app, AppController.getInstance().getDataName());
		queue(db, 2, 1001, "%E5%8F%AA%E5%8F%91%E4%B8%80%E6%AC%A1", "", false);
		// Two start commands, with startIds 1 and 2, are made before any send can finish.
		Robolectric.buildService(PostService.class).create().startCommand(0, 1).startCommand(0, 2);
		waitUntil(() -> ShadowToast.showedToast(app.getString(R.string.post_success)));
		AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() { // runs after the sends queued before it
			protected Void doInBackground(Void... none) { return null; }
		}.execute();
		waitUntil(() -> after.getStatus() == AsyncTask.Status.FINISHED);
		// Splitting with limit -1 keeps empty trailing parts, so text holding the phrase once
		// splits into two parts and the count is 1.
		assertEquals(1, api("thread?tid=1001").split("只发一次", -1).length - 1);
	}

	private static void queue(DBUtil db, int action, int threadId, String text, String images, boolean sina) {
		ThreadData wtd = new ThreadData();
		wtd.setAuthorUid("1");
		wtd.setUsername("alice@example.com");
		wtd.setEmail("alice@example.com");
		wtd.setForumId(101);
		wtd.setThreadId(threadId);
		// Only action 1 gets a title; every other action is stored with an empty one.
		wtd.setTitle(action == 1 ? text : "");
		wtd.setContent(text);
		wtd.setImages(images);
		wtd.setTongbuWeiboSina(sina);
		wtd.setAction(action);
		wtd.setType(9);
		// The insert must succeed; otherwise the test stops here instead of waiting for a send
		// that never comes.
		assertTrue(db.updateOrInsertWriteThreadCache("1", wtd));
	}
}
