/*
 * Lists the user's reminder notices and handles deleting one or all of them and opening one. The
 * ListActivity base drives loading; this class supplies the list URL with filter 1, caches pages
 * through dbUtil, and receives row actions from PmListAdapter through listHandler. Deletions and
 * opened items set flags that make the next getUrl append "&isnew=1" once. Items open with request
 * code 6000, and a returned ACTION_DEL removes that row locally.
 */
package com.fenrivo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.fenrivo.activity.ListActivity;
import com.fenrivo.adapter.PmListAdapter;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ErrData;
import com.fenrivo.bean.PmData;
import com.fenrivo.bean.ResultData;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

public class MyRemind extends ListActivity {
	/**
	 * A value of 1 from the launching extras forces a network refresh on first display, then is
	 * reset to ACTION_NULL.
	 */
	private int firstAction;

	private int filter;
	private String uid;
	private String username;

	/**
	 * Holds the outcome of the latest deletion and also acts as a one-shot flag consumed by
	 * getUrl.
	 */
	private boolean delPmSuccess;

	private boolean isRead;

	/**
	 * Position of the row awaiting confirmation, read later by alertDialogCancel once the request
	 * finishes.
	 */
	private int delPosition;

	private GETDownload pmAsyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A returned ACTION_DEL sets the reload flag and drops the row at the returned position; a
		// null result intent clears the flag.
		if (requestCode == 6000) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				int action = bundle.getInt("action");
				int position = bundle.getInt("position");
				if (action == ACTION_DEL) {
					delPmSuccess = true;
					removeDelItem(position);
				}
			} else {
				delPmSuccess = false;
			}
		}
	}

	@Override
	protected void init() {
		super.init();
		delPmSuccess = false;
		isRead = false;
		firstAction = getIntent().getExtras().getInt("action");
		uid = AppController.getInstance().getSP(this).getString("uid", "");
		username = AppController.getInstance().getSP(this).getString("userName",
				"");
		filter = 1;
		adapter = new PmListAdapter(this, listHandler, filter, listData);
	}

	@Override
	protected void setViews() {
		titlebar.setTitleText(R.string.my_remind);
		super.setViews();
	}

	@Override
	protected void firstPageLoadAndCreateList() {
		// Otherwise cached rows are tried; getDataFromDB does nothing here, so the cached branch
		// runs only if listData already holds rows, and a pages row is appended only when
		// totalPages is at most 1.
		if (firstAction == 1) {
			firstAction = ACTION_NULL;
			scrollView.refreshStart();
		} else {
			getDataFromDB();
			if (listData != null && !listData.isEmpty()) {
				action = ACTION_REFRESH;
				page = 1;
				if (totalPages > 1) {
					scrollView.showAddMore();
				} else {
					listData.add(getPagesData(page, 1));
				}
				setContent();
			} else {
				scrollView.refreshStart();
			}
		}
	}

	@Override
	protected void asyncTaskCancel() {
		if (pmAsyncTask != null && !pmAsyncTask.isCancelled()) {
			pmAsyncTask.downLoadCancel();
			pmAsyncTask.cancel(false);
			pmAsyncTask = null;
		}
		super.asyncTaskCancel();
	}

	// 静态常量
	public static final int ACTION_NULL = 0;
	public static final int ACTION_DEL = 1;
	public static final int ACTION_OPEN_ACTIVITY = 2;

	private Handler listHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// ACTION_DEL carries position, isDelAll and id and asks for confirmation first;
			// ACTION_OPEN_ACTIVITY cancels any pending task before opening.
			Bundle data = msg.getData();
			int id;
			switch (msg.what) {
			case ACTION_DEL:
				delPosition = data.getInt("position");
				boolean isDelAll = data.getBoolean("isDelAll");
				id = data.getInt("id");
				callIsDelPmAlertDialog(isDelAll, id);
				break;
			case ACTION_OPEN_ACTIVITY:
				asyncTaskCancel();
				openActivity(data);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	@Override
	protected void getDataFromDB() {
		// 这里暂时没有缓存处理
	}

	@Override
	protected String getUrl(int page) {
		String url = urls.getMyPmUrl(filter, page, username);
		// Either flag adds "&isnew=1" once; both are cleared so later requests omit it.
		if (delPmSuccess || isRead) {
			url = url + "&isnew=1";
			delPmSuccess = false;
			isRead = false;
		}
		return url;
	}

	@Override
	protected int getPullXmlType() {
		return PullXmlService.TYPE_LIST_PM;
	}

	@Override
	protected Object getPagesData(int page, int totalPages) {
		PmData data = new PmData();
		data.setType(51);
		data.setPages(page);
		data.setTotalPages(String.valueOf(totalPages));
		return data;
	}

	@Override
	protected Object getLoadNullData(String message) {
		PmData data = new PmData();
		data.setType(50);
		data.setTitle(message);
		return data;
	}

	@Override
	protected void insertDataIntoDB() {
		// Total pages are stored only on refresh; a load-more passes 0.
		int totalPages = (action == ACTION_REFRESH) ? this.totalPages : 0;
		dbUtil.insertPmListDataIntoDB(listData, uid, filter, totalPages);
	}

	// 提醒是否删除私信或会话
	private void callIsDelPmAlertDialog(final boolean isDelAll, final int pmId) {
		int messageResId = isDelAll ? R.string.alert_dialog_del_all
				: R.string.alert_dialog_del;
		new AlertDialog.Builder(this)
				.setTitle(R.string.alert_dialog_title)
				.setMessage(messageResId)
				.setPositiveButton(R.string.button_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								pmDel(isDelAll, pmId);
							}
						}).setNegativeButton(R.string.button_cancel, null)
				.show();
	}

	private void pmDel(final boolean isDelAll, final int pmId) {
		String url;
		// A whole-list deletion ignores pmId. The task is kept in pmAsyncTask so asyncTaskCancel
		// can stop it; a parse error becomes a failure carrying the pull_xml_err text, and on
		// success the cached item is removed from the database too.
		if (isDelAll) {
			url = urls.getDelAllRemindUrl(username);
		} else {
			url = urls.getDelRemindUrl(pmId, username);
		}

		callWaitAlertDialog(R.string.alert_dialog_deleteing);
		pmAsyncTask = new GETDownload(this);
		pmAsyncTask.execute(url);
		pmAsyncTask.setOnDownloadListener(new GETDownload.OnDownloadListener() {
			@Override
			public void onComplete(List<Object> listObject) {
				if (listObject != null) {
					String result = (String) listObject.get(0);
					ResultData rd;
					try {
						rd = PullXmlService.getResultInfo(result);
					} catch (Exception e) {
						e.printStackTrace();
						rd = new ResultData();
						rd.setResultSuccess(false);
						rd.setMessage(getString(R.string.pull_xml_err));
					}
					delPmSuccess = rd.isResultSuccess();
					if (delPmSuccess) {
						waitProgressBar.setVisibility(View.GONE);
						waitMessage.setText(R.string.alert_dialog_del_success);
						dbUtil.delRemindListItem(uid, pmId, isDelAll);
					} else {
						waitProgressBar.setVisibility(View.GONE);
						waitMessage.setText(rd.getMessage());
					}
					alertDialogCancel(isDelAll);
				} else {
					// 无网络或请求失败：显示失败信息并关闭等待框
					delPmSuccess = false;
					waitProgressBar.setVisibility(View.GONE);
					waitMessage.setText(ErrData.RESULT_ERR);
					alertDialogCancel(isDelAll);
				}
			}
		});
	}

	private void alertDialogCancel(final boolean isDelAll) {
		// After Constant.DELAY_TIME the dialog closes and, only on success, all rows are replaced
		// by one placeholder or the row at delPosition is removed.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				alertDialog.cancel();
				if (delPmSuccess) {
					if (isDelAll) {
						listData.clear();
						listData.add(getLoadNullData(null));
					} else {
						listData.remove(delPosition);
					}
					adapter.notifyDataSetChanged();
				}
			}
		}, Constant.DELAY_TIME);
	}

	// 删除对话
	private void removeDelItem(int position) {
		listData.remove(position);
		adapter.notifyDataSetChanged();
	}

	// 打开对话
	private void openActivity(Bundle bundle) {
		// Marks that an item was opened so the next list load carries "&isnew=1".
		isRead = true;
		Intent intent = new Intent(this, MyRemindContent.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, 6000);
		overridePendingTransition(R.anim.child_open, R.anim.fade_out);
	}
}
