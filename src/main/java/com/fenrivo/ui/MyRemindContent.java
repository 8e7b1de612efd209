/*
 * Shows one reminder whose id, list position, date, body and read status come from the launching
 * intent's extras. If the reminder is unread, it marks it read on the server and in the local
 * database. When the id is positive it also offers a confirmed delete. The delete result is stored
 * in action, and alertDialogCancel hands action and position back to the caller through setResult
 * after a short delay. Two GETDownload tasks can run, asyncTask for the read mark and pmAsyncTask
 * for the delete, and asyncTaskCancel stops both.
 */
package com.fenrivo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ErrData;
import com.fenrivo.bean.PmData;
import com.fenrivo.bean.ResultData;
import com.fenrivo.common.Util;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.ResolvePosts;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.views.BasicTitleBar;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

public class MyRemindContent extends BasicActivity {

	private TextView date;
	private TextView title;
	private TextView content;
	
	/**
	 * Filled from the extras in getData. A missing int extra reads as 0, so without an id the
	 * delete button and its listener are never added.
	 */
	private int id;
	private int position;
	private String dateText;
	private String contentText;
	private int status;
	
	private GETDownload pmAsyncTask;
	private boolean delPmSuccess;
	
	private String uid;
	private String username;
	/**
	 * Set to 1 after a successful delete and to 0 on any failure, then returned to the caller
	 * together with position.
	 */
	private int action;
	

	private ResolvePosts rp; // 正则表达式转换类
	
	private GETDownload asyncTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_remind_content);
		
		init();
		findViews();

		thread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		UMCount.setUMCountCode(MyRemindContent.this, UMCount.TYPE_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		UMCount.setUMCountCode(MyRemindContent.this, UMCount.TYPE_PAUSE);
	}	

	@Override
	public void onBackKeyDown() {
		back();
	}
	
	@Override
	protected void init() {
		super.init();
		
		// rp turns the parsed body in createMessage into linked text, and its link clicks go to
		// the listener set in setListeners.
		rp = new ResolvePosts(MyRemindContent.this, dbUtil, handler);
		
		// Both fall back to an empty string when nothing is stored: uid keys the local database
		// rows, while username goes into the server URLs.
		uid = AppController.getInstance().getSP(this).getString("uid", "");
		username = AppController.getInstance().getSP(this).getString("userName", "");
	}
	
	 @Override
	protected void getData() {
		Bundle bundle = getIntent().getExtras();
		id = bundle.getInt("id");
		position = bundle.getInt("position");
		dateText = bundle.getString("date");
		contentText = bundle.getString("content");
		status = bundle.getInt("status");
		
		super.getData();
	 }

	@Override
	protected void findViews() {
		date = (TextView) findViewById(R.id.my_remind_date);
		title = (TextView) findViewById(R.id.my_remind_title);
		content = (TextView) findViewById(R.id.my_remind_content);
		
		super.findViews();
	}

	@Override
	protected void setViews() {
		titlebar.setTitleText(R.string.my_remind);
		titlebar.setBackButton();
		
		// The delete button is offered only for a positive id. The listener in setListeners uses
		// the same test, so the button and its handler always appear together.
		if (id > 0) {
			titlebar.setRightButton(R.string.title_bar_del, 0,
					R.drawable.bn_title_bar_button,
					R.drawable.bn_title_bar_button_down);
		}
		
		title.setVisibility(View.GONE);
		// dateText is formatted with Constant.DATEFORMAT by Util.getDate before it is shown.
		date.setText(Util.getDate(dateText, Constant.DATEFORMAT));
		
		createMessage(content, contentText);
		updateRemindStatus();
		
		super.setViews();
	}

	@Override
	protected void setListeners() {
		super.setListeners();

		titlebar.setOnLeftButtonClickListener(goBackOnClickListener);
		
		if (id > 0) {
			titlebar.setOnRightButtonClickListener(delListener);
		}
		
		rp.setOnClickLinksListener(rpOnClickLinksListener);
	}
	
	/**
	 * The server call has no completion listener, so the local row is marked read right away,
	 * whether or not the request succeeds.
	 */
	private void updateRemindStatus() {
		if (status == PmData.ISNOT_READ) {//如果消息没读
			//需要向服务器更改为已读
			String url = urls.getUpdateRemindIsReadUrl(String.valueOf(id), username);
			asyncTask = new GETDownload(this);
			asyncTask.execute(url);
			dbUtil.updateRemindReadStatus(id, uid);
		}
	}

	@Override
	protected void asyncTaskCancel() {
		// Each task is nulled after it is cancelled, so a second call finds nothing to stop.
		if (asyncTask != null && !asyncTask.isCancelled()) {
			asyncTask.downLoadCancel();
			asyncTask.cancel(false); // 结束后台线程
			asyncTask = null;
		}
		
		if (pmAsyncTask != null && !pmAsyncTask.isCancelled()) {
			pmAsyncTask.downLoadCancel();
			pmAsyncTask.cancel(false); // 结束后台线程
			pmAsyncTask = null;
		}
		
		super.asyncTaskCancel();
	}
	
	/**
	 * The raw text goes through getXmlString and then HTML conversion, and LinkMovementMethod
	 * makes the links tappable; doResolve then runs on the already styled text read back from the
	 * view.
	 */
	private void createMessage(TextView message, String content) {
		content = ResolvePosts.getXmlString(content);
		message.setText(Html.fromHtml(ResolvePosts.getHtmlStr(content)));
		message.setMovementMethod(LinkMovementMethod.getInstance());
		message.setText(rp.doResolve(message.getText()));
	}
	
	private BasicTitleBar.OnLeftButtonClickListener goBackOnClickListener = new BasicTitleBar.OnLeftButtonClickListener() {
		
		@Override
		public void onClick() {
			back();
		}
	};
	
	private BasicTitleBar.OnRightButtonClickListener delListener = new BasicTitleBar.OnRightButtonClickListener() {
		
		@Override
		public void onClick() {
			callIsDelPmAlertDialog();
		}
	};
	
	private void callIsDelPmAlertDialog() {
		new AlertDialog.Builder(MyRemindContent.this)
				.setTitle(R.string.alert_dialog_title)
				.setMessage(R.string.alert_dialog_del)
				.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						pmDel();
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}
	
	/**
	 * A wait dialog is shown first, and its progress bar and message are rewritten below once the
	 * request finishes.
	 */
	private void pmDel() {
		String url = urls.getDelRemindUrl(id, username);
		
		callWaitAlertDialog(R.string.alert_dialog_deleteing);

		pmAsyncTask = new GETDownload(MyRemindContent.this);
		pmAsyncTask.execute(url);

		pmAsyncTask.setOnDownloadListener(new GETDownload.OnDownloadListener() {

			@Override
			public void onComplete(List<Object> listObject) {

				// A null list means no response arrived; otherwise its first element is the
				// response text, and a parse failure becomes an unsuccessful result carrying the
				// pull_xml_err message.
				if (listObject != null) {
					ResultData rd;
					String result = (String) listObject.get(0);
					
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

						// The local copy is removed only after the server reports success, so a
						// failed delete keeps the list unchanged.
						dbUtil.delRemindListItem(uid, id, false);
						action = 1;
					} else {
						waitProgressBar.setVisibility(View.GONE);
						waitMessage.setText(rd.getMessage());

						action = 0;
					}

					// Both outcomes end here, so the result message stays visible for
					// Constant.DELAY_TIME before the screen closes.
					alertDialogCancel();
				} else {
					// 无网络或请求失败：同样显示失败信息并关闭
					waitProgressBar.setVisibility(View.GONE);
					waitMessage.setText(ErrData.RESULT_ERR);
					action = 0;
					alertDialogCancel();
				}
			}
		});
	}
	
	/**
	 * RESULT_OK is returned even after a failure, so the caller has to read action (1 deleted, 0
	 * not) to decide whether to drop the item at position.
	 */
	private void alertDialogCancel() {
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				alertDialog.cancel();

				Bundle bundle = new Bundle();
				bundle.putInt("action", action);
				bundle.putInt("position", position);
				Intent intent = new Intent();
				intent.putExtras(bundle);

				setResult(RESULT_OK, intent);

				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.child_close);
			}
		}, Constant.DELAY_TIME);
	}
}
