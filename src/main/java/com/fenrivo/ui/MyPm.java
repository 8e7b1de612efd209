/*
 * Shows the user's private-message list with filter 2 and lets rows be opened or deleted, one
 * conversation or all. List loading, paging and caching come from ListActivity. This class
 * supplies the URL, the XML type, the page-footer and empty rows, and the database write. Row
 * events arrive from PmListAdapter through listHandler. A delete asks for confirmation, sends a
 * GETDownload request, shows the outcome in the wait dialog and, after Constant.DELAY_TIME, closes
 * it and updates the list. After a delete succeeds or a message is opened, the next list request
 * adds "&isnew=1".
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

public class MyPm extends ListActivity{
	
	
	/**
	 * Codes shared by listHandler's msg.what and the "action" extra read in init. My91town sends 1
	 * when there are new messages, and here 1 is ACTION_DEL.
	 */
	public static final int ACTION_NULL = 0;
	public static final int ACTION_DEL = 1;
	public static final int ACTION_OPEN_ACTIVITY = 2;
	public static final int ACTION_OPEN_HIS_91TOWN = 3;
	
	private int firstAction;
	
	private String uid;
	private boolean isRead;
	
	private int filter;
	
	// 删除相关控制字段的声明
	private GETDownload pmAsyncTask;
	private int delPosition;
	/**
	 * delPm holds the last delete outcome for alertDialogCancel; delSuccess and isRead make the
	 * next getUrl add "&isnew=1" once.
	 */
	private boolean delPm;
	private boolean delSuccess;
	
	
	private Handler listHandler = new Handler(){
		public void handleMessage(Message msg){
			Bundle b = msg.getData();
			switch(msg.what){
			case ACTION_DEL:
				// The position is stored here because the confirmed delete only receives isDelAll
				// and andUid; the delayed list update in alertDialogCancel uses it later.
				delPosition = b.getInt("position");
				boolean isDelAll = b.getBoolean("isDelAll");
				String andUid = b.getString("andUid");
				callIsDelPmAlertDialog(isDelAll, andUid);
				break;
			case ACTION_OPEN_ACTIVITY:
				asyncTaskCancel();
				openActivity(b);
				break;
			case ACTION_OPEN_HIS_91TOWN:
				String uid = b.getString("andUid");
				openHis91town(uid);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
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
	protected void init() {
		super.init();
		
		delSuccess = false;
		isRead = false;
		
		// getExtras() returns null when the Intent has no extras; My91town always adds the
		// "action" bundle.
		firstAction = getIntent().getExtras().getInt("action");
		
		filter = 2;
		eachPageNumber = AppController.getInstance().getEachPageNumber();
		uid = AppController.getInstance().getSP(this).getString("uid", "");
		
		adapter = new PmListAdapter(this, listHandler, filter, listData);
		
	}

	@Override
	protected void setViews() {
		titlebar.setTitleText(R.string.my_pm);
		super.setViews();
	}
	
	@Override
	protected void firstPageLoadAndCreateList() {
		// A firstAction of 1 is used only once: it is reset so that later calls take the cached
		// path, and the list refreshes from the server.
		if(firstAction == ACTION_DEL){
			firstAction = ACTION_NULL;
			scrollView.refreshStart();
		}else{
			// getDataFromDB is empty in this class, so listData keeps whatever it already held;
			// when it is empty, a server refresh starts.
			getDataFromDB();
			if(listData == null || listData.isEmpty()){
				scrollView.refreshStart();
			}else{
				action = ACTION_REFRESH;
				page = 1;

				// With a single page, a footer row (type 51, page 1 of 1) is appended; with more
				// pages, the load-more control is shown instead.
				if(totalPages > 1){
					scrollView.showAddMore();
				}else{
					listData.add(getPagesData(1, 1));
				}
				setContent();
			}
		}
	}

	@Override
	protected void asyncTaskCancel() {
		if(pmAsyncTask != null){
			if(!pmAsyncTask.isCancelled()){
				pmAsyncTask.downLoadCancel();
				pmAsyncTask.cancel(false);
				pmAsyncTask = null;
			}
		}
		super.asyncTaskCancel();
	}

	@Override
	protected void getDataFromDB() {
	}

	@Override
	protected String getUrl(int page) {
		String url;
		url = urls.getMyPmUrl(filter, page, AppController.getInstance().getSP(this).getString("userName", ""));
		// Example: after a successful delete, the next URL ends with "&isnew=1". Both flags are
		// then cleared, so later requests go out without it.
		if(delSuccess || isRead){
			url = url + "&isnew=1";
			delSuccess = false;
			isRead = false;
		}
		return url;
	}

	@Override
	protected int getPullXmlType() {
		return PullXmlService.TYPE_LIST_PM;
	}

	@Override
	protected Object getPagesData(int page, int totalPage) {
		PmData pmData = new PmData();
		// Type 51 marks the page-footer row and type 50 the empty-list row built below.
		pmData.setType(51);
		pmData.setPages(page);
		pmData.setTotalPages(String.valueOf(totalPage));
		return pmData;
	}

	@Override
	protected Object getLoadNullData(String message) {
		PmData pmData = new PmData();
		pmData.setType(50);
		pmData.setTitle(message);
		return pmData;
	}

	@Override
	protected void insertDataIntoDB() {
		int totalPage;
		if(action == ACTION_REFRESH){
			totalPage = totalPages;
		}else{
			// Load-more results pass 0 as the page total; only a refresh records totalPages.
			totalPage = 0;
		}
		dbUtil.insertPmListDataIntoDB(listData, uid, filter, totalPage);
	}

	@Override
	protected void showLoadNull() {
		if(action == ACTION_REFRESH){
			if(listData == null || listData.isEmpty()){
				// Status 101 shows the list-empty text; any other status gives an empty row with a
				// null title.
				if(resultStatus == 101){
					listData.add(getLoadNullData(getString( R.string.dialog_list_null)));
				}else{
					listData.add(getLoadNullData(null));
				}
			}
		}
	}
	
	private void callIsDelPmAlertDialog(final boolean isDelAll, final String andUid){
		int message;
		if(isDelAll){
			message = R.string.alert_dialog_del_all;
		}else{
			message = R.string.alert_dialog_del;
		}
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.alert_dialog_title)
		.setMessage(message)
		.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the confirm button starts the delete; cancel just closes the dialog.
				pmDel(isDelAll, andUid);
			}
		})
		.setNegativeButton(R.string.button_cancel, null)
		.show();
	}
	
	private void pmDel(final boolean isDelAll, final String andUid){
		String url;
		if(isDelAll){
			url = urls.getDelAllPmUrl(AppController.getInstance().getSP(this).getString("userName", ""));
		}else{
			url = urls.getDelPmUrl(andUid, AppController.getInstance().getSP(this).getString("userName", ""));
		}
		
		// Every answer, a null listObject (no network, no reply) included, closes the wait dialog.
		callWaitAlertDialog(R.string.alert_dialog_deleteing);
		
		pmAsyncTask = new GETDownload(this);
		pmAsyncTask.execute(url);
		pmAsyncTask.setOnDownloadListener(new GETDownload.OnDownloadListener(){
			@Override
			public void onComplete(List<Object> listObject) {
				if(listObject != null){
					String result = (String) listObject.get(0);
					
					ResultData resultData;
					try {
						// A parse failure becomes an unsuccessful result with the pull_xml_err
						// text, so the dialog still shows a message.
						resultData = PullXmlService.getResultInfo(result);
					} catch (Exception e) {
						e.printStackTrace();
						resultData = new ResultData();
						resultData.setResultSuccess(false);
						resultData.setMessage(getString(R.string.pull_xml_err));
					}
					
					delPm = resultData.isResultSuccess();
					
					if(delPm){
						delSuccess = true;
						waitProgressBar.setVisibility(View.GONE);
						waitMessage.setText(R.string.alert_dialog_del_success);
						// Mirrors the server delete in the local list cache for the same uid and
						// andUid.
						dbUtil.delPmListItem(uid, andUid, isDelAll);
					}else{
						waitProgressBar.setVisibility(View.GONE);
						waitMessage.setText(resultData.getMessage());
					}
					alertDialogCancel(isDelAll);
				}else{
					// 无网络或请求失败：显示失败信息并关闭等待框
					delPm = false;
					waitProgressBar.setVisibility(View.GONE);
					waitMessage.setText(ErrData.RESULT_ERR);
					alertDialogCancel(isDelAll);
				}
			}
		});
	}
	
	private void alertDialogCancel(final boolean isDelAll){
		// Waits Constant.DELAY_TIME so the outcome stays visible, then closes the dialog. The list
		// changes only when delPm is true: delete-all leaves a single empty row; otherwise the row
		// at delPosition is removed.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				alertDialog.cancel();
				if(delPm){
					if(isDelAll){
						listData.clear();
						listData.add(getLoadNullData(null));
					}else{
						listData.remove(delPosition);
					}
					adapter.notifyDataSetChanged();
				}
				
			}
		}, Constant.DELAY_TIME);
	}
	
	private void openActivity(final Bundle b){
		// Marks the list as stale, so the next list request carries "&isnew=1".
		isRead = true;
		Intent intent = new Intent(this, MyPmDialog.class);
		intent.putExtras(b);
		startActivity(intent);
		overridePendingTransition(R.anim.child_open, R.anim.fade_out);
	}
}
