/*
 * Base screen for paged lists shown in an XListView, with data fetched over the network as XML.
 * Pull-to-refresh resets to page 1 and clears listData, while load-more advances page. Both use
 * GET when getUrl returns a non-empty string, otherwise POST with postUrl. Either download ends in
 * onDownloadComplete, which parses totals, appends rows with page marker items and calls
 * setContent, or falls back to loadFailure. Subclasses supply the adapter, URLs, parse type and
 * placeholder items through the overridable hooks. The fields action, page, totalPages and
 * listData carry state from a request to its completion.
 */
package com.fenrivo.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.XMLData;
import com.fenrivo.common.Util;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.inc.asynctask.POSTDownload;
import com.fenrivo.views.BasicTitleBar;
import com.fenrivo.views.XListView;
import com.fenrivo.xml.PullXmlService;

import java.util.ArrayList;
import java.util.List;

public class ListActivity extends BasicActivity implements XListView.IXListViewListener{
	public static final int ACTION_NULL = 0;
	public static final int ACTION_REFRESH = 1;	//刷新
	public static final int ACTION_ADDMORE = 2;	//加载更多

	/**
	 * Records which kind of request is in flight; onDownloadComplete reads it to decide whether to
	 * parse totals, and loadFailure whether to reload from the database.
	 */
	protected int action;
	protected AsyncTask<String, Integer, List<Object>> asyncTask = null;
	protected POSTDownload postAsyncTask = null;
	protected List<View> itemList;
	
	protected BaseAdapter adapter;
	protected XListView scrollView;
	protected List<Object> listData;
	/**
	 * Page numbers start at 1. A totalPages of 0 means the count is unknown, and every last-page
	 * check also requires totalPages != 0, so an unknown count keeps load-more open.
	 */
	protected int page = 1;
	protected int totalPages = 0;
	protected int total = 0;
	
	protected int eachPageNumber;
	protected int resultStatus;
	/**
	 * Read only in setViews, so setRefreshEnabled has effect only if called before that.
	 */
	private boolean refreshEnabled = true;
	private boolean isShowTotal = false;
	protected boolean isSetBackButton = true;
	/**
	 * When true, the first page is taken from getDataFromDB, and the network is used only if that
	 * leaves the list empty.
	 */
	protected boolean firstFlag = false;
	
	@Override
	protected void onBackKeyDown() {
		// With a bottom bar the base class handles back; otherwise the screen goes back directly.
		if(isSetBottomBar){
			super.onBackKeyDown();
		}else {
			back();
		}
	}
	
	@Override
	protected void init() {
		super.init();
		itemList = new ArrayList<View>();
		listData = new ArrayList<Object>();
		eachPageNumber = AppController.getInstance().getEachPageNumber();
	}
	
	@Override
	protected void findViews() {
		super.findViews();
		scrollView = (XListView) super.findViewById(R.id.scroll_view);
	}

	@Override
	protected void setViews() {
		scrollView.setPullRefreshEnable(refreshEnabled);
		scrollView.setPullLoadEnable(true);
		// The adapter must already be set here, which a subclass does in its init.
		scrollView.setAdapter(adapter);
		scrollView.setXListViewListener(this);
		
		if (isSetBackButton) {
			titlebar.setBackButton();
		}
		
		// Runs before super.setViews, so the first load starts as soon as the list is configured.
		firstPageLoadAndCreateList();
		super.setViews();
	}
	
	@Override
	protected void setListeners() {
		super.setListeners();
		if (isSetBackButton) {
			titlebar.setOnLeftButtonClickListener(backOnClickListener);
		}
	}
	
	protected void firstPageLoadAndCreateList(){
		if(!firstFlag){
			scrollView.refreshStart();
		}else{
			getDataFromDB();
			if(listData == null || listData.isEmpty()){
				scrollView.refreshStart();
			}else{
				// Cached rows are shown as a completed page-1 refresh without any request.
				action = ACTION_REFRESH;
				page = 1;
				setContent();
			}
		}
	}
	//获取一些数据
	protected void getDataFromDB(){}
	//获取URL
	protected String getUrl(int i){
		return null;
	}
	//获得post请求的URL
	protected String postUrl(int i){
		return null;
	}
	
	protected int getPullXmlType(){
		return 0;
	}
	//获取加载空的数据
	protected Object getLoadNullData(String msg){
		return new Object();
	}
	//搜索头部
	protected Object getSearchHead(int total){
		return new Object();
	}
	//获得Page的数据
	protected Object getPagesData(int page,int totalPages){
		return new Object();
	}
	//设置刷新，如果没设置默认是真
	public void setRefreshEnabled(boolean isEnabled){
		this.refreshEnabled = isEnabled;
	}
	
	
	protected void refreshData(){
		Log.i("main", ">>> 开始刷新");
		firstPageLoadInit();

		String url = getUrl(page);
		// A null or empty GET URL selects POST, so a subclass overrides only one of getUrl or
		// postUrl.
		if(url == null || url.length() == 0){
			url = postUrl(page);
			postLoad(url);
		}
		else{
			downLoad(url);
		}
	}
	
	protected void firstPageLoadInit(){
		action = ACTION_REFRESH;
		page = 1;
		scrollView.hideAddMore();
		// Old rows disappear at once, before the response arrives.
		listData.clear();
		adapter.notifyDataSetChanged();
	}
	//取消异步任务后的操作，包括刷新完成和加载更多
	@Override
	protected void asyncTaskCancel(){
		// cancel(false) does not interrupt a running task; nulling the field stops a second cancel
		// and lets the next request create a new task.
		if (asyncTask != null && !asyncTask.isCancelled()) {
			((GETDownload) asyncTask).downLoadCancel();
			asyncTask.cancel(false);
			asyncTask = null;
		}
		if(postAsyncTask != null && !postAsyncTask.isCancelled()){
			postAsyncTask.downLoadCancel();
			postAsyncTask.cancel(false);
			postAsyncTask = null;
		}
		loadComplete();

		// Restores the footer as if the load had ended, e.g. page 3 of 3 removes add-more, page 2
		// of 3 shows it.
		if (page >= totalPages && totalPages != 0) {
			scrollView.removeAddMore();
		 } else {
			 if(listData != null && !listData.isEmpty()){
					scrollView.showAddMore();
				} else {
					// An empty list gets a placeholder item instead of staying blank.
					listData.add(getLoadNullData(null));
					scrollView.removeAddMore();
				}
		 }
	}
	
	protected void addLoadMore(){ 
		action = ACTION_ADDMORE;
		// page is raised before the request, and loadFailure lowers it again if the request fails;
		// onDownloadComplete does so when it brings no rows.
		page++; 
		
		String url = getUrl(page);
		if(url == null || url.length() == 0){
			url = postUrl(page);
			postLoad(url);
		}
		else{
			downLoad(url);
		}
	}
	
	public void setShowTotal(boolean show){
		this.isShowTotal = show;
	}

	private void postLoad(String url){
		// For "base?a=1&b=2", data[0] is "base" and data[1] is "a=1&b=2", passed to POSTDownload
		// as its two arguments.
		String[] data = url.split("\\?");
		postAsyncTask = new POSTDownload(this);
		postAsyncTask.execute(data[0],data[1]);
		postAsyncTask.setOnCompleteListener(new POSTDownload.OnCompleteListener() {
			
			@Override
			public void onComplete(List<Object> listObject) {
				onDownloadComplete(listObject);
			}
		});
	}
	
	protected void downLoad(String url){
		asyncTask = new GETDownload(this);
		asyncTask.execute(url);
		((GETDownload) asyncTask).setOnDownloadListener(new GETDownload.OnDownloadListener() {

			@Override
			public void onComplete(List<Object> listObject) {
				onDownloadComplete(listObject);
			}
		});
	}
	
	/**
	 * Trace with 3 pages. Refresh on page 1 appends rows and shows add-more. Page 2 first adds
	 * marker (1,3), then its rows. Page 3 adds marker (2,3), its rows, then marker (3,3), and the
	 * footer is removed.
	 */
	protected void onDownloadComplete(List<Object> listObject){
		if (listObject != null) {
			// The first element is the raw XML response. A null result goes to loadFailure below.
			String result = (String) listObject.get(0);
			ResultData rd;
			try { 
				
				if(action == ACTION_REFRESH){
					// Totals are parsed only on refresh; load-more keeps the values from page 1.
					totalPages = Util.string2Integer(PullXmlService
							.getTotalPages(result));
					total = Util.string2Integer(PullXmlService.getTotal(result));
					
				}else{
					scrollView.hideAddMore();
				}
				List<Object> list = PullXmlService.getListData(result,
						getPullXmlType());
				rd = new ResultData();
				if (list != null && list.size() > 0) {
					if (page > 1)
						listData.add(getPagesData(page - 1, totalPages));
					listData.addAll(list);

					if (page >= totalPages && totalPages != 0) {
						listData.add(getPagesData(page, page));
						scrollView.removeAddMore();
					} else {
						scrollView.showAddMore();		
					}
					rd.setResultSuccess(true);
					resultStatus = XMLData.RESULT_SUCCESS;
				} else {
					// An empty page takes its status and message from the response's result info.
					rd = PullXmlService.getResultInfo(result);
					resultStatus = Util.string2Integer(rd.getState()); 

					if(action == ACTION_ADDMORE){
						// Nothing of this page was loaded, so the next load-more asks for it again.
						page--;
						scrollView.showAddMore();		
					}
				}

				if (rd.isResultSuccess()) {
					//所有版块的帖子列表数据操作
					insertDataIntoDB();
				} else if (Integer.valueOf(rd.getState()) == 101) {
					insertDataIntoDB();
				} else {
					callToast(rd.getMessage());
				}

				setContent();
				
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("main", "数据解析失败！"); 
				loadFailure();
			}
		} else {
			// 无网络或请求失败
			loadFailure();
		}
	}
	
	/**
	 * A page above 1 means load-more failed, so the page is stepped back for a retry. Otherwise a
	 * failed refresh falls back to cached data.
	 */
	protected void loadFailure(){
		if (page > 1) {
			page--;
			scrollView.showAddMore();
			callToast(R.string.add_more_err);
			loadComplete();
		} else {
			if(action == ACTION_REFRESH)
				getDataFromDB();
			if (page < totalPages || totalPages == 0) {
				scrollView.showAddMore();
			}
			setContent();
			callToast(R.string.refresh_err);
		}
	}
		

	/**
	 * Stops both indicators, adds the empty placeholder if needed, then redraws.
	 */
	protected void setContent() {
		loadComplete();
		showLoadNull();

		adapter.notifyDataSetChanged();
	}
	
	protected void createItem(Object obj){ 
		
	}
	
	/**
	 * Alternates the two backgrounds starting with background_list, so items 0, 2, 4 get it and
	 * items 1, 3 get background_list_02; every item gets the same padding.
	 */
	protected void resetListBackground(int l, int t, int r, int b){
		if(itemList != null && itemList.size() > 0){
			View view; 
			boolean bgParameter = true;
			for(int i=0; i<itemList.size(); i++){
				view = itemList.get(i);  
				if(bgParameter){
					bgParameter = false;
					view.setBackgroundResource(R.drawable.background_list);
				}
				else{
					bgParameter = true;
					view.setBackgroundResource(R.drawable.background_list_02);
				}
				view.setPadding(l, t, r, b); 				
			}
		}
	}

	protected void insertDataIntoDB(){
		if (action == ACTION_REFRESH) {

		}
	}
	
	protected void showLoadNull(){
		if(listData == null || listData.isEmpty()){
			listData.add(getLoadNullData(null));
			scrollView.removeAddMore();
		}
	}
	
	// 设置Item样式
	protected void setItemStyle(View view, boolean isDown) {

	}
	
	/**
	 * Ends both refresh and load-more indicators and stamps the current time as the refresh time.
	 */
	protected void loadComplete(){
		scrollView.stopRefresh();
		scrollView.stopLoadMore();
		scrollView.setRefreshTime(Util.getFormatDate(Constant.DATEFORMAT_2));
	}

	@Override
	public void onRefresh() {
		refreshData();
	}

	@Override
	public void onLoadMore() {
		addLoadMore();
	}
	
	//左边back按钮所用到的方法
	private BasicTitleBar.OnLeftButtonClickListener backOnClickListener = new BasicTitleBar.OnLeftButtonClickListener() {
		@Override
		public void onClick() {
			// Downloads are stopped before leaving so their callbacks do not run on a closed
			// screen.
			asyncTaskCancel();
			back();
		}
	};
}
