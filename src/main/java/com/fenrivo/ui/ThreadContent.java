/*
 * Shows one forum thread as a list with two tabs: every post (filter 1) or only the thread
 * author's posts (filter 2). Each tab keeps its own cached rows and page count, filled from a
 * ThreadContentDownload result or from the local database. setContent copies the active tab's
 * cache into listData, which the adapter draws. The adapter reports row events to mHandler, and
 * ImageLoader callbacks update the image views and record bitmap sizes on their rows. The "more"
 * button opens ThreadActionMenu for a result, and onActivityResult then runs the chosen refresh,
 * reply or favorite action.
 */
package com.fenrivo.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenrivo.activity.ListActivity;
import com.fenrivo.adapter.ThreadContentAdapter;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.common.BitmapCache;
import com.fenrivo.common.Util;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.db.DBHelper;
import com.fenrivo.image.ImageLoader;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.ResolvePosts;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.inc.asynctask.ThreadContentDownload;
import com.fenrivo.views.TitleTab;
import com.fenrivo.xml.PullXmlService;

import java.util.ArrayList;
import java.util.List;

public class ThreadContent extends ListActivity {

	/**
	 * Values of the "action" extra in the menu's result; onActivityResult switches on them.
	 */
	public final static int REQUEST_ACTION_REFRESH = 1;

	public final static int REQUEST_ACTION_REPLY = 2;

	public final static int REQUEST_ACTION_FAVORITE = 3;

	/**
	 * Request code given to startActivityForResult for ThreadActionMenu, and matched again in
	 * onActivityResult.
	 */
	public final static int REQUEST_CODE_MENU = 6004;

	/**
	 * msg.what codes that mHandler switches on; the adapter gets mHandler in init and sends these
	 * for image, link and long-press events.
	 */
	public final static int ACTION_VIEW_LARGER_IMAGE = 96;

	public final static int ACTION_ON_TEXT_URL_CLICK = 97;

	public final static int ACTION_ON_LONG_CLICK = 98;

	public final static int ACTION_OPEN_HIS_91TOWN = 99;

	public final static int DOWNLOAD_IMG_COMPLETE = 100;

	public final static int DOWNLOAD_IMG_FAILURE = 101;

	public final static int DOWNLOAD_IMG_BEGIN = 102;

	/**
	 * Key in the ContentValues tag of each image view; both image click listeners read the picture
	 * URL with it.
	 */
	public final static String LOAD_IMG_URL = "imgUrl";

	public final static String LOAD_IMG_ID = "loadImgId";

	/**
	 * Each screen has its own loader, whose listeners update this screen. asyncTaskCancel nulls it
	 * and loadImageInit recreates it when it is null.
	 */
	private ImageLoader loadImage;

	/**
	 * threadId and activity come from the intent extras. filter is 1 for all posts and 2 for
	 * author only. The two per-tab page counts are copied back into totalPages by setContent, and
	 * forumId is taken from page 1 and passed to Post.
	 */
	private int threadId, defaultTotalPages, authorTotalPages, activity, filter, forumId;

	private String uid, authorUid;

	private TitleTab titleTab;

	private ImageView moreFullBn, quitFullScreen;

	/**
	 * Per-tab row caches: a refresh replaces the list, and a load-more appends to it.
	 */
	private List<Object> defaultList = new ArrayList<Object>(), authorList = new ArrayList<Object>();

	/**
	 * A tab's refresh flag means its cache holds page-1 content that tabCache can show without
	 * downloading.
	 */
	private boolean isDefaultTabRefresh = false, // 全部
			isAuthorTabRefresh = false, // 楼主
			isTitleTabShow = true, isAutoLoadImg = false, isLogin = false;

	/**
	 * Output size limits for the image loader. For example, an 800 px tall screen with 10dp = 15
	 * px gives photoHeight 770.
	 */
	private int phoneScreenWidth, photoHeight;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 0 is RESULT_CANCELED; the menu answers RESULT_OK even when dismissed.
		if (resultCode != RESULT_CANCELED) {
			// 获取登陆信息
			isLogin = AppController.getInstance().isLogged(this);
			switch (requestCode) {
			case REQUEST_CODE_MENU:
				// Puts back the listeners that onMoreBnClickListener removed before opening the
				// menu. Because this sits inside the non-canceled branch, the button stays inert
				// after a canceled result.
				moreFullBn.setOnClickListener(onMoreBnClickListener);
				titleTab.setOnRightButtonClickListener(onMoreBnClickListener);
				int action = data.getExtras().getInt("action");
				switch (action) {
				case REQUEST_ACTION_REFRESH: // 刷新
					scrollView.refreshStart();
					break;
				case REQUEST_ACTION_REPLY: // 回复
					// openReplyActivity checks isLogin again, so this check only picks which path
					// shows the not-logged-in dialog.
					if (isLogin) {
						openReplyActivity(null);
					} else {
						callNotLoggedAlertDialog();
					}
					break;
				case REQUEST_ACTION_FAVORITE: // 收藏
					if (isLogin) {
						addFav();
					} else {
						callNotLoggedAlertDialog();
					}
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thread_content);
		init();
		findViews();
		createUI();
		setListeners();
		setViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UMCount.setUMCountCode(this, UMCount.TYPE_RESUME);
		// 清理缓存
		BitmapCache.getInstance().clearCache();
	}

	@Override
	protected void init() {
		// Order matters here: the screen width and photoHeight are set before loadImageInit hands
		// them to the loader, and the loader exists before the adapter is built with it.
		super.init();

		// 初始化图片异常URL列表
		AppController.getInstance().initImgUrlLoadFailList();

		// 取得登陆信息，判断用户是否登陆
		isLogin = AppController.getInstance().isLogged(this);

		// 获取网络状态
		int netType = appContext.getNetworkType();
		// 获取是否飞wifi状态下
		boolean is2G3GLoadImage = AppController.getInstance().is2G3GLoadImage(this);

		// 获取是否自动加载图片
		if (netType == 1 || is2G3GLoadImage) {
			// With any other network type, and 2G/3G loading off, the adapter is built with false
			// for automatic image loading.
			isAutoLoadImg = true;
		}

		// 获取10dp
		int dip_10 = AppController.getInstance().get10dip(this);
		// 获取手机屏幕宽度
		phoneScreenWidth = AppController.getInstance().getScreenWidth(this);
		// 获取手机屏幕高度
		int phoneScreenHeight = AppController.getInstance().getScreenHeight(this);

		// 获取保存在本地SharePreferences登陆UID
		uid = AppController.getInstance().getSP(this).getString("uid", "");
		// 获取保存在Intent的信息
		Bundle bundle = getIntent().getExtras();
		// An activity value of 1 makes back() open Home instead of the superclass's back
		// behaviour.
		activity = bundle.getInt("activity");
		threadId = bundle.getInt("threadId");

		// 默认显示全部
		filter = 1;

		// 查看图片高
		photoHeight = phoneScreenHeight - (dip_10 * 2);

		// 初始化图片加载
		loadImageInit();

		// 初始化适配
		adapter = new ThreadContentAdapter(this, loadImage, mHandler, listData, isAutoLoadImg);
	}

	@Override
	protected void findViews() {
		super.findViews();

		// 获取实例
		titleTab = (TitleTab) findViewById(R.id.thread_bar);
		moreFullBn = (ImageView) findViewById(R.id.thread_more_full);
		quitFullScreen = (ImageView) findViewById(R.id.thread_quit_full);
	}

	@Override
	protected void createUI() {
		super.createUI();

		// The standard title bar is hidden; titleTab supplies the back and more buttons in its
		// place.
		titlebar.setVisibility(View.GONE);

		// 设置标签头 自定义 | 只看楼主 标签头
		titleTab.setTabLeftText(R.string.thread_tab_view_all);
		titleTab.setTabRightText(R.string.thread_tab_view_author);
		// The pressed left-tab drawable marks "all posts" as selected, matching the initial filter
		// of 1.
		titleTab.setTabSelected(R.drawable.bn_title_bar_l_down, R.drawable.bn_title_bar_r);
		titleTab.setTextColor(Color.WHITE);
		titleTab.setShadow(true);

		titleTab.setLeftButton(null, R.drawable.button_back);
		titleTab.setRightButton(null, R.drawable.button_more);

		// Both buttons start hidden, but moreFullBn still shares the more-button listener.
		moreFullBn.setVisibility(View.GONE);
		quitFullScreen.setVisibility(View.GONE);

	}

	@Override
	protected void setListeners() {
		super.setListeners();
		// One listener serves both tabs and stores the clicked view's id directly in filter. The
		// tab views must therefore report ids 1 (all) and 2 (author).
		titleTab.setOnTabLeftClickListener(threadTabListener);
		titleTab.setOnTabRightClickListener(threadTabListener);
		titleTab.setOnLeftButtonClickListener(onLeftButtonClickListener);
		titleTab.setOnRightButtonClickListener(onMoreBnClickListener);
		moreFullBn.setOnClickListener(onMoreBnClickListener);
	}

	/**
	 * 返回键处理
	 */
	@Override
	protected void back() {
		// Home is started directly here, and the superclass back() is not called.
		if (activity == 1) {
			Intent intent = new Intent(this, Home.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_in, R.anim.child_close);
		} else {
			super.back();
		}

	}

	@Override
	protected void asyncTaskCancel() {
		// 取消图片下载
		loadImageCancel();

		// asyncTask is only created by downLoad in this class, which is why the cast to
		// ThreadContentDownload holds.
		if (asyncTask != null && !asyncTask.isCancelled()) {
			((ThreadContentDownload) asyncTask).downLoadCancel();
			// cancel(false) does not interrupt a task that is already running. Setting the field
			// to null afterwards makes a second call skip this block.
			asyncTask.cancel(false);
			asyncTask = null;
		}

		if (postAsyncTask != null && !postAsyncTask.isCancelled()) {
			postAsyncTask.downLoadCancel();
			postAsyncTask.cancel(false);
			postAsyncTask = null;
		}

		// After cancelling, the footer reflects the pages known so far. For example, page 3 of 3
		// removes "load more", while totalPages 0 (not yet known) shows it.
		loadComplete();
		// 如果是当前页 page 是最后页 totalPages allPage
		if (page >= totalPages && totalPages != 0) {
			scrollView.removeAddMore();
		} else {
			scrollView.showAddMore();
		}
	}

	@Override
	protected void getDataFromDB() {
		// Reads the thread row and at most one page of stored replies, using the app's per-page
		// count.
		DBHelper db = new DBHelper(this, AppController.getInstance().getDataName());
		// 获取主题信息
		ThreadData td = db.getThread(threadId);
		// 获取主题回复列表
		List<Object> list = db.getReplys(threadId, AppController.getInstance().getEachPageNumber());
		db.close();

		List<Object> result;
		// With no stored thread, the single load-null row goes only into the local result, and
		// neither tab cache changes.
		if (td == null) {
			result = new ArrayList<Object>();
			result.add(ThreadData.createLoadNullData(null, page));
		} else {
			// The thread header goes first. onDownloadComplete also reads index 0 as the thread on
			// page 1. A thread stored without replies has no reply rows.
			if (list == null)
				list = new ArrayList<Object>();
			list.add(0, td);

			// 将信息解析成listData
			result = ThreadData.resolveThreadDataList(list, page);
			// The page count is read from ThreadData's static getPages after resolving. Marking
			// the tab refreshed lets a later tab switch show this cache.
			switch (filter) {
			case 1:
				defaultList.addAll(result);
				defaultTotalPages = ThreadData.getPages();
				isDefaultTabRefresh = true;
				break;
			case 2:
				authorList.addAll(result);
				authorTotalPages = ThreadData.getPages();
				isAuthorTabRefresh = true;
				break;
			}
		}
	}

	@Override
	protected String getUrl(int page) {
		String url;
		if (filter == 2) {
			url = urls.getThreadLouzhuUrl(threadId, page, authorUid);
		} else {
			url = urls.getThreadUrl(threadId, page, uid);
		}
		return url;
	}

	@Override
	protected void downLoad(String url) {
		// Each download gets a new task bound to the current page number; its listener passes the
		// rows on to onDownloadComplete.
		asyncTask = new ThreadContentDownload(this, dbUtil, uid, threadId, page);
		asyncTask.execute(url);
		((ThreadContentDownload) asyncTask).setOnThreadDownloadListener(new ThreadContentDownload.OnThreadDownloadListener() {
			@Override
			public void onComplete(List<Object> result) {
				onDownloadComplete(result);
			}
		});
	}

	@Override
	protected void onDownloadComplete(List<Object> listObject) {
		// A null list is treated as a failed download and leaves every cache and the display
		// unchanged.
		if (listObject != null) {
			// On page 1, index 0 is cast to ThreadData as the thread header, and the author uid
			// and forum id are taken from it.
			if (page == 1) {
				// 获得楼主UID
				ThreadData data = (ThreadData) listObject.get(0);
				authorUid = data.getAuthorUid();
				forumId = data.getForumId();
			}

			totalPages = ThreadData.getPages();
			// 根据过滤状态不同将不同的List保存起来
			if (filter == 1) {
				// A refresh replaces the tab cache and its page count. A load-more appends and
				// clears the flag. For example, after loading page 2 on the all tab, switching
				// away and back calls refreshStart instead of tabCache.
				if (action == ACTION_REFRESH) {
					isDefaultTabRefresh = true;
					defaultList = new ArrayList<Object>();
					defaultTotalPages = totalPages;
				} else {
					isDefaultTabRefresh = false;
				}
				defaultList.addAll(listObject);
			} else {
				if (action == ACTION_REFRESH) {
					isAuthorTabRefresh = true;
					authorList = new ArrayList<Object>();
					authorTotalPages = totalPages;
				} else {
					isAuthorTabRefresh = false;
				}
				authorList.addAll(listObject);
			}

			// 设置显示内容
			setContent();
		}
	}

	@Override
	protected void setContent() {
		// 清空原显示内容
		listData.clear();
		// Only filter values 1 and 2 fill listData; any other value leaves it empty.
		switch (filter) {
		case 1:
			listData.addAll(defaultList);
			totalPages = defaultTotalPages;
			break;
		case 2:
			listData.addAll(authorList);
			totalPages = authorTotalPages;
			break;
		}
		// 如果是第一页 && 不是最后一页 || 不是第一页
		if (isResultSuccess() && page < totalPages) {
			scrollView.showAddMore();
		} else if (page != 1 && page != totalPages) {
			scrollView.showAddMore();
		} else {
			scrollView.removeAddMore();
		}
		// 清理加载样式 内容显示
		loadComplete();
		// The adapter shares listData, so it must be told after the list is cleared and refilled.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void firstPageLoadInit() {
		super.firstPageLoadInit();
		// 初始化图片异常URL列表
		AppController.getInstance().initImgUrlLoadFailList();
	}

	/**
	 * Only a list holding exactly one TYPE_LOAD_NULL row counts as failure. An empty list or any
	 * other content counts as success. For that failure row, a non-empty content string is shown
	 * as the error toast.
	 */
	private boolean isResultSuccess() {
		boolean isSuccess = false;
		int size = listData.size();
		if (size == 1) {
			ThreadData data = (ThreadData) listData.get(0);
			if (data.getType() == ThreadData.TYPE_LOAD_NULL) {
				String message = data.getContent();
				if (message != null && message.length() > 0) {
					// 将错误显示吐出
					callToast(message);
				}
			} else {
				isSuccess = true;
			}
		} else {
			isSuccess = true;
		}

		return isSuccess;
	}

	private void loadImageCancel() {
		if (loadImage != null) {
			loadImage.cancel();
			loadImage = null;
		}
	}

	/**
	 * Only builds a loader when none exists. Its start, complete and failure events feed
	 * imgBeginLoad, imgLoadComplete and imgLoadFail for the view in question.
	 */
	private void loadImageInit() {
		if (loadImage == null) {
			loadImage = new ImageLoader();
			loadImage.setImgOutSize(phoneScreenWidth, photoHeight);
			loadImage.setOnImgLoadStartListener(new ImageLoader.OnImgLoadStartListener() {
				@Override
				public void onImgDownloadStart(ImageView iv, String url) {
					imgBeginLoad(iv);
				}
			});
			loadImage.setOnImgDownloadListener(new ImageLoader.OnImgDownloadListener() {
				@Override
				public void onImgDownloadComplete(ImageView iv, Bitmap bitmap, String url) {
					imgLoadComplete(iv, bitmap);
				}
			});
			loadImage.setOnImgDownloadFailureListener(new ImageLoader.OnImgDownloadFailureListener() {
				@Override
				public void onDownloadFailure(ImageView iv, String url) {
					imgLoadFail(iv);
				}
			});
		}
	}

	/**
	 * 子线程 添加/取消收藏
	 */
	private void addFav() {
		String url;
		// Toggles the favorite: argument 0 when already favorited, since success then shows the
		// removal toast, and 1 to add.
		if (isFavorites()) {
			url = urls.getAddFavUrl(0, uid, threadId);
		} else {
			url = urls.getAddFavUrl(1, uid, threadId);
		}
		GETDownload downLoad = new GETDownload(this);
		downLoad.execute(url);
		downLoad.setOnDownloadListener(new GETDownload.OnDownloadListener() {
			@Override
			public void onComplete(List<Object> listObject) {
				if (listObject != null) {
					// The first element is the raw response text. A parse failure becomes a failed
					// ResultData carrying the pull_xml_err message, so the error toast still
					// shows.
					String result = (String) listObject.get(0);
					ResultData rd;
					try {
						rd = PullXmlService.getResultInfo(result);
					} catch (Exception e) {
						e.printStackTrace();
						// 去除空RD
						rd = new ResultData();
						rd.setResultSuccess(false);
						rd.setMessage(getString(R.string.pull_xml_err));
					}
					if (rd.isResultSuccess()) {

						// isFavorites is checked again when the response arrives, and the database
						// favorite uid is set or cleared to match.
						if (isFavorites()) {
							callToast(R.string.del_fav_success);
							// 更新数据库 为该帖取消收藏
							dbUtil.updateThreadAddFav("", threadId);
							new ThreadData().setFavoritesUid("");
						} else {
							callToast(R.string.add_fav_success);
							// 更新数据库 为该帖加入收藏
							dbUtil.updateThreadAddFav(uid, threadId);
							new ThreadData().setFavoritesUid(uid);
						}

					} else {
						// 将错误显示吐出
						callToast(rd.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Used for a long press on the thread's first floor: index 0 opens a plain reply, and index 1
	 * calls openHis91town with the author uid.
	 */
	private void callThreadAlertDialog(final String authorUid) {

		new AlertDialog.Builder(this)
				.setTitle(R.string.alert_dialog_title_2)
				.setItems(R.array.manage_thread, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							openReplyActivity(null);
							break;
						case 1:
							openHis91town(authorUid);
							break;
						}
					}
				}).show();
	}

	/**
	 * Used for a long press on a reply: index 0 replies with the quote, index 1 replies plainly,
	 * and index 2 calls openHis91town.
	 */
	private void callReplyItemAlertDialog(final String quoteStr, final String authorUid) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.alert_dialog_title_2)
				.setItems(R.array.manage_thread_reply, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							openReplyActivity(quoteStr);
							break;
						case 1:
							openReplyActivity(null);
							break;
						case 2:
							// The parameter authorUid is the author of the pressed reply.
							openHis91town(authorUid);
							break;
						}
					}
				}).show();
	}

	/**
	 * 当前帖子是否已被当前用户收藏
	 */
	private boolean isFavorites() {
		String favoritesUid = ThreadData.getFavoritesUid();
		// uid comes from SharedPreferences and defaults to "", so it is never null here; a null
		// favoritesUid gives false.
		return uid.equals(favoritesUid);
	}

	/**
	 * 删除过滤掉的数据
	 */
	private void removeData() {
		// Empties the shared list and redraws before tabCache refills it from the chosen tab's
		// cache.
		scrollView.hideAddMore();
		listData.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 显示缓存的List
	 */
	private void tabCache() {
		// Resetting to page 1 matches the cache being shown, because tabCache only runs while the
		// tab's refresh flag is set, and a load-more clears that flag.
		action = ACTION_REFRESH;
		page = 1;
		// 初始化图片加载
		loadImageInit();
		// 删除过滤掉的数据
		removeData();
		setContent();
		scrollView.scrollTo(0, 0);
	}

	private void openReplyActivity(String quoteStr) {
		if (isLogin) {
			// Post receives the thread id, the forum id (still 0 until page 1 has loaded), action
			// 2, and a quote that is null for a plain reply.
			Bundle bundle = new Bundle();
			bundle.putInt("threadId", threadId);
			bundle.putInt("forumId", forumId);
			bundle.putInt("action", 2);
			bundle.putString("quote", quoteStr);
			Intent intent = new Intent(this, Post.class);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
		} else {
			callNotLoggedAlertDialog();
		}
	}

	private void imgBeginLoad(ImageView img) {
		// Each image view's parent RelativeLayout holds its progress bar and click icon. The
		// view's own click listener is removed so a tap during loading cannot start another load.
		RelativeLayout imgBody = (RelativeLayout) (img.getParent());
		ProgressBar pb = (ProgressBar) imgBody.findViewById(R.id.thread_img_ProgressBar);
		ImageView click = (ImageView) imgBody.findViewById(R.id.thread_img_click);
		pb.setVisibility(View.VISIBLE);
		click.setVisibility(View.GONE);
		img.setOnClickListener(null);
	}

	private void imgLoadComplete(ImageView img, Bitmap bitmap) {
		// A null view or bitmap changes nothing, so the progress bar set by imgBeginLoad stays
		// visible.
		if (img != null && bitmap != null) {
			// 获取图片宽高度
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// 获取图片所在的层
			RelativeLayout imgBody = (RelativeLayout) (img.getParent());
			ProgressBar pb = (ProgressBar) imgBody.findViewById(R.id.thread_img_ProgressBar);
			ImageView icon = (ImageView) imgBody.findViewById(R.id.thread_img_click);
			// 将图片层与处理进度条隐藏
			pb.setVisibility(View.GONE);
			icon.setVisibility(View.GONE);

			// 在原图基础上进行缩放
			ViewLayoutUtil.setRelativeViewLayoutSize(img, width, height);
			img.setOnClickListener(imgZoomListener);

			// 将数据缓存到对应位置，防止其他操作差出现图片空间尺寸不合适的情况
			int position = ((ContentValues) img.getTag()).getAsInteger("position");
			// The tag's "position" must still index listData. The bitmap size is saved on that row
			// so the view gets the right size when it is bound again.
			ThreadData data = (ThreadData) listData.get(position);
			data.setImgWidth(width);
			data.setImgHeight(height);
		}
	}

	/**
	 * Shows the refresh icon and the failure image, and routes taps to imgOnClickListener so the
	 * user can retry.
	 */
	private void imgLoadFail(ImageView img) {
		RelativeLayout imgBody = (RelativeLayout) (img.getParent());
		ProgressBar pb = (ProgressBar) imgBody.findViewById(R.id.thread_img_ProgressBar);
		ImageView click = (ImageView) imgBody.findViewById(R.id.thread_img_click);
		pb.setVisibility(View.GONE);
		click.setImageResource(R.drawable.icon_refresh);
		click.setVisibility(View.VISIBLE);
		img.setImageResource(R.drawable.station_bit_img_fail);
		img.setOnClickListener(imgOnClickListener);
	}

	private void openPictureStories(String imgUrl) {
		Bundle bundle = new Bundle();
		// Passes the same "imgUrl" key that LOAD_IMG_URL names.
		bundle.putString("imgUrl", imgUrl);
		Intent intent = new Intent(this, PictureStories.class);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/*********************** * Handler * ***********************/

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			Bundle data = msg.getData();
			ThreadData td = null;
			if (data != null) {
				// Bundle.getInt returns 0 when "position" is missing, so such messages resolve to
				// row 0. An index past the list end leaves td null, and the long-press and open
				// cases read td.
				int position = data.getInt("position");
				if (position < listData.size()) {
					td = (ThreadData) listData.get(position);
				}
			}
			String url;

			switch (msg.what) {
			case ThreadContent.ACTION_VIEW_LARGER_IMAGE:
				url = data.getString("imgUrl");
				openPictureStories(url);
				break;
			case ThreadContent.ACTION_ON_TEXT_URL_CLICK:
				url = data.getString("url");
				resolveUrl(url);
				break;
			case ThreadContent.ACTION_ON_LONG_CLICK:
				// Floors above 1 are replies: the quote is built from the author, the formatted
				// time, the thread id, the pid and the reply's own quote text. Floor 1 gets the
				// thread dialog.
				if (td.getFloor() > 1) {
					String quoteStr = ResolvePosts.createQuoteContent(td.getAuthor(),
							Util.getFullFormatDate(td.getTime(), Constant.DATEFORMAT_2), threadId, td.getPid(),
							td.getQuoteStr());
					callReplyItemAlertDialog(quoteStr, td.getAuthorUid());
				} else {
					callThreadAlertDialog(td.getAuthorUid());
				}
				break;
			case ThreadContent.ACTION_OPEN_HIS_91TOWN:
				openHis91town(td.getAuthorUid());
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/***************************** * View Listensers * ****************************/

	private View.OnClickListener onLeftButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Downloads are cancelled before leaving the screen.
			asyncTaskCancel();
			back();
		}
	};

	private View.OnClickListener onMoreBnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 移除多次点击事件
			moreFullBn.setOnClickListener(null);
			titleTab.setOnRightButtonClickListener(null);

			// 跳转Activity
			Bundle bundle = new Bundle();
			// 当前手机屏幕宽度
			bundle.putInt("phoneScreenWidth", phoneScreenWidth);
			// 当前用户是否登陆
			bundle.putBoolean("isLogged", isLogin);
			// 当前帖子是否为收藏
			bundle.putBoolean("isFavorites", isFavorites());
			// 当前视图是否刷屏显示
			bundle.putBoolean("fullScreen", !isTitleTabShow);

			Intent intent = new Intent(ThreadContent.this, ThreadActionMenu.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_MENU);
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
		}
	};

	/************************* * Button Click Listener * *************************/

	private View.OnClickListener threadTabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Tapping the tab already selected does nothing. Otherwise a tab with a page-1 cache
			// is redisplayed, and any other tab is fetched; getUrl reads the new filter to choose
			// the URL.
			if (filter != id) {
				filter = id;
				if (filter == 1) {
					titleTab.setTabSelected(R.drawable.bn_title_bar_l_down, R.drawable.bn_title_bar_r);
					// 显示全部回复贴
					if (isDefaultTabRefresh) {
						tabCache();
					} else {
						scrollView.refreshStart();
					}
				} else {
					// 友盟统计
					UMCount.setUMEventCode(ThreadContent.this, "OnlyAuthor");
					titleTab.setTabSelected(R.drawable.bn_title_bar_l, R.drawable.bn_title_bar_r_down);
					// 显示楼主回复贴
					if (isAuthorTabRefresh) {
						tabCache();
					} else {
						scrollView.refreshStart();
					}
				}
			}
		}
	};

	private View.OnClickListener imgZoomListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ContentValues cv = (ContentValues) v.getTag();
			String imgUrl = cv.getAsString(LOAD_IMG_URL);
			openPictureStories(imgUrl);
		}
	};

	private View.OnClickListener imgOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ContentValues cv = (ContentValues) v.getTag();
			String url = cv.getAsString(LOAD_IMG_URL);

			// Relies on loadImage being non-null: asyncTaskCancel sets it to null, and only
			// loadImageInit builds it again.
			loadImage.addTask(url, (ImageView) v);
			loadImage.doTask();
		}
	};

}
