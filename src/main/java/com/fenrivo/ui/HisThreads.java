/*
 * Lists the threads posted by one user, given by "nickname" and "uid" extras, with paging and
 * parsing from the thread-list base class. onCreate calls setViews and setListeners itself instead
 * of starting the background thread, and both database hooks have empty bodies. Pages are
 * requested through getUrl and parsed as a thread list.
 */
package com.fenrivo.ui;

import android.os.Bundle;

import com.fenrivo.activity.ThreadListActivity;
import com.fenrivo.app.R;
import com.fenrivo.inc.UMCount;
import com.fenrivo.xml.PullXmlService;

/**
 * 他的帖子页面
 * */
public class HisThreads extends ThreadListActivity{ 
	private String nickname;
	private String uid;
	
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
	
	protected void init(){
		super.init();
		Bundle bundle = getIntent().getExtras();
		nickname = bundle.getString("nickname");
		uid = bundle.getString("uid");
	}
	
	@Override
	protected void setViews() {  
		// The title is the nickname passed in the intent, set before super.setViews runs.
		titlebar.setTitleText(nickname);
		super.setViews();  
	}

	/**
	 * Each page number goes into the user's thread url together with the uid from the intent.
	 */
	protected String getUrl(int page){
		return urls.getMyThreadsUrl(uid, page);
	}
	
	protected int getPullXmlType() {
		return PullXmlService.TYPE_LIST_THREAD;
	}
	
	protected void getDataFromDB() {} 
	
	protected void insertDataIntoDB() {}
	
}
