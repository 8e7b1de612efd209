/*
 * Lists all forums as an expandable group tree, read from the local database and refreshed from
 * the server when needed. The background thread started in onCreate calls getData to load the
 * tree. setViews then either downloads the forums XML, stores it and rereads the tree, or binds
 * the cached tree directly. The shared handler delivers a tapped forum id, which opens that forum.
 * A pending download is held in a field so asyncTaskCancel can stop it.
 */
package com.fenrivo.ui;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.fenrivo.activity.ForumsActivity;
import com.fenrivo.adapter.ForumsAdapter;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ErrData;
import com.fenrivo.bean.TreeNode;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

public class Forums extends ForumsActivity {
	private ExpandableListView listView;
	private RelativeLayout loadingBody;
	private ForumsAdapter adapter;
	private List<TreeNode> forums = null;
	private GETDownload download = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forums);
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
	
	/**
	 * The message comes from ForumsAdapter through the shared handler; only "forumId" is copied
	 * into the bundle passed to openForum.
	 */
	protected void onHandlerChangeUI(Message msg){
		int id = msg.getData().getInt("forumId");
		Bundle b = new Bundle();
		b.putInt("forumId", id);
		openForum(b);
	}
	
	protected void init(){
		super.init();
		filter = 1;
	}
	
	protected void getData(){ 
		super.getData();  
		forums = dbUtil.getForumsTreeNode();
	}
	
	protected void findViews(){
		super.findViews();
		listView = (ExpandableListView)findViewById(R.id.forums_ListView);
		loadingBody = (RelativeLayout)findViewById(R.id.loading_body);
	}
	
	protected void createUI(){
		super.createUI();
		titleTab.setTabSelected(R.drawable.bn_title_bar_l_down, R.drawable.bn_title_bar_r);
		loadingBody.setBackgroundColor(getResources().getColor(R.color.translucent));
	}
	
	protected void setViews(){
		// A download runs when the "forumsLoad" preference is true or no tree came from the
		// database; otherwise the cached tree is shown with no request.
		boolean isLoadForums =  AppController.getInstance().getSP(this).getBoolean("forumsLoad", false);
		if(isLoadForums || forums == null){
			downLoadForumsData();
		}
		else{
			setForumsAdapter();
		}
		super.setViews();
	}
	
	protected void setListeners(){ 
		super.setListeners();  
	}

	protected void asyncTaskCancel(){
		// Stops both the downloader's own transfer and the AsyncTask, then clears the field so a
		// second call does nothing.
		if(download != null && !download.isCancelled()){
			download.downLoadCancel();
			download.cancel(false);
			download = null;
		}
		super.asyncTaskCancel();
	}

	/**
	 * Hides the loading overlay and binds a new adapter to the current forums tree; it also runs
	 * after a successful download.
	 */
	private void setForumsAdapter(){
		loadingBody.setVisibility(View.GONE);
		adapter = new ForumsAdapter(this, handler);
		adapter.notifyDataSetChanged();
		adapter.UpdateTreeNode(forums);
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setGroupIndicator(null);
		listView.setVisibility(View.VISIBLE);

		listView.setOnGroupExpandListener(onGroupExpandListener); 
	} 

	private void downLoadForumsData(){ 
		// The translucent loading overlay covers the list until the download completes or fails.
		loadingBody.setVisibility(View.VISIBLE); 
		String url = urls.getForumsUrl(); 
		download = new GETDownload(this);
		download.execute(url);
		download.setOnDownloadListener(new GETDownload.OnDownloadListener(){ 
			@Override
			public void onComplete(List<Object> listObject) {
				// A null result means no answer: the error dialog is shown.
				if(listObject != null){
					String result = (String)listObject.get(0); 
					try {
						// Parses the XML into forum records and inserts them; a row id above 0
						// counts as success, and the tree is then reread from the database rather
						// than taken from the parse.
						Long row = dbUtil.insertForums(PullXmlService.getForumsInfos(result));
						if(row > 0){
							forums = dbUtil.getForumsTreeNode();
							setForumsAdapter();
						}
						else{
							callErrAlertDialog(result, ErrData.RESULT_ERR);
							loadFailure();
							Log.e("main", "更新更多版块失败");
						} 
					} catch (Exception e) { 
						e.printStackTrace();
						callErrAlertDialog(result, ErrData.RESULT_ERR);
						loadFailure();
						Log.e("main", "更新更多版块失败");
					} 
					// Clearing the finished task keeps asyncTaskCancel from touching it later.
					download = null;
				} else {
					// 无网络或请求失败
					callErrAlertDialog(null, ErrData.RESULT_ERR);
					loadFailure();
					download = null;
				}

			}
		});
	}

	protected void loadFailure(){ 
		loadingBody.setVisibility(View.GONE);
	}
	

	/**
	 * When the last group expands, its first child is selected so the new rows scroll into view.
	 * With 5 groups, expanding position 4 matches because 4 + 1 == 5.
	 */
	private ExpandableListView.OnGroupExpandListener onGroupExpandListener = new ExpandableListView.OnGroupExpandListener(){
		@Override
		public void onGroupExpand(int groupPosition) {
			int groupCount = adapter.getGroupCount();
			if(groupCount == groupPosition + 1){ 
				listView.setSelectedChild(groupPosition, 0, true);
			}
		} 
	}; 
}
