/*
 * Lists the user's favourite threads through the list, paging and download handling of
 * ThreadListActivity, keyed by the uid in shared preferences. It supplies the cached first page
 * from the local database and the server URL for any page, and it saves refreshed results back to
 * the database.
 */
package com.fenrivo.ui;

import android.os.Bundle;

import com.fenrivo.activity.ThreadListActivity;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.db.DBHelper;
import com.fenrivo.inc.UMCount;

import java.util.List;

public class MyFav extends ThreadListActivity {

	private String uid;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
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
	protected void init() {
		super.init();
		
		uid = AppController.getInstance().getSP(this).getString("uid", "");
		
		// Records a "ForumClick" analytics event with the forumId inherited from
		// ThreadListActivity.
		UMCount.setUMEventCode(this, "ForumClick", forumId);
	}

	@Override
	protected void createUI() {
		super.createUI();
		titlebar.setTitleText(R.string.my_favorites);

	}

	@Override
	protected void getDataFromDB() {
		DBHelper db = new DBHelper(this, AppController.getInstance().getDataName());
		List<Object> list = db.getMyFavorites(eachPageNumber, uid);
		// A null or empty cache leaves listData and totalPages unchanged; otherwise the page count
		// comes from the stored "myfavoritespage" entry for this uid.
		if(list != null){
			if(!list.isEmpty()){
				totalPages = db.getMyPages(uid, "myfavoritespage");
				listData.addAll(list);
			}
		}
		db.close();
	}

	@Override
	protected String getUrl(int page) {
		return urls.getMyFavorites(uid, page);
	}

	@Override
	protected void insertDataIntoDB() {
		// Only a refresh is saved; pages added by loading more are not written to the database.
		if(action == ACTION_REFRESH){
			dbUtil.updateOrInsertMyFavThreads(listData, totalPages, uid);
		}
	}

}
