/*
 * Shows the sub-forums stored in the database in a grid, reloading them in setListView when the
 * screen starts and on return from the setup screen. Grid taps reach onHandlerChangeUI as
 * messages; a forumId of 0 opens the setup screen for result 6003, and any other value opens that
 * forum.
 */
package com.fenrivo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.widget.GridView;

import com.fenrivo.activity.ForumsActivity;
import com.fenrivo.adapter.SubForumsAdapter;
import com.fenrivo.app.R;
import com.fenrivo.inc.UMCount;

import java.util.List;

/**
 * 子版块
 */
public class SubForums extends ForumsActivity {
	
	private GridView gridView;
	
	private SubForumsAdapter adapter;
	
	private List<Object> list;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_forums);
		init();
		findViews();
		createUI();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads on any return from request 6003, whatever the result code, so changes made in
		// setup always show.
		if(requestCode == 6003) {
			setListView();
		}
	}


	@Override
	protected void onHandlerChangeUI(Message msg) {
		int id = msg.getData().getInt("forumId");
		// A forumId of 0 marks the add tile rather than a real forum.
		if (id == 0) {
			//添加版块
			openSubForumsSetup();
		} else {
			// 打开子版块
			openForum(msg.getData());
		}
	}

	@Override
	protected void init() {
		super.init();
		filter = 2;//查找子版块
	}
	
	@Override
	protected void findViews() {
		super.findViews();
		gridView = (GridView) findViewById(R.id.sub_forums_GridView);
	}
	
	@Override
	protected void createUI() {
		super.createUI();
		titleTab.setTabSelected(R.drawable.bn_title_bar_l, R.drawable.bn_title_bar_r_down);
	}
	
	@Override
	protected void setViews() {
		// The grid is filled before the base class's setViews runs.
		setListView();
		super.setViews();
	}
	
	/**
	 * 查询子版块，
	 */
	private void setListView() {
		list = null;
		// Each reload builds a new adapter over a fresh list from the database rather than
		// updating the old one.
		list = dbUtil.getSubForums(1);//查找子版块
		adapter = new SubForumsAdapter(this, handler, list);
		gridView.setAdapter(adapter);
	}
	
	/**
	 * 开启子版块设置页面
	 */
	private void openSubForumsSetup() {
		Intent intent = new Intent(this, SubForumsSetup.class);
		startActivityForResult(intent, 6003);
		overridePendingTransition(R.anim.child_open, R.anim.fade_out);
	}
}
