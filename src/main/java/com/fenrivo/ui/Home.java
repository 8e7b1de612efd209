/*
 * Shows the home thread list as a row of tabs built into topBar: a hot tab (id 0), a baoliao tab
 * (id -1) and one tab per stored sub-forum, each tab's view id being its forum id. Clicking a tab
 * cancels the running task, restyles the tabs, stores the id in forumId and reloads the first
 * page, and getUrl, getDataFromDB and firstPageLoadAndCreateList all branch on that shared
 * forumId. Downloads for the hot tab yield baoliaoLastTime, which is compared with a stored
 * refresh timestamp to show or hide a bubble beside the baoliao tab. onCreate must call findViews
 * before setViews, because createSubForums needs topBar and the inflated bubble.
 */
package com.fenrivo.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivo.activity.ThreadListActivity;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ForumData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.inc.UMCount;
import com.fenrivo.views.BasicTitleBar;
import com.fenrivo.xml.PullXmlService;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

public class Home extends ThreadListActivity {
	
	private LinearLayout topBar;
	private ImageView sub;
	/**
	 * Forum entries from the database, with the two fixed tabs inserted at positions 0 and 1;
	 * rebuilt by each createSubForums call.
	 */
	private List<Object> subForums;
	/**
	 * Ids of real sub-forums only (id > 0), so the hot and baoliao tabs never reach the
	 * hot-threads URL.
	 */
	private List<Integer> subForumList;
	
	private TextView baoliaoBubble;
	/**
	 * Latest baoliao time parsed from a hot-tab download; 0 when nothing was parsed.
	 */
	private long baoliaoLastTime;
	
	private int tabLRPadding;
	
	private View.OnClickListener tabOnClickListener = new View.OnClickListener() {
	    @Override
		public void onClick(View v) {
	    	int id = v.getId();
	    	// A click on the tab already shown does nothing, so the list is not reloaded twice.
	    	if(forumId != id) {
	    		asyncTaskCancel();
	    	
	    		// set baoliao bubble
	    		if((id == -1) && (baoliaoLastTime >0)) {
	    			AppController.getInstance().setRefreshTimestamp(Home.this, "baoliao", baoliaoLastTime);
	    			baoliaoBubble.setVisibility(View.GONE);
	    		}
		        
		        TextView tab = (TextView)v;
		        tab.setBackgroundResource(R.drawable.bg_thread_list_tab_active);
				tab.setTextColor(Color.WHITE);
				tab.setPadding(tabLRPadding, 0, tabLRPadding, 0);
				
				setTabActive(id);
				
				forumId = id;

				firstPageLoadAndCreateList();
	    	}
	    }
	};
	
	private BasicTitleBar.OnLeftButtonClickListener onSearchClickListener = new BasicTitleBar.OnLeftButtonClickListener() {
		@Override
		public void onClick() {
			onSearchKeyDown();
		}
	};
	
	private View.OnClickListener onSubClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			asyncTaskCancel();
			
			Intent intent = new Intent(Home.this, SubForumsSetup.class);
			// Request code 6003 is matched in onActivityResult, which rebuilds the tabs whatever
			// the result code.
			startActivityForResult(intent, 6003);
			
			overridePendingTransition(R.anim.child_open, R.anim.fade_out);
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.home);
        
        if(AppController.getInstance().isCheckAutoUpdate(this)) {
        	UmengUpdateAgent.setUpdateOnlyWifi(true);
        	UmengUpdateAgent.update(this);
        }
        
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
    	
    	Log.d("main", ">>> Home onActivityResult:" + requestCode);
    	
    	if(requestCode == 6003) {
    		createSubForums();
    	}
    }
	
    @Override
	protected void init() {
    	super.init();
    	
    	tabLRPadding = DensityUtil.dip2px(this, 8);
    	
        // The hot tab is shown first, and createSubForums marks it active on the first build.
        forumId = 0;
        filter = 1;
        
        isSetBackButton = false;
		isSetBottomBar = true;
	}
    
    @Override
    protected void findViews() {
    	super.findViews();
    	
    	topBar = (LinearLayout)findViewById(R.id.home_top_bar_body);
    	sub = (ImageView)findViewById(R.id.home_sub);
    	// create baoliao bubble
    	baoliaoBubble = (TextView)getLayoutInflater().inflate(R.layout.inc_bubble, null);
    	ViewLayoutUtil.setLinearLayoutViewLayoutMargins(baoliaoBubble, 
    			new int[]{LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT}, 
    			new int[]{DensityUtil.dip2px(this, -16f),DensityUtil.dip2px(this, -12f),0,0});
    }
    
    @Override
    protected void createUI() {
    	super.createUI();
    	
    	// The tab bar and title bar are created by the superclass, so they can only be configured
    	// after super.createUI.
    	tabBar.setActive(1);
    	
    	titlebar.setTitleImage(R.drawable.logo_title_bar);
    	titlebar.setLeftButton(R.string.search_button, 0, R.drawable.bn_title_bar_button, R.drawable.bn_title_bar_button_down);
    	titlebar.setRightButton(R.string.title_bar_post, -DensityUtil.dip2px(this, 8), R.drawable.bn_title_bar_post, R.drawable.bn_title_bar_post_down);
	}

    @Override
	protected void setViews() {
    	// Tabs are built before super.setViews, so subForumList exists when the superclass first
    	// asks getUrl for the hot tab.
    	createSubForums();
		super.setViews();
	}
    
    @Override
    protected void setListeners() {
    	super.setListeners();
    	
    	titlebar.setOnLeftButtonClickListener(onSearchClickListener);
    	sub.setOnClickListener(onSubClickListener);
    }
    
    @Override
	protected String getUrl(int page) {
    	String url;
    	
		// The fixed tab ids pick the URL; any other id is a real forum. For stored forums 12 and
		// 34, the hot URL gets subForumList.toString(), which is "[12, 34]".
		switch(forumId) {
			case -1:
				url = urls.getBaoLiaoUrl(page);
				break;
			case 0:
				url = urls.getHotThreadsUrl(page, subForumList.toString());
				break;
			default:
				url = urls.getForumThreadsUrl(page, forumId,
						eachPageNumber, filter);
				break;
		}
		
		return url;
	}
    
    @Override
	protected void getDataFromDB() {
    	// The hot tab always loads 100 rows per page; other tabs use the app setting. The value is
    	// set before delegating so the superclass sees it.
    	if(forumId == 0)
    		eachPageNumber = 100;
    	else
    		eachPageNumber = AppController.getInstance().getEachPageNumber();
    	
    	super.getDataFromDB();
    }
	
    @Override
    protected void firstPageLoadAndCreateList() {
    	super.firstPageLoadAndCreateList();
    	
    	if(forumId == 0)
    		UMCount.setUMEventCode(this, "ForumClick", "hotThread");
    	else
    		UMCount.setUMEventCode(this, "ForumClick", forumId);
    }

    @Override
	protected void onDownloadComplete(List<Object> listObject) {
    	if(listObject != null) {
    		// The first element is the raw download text and is parsed again here only to pull out
    		// the baoliao time.
    		String result = (String) listObject.get(0);
    		// get bao liao Last time from PullXmlService
    		if(forumId == 0) {
	    		if(result != null && result.length()>0) {
	    			// Reset before parsing so a parse failure leaves 0, not an older time; an
	    			// empty result keeps the previous value.
	    			baoliaoLastTime = 0;
	    			
	    			try {
	    				baoliaoLastTime = PullXmlService.getBaoliaoLastTime(result);
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
	    		}
    		}
		}
		super.onDownloadComplete(listObject);
	}
    
    @Override
	protected void setContent() {
		// On refresh of the baoliao tab, a fixed ThreadData with forum id -1 is placed at the top
		// of the list before the superclass renders it.
		if((listData != null) && (action == ACTION_REFRESH)
				&& forumId == -1) {
			listData.add(0, createThreadData(1244533312, -1, null, null));
		}
		
		super.setContent();
		
		createTabBubble();
	}
	
	private void createTabBubble() {
		// This only ever shows the bubble; hiding it happens when the baoliao tab is clicked.
		if (baoliaoLastTime > AppController.getInstance().getRefreshTimestamp(this, "baoliao")) {
			baoliaoBubble.setVisibility(View.VISIBLE);
		}
	}
	
	private ThreadData createThreadData(int tid, int fid, String time, String title) {
		// A null title becomes empty text, but time is stored as given and may stay null.
		if (title == null)
			title = "";
		
		ThreadData td = new ThreadData();
		td.setThreadId(tid);
		td.setForumId(fid);
		td.setTime(time);
		td.setTitle(title);
		
		return td;
	}

	private void createSubForums() {
		// Clearing first keeps a rebuild after SubForumsSetup from adding duplicate tabs or a
		// second bubble.
		topBar.removeAllViews();

		subForums = dbUtil.getSubForums();
		// Without stored forums the list still gets the two fixed tabs.
		if (subForums == null) {
			subForums = new ArrayList<Object>();
		}
		subForums.add(0, createForumData(0,	R.string.forums_sub_hot));
		subForums.add(1, createForumData(-1, R.string.forums_sub_baoliao));

		subForumList = new ArrayList<Integer>();
		for (Object obj : subForums) {
			createSubForumsItem(obj);
		}

		// The tab of the forum shown (the hot tab at start) is marked active after every rebuild.
		setTabActive(forumId);
	}

	private ForumData createForumData(int id, int textResid) {
		ForumData data = new ForumData();
		data.setTitle(getString(textResid));
		data.setForumId(id);
		return data;
	}

	private void createSubForumsItem(Object obj) {
		ForumData item = (ForumData) obj;
		int id = item.getForumId();

		TextView tab = new TextView(this);
		tab.setText(item.getTitle());
		tab.setTextSize(15);
		tab.setTextColor(0xFFED9C37);
		// Using the forum id as the view id lets the click listener and setTabActive read the
		// forum from the view.
		tab.setId(id);
		tab.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
		tab.setBackgroundResource(R.drawable.selector_thread_list_tab);
		tab.setPadding(tabLRPadding, 0, tabLRPadding, 0);
		topBar.addView(tab);

		if (id > 0)
			subForumList.add(id);

		tab.setOnClickListener(tabOnClickListener);

		if (id == -1) {
			// The bubble sits right after the baoliao tab, and the negative margins set in
			// findViews pull it over that tab's corner.
			topBar.addView(baoliaoBubble);
		}
	}
	
	private void setTabActive(int id) {
		// Every child is cast to TextView, which also holds for the bubble, since it is inflated
		// and cast as a TextView.
		int count = topBar.getChildCount();
		
		for(int i=0; i<count; i++) {
			TextView tab = (TextView)topBar.getChildAt(i);
			setTabActiveItem(tab, id);
		}
	}
	
	private void setTabActiveItem(TextView tab, int id) {
		int tabId = tab.getId();
		if(tabId == id) {
			tab.setBackgroundResource(R.drawable.bg_thread_list_tab_active);
			tab.setTextColor(Color.WHITE);
			tab.setPadding(tabLRPadding, 0, tabLRPadding, 0);
		} else {
			// The bubble shares the strip but is never given the inactive tab look.
			if(tab != baoliaoBubble) {
				tab.setBackgroundResource(R.drawable.selector_thread_list_tab);
				tab.setTextColor(0xFFED9C37);
				tab.setPadding(tabLRPadding, 0, tabLRPadding, 0);
			}
		}
	}
}
