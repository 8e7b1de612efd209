/*
 * Lets the user write a new thread or a reply, attach photos and insert expression codes, then
 * queues the result for background sending instead of posting it directly. The extras read in
 * getData pick one of four actions, and the two re-edit actions reload a queued entry by wid and
 * prefill the form. Camera photos pass through EffectActivity, while album picks are downscaled
 * and saved to the image cache. Every saved path lands in imgPathList, which the photo grid
 * adapter shares. Clicks from the forum picker and the photo grid come back as handler messages in
 * onHandlerChangeUI, and send validates the input, writes a ThreadData row and starts PostService.
 */
package com.fenrivo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.adapter.ForumsSelectAdapter;
import com.fenrivo.adapter.UpImgDataAdapter;
import com.fenrivo.app.AppController;
import com.fenrivo.app.EffectActivity;
import com.fenrivo.app.R;
import com.fenrivo.bean.ImgData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.bean.TreeNode;
import com.fenrivo.common.URLs;
import com.fenrivo.common.Util;
import com.fenrivo.db.DBHelper;
import com.fenrivo.image.ImageFileCache;
import com.fenrivo.image.ImageUtils;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.service.PostService;
import com.fenrivo.views.BasicTitleBar;
import com.fenrivo.views.ForumsPopupWindow;
import com.fenrivo.xml.PullXmlService;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 发帖/回帖页面。只把帖子写入发帖队列（writeThreads，type 9），由 PostService 在后台发送
 */
public class Post extends BasicActivity {

	/** 发新帖 */
	private static final int ACTION_NEW = 1;
	/** 回帖 */
	private static final int ACTION_REPLY = 2;
	/** 重新编辑发送失败的新帖 */
	private static final int ACTION_RE_NEW = 7;
	/** 重新编辑发送失败的回帖 */
	private static final int ACTION_RE_REPLY = 8;

	/** 发帖队列中待发送的类型 */
	private static final int TYPE_DONE = 9;

	/**
	 * Request codes tell apart the results handled in onActivityResult; a REQUEST_CAMERA result
	 * does not add the photo itself but is chained into a REQUEST_EFFECT request.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_ALBUM = 2;
	private static final int REQUEST_EDIT_IMG = 3;
	private static final int REQUEST_EFFECT = 4;

	/** 读入图片时的像素上限 */
	private static final int MAX_NUM_OF_PIXELS = Constant.UPLOAD_PHOTO_WIDTH * Constant.UPLOAD_PHOTO_WIDTH * 2;

	private TextView forum;
	private EditText title;
	private EditText content;
	private View photoButton;
	private GridView photoGrid;
	private View expButton;
	private GridView expGrid;

	/**
	 * Comes from the "action" extra and stays 0 when there are no extras, in which case isReply is
	 * false and the page behaves as a new thread.
	 */
	private int action;
	/**
	 * 0 means no forum chosen yet, -1 is the fixed forum labelled by forums_sub_baoliao, and
	 * positive values are looked up in the local database by setForumText.
	 */
	private int forumId;
	private int threadId;
	private String quote;
	/** 重新编辑时发帖队列中原来的那一条 */
	private int wid;
	/**
	 * Taken from the "msg" extra and shown once as a toast by setViews.
	 */
	private String failureMessage;

	/**
	 * Paths of attached images in display order; UpImgDataAdapter holds this same list object, so
	 * every change must be followed by notifyDataSetChanged and setPhotoGridVisibility.
	 */
	private ArrayList<String> imgPathList = new ArrayList<String>();
	private UpImgDataAdapter imgAdapter;
	private List<ImgData> expressions;

	private ForumsPopupWindow forumsPopup;
	/**
	 * Forum-list download in flight, kept so asyncTaskCancel can stop it.
	 */
	private GETDownload download;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post);
		init();
		// findViews must have run before getData, because for the re-edit actions getData writes
		// into the title and content fields.
		findViews();
		thread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UMCount.setUMCountCode(this, UMCount.TYPE_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		UMCount.setUMCountCode(this, UMCount.TYPE_PAUSE);
	}

	@Override
	protected void onBackKeyDown() {
		callBackAlertDialog();
	}

	@Override
	protected void getData() {
		Bundle b = getIntent().getExtras();
		if (b != null) {
			action = b.getInt("action");
			forumId = b.getInt("forumId");
			threadId = b.getInt("threadId");
			quote = b.getString("quote");
			wid = b.getInt("wid");
			failureMessage = b.getString("msg");
		}
		// Re-edit actions overwrite forumId, threadId and quote with the values of the queued row.
		if (action == ACTION_RE_NEW || action == ACTION_RE_REPLY) {
			loadFailedThread();
		}
		expressions = dbUtil.getExpression(0);
	}

	/**
	 * 读出发送失败的那一条
	 */
	private void loadFailedThread() {
		// The helper is opened on the database named by AppController and closed right after the
		// single read.
		DBHelper dbHelper = new DBHelper(this, AppController.getInstance().getDataName());
		ThreadData wtd = dbHelper.getWriteThread(wid);
		dbHelper.close();
		// A missing row leaves the form empty and keeps the ids taken from the extras.
		if (wtd == null) {
			return;
		}
		forumId = wtd.getForumId();
		threadId = wtd.getThreadId();
		quote = wtd.getQuoteStr();
		String images = wtd.getImages();
		// Images are stored as one comma-joined string, and paths whose files no longer exist are
		// dropped, so "a.jpg,b.jpg" with only b.jpg left restores one image.
		if (images != null && images.length() > 0) {
			for (String path : images.split(",")) {
				if (new File(path).exists()) {
					imgPathList.add(path);
				}
			}
		}
		// send stored title and content URL-encoded, so they are decoded before being shown.
		title.setText(decode(wtd.getTitle()));
		content.setText(decode(wtd.getContent()));
	}

	@Override
	protected void findViews() {
		super.findViews();
		forum = (TextView) findViewById(R.id.post_forum);
		title = (EditText) findViewById(R.id.post_title);
		content = (EditText) findViewById(R.id.Post_Content);
		photoButton = findViewById(R.id.post_photo);
		photoGrid = (GridView) findViewById(R.id.post_gridview);
		expButton = findViewById(R.id.Post_Exp);
		expGrid = (GridView) findViewById(R.id.Post_Exp_Body);
	}

	@Override
	protected void setViews() {
		titlebar.setBackButton();
		// Replies hide the forum and title fields, which is why send requires only content for
		// them.
		if (isReply()) {
			titlebar.setTitleText(R.string.post_title_bar_title_reply);
			titlebar.setRightButton(R.string.title_bar_reply, 0, R.drawable.bn_title_bar_button, R.drawable.bn_title_bar_button_down);
			forum.setVisibility(View.GONE);
			title.setVisibility(View.GONE);
			content.setHint(R.string.post_content_hint_reply);
		} else {
			titlebar.setTitleText(R.string.post_title_bar_title);
			titlebar.setRightButton(R.string.title_bar_post, 0, R.drawable.bn_title_bar_button, R.drawable.bn_title_bar_button_down);
			setForumText();
		}

		// The adapter gets the handler, so taps on a photo come back as action 3 messages.
		imgAdapter = new UpImgDataAdapter(this, handler, imgPathList);
		photoGrid.setAdapter(imgAdapter);
		setPhotoGridVisibility();

		expGrid.setAdapter(new ExpAdapter());
		// The expression grid starts hidden and is toggled by expButton.
		expGrid.setVisibility(View.GONE);

		if (failureMessage != null && failureMessage.length() > 0) {
			callToast(failureMessage);
		}
	}

	@Override
	protected void setListeners() {
		titlebar.setOnLeftButtonClickListener(new BasicTitleBar.OnLeftButtonClickListener() {
			@Override
			public void onClick() {
				callBackAlertDialog();
			}
		});
		titlebar.setOnRightButtonClickListener(new BasicTitleBar.OnRightButtonClickListener() {
			@Override
			public void onClick() {
				send();
			}
		});
		// 只有从首页热门进入时（forumId 为 0）才选择版块
		if (!isReply() && forumId == 0) {
			forum.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showForumsPopup();
				}
			});
		}
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callPhotoDialog();
			}
		});
		expButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expGrid.setVisibility(expGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		expGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 表情代码插入光标处
				String code = expressions.get(position).getCode();
				// Both selection ends are -1 when the field has no cursor, so they are clamped to
				// 0; min and max handle backward selections, e.g. start 5 and end 2 replace
				// characters 2 to 5 with the code.
				int start = Math.max(content.getSelectionStart(), 0);
				int end = Math.max(content.getSelectionEnd(), 0);
				content.getText().replace(Math.min(start, end), Math.max(start, end), code);
			}
		});
	}

	/**
	 * 版块选择（action 2）；点击图片（action 3）打开图片编辑
	 */
	@Override
	protected void onHandlerChangeUI(Message msg) {
		Bundle b = msg.getData();
		// The forum adapter and the photo adapter post to the same handler, and the "action" key
		// tells their messages apart.
		switch (b.getInt("action")) {
		case 2:
			forumId = b.getInt("forumId");
			setForumText();
			// forumsPopup is null if no popup was ever opened.
			if (forumsPopup != null) {
				forumsPopup.dismiss();
			}
			break;
		case 3:
			Intent intent = new Intent(this, PostImgEditor_effect.class);
			intent.putExtra("index", b.getInt("index"));
			intent.putExtra("imgPath", b.getString("path"));
			// 编辑页改的是副本，结果带回后再替换本页列表
			intent.putStringArrayListExtra("imgPathList", new ArrayList<String>(imgPathList));
			startActivityForResult(intent, REQUEST_EDIT_IMG);
			overridePendingTransition(R.anim.child_open, R.anim.fade_out);
			break;
		}
	}

	@Override
	protected void asyncTaskCancel() {
		// The download is stopped through its own downLoadCancel and through AsyncTask.cancel,
		// then dropped so a later call does nothing.
		if (download != null && !download.isCancelled()) {
			download.downLoadCancel();
			download.cancel(false);
			download = null;
		}
		super.asyncTaskCancel();
	}

	private boolean isReply() {
		return action == ACTION_REPLY || action == ACTION_RE_REPLY;
	}

	private void setForumText() {
		String forumTitle = null;
		// forumId 0, or a database lookup that returns null, falls back to the select-forum
		// prompt.
		if (forumId == -1) {
			forumTitle = getString(R.string.forums_sub_baoliao);
		} else if (forumId > 0) {
			forumTitle = dbUtil.getForumTitle(forumId);
		}
		if (forumTitle == null) {
			forum.setText(R.string.post_select_forum);
		} else {
			forum.setText(forumTitle);
		}
	}

	/**
	 * A new popup is built on every call; forums cached in the database are shown at once,
	 * otherwise they are downloaded while the progress bar shows.
	 */
	private void showForumsPopup() {
		forumsPopup = new ForumsPopupWindow(this);
		forumsPopup.setContentView();
		forumsPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		forumsPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		forumsPopup.setFocusable(true);
		forumsPopup.setBackgroundDrawable(new ColorDrawable(0));
		forumsPopup.showAtLocation(forum, Gravity.CENTER, 0, 0);

		List<TreeNode> nodes = dbUtil.getForumsTreeNode();
		if (nodes != null) {
			setForumsAdapter(nodes);
		} else {
			downLoadForums();
		}
	}

	private void setForumsAdapter(List<TreeNode> nodes) {
		// Hides the progress bar and feeds the tree nodes into a fresh ForumsSelectAdapter, whose
		// clicks arrive as action 2 messages.
		forumsPopup.getProgressBar().setVisibility(View.GONE);
		ExpandableListView listView = forumsPopup.getListView();
		ForumsSelectAdapter adapter = new ForumsSelectAdapter(this, handler);
		adapter.UpdateTreeNode(nodes);
		listView.setAdapter(adapter);
		listView.setGroupIndicator(null);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * 本地没有版块时从服务器下载（同 Forums）
	 */
	private void downLoadForums() {
		forumsPopup.getProgressBar().setVisibility(View.VISIBLE);
		download = new GETDownload(this);
		download.execute(urls.getForumsUrl());
		download.setOnDownloadListener(new GETDownload.OnDownloadListener() {
			@Override
			public void onComplete(List<Object> listObject) {
				// The first result element is parsed as forum XML; nodes are re-read from the
				// database only when at least one forum was inserted, so an empty or failed reply
				// ends in the load_null toast.
				List<TreeNode> nodes = null;
				if (listObject != null) {
					try {
						if (dbUtil.insertForums(PullXmlService.getForumsInfos((String) listObject.get(0))) > 0) {
							nodes = dbUtil.getForumsTreeNode();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("main", "获取版块失败");
					}
				}
				// The popup may have been dismissed during the download; then the fetched forums
				// stay in the database but nothing is shown.
				if (forumsPopup == null || !forumsPopup.isShowing()) {
					return;
				}
				if (nodes != null) {
					setForumsAdapter(nodes);
				} else {
					forumsPopup.getProgressBar().setVisibility(View.GONE);
					callToast(R.string.load_null);
				}
				download = null;
			}
		});
	}

	/**
	 * 拍照或从相册选择
	 */
	private void callPhotoDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_title)
				.setItems(R.array.post_photo, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 of the post_photo array opens the camera, any other item the
						// album.
						if (which == 0) {
							openCamera();
						} else {
							openAlbum();
						}
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	private void openCamera() {
		if (!Util.isSdCardAvailable(this, false)) {
			callToast(R.string.post_err_sdcard_camera);
			return;
		}
		// The photo is named by the millisecond timestamp, and its path is kept in AppController
		// because the REQUEST_CAMERA result is handled without reading a path from the returned
		// intent.
		File dir = new File(AppController.getInstance().getCameraDir());
		dir.mkdirs();
		File photo = new File(dir, Util.getMillisecondDateString() + ".jpg");
		AppController.getInstance().putTempPhotoPath(this, photo.getPath());
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (Exception e) {
			e.printStackTrace();
			callToast(R.string.post_err_camera);
		}
	}

	private void openAlbum() {
		if (!Util.isSdCardAvailable(this, false)) {
			callToast(R.string.post_err_sdcard_album);
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQUEST_ALBUM);
		} catch (Exception e) {
			e.printStackTrace();
			callToast(R.string.post_err_album);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers and editors leave the list unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CAMERA:
			// 拍好的照片先到 EffectActivity 加滤镜、旋转（它在图片缓存里另存一份）
			Intent effect = new Intent(this, EffectActivity.class);
			effect.putExtra("path", AppController.getInstance().getTempPhotoPath(this));
			startActivityForResult(effect, REQUEST_EFFECT);
			break;
		case REQUEST_EFFECT:
			// EffectActivity returns the path of its saved copy in "strFilePath"; a missing path
			// is reported as a camera failure.
			String path = data == null ? null : data.getStringExtra("strFilePath");
			if (path == null) {
				callToast(R.string.post_err_camera);
				break;
			}
			imgPathList.add(path);
			imgAdapter.notifyDataSetChanged();
			setPhotoGridVisibility();
			break;
		case REQUEST_ALBUM:
			// The album bitmap goes through addPhoto, which reports errors with post_err_album.
			addPhoto(data == null ? null : getBitmapByUri(data.getData()), R.string.post_err_album);
			break;
		case REQUEST_EDIT_IMG:
			// 删除、拖动后带回新的列表；保存时图片已在原文件上改好
			if (data != null && data.getIntExtra("action", 0) != 0) {
				ArrayList<String> list = data.getStringArrayListExtra("imgPathList");
				if (list != null) {
					// The list is cleared and refilled rather than replaced because the adapter
					// holds this list object.
					imgPathList.clear();
					imgPathList.addAll(list);
				}
				imgAdapter.notifyDataSetChanged();
				setPhotoGridVisibility();
			}
			break;
		}
	}

	/**
	 * Decodes in two passes: the first reads only the bounds to choose a sample size, the second
	 * decodes at that size. The stream is reopened between them because the first decode consumes
	 * it. A null uri or any exception gives null.
	 */
	private Bitmap getBitmapByUri(Uri uri) {
		if (uri == null) {
			return null;
		}
		InputStream in = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// MAX_NUM_OF_PIXELS is twice the square of the upload width, so with a width of 640
			// the image is sampled down to at most 819,200 pixels.
			opts.inSampleSize = ImageUtils.computeSampleSize(opts, -1, MAX_NUM_OF_PIXELS);
			opts.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, opts);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 图片缩到上传宽度后存一份到图片缓存（AsyncUpImages 上传时会改这份文件的名字，不能用相册里的原图）
	 */
	private void addPhoto(Bitmap bmp, int errResId) {
		if (bmp == null) {
			callToast(errResId);
			return;
		}
		// Only images wider than the upload width are scaled; if scaling throws, the unscaled
		// bitmap is saved instead.
		if (bmp.getWidth() > Constant.UPLOAD_PHOTO_WIDTH) {
			try {
				bmp = ImageUtils.zoomBitmap(bmp, Constant.UPLOAD_PHOTO_WIDTH, 10000, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		ImageFileCache fileCache = new ImageFileCache();
		fileCache.saveBmpToSd(bmp, Util.getMillisecondDateString() + ".jpg");
		File file = fileCache.getFile();
		// A null file means the save failed, and the caller's error string is shown.
		if (file == null) {
			callToast(errResId);
			return;
		}
		imgPathList.add(file.getPath());
		imgAdapter.notifyDataSetChanged();
		setPhotoGridVisibility();
	}

	private void setPhotoGridVisibility() {
		photoGrid.setVisibility(imgPathList.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * 写入发帖队列并启动 PostService
	 */
	private void send() {
		String titleStr = title.getText().toString().trim();
		String contentStr = content.getText().toString().trim();
		if (!isReply()) {
			// Checks run in the order forum, title, content, and the first failure stops the send
			// with its toast; the forum and title checks apply to new threads only.
			if (forumId == 0) {
				callToast(R.string.post_select_forum);
				return;
			}
			if (titleStr.length() == 0) {
				callToast(R.string.post_err_title_null);
				return;
			}
		}
		if (contentStr.length() == 0) {
			callToast(R.string.post_err_content_null);
			return;
		}
		Util.hideInputMethod(this, content.getWindowToken());

		// Author fields come from shared preferences and default to empty strings.
		SharedPreferences sp = AppController.getInstance().getSP(this);
		String uid = sp.getString(AppController.SP_KEY_USER_ID, "");
		ThreadData wtd = new ThreadData();
		wtd.setAuthorUid(uid);
		wtd.setUsername(sp.getString(AppController.SP_KEY_USER_NAME, ""));
		wtd.setAuthor(sp.getString(AppController.SP_KEY_USER_NICK_NAME, ""));
		wtd.setEmail(sp.getString(AppController.SP_KEY_USER_EMAIL, ""));
		wtd.setForumId(forumId);
		wtd.setThreadId(threadId);
		// 提交时按 & 和 = 拆分参数，标题和内容先编码
		wtd.setTitle(isReply() ? "" : URLs.encode(titleStr));
		wtd.setContent(URLs.encode(contentStr));
		// Paths are joined into one string, which loadFailedThread later splits on commas.
		wtd.setImages(Util.list2string(imgPathList));
		wtd.setQuoteStr(isReply() ? quote : null);
		// The re-edit actions are stored as the plain new or reply action.
		wtd.setAction(isReply() ? ACTION_REPLY : ACTION_NEW);
		wtd.setTime(String.valueOf(Util.getTimestamp()));
		wtd.setType(TYPE_DONE);

		// 重新编辑：去掉发送失败的那一条
		if (wid > 0) {
			dbUtil.delWriteThreadDone(wid);
		}
		// When the queue write fails, the page stays open with the input intact.
		if (!dbUtil.updateOrInsertWriteThreadCache(uid, wtd)) {
			callToast(R.string.post_failure);
			return;
		}
		// The service is started only after the row has been written.
		startService(new Intent(this, PostService.class));
		callToast(R.string.service_post_bigin);
		back();
	}

	private void callBackAlertDialog() {
		// Leaves without asking only when title, content and the image list are all empty.
		if (title.length() > 0 || content.length() > 0 || !imgPathList.isEmpty()) {
			new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_title)
					.setMessage(R.string.post_back_message)
					.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							back();
						}
					}).setNegativeButton(R.string.button_cancel, null).show();
		} else {
			back();
		}
	}

	/**
	 * Null gives an empty string, and text that URLDecoder rejects is shown as stored.
	 */
	private static String decode(String s) {
		if (s == null) {
			return "";
		}
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * 表情
	 */
	private class ExpAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return expressions == null ? 0 : expressions.size();
		}

		@Override
		public Object getItem(int position) {
			return expressions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled ImageView when one is given; each cell shows the resource of the
			// expression at its position, and the grid's click handler inserts that same entry's
			// code.
			ImageView iv = convertView == null ? new ImageView(Post.this) : (ImageView) convertView;
			iv.setImageResource(expressions.get(position).getRes());
			return iv;
		}
	}
}
