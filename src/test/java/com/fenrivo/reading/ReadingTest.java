/*
 * UI tests for browsing and reading, run on a tall screen so that long lists lay out most of their
 * rows at once. Screens fetch their data on worker threads and post the results back to the main
 * looper, so checks wait on a condition instead of reading the screen right away. started and
 * nextStarted drain the recorded activity starts in order; a test that expects one screen skips
 * any others started on the way. network swaps the active NetworkInfo to take the app offline and
 * to restore it. Many tests first add threads, replies or uploads on the server, because the lists
 * show only what the server holds.
 */
package com.fenrivo.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrivo.AppTestBase;
import com.fenrivo.adapter.ThreadContentAdapter;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ErrData;
import com.fenrivo.bean.ForumData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.common.BitmapCache;
import com.fenrivo.common.Util;
import com.fenrivo.db.DBHelper;
import com.fenrivo.db.DBUtil;
import com.fenrivo.image.ImageLoader;
import com.fenrivo.image.ImageMemoryCache;
import com.fenrivo.inc.ResolvePosts;
import com.fenrivo.ui.Forum;
import com.fenrivo.ui.Forums;
import com.fenrivo.ui.His91town;
import com.fenrivo.ui.Home;
import com.fenrivo.ui.PictureStories;
import com.fenrivo.ui.Search;
import com.fenrivo.ui.SubForums;
import com.fenrivo.ui.SubForumsSetup;
import com.fenrivo.ui.ThreadContent;
import com.fenrivo.ui.WebActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** 浏览与阅读（issue 4）：首页、版块、订阅、版块页、帖子、图片、链接、专题、搜索。 */
@Config(qualifiers = "w360dp-h1400dp")
public class ReadingTest extends AppTestBase {

	/** U1 首页：热门列表，点已选标签不重载，点帖子打开且变灰，加载更多，左按钮搜索。 */
	@Test
	public void homeListsHotThreads() throws Exception {
		// Fifteen extra threads in forum 202 make the hot list longer than its first page, so
		// load-more has a second page to fetch.
		for (int i = 1; i <= 15; i++) {
			server.addThread(202, 3, 0, "电脑问题" + i, "内容");
		}
		Home home = open(Home.class, null);
		shows(home, "周末去哪吃火锅");
		ListView list = home.findViewById(R.id.scroll_view);
		// The row count is read before the tap on the already selected tab, so an equal count
		// afterwards shows that nothing was reloaded.
		int count = list.getAdapter().getCount();
		((ViewGroup) home.findViewById(R.id.home_top_bar_body)).getChildAt(0).performClick();
		assertEquals(count, list.getAdapter().getCount());

		View row = row(list, "周末去哪吃火锅");
		row.performClick();
		idle();
		assertEquals(1001, started(ThreadContent.class).getIntExtra("threadId", 0));
		// The check reads the same row view that was clicked, so the grey title must be applied to
		// that row as it is shown.
		assertEquals(0xFF999999, ((TextView) row.findViewById(R.id.list_thread_item_title)).getCurrentTextColor());

		// The new page arrives from a worker, so the wait polls until the last added title
		// appears.
		loadMore(list);
		waitUntil(() -> titles(list).contains("电脑问题15"));

		tapTitleBar(home, false);
		started(Search.class);
	}

	/** U1 出错：无网络时刷新和加载更多各提示一次。 */
	@Test
	public void homeFailedLoadsToast() throws Exception {
		// The previous NetworkInfo is kept so it can be restored once the first refresh has
		// failed.
		NetworkInfo net = network(null);
		Home home = open(Home.class, null);
		// While offline, the first load must end in the refresh_err toast.
		waitUntil(() -> home.getString(R.string.refresh_err).equals(ShadowToast.getTextOfLatestToast()));
		network(net);
		ListView list = home.findViewById(R.id.scroll_view);
		((com.fenrivo.views.XListView) list).refreshStart();
		shows(home, "周末去哪吃火锅");
		// Going offline only after a good load keeps the load-more error apart from the refresh
		// error.
		network(null);
		loadMore(list);
		waitUntil(() -> home.getString(R.string.add_more_err).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** U1 加载更多：取回的一页没有帖子时，下次加载更多仍取这一页。 */
	@Test
	public void emptyLoadMoreAsksForThatPageAgain() throws Exception {
		Home home = open(Home.class, null);
		shows(home, "周末去哪吃火锅");
		ListView list = home.findViewById(R.id.scroll_view);
		// Only the seeded threads exist at this point, so this load-more gets an empty page; the
		// wait ends when the footer spinner is hidden.
		loadMore(list);
		waitUntil(() -> list.findViewById(R.id.xlistview_footer_progressbar).getVisibility() != View.VISIBLE);
		// The threads are added only after the empty fetch, so they can appear only if the next
		// load-more asks for the same page again rather than moving past it.
		for (int i = 1; i <= 10; i++) {
			server.addThread(202, 3, 0, "电脑问题" + i, "内容");
		}
		loadMore(list);
		waitUntil(() -> titles(list).contains("电脑问题"));
	}

	/** U2 爆料标签：气泡直到打开标签为止（早知道的时间另存），横幅打开固定帖。 */
	@Test
	public void baoliaoBubbleAndBanner() throws Exception {
		Home home = open(Home.class, null);
		shows(home, "早知道：明天降温");
		// Child 2 of the top bar is the bubble; clicking child 1, the 爆料 tab, is what hides it
		// below.
		View bubble = ((ViewGroup) home.findViewById(R.id.home_top_bar_body)).getChildAt(2);
		assertEquals(View.VISIBLE, bubble.getVisibility());
		SharedPreferences sp = AppController.getInstance().getSP(home);
		// The first open stores a 早知道 time under "zaozhidao" and leaves "baoliao" at 0, so the two
		// times are kept separately.
		assertTrue(sp.getLong("zaozhidao", 0) > 0);
		assertEquals(0, sp.getLong("baoliao", 0));

		// A second Home still shows the bubble, which shows that opening Home alone does not clear
		// it.
		Home again = open(Home.class, null);
		shows(again, "早知道：明天降温");
		ViewGroup bar = again.findViewById(R.id.home_top_bar_body);
		assertEquals(View.VISIBLE, bar.getChildAt(2).getVisibility());
		bar.getChildAt(1).performClick();
		assertEquals(View.GONE, bar.getChildAt(2).getVisibility());
		// Opening the tab stores a nonzero time under "baoliao", separate from the 早知道 time.
		assertTrue(sp.getLong("baoliao", 0) > 0);
		shows(again, "路口积水严重");
		ListView list = again.findViewById(R.id.scroll_view);
		// Only a banner that is actually shown counts, because other rows may hold a baoliao_body
		// view that is hidden.
		for (int i = 0; i < list.getChildCount(); i++) {
			View banner = list.getChildAt(i).findViewById(R.id.baoliao_body);
			if (banner != null && banner.isShown()) {
				list.getChildAt(i).performClick();
			}
		}
		idle();
		// The banner row opens ThreadContent with the thread id it carries.
		assertEquals(1244533312, started(ThreadContent.class).getIntExtra("threadId", 0));
	}

	/** U3 版块：从服务器取树存进数据库；爆料整行、分类的图标和标题打开 Forum，分类行的其余部分展开，子版块打开 Forum；再开时无网络也用数据库。 */
	@Test
	public void forumsTreeOpensForum() throws Exception {
		Forums forums = loadForums();
		// The stored flag must be exactly false, because the read defaults to true when the key is
		// missing.
		assertFalse(AppController.getInstance().getSP(forums).getBoolean("forumsLoad", true));
		ExpandableListView tree = forums.findViewById(R.id.forums_ListView);
		// A tap near the right edge of the first group still opens Forum with id -1, so this row
		// opens Forum from any point on it.
		tap(tree, tree.getWidth() - 5, tree.getChildAt(0).getTop() + 5);
		assertEquals(-1, started(Forum.class).getIntExtra("forumId", 0));
		View group = tree.getChildAt(2);
		// On a category group, a tap at x=5 lands on its icon or title and opens Forum for 3513
		// without expanding the group.
		tap(tree, 5, group.getTop() + 5);
		assertEquals(3513, started(Forum.class).getIntExtra("forumId", 0));
		assertFalse(tree.isGroupExpanded(2));
		// A tap at the right edge of the same group misses the icon and title and expands the
		// group instead; the idle lets the expansion settle.
		tap(tree, tree.getWidth() - 5, group.getTop() + 5);
		idleFor(500);
		assertTrue(tree.isGroupExpanded(2));
		// The child rows are found by their forum id used as the view id, so 201 both locates the
		// row and is the id it opens.
		tap(tree, tree.getWidth() - 5, tree.findViewById(201).getTop() + 5);
		assertEquals(201, started(Forum.class).getIntExtra("forumId", 0));

		// Offline, a fresh Forums screen can show 情感 only if it reads the tree saved in the
		// database.
		network(null);
		Forums cached = open(Forums.class, null);
		shows(cached, "情感");
	}

	/** U3 出错：取不到版块时弹出错误框。 */
	@Test
	public void forumsFailedFetchShowsDialog() throws Exception {
		network(null);
		Forums forums = open(Forums.class, null);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// A failed fetch shows ErrData.RESULT_ERR and hides the loading layer, so no spinner is
		// left on screen.
		assertEquals(ErrData.RESULT_ERR, shadowOf(first).getMessage().toString());
		assertEquals(View.GONE, forums.findViewById(R.id.loading_body).getVisibility());

		SubForumsSetup setup = open(SubForumsSetup.class, null);
		// The wait requires a dialog other than first, so the earlier Forums dialog cannot satisfy
		// this check.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		assertEquals(ErrData.RESULT_ERR, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.GONE, setup.findViewById(R.id.loading_body).getVisibility());
	}

	/** U4 订阅格：订阅的版块加“添加”格；版块格打开 Forum，添加格打开设置。 */
	@Test
	public void subForumsGrid() throws Exception {
		Forums forums = loadForums();
		// Subscribing directly in the database puts 3513 into the grid without going through the
		// settings screen.
		new DBUtil(forums, AppController.getInstance().getDataName()).setForumSub(3513, 1);
		// Tab 2 of the title bar starts SubForums, and the test builds that screen from the
		// recorded intent.
		forums.findViewById(R.id.title_tab).findViewById(2).performClick();
		SubForums sub = open(SubForums.class, started(SubForums.class));
		shows(sub, sub.getString(R.string.forums_sub_label));
		ViewGroup grid = sub.findViewById(R.id.sub_forums_GridView);
		row(grid, "数码").findViewById(R.id.sub_forum_body).performClick();
		idle();
		assertEquals(3513, started(Forum.class).getIntExtra("forumId", 0));
		// The add cell is found by its forums_sub_label text and opens SubForumsSetup instead of a
		// forum.
		row(grid, sub.getString(R.string.forums_sub_label)).findViewById(R.id.sub_forum_body).performClick();
		idle();
		started(SubForumsSetup.class);
	}

	/** U5 订阅设置：从首页打开，点一行订阅并提示，完成返回，首页多出该版块标签。 */
	@Test
	public void subscribeFromHome() throws Exception {
		Home home = open(Home.class, null);
		shows(home, "周末去哪吃火锅");
		home.findViewById(R.id.home_sub).performClick();
		Intent request = started(SubForumsSetup.class);
		// The setup screen is built from the very intent Home sent, so its result can be matched
		// to that request.
		SubForumsSetup setup = open(SubForumsSetup.class, request);
		shows(setup, "情感");
		row(setup.findViewById(R.id.sub_forums_setup_ListView), "情感").performClick();
		idle();
		// The success text appears in the screen's own sub_forums_setup_toast view, not in a
		// Toast.
		assertEquals(setup.getString(R.string.forum_sub_success),
				((TextView) setup.findViewById(R.id.sub_forums_setup_toast)).getText().toString());
		tapTitleBar(setup, false);
		assertTrue(setup.isFinishing());
		// Robolectric does not pass results between the activities it builds, so the setup
		// screen's result is handed to Home together with the request intent.
		shadowOf(home).receiveResult(request, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
		shows(home, "情感");
		// The new tab is found by view id 2950, and clicking it loads that forum's threads.
		home.findViewById(2950).performClick();
		shows(home, "今天心情不错");
	}

	/** U6 版块页：最新/精华标签，同级版块菜单换版块，记下访问；fid -1 是爆料列表。 */
	@Test
	public void forumTabsAndMenu() throws Exception {
		loadForums();
		Forum forum = open(Forum.class, new Intent().putExtra("forumId", 92));
		shows(forum, "路口积水严重");
		View tab = forum.findViewById(R.id.forum_tab);
		// Tab 2 switches the list; the wait also requires the old title to be gone, so a list that
		// still holds both cannot pass.
		tab.findViewById(2).performClick();
		waitUntil(() -> texts(forum).contains("周末去哪吃火锅")
				&& !texts(forum).contains("路口积水严重"));
		// Window focus is given by hand before tab 4 opens the menu of sibling forums.
		forum.onWindowFocusChanged(true);
		tab.findViewById(4).performClick();
		idle();
		// Picking 旅游 in the menu reloads this same Forum screen with that forum.
		row(forum.findViewById(R.id.forum_menu_list), "旅游").performClick();
		shows(forum, "求推荐周边一日游");
		// The visit is written on a worker, so the check polls until getForums lists 92, the forum
		// opened here, first.
		waitUntil(() -> {
			DBHelper db = new DBHelper(forum, AppController.getInstance().getDataName());
			List<ForumData> seen = db.getForums();
			// Each poll opens and closes its own DBHelper.
			db.close();
			return seen != null && seen.get(0).getForumId() == 92;
		});

		// Forum id -1 needs no entry in the forum tree; it shows the 爆料 list.
		Forum baoliao = open(Forum.class, new Intent().putExtra("forumId", -1));
		shows(baoliao, "路口积水严重");
	}

	/** U6 版块菜单：窗口先得到焦点、版块数据后到时，菜单仍列出同级版块。 */
	@Test
	public void forumMenuWhenFocusComesFirst() throws Exception {
		loadForums();
		Forum forum;
		// Holding the main queue's lock keeps the worker thread's message out until focus has come.
		synchronized (Looper.getMainLooper().getQueue()) {
			forum = Robolectric.buildActivity(Forum.class,
					new Intent(app, Forum.class).putExtra("forumId", 92)).setup().get();
			forum.onWindowFocusChanged(true);
		}
		// Once the lock is released the worker's data runs after focus, and the menu built at that
		// point must still list the sibling forums.
		shows(forum, "路口积水严重");
		forum.findViewById(R.id.forum_tab).findViewById(4).performClick();
		idle();
		row(forum.findViewById(R.id.forum_menu_list), "旅游").performClick();
		shows(forum, "求推荐周边一日游");
	}

	/** U6 访问计数只算30天内：更早的访问记录在下次访问时删掉。 */
	@Test
	public void oldVisitsDropOutOfForumOrder() throws Exception {
		loadForums();
		DBHelper db = new DBHelper(app, AppController.getInstance().getDataName());
		// Three visits dated 40 days ago would give 3513 a higher order if they were still
		// counted.
		for (int i = 0; i < 3; i++) {
			ContentValues cv = new ContentValues();
			cv.put("forumid", 3513);
			cv.put("date", Util.getTimestamp() - 40 * 24 * 3600);
			db.insertData("forumsHistory", cv);
		}
		// This visit is the only one in the last 30 days, so once the old rows are deleted the
		// _order of 3513 becomes 1.
		open(Forum.class, new Intent().putExtra("forumId", 3513));
		waitUntil(() -> {
			// The order is written off the main thread, so the query is repeated until it reads 1.
			Cursor c = db.getReadableDatabase().rawQuery("SELECT _order FROM forums WHERE forumid=3513", null);
			c.moveToFirst();
			long order = c.getLong(0);
			c.close();
			return order == 1;
		});
		db.close();
	}

	/** U7 帖子：楼主帖与楼层、翻页、只看楼主、点作者看资料。 */
	@Test
	public void threadReadsPagesAndAuthor() throws Exception {
		// Fifteen more replies by user 2 push later floors such as 19楼 onto the second page.
		for (int i = 1; i <= 15; i++) {
			server.addReply(1001, 2, "回复" + i);
		}
		ThreadContent tc = open(ThreadContent.class, new Intent().putExtra("threadId", 1001));
		shows(tc, "推荐几家老店");
		shows(tc, "我推荐老街那家");
		ListView list = tc.findViewById(R.id.scroll_view);
		// The first page already holds the floor named 沙发.
		assertTrue(floors(list).contains("沙发"));
		loadMore(list);
		waitUntil(() -> floors(list).contains("19楼"));

		// Child 2 of the thread bar turns on 只看楼主; the wait requires the other authors' replies to
		// be gone as well.
		tc.findViewById(R.id.thread_bar).findViewById(2).performClick();
		waitUntil(() -> texts(tc).contains("谢谢大家")
				&& !texts(tc).contains("我推荐老街那家"));

		// Scrolling back to the top brings the header bar with the starter's name into view before
		// it is touched.
		list.setSelection(0);
		idle();
		View bar = tc.findViewById(R.id.thread_head_ThreadBar);
		// The bar is drawn once into a bitmap of its own size before it receives the touch.
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		// A single ACTION_DOWN at (1,1) is enough to open the profile of uid "1", the thread's
		// starter.
		bar.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
		idle();
		assertEquals("1", started(His91town.class).getStringExtra("uid"));
	}

	/** U7 长按回复：“查看作者”打开这一楼作者的资料。 */
	@Test
	public void replyLongPressOpensItsAuthor() throws Exception {
		ThreadContent tc = open(ThreadContent.class, new Intent().putExtra("threadId", 1001));
		shows(tc, "我推荐老街那家");
		find(tc.getWindow().getDecorView(), "我推荐老街那家").performLongClick();
		idle();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// In the reply menu 查看作者 is item 2, and it opens uid "2", the author of that floor rather
		// than the starter.
		assertEquals("查看作者", menu.getItems()[2].toString());
		menu.clickOnItem(2);
		idle();
		assertEquals("2", started(His91town.class).getStringExtra("uid"));
	}

	/** U7 离线：看过的帖子从缓存显示，没看过的提示加载失败。 */
	@Test
	public void threadOfflineShowsCache() throws Exception {
		ThreadContent tc = open(ThreadContent.class, new Intent().putExtra("threadId", 1002));
		shows(tc, "恭喜");
		// Thread 1002 was read while online, so offline it must come from the cache; 1006 was
		// never opened and gets the load error toast.
		network(null);
		ThreadContent cached = open(ThreadContent.class, new Intent().putExtra("threadId", 1002));
		shows(cached, "恭喜");
		ThreadContent none = open(ThreadContent.class, new Intent().putExtra("threadId", 1006));
		waitUntil(() -> none.getString(R.string.thread_load_err).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** U7 图片：按设置自动加载，表情换成图片，点图看大图。 */
	@Test
	public void threadImagesLoadAtOnce() throws Exception {
		// The server fills {base} with its base URL, which is why the checks build image URLs from
		// server.baseUrl().
		server.addUpload("a.png");
		int tid = server.addThread(101, 1, 0, "晒图", "看图\n[img]{base}uploads/a.png[/img]\n表情[emoji,w=20,h=20]{base}avatar/2.png[/emoji]");
		ThreadContent tc = open(ThreadContent.class, new Intent().putExtra("threadId", tid));
		shows(tc, "表情");
		String emoji = server.baseUrl() + "avatar/2.png";
		// The emoji counts as loaded only when an ImageSpan in the 表情 text holds the very bitmap
		// that BitmapCache keeps for its URL; identity, not equality, ties the span to that
		// download.
		waitUntil(() -> {
			Bitmap bitmap = BitmapCache.getInstance().getBitmapFromCache(emoji);
			TextView text = find(tc.getWindow().getDecorView(), "表情");
			for (ImageSpan span : ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class)) {
				if (bitmap != null && ((BitmapDrawable) span.getDrawable()).getBitmap() == bitmap) {
					return true;
				}
			}
			return false;
		});
		ImageView img = (ImageView) shown(tc.getWindow().getDecorView(), R.id.thread_img);
		// The click is repeated inside the wait because it opens PictureStories with the image URL
		// only once the image has loaded.
		waitUntil(() -> {
			img.performClick();
			idle();
			Intent i = nextStarted();
			return i != null && (server.baseUrl() + "uploads/a.png").equals(i.getStringExtra("imgUrl"));
		});
	}

	/** U7 图片复用：视图改要已缓存的图，之前为它发出的下载晚到也不覆盖。 */
	@Test
	public void cachedImageOutlivesAnEarlierDownloadForTheSameView() throws Exception {
		String cached = server.baseUrl() + "avatar/19.png", late = server.baseUrl() + "avatar/20.png";
		ImageLoader loader = new ImageLoader();
		ImageView first = new ImageView(app), view = new ImageView(app);
		// Loading 19.png into another view first puts it in the cache.
		loader.addTask(cached, first);
		loader.doTask();
		waitUntil(() -> first.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) first.getDrawable()).getBitmap();
		// The view first asks for 20.png, whose download is then in flight, and then for the
		// cached 19.png, so the later request must win.
		loader.addTask(late, view);
		loader.doTask();
		loader.addTask(cached, view);
		// Once 20.png is in the memory cache its download has finished; the sleep and idle let any
		// result it posts reach the view.
		waitUntil(() -> new ImageMemoryCache().getBitmapFromCache(late) != null);
		Thread.sleep(300);
		idle();
		// The view must still show the same cached 19.png bitmap object.
		assertSame(shown, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/** U7 表情：正文行在表情下载完之前换给别的楼层，下载完也不把旧楼层的正文写回这一行。 */
	@Test
	public void emojiAfterRowReuseLeavesNewPost() throws Exception {
		ThreadContent tc = open(ThreadContent.class, new Intent().putExtra("threadId", 1001));
		shows(tc, "推荐几家老店");
		String emoji = "表情[emoji,w=20,h=20]" + server.baseUrl() + "images/e.png[/emoji]";
		List<Object> posts = new ArrayList<>();
		// Posts 0 and 2 carry the same emoji and post 1 is plain text; type 12 posts are drawn
		// into thread_content_text.
		for (String content : new String[] {emoji, "第二楼", emoji}) {
			ThreadData td = new ThreadData();
			td.setType(12);
			td.setContent(content);
			posts.add(td);
		}
		ListView list = tc.findViewById(R.id.scroll_view);
		// A separate adapter built on this screen lets the test control which convertView each
		// position gets.
		ThreadContentAdapter adapter = new ThreadContentAdapter(tc, new ImageLoader(), new Handler(Looper.getMainLooper()), posts, true);
		View reused = adapter.getView(0, null, list);
		// Rebinding the row of post 0 to post 1 before the emoji arrives is the row reuse under
		// test.
		adapter.getView(1, reused, list);
		// Post 2 gets its own new row with the same emoji URL; once its span holds the cached
		// bitmap, the emoji download has finished.
		TextView last = adapter.getView(2, null, list).findViewById(R.id.thread_content_text);
		waitUntil(() -> {
			Bitmap bitmap = BitmapCache.getInstance().getBitmapFromCache(server.baseUrl() + "images/e.png");
			for (ImageSpan span : ((Spanned) last.getText()).getSpans(0, last.length(), ImageSpan.class)) {
				if (bitmap != null && ((BitmapDrawable) span.getDrawable()).getBitmap() == bitmap) {
					return true;
				}
			}
			return false;
		});
		assertEquals("第二楼", ((TextView) reused.findViewById(R.id.thread_content_text)).getText().toString());
	}

	/** U7 图片出错：不自动加载时点了才加载，失败显示重试，重试成功。 */
	@Test
	public void threadImageTapLoadsAndRetries() throws Exception {
		// With automatic loading off, the image waits for a tap and the thread_img_click hint is
		// shown.
		AppController.getInstance().put2G3GLoadImage(app, false);
		int tid = server.addThread(101, 1, 0, "晒图", "[img]{base}uploads/b.png[/img]");
		ThreadContent tc = open(ThreadContent.class, new Intent().putExtra("threadId", tid));
		shows(tc, "晒图");
		ImageView img = (ImageView) shown(tc.getWindow().getDecorView(), R.id.thread_img);
		assertTrue(shown(tc.getWindow().getDecorView(), R.id.thread_img_click) != null);
		// b.png is not uploaded yet, so this first tap fails and isImgLoadSuccess stays false.
		img.performClick();
		String url = server.baseUrl() + "uploads/b.png";
		waitUntil(() -> !AppController.getInstance().isImgLoadSuccess(url));
		server.addUpload("b.png");
		// After the upload, the second tap is the retry, and it succeeds.
		img.performClick();
		waitUntil(() -> AppController.getInstance().isImgLoadSuccess(url));
		// A tap on an image that has loaded opens PictureStories with its URL.
		img.performClick();
		idle();
		assertEquals(url, started(PictureStories.class).getStringExtra("imgUrl"));
	}

	/** U7 引用：嵌套引用、只有链接的短引用、来源里带括号的引用，都照常显示。 */
	@Test
	public void threadShowsOddQuotes() throws Exception {
		// The last quote's source line holds ":-(" and a findpost link around an image, and the
		// text 回应 after all the quotes must still appear.
		int tid = server.addThread(101, 1, 0, "引用", "[quote]甲引文[quote]乙引文[/quote][/quote]"
				+ "[quote]见[url=http://example.org/]外链[/url][/quote]"
				+ "[quote]原话 \\n[size=2][color=#999999]老宝:-( 发表于2026-12-16 03:00[/color][url={base}redirect.php?goto=findpost&pid=1&ptid=1001]"
				+ "[img]{base}images/common/back.gif[/img][/url][/size][/quote]回应");
		ThreadContent tc = open(ThreadContent.class, new Intent().putExtra("threadId", tid));
		shows(tc, "回应");
		shows(tc, "甲引文");
		shows(tc, "外链");
		shows(tc, "原话");
		shows(tc, "老宝:-( 发表于2026-12-16 03:00");
	}

	/** U7 两个帖子页：各用自己的图片下载器；关掉后开的那页后，先开那页失败的图片点了仍能重试。 */
	@Test
	public void twoThreadScreensKeepTheirOwnImages() throws Exception {
		AppController.getInstance().put2G3GLoadImage(app, false);
		server.addUpload("b.png");
		// Only b.png is uploaded, so only the first screen's image fails.
		int a = server.addThread(101, 1, 0, "晒图一", "[img]{base}uploads/a.png[/img]");
		int b = server.addThread(101, 1, 0, "晒图二", "[img]{base}uploads/b.png[/img]");
		ThreadContent first = open(ThreadContent.class, new Intent().putExtra("threadId", a));
		shows(first, "晒图一");
		ImageView imgA = (ImageView) shown(first.getWindow().getDecorView(), R.id.thread_img);
		imgA.performClick();
		waitUntil(() -> !AppController.getInstance().isImgLoadSuccess(server.baseUrl() + "uploads/a.png"));

		ThreadContent second = open(ThreadContent.class, new Intent().putExtra("threadId", b));
		shows(second, "晒图二");
		ImageView imgB = (ImageView) shown(second.getWindow().getDecorView(), R.id.thread_img);
		imgB.performClick();
		// A ThreadData image width above zero marks a loaded image.
		waitUntil(() -> imgRow(second, imgB).getImgWidth() > 0);
		// Backing out of the second screen must leave the first screen's image loader working.
		second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// Uploading a.png now turns the first screen's next tap into a successful retry.
		server.addUpload("a.png");
		imgA.performClick();
		waitUntil(() -> imgRow(first, imgA).getImgWidth() > 0);
	}

	/** U8 大图：取原图（去掉 /thumb=1），拖动、两指缩放，轻点关闭。 */
	@Test
	public void pictureStoriesZoomsAndCloses() throws Exception {
		server.addUpload("big.png");
		PictureStories ps = open(PictureStories.class,
				new Intent().putExtra("imgUrl", server.baseUrl() + "uploads/big.png/thumb=1"));
		ImageView view = ps.findViewById(R.id.Picture_View);
		waitUntil(() -> view.getVisibility() == View.VISIBLE);
		// The matrix values before any gesture are the baseline for both checks.
		float[] before = values(view.getImageMatrix());
		// A drag from (10,10) to (60,40) must move MTRANS_X by exactly 50.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 10, 10));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 60, 40));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 60, 40));
		assertEquals(before[Matrix.MTRANS_X] + 50, values(view.getImageMatrix())[Matrix.MTRANS_X], 0.01);
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, 100));
		// The second finger goes down 100 px to the right of the first and then moves to 200 px;
		// the distance doubling from 100 to 200 must double MSCALE_X.
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
		view.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
		assertEquals(before[Matrix.MSCALE_X] * 2, values(view.getImageMatrix())[Matrix.MSCALE_X], 0.01);
		assertFalse(ps.isFinishing());
		// A down and up at the same point is a tap, which finishes the activity.
		view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 30, 30));
		view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 30, 30));
		assertTrue(ps.isFinishing());
	}

	/** U9 帖内链接：站内帖子、站内用户、站外先问再开浏览器；从链接的帖子返回后，点击仍由本页处理。 */
	@Test
	public void postLinks() throws Exception {
		// Three links: a thread on the site, a user page on the site, and one outside it.
		int tid = server.addThread(101, 1, 0, "链接", "看[url={base}thread.php?tid=1002]这帖[/url]，"
				+ "[url={base}space.php?uid=2]老宝[/url]和[url=http://example.org/a]外站[/url]");
		ThreadContent tc = open(ThreadContent.class, new Intent().putExtra("threadId", tid));
		shows(tc, "外站");
		TextView text = find(tc.getWindow().getDecorView(), "外站");
		clickLink(text, "这帖");
		// The linked thread is built from the recorded intent and must carry 1002 from its tid
		// parameter.
		ThreadContent linked = open(ThreadContent.class, started(ThreadContent.class));
		assertEquals(1002, linked.getIntent().getIntExtra("threadId", 0));
		// After backing out of the linked screen, the spans on the first screen must still work.
		linked.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(linked.isFinishing());
		clickLink(text, "老宝");
		assertEquals("2", started(His91town.class).getStringExtra("uid"));
		clickLink(text, "外站");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tc.getString(R.string.external_links_message), shadowOf(ask).getMessage().toString());
		// The dialog's base context must be tc itself, the thread screen, not the finished linked
		// screen.
		assertSame(tc, ((ContextWrapper) ask.getContext()).getBaseContext());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming starts a view intent whose data is the outside URL.
		assertEquals("http://example.org/a", nextStarted().getDataString());
	}

	/** U10 专题：行打开 WebActivity；出错时隐藏加载层；后退/前进/刷新；下载先问。 */
	@Test
	public void specialTopicOpensWebPage() throws Exception {
		// The 10 passed to addThread makes this thread appear as a topic row on Home.
		int tid = server.addThread(92, 1, 10, "春节专题", "专题内容");
		Home home = open(Home.class, null);
		shows(home, "春节专题");
		row(home.findViewById(R.id.scroll_view), "春节专题").performClick();
		idle();
		Intent in = started(WebActivity.class);
		String url = server.baseUrl() + "thread.php?tid=" + tid;
		// WebActivity receives the thread.php address of that thread in its "result" extra.
		assertEquals(url, in.getStringExtra("result"));
		WebActivity web = open(WebActivity.class, in);
		WebView wv = web.findViewById(R.id.webView);
		ShadowWebView sw = shadowOf(wv);
		assertEquals(url, sw.getLastLoadedUrl());
		WebViewClient client = sw.getWebViewClient();
		View loading = web.findViewById(R.id.web_loading_body);
		// The WebViewClient is driven by hand: a page start shows the loading layer and an error
		// hides it again.
		client.onPageStarted(wv, url, null);
		idle();
		assertEquals(View.VISIBLE, loading.getVisibility());
		client.onReceivedError(wv, -2, "net", url);
		idle();
		assertEquals(View.GONE, loading.getVisibility());

		client.onPageFinished(wv, url);
		idle();
		// Two history entries let both back and forward act, and each button must call the WebView
		// exactly once.
		sw.pushEntryToHistory(server.baseUrl());
		sw.pushEntryToHistory(url);
		web.findViewById(R.id.web_back).performClick();
		web.findViewById(R.id.web_forward).performClick();
		web.findViewById(R.id.web_refresh).performClick();
		assertEquals(1, sw.getGoBackInvocations());
		assertEquals(1, sw.getGoForwardInvocations());
		assertEquals(1, sw.getReloadInvocations());

		// External storage is reported as mounted before the download starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String apk = server.baseUrl() + "download/fenrivo.apk";
		sw.getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 10);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(web.getString(R.string.external_download_message), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting the download dialog starts a view intent for the apk URL.
		assertEquals(apk, nextStarted().getDataString());
	}

	/** U1 行复用：专题行换给普通帖时底栏回来，换给推荐帖时不留“专题”字样。 */
	@Test
	public void recycledTopicRowShowsNextThread() throws Exception {
		server.addThread(92, 1, 10, "春节专题", "专题内容");
		Home home = open(Home.class, null);
		shows(home, "新手机到手");
		ListView list = home.findViewById(R.id.scroll_view);
		View row = row(list, "春节专题");
		// Passing the topic row as convertView simulates recycling, and binding a normal thread to
		// it must bring its bottom bar back.
		list.getAdapter().getView(position(list, "周末去哪吃火锅"), row, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_thread_item_bottom).getVisibility());
		list.getAdapter().getView(position(list, "春节专题"), row, list);
		// Binding 新手机到手 right after the topic must leave the recommend label empty, with no 专题
		// text carried over.
		list.getAdapter().getView(position(list, "新手机到手"), row, list);
		assertEquals("", ((TextView) row.findViewById(R.id.list_thread_item_recommend)).getText().toString());
	}

	/** U11 搜索：SEARCH 键打开；空关键字提示；结果分页。 */
	@Test
	public void searchByKeyword() throws Exception {
		for (int i = 1; i <= 15; i++) {
			server.addThread(101, 2, 0, "火锅店" + i, "好吃");
		}
		Home home = open(Home.class, null);
		// The SEARCH key on Home starts Search.
		home.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		Search search = open(Search.class, started(Search.class));
		EditText input = search.findViewById(R.id.search_input);
		input.requestFocus();
		// Searching with empty input shows the search_err_null toast.
		search.findViewById(R.id.search_button).performClick();
		assertEquals(search.getString(R.string.search_err_null), ShadowToast.getTextOfLatestToast());

		input.setText("火锅");
		search.findViewById(R.id.search_button).performClick();
		ListView list = search.findViewById(R.id.scroll_view);
		waitUntil(() -> titles(list).contains("火锅店15"));
		// The first page holds only the fifteen new 火锅店 threads, and the seeded 周末去哪吃火锅 appears
		// only after load-more.
		assertFalse(titles(list).contains("周末去哪吃火锅"));
		loadMore(list);
		waitUntil(() -> titles(list).contains("周末去哪吃火锅"));
	}

	/** U12 长按帖子：只出菜单（松手不打开帖子）；0 打开帖子，1 查看作者资料。 */
	@Test
	public void rowLongPressMenu() throws Exception {
		Home home = open(Home.class, null);
		shows(home, "周末去哪吃火锅");
		View row = row(home.findViewById(R.id.scroll_view), "周末去哪吃火锅");
		// Down, then idle past the long-press timeout, then up: a real long press made by touch.
		row.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 1, 1));
		idleFor(ViewConfiguration.getLongPressTimeout() + 200);
		row.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 1, 1));
		idle();
		// Every recorded start is drained to show that none of them opened ThreadContent.
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			assertFalse(i.getComponent().getClassName().equals(ThreadContent.class.getName()));
		}
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// In the row menu 查看作者 is item 1, and it opens uid "1", the thread's starter.
		assertEquals("查看作者", menu.getItems()[1].toString());
		menu.clickOnItem(1);
		idle();
		assertEquals("1", started(His91town.class).getStringExtra("uid"));
		// A long click opens the menu again, and item 0 opens thread 1001.
		row.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(1001, started(ThreadContent.class).getIntExtra("threadId", 0));
	}

	// ------------------------------------------------------------ helpers

	private Forums loadForums() throws InterruptedException {
		Forums forums = open(Forums.class, null);
		// The 情感 forum appears only after the tree has arrived, so this wait marks the load as
		// finished.
		shows(forums, "情感");
		return forums;
	}

	private void shows(Activity a, String text) throws InterruptedException {
		try {
			waitUntil(() -> texts(a).contains(text));
		} catch (AssertionError e) {
			// The failure is rethrown with all of the screen's text, so the message shows what was
			// actually on screen.
			throw new AssertionError(text + " not in\n" + texts(a));
		}
	}

	/** The next started screen of that class (others started on the way are skipped). */
	private Intent started(Class<?> cls) {
		// Each starts it skips is consumed, so a later call cannot find it again.
		for (Intent i = nextStarted(); i != null; i = nextStarted()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
				return i;
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not started");
	}

	private NetworkInfo network(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo old = cm.getActiveNetworkInfo();
		// Passing null leaves no active network.
		shadowOf(cm).setActiveNetworkInfo(info);
		return old;
	}

	private void loadMore(ListView list) {
		// Scrolling to the last position brings the footer into layout; the idle lets that layout
		// run before findViewById looks for the footer.
		list.setSelection(list.getCount() - 1);
		idle();
		list.findViewById(R.id.xlistview_footer_content).performClick();
	}

	private static String titles(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only ThreadData items count, and each title goes through ResolvePosts.getXmlString
			// before it is matched.
			if (list.getAdapter().getItem(i) instanceof ThreadData) {
				sb.append(ResolvePosts.getXmlString(((ThreadData) list.getAdapter().getItem(i)).getTitle())).append('\n');
			}
		}
		return sb.toString();
	}

	/** The adapter position of the thread whose title contains the text. */
	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// The first thread whose title contains the text wins, so the text must be unique
			// among titles.
			if (o instanceof ThreadData && ResolvePosts.getXmlString(((ThreadData) o).getTitle()).contains(title)) {
				return i;
			}
		}
		throw new AssertionError("no thread " + title);
	}

	private static String floors(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Only items of type 11 contribute floor names, joined by spaces.
			if (o instanceof ThreadData && ((ThreadData) o).getType() == 11) {
				sb.append(((ThreadData) o).getFloorName()).append(' ');
			}
		}
		return sb.toString();
	}

	private void clickLink(TextView tv, String label) {
		Spanned s = (Spanned) tv.getText();
		for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
			// The label must equal the whole span text, and every matching span is clicked.
			if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(label)) {
				span.onClick(tv);
			}
		}
		idle();
	}

	private static View row(ViewGroup list, String text) {
		// Only the children that are currently laid out are searched, so the row must be on
		// screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in\n" + texts(list));
	}

	/** The row of a thread screen that holds the image view. */
	private static ThreadData imgRow(ThreadContent tc, ImageView img) {
		ListView list = tc.findViewById(R.id.scroll_view);
		// The image view's tag is a ContentValues holding its position; the wrapped adapter is
		// read so that the list's header and footer rows do not shift that position.
		int position = ((ContentValues) img.getTag()).getAsInteger("position");
		return (ThreadData) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(position);
	}

	private static View shown(View v, int id) {
		// The search is depth first and returns the first match that is actually shown.
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = shown(((ViewGroup) v).getChildAt(i), id);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static MotionEvent event(int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The down time and event time are the same and the meta state is 0.
		return MotionEvent.obtain(t, t, action, x, y, 0);
	}

	/** Two fingers at (100,100) and (100+d,100). */
	private static MotionEvent pinch(int action, float d) {
		// Pointer 0 keeps id 0 and pointer 1 gets id 1, so the second finger's down, move and up
		// refer to the same pointer.
		MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		p[1].id = 1;
		c[0].x = 100;
		c[0].y = 100;
		c[1].x = 100 + d;
		c[1].y = 100;
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float[] values(Matrix m) {
		// getValues fills the nine entries read with Matrix.MTRANS_X and MSCALE_X.
		float[] v = new float[9];
		m.getValues(v);
		return v;
	}
}
