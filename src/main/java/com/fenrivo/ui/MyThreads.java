/*
 * Lists the threads of the user stored as uid in shared preferences, filling the inherited list
 * machinery from three hooks: getDataFromDB reads cached rows, getUrl builds the server URL for a
 * page, and insertDataIntoDB writes loaded data back only on a refresh.
 */
package com.fenrivo.ui;

import android.os.Bundle;

import com.fenrivo.activity.ThreadListActivity;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.db.DBHelper;
import com.fenrivo.inc.UMCount;

import java.util.List;

public class MyThreads extends ThreadListActivity {

	private String uid;// 用户uid
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.list);

		init();
		findViews();

		thread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		UMCount.setUMCountCode(MyThreads.this, UMCount.TYPE_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		UMCount.setUMCountCode(MyThreads.this, UMCount.TYPE_PAUSE);
	}

	@Override
	protected void init() {
		super.init();
		
		uid = AppController.getInstance().getSP(MyThreads.this).getString("uid", "");
	}
	
	@Override
	protected void setViews() {
		titlebar.setTitleText(R.string.my_thread);
		
		super.setViews();
	}
	
	/**
	 * 从数据库中获取我的帖子
	 */
	@Override
	protected void getDataFromDB() {
		// Reads one page of eachPageNumber rows for uid. totalPages is updated only when rows come
		// back, so an empty cache keeps the old page count; the helper is closed either way.
		DBHelper db = new DBHelper(this, AppController.getInstance().getDataName());
		List<Object> list = db.getMyThreads(eachPageNumber, uid);
		
		if (list != null && !list.isEmpty()) {
			totalPages = db.getMyPages(uid, "mythreadpage");
			
			listData.addAll(list);
		}
		
		db.close();
	}

	/**
	 * 获取接口URL
	 */
	@Override
	protected String getUrl(int page) {
		return urls.getMyThreadsUrl(uid, page);
	}
	
	/**
	 * 把帖子插入到数据库
	 */
	@Override
	protected void insertDataIntoDB() {
		// Only a refresh writes to the cache, so pages appended later stay out of the database.
		if (action == ACTION_REFRESH) {
			dbUtil.updateOrInsertMyThreads(listData, totalPages, uid);
		}
	}
}
