/*
 * Thread list screen built on ListActivity: it supplies a ThreadListAdapter, the thread XML parse
 * type and ThreadData items for page markers and the empty placeholder. The adapter posts messages
 * to listHandler with a list position, and the handler opens the thread, its web page or the
 * author's page. The title bar's right button opens the Post screen for logged-in users. Both
 * navigation paths cancel any running download first. The database hooks are empty, so nothing is
 * cached.
 */
package com.fenrivo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenrivo.adapter.ThreadListAdapter;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.inc.UMCount;
import com.fenrivo.ui.Post;
import com.fenrivo.ui.ThreadContent;
import com.fenrivo.ui.WebActivity;
import com.fenrivo.views.BasicTitleBar;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

public class ThreadListActivity extends ListActivity{
	public static final int ACTION_OPEN_ACTIVITY = 1;
	public static final int ACTION_OPEN_HIS_91TOWN = 2;
	/**
	 * Loaded once in init and shared with the adapter.
	 */
	protected List<Integer> browsingHistory;
	protected int filter;
	protected int forumId;
	/**
	 * init sets this to true, so setShowPostButton takes effect only if called after init and
	 * before createUI and setListeners read it.
	 */
	private boolean showPostButton;
	
	@Override
	protected void init() {
		super.init();
		browsingHistory = dbUtil.getBrowsingHistoryList();
		showPostButton = true;
		// Built after super.init so listData exists; the adapter holds that same list, which
		// ListActivity fills.
		adapter = new ThreadListAdapter(this, listHandler, listData, browsingHistory);
	}
	@Override
	protected void createUI() {
		super.createUI();
		if(showPostButton)
			titlebar.setRightButton(R.string.title_bar_post, -DensityUtil.dip2px(this, 8), 
					R.drawable.bn_title_bar_post, R.drawable.bn_title_bar_post_down);
	}
	@Override
	protected void setListeners() {
		super.setListeners();
		if(showPostButton)
			titlebar.setOnRightButtonClickListener(postOnClickListener);
	}
	
	@Override
	protected void onHandlerChangeUI(Message msg) {
		super.onHandlerChangeUI(msg);
	}

	public boolean isShowPostButton() {
		return showPostButton;
	}

	public void setShowPostButton(boolean showPostButton) {
		this.showPostButton = showPostButton;
	}
	
	@Override
	protected void getDataFromDB() {
	}
	@Override
	protected void insertDataIntoDB() {
	}

	@Override
	protected int getPullXmlType() {
		return PullXmlService.TYPE_LIST_THREAD;
	}
	
	@Override
	protected Object getPagesData(int page,int totalPages){
		// Page marker row placed between pages of threads.
		ThreadData td = new ThreadData();
		td.setType(ThreadData.TYPE_PAGE_INFO);
		td.setPage(page);
		td.setTotalPages(String.valueOf(totalPages));
		return td;
	}

	@Override
	protected Object getLoadNullData(String msg){
		ThreadData td = new ThreadData();
		td.setType(ThreadData.TYPE_LOAD_NULL);
		// ListActivity passes null here, so the placeholder title is null.
		td.setTitle(msg);
		return td;
	}
	

	
	//点击列表后，跳转到详情页
	protected void openActivity(int position) {
		// A forumId of 0 logs the HotThreadClick analytics event.
		if(forumId == 0){
			UMCount.setUMEventCode(this, "HotThreadClick");
		}
		asyncTaskCancel();
		
		// position indexes listData directly, so it must match the adapter's row order.
		ThreadData td = (ThreadData) listData.get(position);
		int recommend = td.getRecommend();
		int threadId = td.getThreadId();

		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		switch (recommend) {
		// Recommend value 10 opens WebActivity with the thread URL under "result"; all other
		// values open ThreadContent with threadId.
		case 10:
			bundle.putString("result", td.getThreadUrl());
			intent.setClass(this, WebActivity.class);
			break;
		default:
			bundle.putInt("threadId", threadId);
			intent.setClass(this, ThreadContent.class);
			break;
		}

		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.child_open, R.anim.fade_out);
	}
	
	private Handler listHandler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			// The adapter's messages carry the row index under "position".
			int position = bundle.getInt("position");
			switch (msg.what) {
			case ACTION_OPEN_ACTIVITY:
				openActivity(position);
				break;
			case ACTION_OPEN_HIS_91TOWN:
				// Opens the page of the row's author by uid.
				ThreadData td = (ThreadData) listData.get(position);
				String uid = td.getAuthorUid();
				openHis91town(uid);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	protected BasicTitleBar.OnRightButtonClickListener postOnClickListener = new BasicTitleBar.OnRightButtonClickListener() {
		@Override
		public void onClick() {
			asyncTaskCancel();
			
			if(AppController.getInstance().isLogged(ThreadListActivity.this)){
				Intent intent = new Intent(ThreadListActivity.this, Post.class);
				Bundle bundle = new Bundle();
				// Post opens with action 1 and the current forumId.
				bundle.putInt("action", 1);
				bundle.putInt("forumId", forumId);
				intent.putExtras(bundle);
				startActivity(intent);
				overridePendingTransition(R.anim.child_open, R.anim.fade_out);
			}else{
				// Not logged in: a dialog is shown instead of the Post screen.
				callNotLoggedAlertDialog();
			}
		}
	};
}
