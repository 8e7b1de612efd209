/*
 * Shows a paged private-message conversation with one other user and lets the current user send
 * replies to it. The ListActivity base drives loading; this screen supplies the conversation URL
 * and parses each downloaded page in onDownloadComplete. setContent then gathers the IDs of
 * incoming rows flagged isRead 1, marks them in the local database and reports them to the server,
 * and a successful report sets readSuccess so the next getUrl appends "&isnew=1" once. Sending
 * posts the trimmed input and, on success, inserts a locally built message at the top of the list
 * instead of reloading.
 */
package com.fenrivo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.activity.ListActivity;
import com.fenrivo.adapter.DialogAdapter;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.DialogData;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.XMLData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.URLs;
import com.fenrivo.common.Util;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.FontUtil;
import com.fenrivo.inc.ResolvePosts;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.inc.asynctask.POSTDownload;
import com.fenrivo.views.BasicEditText;
import com.fenrivo.views.OnSizeChangedListener;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

public class MyPmDialog extends ListActivity {
	private String nickname;
	private String andAvatar;

	private BasicEditText input;
	private LinearLayout buttonBody;
	private TextView words;
	private TextView button;
	private RelativeLayout body;

	private String uid;
	private String username;
	private int maxWordCount;

	private String andUid;

	/**
	 * Taken from the launching extras; when zero, getNewPmIds returns null and no read-status
	 * update is made.
	 */
	private int newCount;// 新短信数量

	/**
	 * Geometry captured once in onWindowFocusChanged and reused by onHandlerChangeUI to reposition
	 * the input and the send button as the input grows.
	 */
	private int inputHeight;
	private int inputLeft;
	private int inputTop;
	private int inputRight;
	private int inputBottom;
	private int buttonBodyTop;
	private int wordsHeight;
	/**
	 * Set by the read-status update callback and reset by the next getUrl, so it affects exactly
	 * one request.
	 */
	private boolean readSuccess = false;

	private POSTDownload post;
	private GETDownload updateAsyncTask;

	private ResolvePosts rp;

	private String newPmIds;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_pm_dialog);
		init();
		findViews();
		createUI();
		setViews();
		setListeners();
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
	protected void init() {
		super.init();
		// ResolvePosts gets the shared handler and database helper; its link clicks are routed to
		// rpOnClickLinksListener in setListeners.
		rp = new ResolvePosts(this, dbUtil, handler);
		uid = AppController.getInstance().getSP(this).getString("uid", "");
		username = AppController.getInstance().getSP(this).getString("userName",
				"");
		// Used only for the counter text, e.g. 37 typed characters show "37/140".
		maxWordCount = 140;
		// The launching intent must carry extras, otherwise bundle is null and the reads below
		// throw; andUid identifies the other party for both loading and sending.
		Bundle bundle = getIntent().getExtras();
		andAvatar = bundle.getString("andAvatar");
		nickname = bundle.getString("nickname");
		andUid = bundle.getString("andUid");
		newCount = bundle.getInt("newCount");
		adapter = new DialogAdapter(this, handler, listData, dbUtil, uid,
				andAvatar);
	}

	@Override
	protected void findViews() {
		super.findViews();
		input = (BasicEditText) findViewById(R.id.dialog_input);
		buttonBody = (LinearLayout) findViewById(R.id.dialog_button_body);
		words = (TextView) findViewById(R.id.dialog_words);
		button = (TextView) findViewById(R.id.dialog_button);
		// The scroll view's parent takes focus so the edit field does not hold focus when the
		// screen opens.
		body = (RelativeLayout) scrollView.getParent();
		body.setFocusableInTouchMode(true);
		body.requestFocus();
	}

	@Override
	protected void createUI() {
		super.createUI();
		words.setVisibility(View.GONE);
	}

	/**
	 * Guards a one-time capture of view sizes; heights read from getHeight are only meaningful
	 * after layout, which has happened by the first window-focus callback.
	 */
	private boolean inputInitFlag = false;

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (!inputInitFlag) {
			inputInitFlag = true;
			inputHeight = input.getHeight();
			inputLeft = DensityUtil.dip2px(this, 10f);
			inputTop = input.getTop();
			inputRight = DensityUtil.dip2px(this, 80f);
			// Bottom margin equals the top margin, so the vertical spacing around the input stays
			// symmetric.
			inputBottom = inputTop;
			wordsHeight = (int) FontUtil.getTextHeight(this,
					words.getTextSize(), false);
			buttonBodyTop = DensityUtil.dip2px(this, 6.0f);
		}
	}

	@Override
	protected void setViews() {
		titlebar.setTitleText(nickname);
		super.setViews();
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		button.setOnClickListener(buttonOnClickListener);
		rp.setOnClickLinksListener(rpOnClickLinksListener);
		// Each size change of the input is sent to the shared handler as what 2, carrying the new
		// height that onHandlerChangeUI reads.
		input.setOnSizeChangedListener(new OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				Bundle data = new Bundle();
				data.putInt("height", h);
				Message msg = new Message();
				msg.what = 2;
				msg.setData(data);
				handler.sendMessage(msg);
			}
		});
		input.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				words.setText(input.length() + "/" + maxWordCount);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onHandlerChangeUI(Message msg) {
		// At the original height the counter is hidden and the button keeps its base padding; once
		// the input has grown the counter is shown and the button is pushed down by the growth
		// minus the counter height, e.g. inputHeight 40, height 100, buttonBodyTop 9, wordsHeight
		// 20 gives 100 - 40 + 9 - 20 = 49.
		int height = msg.getData().getInt("height");
		if (height == inputHeight) {
			words.setVisibility(View.GONE);
			buttonBody.setPadding(0, buttonBodyTop, 0, 0);
		} else {
			words.setVisibility(View.VISIBLE);
			int top = height - inputHeight + buttonBodyTop - wordsHeight;
			buttonBody.setPadding(0, top, 0, 0);
		}
		// The input's margins are reapplied on every size change with full width and wrapped
		// height.
		ViewLayoutUtil.setRelativeViewLayoutMargins(input, new int[] {
				AppController.getInstance().getMatchParent(this),
				LayoutParams.WRAP_CONTENT }, new int[] { inputLeft, inputTop,
				inputRight, inputBottom });
	}

	@Override
	protected void asyncTaskCancel() {
		if (updateAsyncTask != null && !updateAsyncTask.isCancelled()) {
			updateAsyncTask.downLoadCancel();
			updateAsyncTask.cancel(false);
			updateAsyncTask = null;
		}
		if (post != null && !post.isCancelled()) {
			post.downLoadCancel();
			post.cancel(false);
			post = null;
		}
		super.asyncTaskCancel();
	}

	private View.OnClickListener buttonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Any running load or read-status update is cancelled before sending; whitespace-only
			// input counts as empty after trim and only shows a toast.
			asyncTaskCancel();
			String inputText = input.getText().toString().trim();
			if (inputText.length() == 0) {
				callToast(R.string.dialog_input_err);
			} else {
				postDialog();
			}
		}
	};

	@Override
	protected String getUrl(int page) {
		String url = urls.getMyPmDialogUrl(page, username, andUid);
		// The flag is consumed here, so only the first URL after a successful read update carries
		// "&isnew=1".
		if (readSuccess) {
			url = url + "&isnew=1";
			readSuccess = false;
		}
		return url;
	}

	@Override
	protected int getPullXmlType() {
		return PullXmlService.TYPE_LIST_DIALOG;
	}

	@Override
	protected Object getLoadNullData(String message) {
		// Placeholder row with id 0 whose title carries the message, or null when none is given.
		DialogData data = new DialogData();
		data.setId(0);
		data.setTitle(message);
		return data;
	}

	@Override
	protected void insertDataIntoDB() {
		// 暂不支持
	}

	@Override
	protected void getDataFromDB() {
		// 暂不支持
	}

	@Override
	protected void onDownloadComplete(List<Object> listObject) {
		// A null result list does nothing. Only a refresh reads total pages and total count; a
		// load-more hides the add-more row first.
		if (listObject != null) {
			String result = (String) listObject.get(0);
			try {
				if (action == ACTION_REFRESH) {
					totalPages = Util.string2Integer(PullXmlService
							.getTotalPages(result));
					total = Util
							.string2Integer(PullXmlService.getTotal(result));
				} else {
					scrollView.hideAddMore();
				}
				List<Object> list = PullXmlService.getListData(result,
						getPullXmlType());
				ResultData rd = new ResultData();
				// Parsed rows are appended; with none, the response is read as a result status
				// instead. Example: page 3 with totalPages 3 removes the add-more row, page 2 of 3
				// shows it, and totalPages 0 always shows it.
				if (list != null && list.size() > 0) {
					listData.addAll(list);
					if (page >= totalPages && totalPages != 0) {
						scrollView.removeAddMore();
					} else {
						scrollView.showAddMore();
					}
					rd.setResultSuccess(true);
					resultStatus = XMLData.RESULT_SUCCESS;
				} else {
					rd = PullXmlService.getResultInfo(result);
					resultStatus = Util.string2Integer(rd.getState());
				}
				setContent();
				if (!rd.isResultSuccess()) {
					// A non-numeric state throws here and is handled by loadFailure; only
					// RESULT_FAILURE shows the server message.
					int state = Integer.valueOf(rd.getState());
					if (state == XMLData.RESULT_FAILURE) {
						callToast(rd.getMessage());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("main", "数据解析失败！");
				loadFailure();
			}
		}
	}

	@Override
	protected void setContent() {
		// 获取未读短信ids
		newPmIds = getNewPmIds();
		// IDs are gathered from listData before the base class renders it, and reported only when
		// the list is non-empty.
		super.setContent();
		if (listData != null && listData.size() > 0) {
			updatePmStatus();
		}
	}

	@Override
	protected void showLoadNull() {
		// Only an empty refresh gets a placeholder: status 101 shows the empty-conversation text,
		// any other status a row with a null title.
		if (action == ACTION_REFRESH
				&& (listData == null || listData.isEmpty())) {
			if (resultStatus == 101) {
				listData.add(getLoadNullData(getString(R.string.dialog_null)));
			} else {
				listData.add(getLoadNullData(null));
			}
		}
	}

	// 模拟创建信息
	private void createDialogData() {
		// Builds the sent message locally with id 1, the current user as sender and the current
		// timestamp, placed at index 0; it reads the input, so it must run before the input is
		// cleared.
		DialogData data = new DialogData();
		data.setId(1);
		data.setComeFromId(uid);
		data.setContent(input.getText().toString().trim());
		data.setTime(String.valueOf(Util.getTimestamp()));
		listData.add(0, data);
	}

	// 发送短信
	private void postDialog() {
		// The body is the pass key followed by filter, username, the URL-encoded trimmed message
		// and the recipient's uid as msguid.
		callWaitAlertDialog(R.string.dialog_post_waiting);
		String url = urls.getPostDialogUrl();
		String postString = urls.getPassKey();
		postString += "&filter=sendpms&username=" + username + "&message="
				+ URLs.encode(input.getText().toString().trim()) + "&msguid=" + andUid;
		post = new POSTDownload(this);
		post.execute(url, postString);
		post.setOnCompleteListener(new POSTDownload.OnCompleteListener() {
			@Override
			public void onComplete(List<Object> listObject) {
				// A null response, a parse error or a non-success result all take the same failure
				// path.
				if (listObject != null) {
					String result = (String) listObject.get(0);
					ResultData rd;
					try {
						rd = PullXmlService.getResultInfo(result);
					} catch (Exception e) {
						e.printStackTrace();
						rd = new ResultData();
						rd.setResultSuccess(false);
					}
					if (rd != null && rd.isResultSuccess()) {
						postSuccess();
					} else {
						postFailure(0);
					}
				} else {
					// 无网络或请求失败
					postFailure(0);
				}
			}
		});
	}

	private void postSuccess() {
		// After Constant.DELAY_TIME the message is added, setContent re-renders the list and
		// reruns the read-status scan, the wait dialog closes and the input is cleared.
		waitProgressBar.setVisibility(View.GONE);
		waitMessage.setText(R.string.dialog_post_success);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				createDialogData();
				setContent();
				alertDialog.cancel();
				input.setText(null);
			}
		}, Constant.DELAY_TIME);
	}

	private void postFailure(int type) {
		waitProgressBar.setVisibility(View.GONE);
		// Only type 0 sets the failure text; other types keep the current wait message before the
		// dialog closes after the delay.
		switch (type) {
		case 0:
			waitMessage.setText(R.string.dialog_post_failure);
			break;
		default:
			break;
		}
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				alertDialog.cancel();
			}
		}, Constant.DELAY_TIME);
	}

	// 获取未读信息的ID串
	private String getNewPmIds() {
		// Joins with "|" the ids of rows not sent by the current user whose isRead is 1, e.g. ids
		// 12 and 15 give "12|15"; returns null if newCount is 0 or no row matches. Every row is
		// cast to DialogData.
		String pmIds = null;
		if (newCount != 0) {
			for (Object obj : listData) {
				DialogData dd = (DialogData) obj;
				if (!uid.equals(dd.getComeFromId()) && dd.getIsRead() == 1) {
					if (pmIds == null) {
						pmIds = String.valueOf(dd.getId());
					} else {
						pmIds += "|" + String.valueOf(dd.getId());
					}
				}
			}
		}
		return pmIds;
	}

	// 更新私信信息状态
	private void updatePmStatus() {
		// 先更新本地数据库的isRead状态
		if (newCount > 0 && newPmIds != null) {
			dbUtil.updatePmReadStatus(andUid, uid, newPmIds);
			// 更新远程站短信的isRead状态
			String url = urls.getUpdatePmIsReadUrl(newPmIds, username);
			// The task is kept in updateAsyncTask so asyncTaskCancel can stop it; its result only
			// sets readSuccess, and a parse error leaves the flag unchanged.
			updateAsyncTask = new GETDownload(this);
			updateAsyncTask.execute(url);
			updateAsyncTask
					.setOnDownloadListener(new GETDownload.OnDownloadListener() {
						@Override
						public void onComplete(List<Object> listObject) {
							if (listObject != null) {
								String result = (String) listObject.get(0);
								try {
									ResultData rd = PullXmlService
											.getResultInfo(result);
									readSuccess = rd.isResultSuccess();
								} catch (Exception e) {
									e.printStackTrace();
									Log.e("pm", "站短更新状态失败");
								}
							}
						}
					});
		}
	}

	private ResolvePosts.OnClickLinksListener rpOnClickLinksListener = new ResolvePosts.OnClickLinksListener() {
		@Override
		public void onLinksClick(String url) {
			// Internal links with a positive thread id open ThreadContent with forumId 0 and
			// action 1; every other link goes to the external-links dialog.
			if (Util.isInternalLinks(url)) {
				int threadId = Util.getThreadId(url);
				if (threadId > 0) {
					Intent intent = new Intent(MyPmDialog.this,
							ThreadContent.class);
					Bundle bundle = new Bundle();
					bundle.putInt("forumId", 0);
					bundle.putInt("threadId", threadId);
					bundle.putInt("action", 1);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.from_right_in,
							R.anim.to_left_out);
				} else {
					openExternalLinksDialog(url);
				}
			} else {
				openExternalLinksDialog(url);
			}
		}
	};
}
