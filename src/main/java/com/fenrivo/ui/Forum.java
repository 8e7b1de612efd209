/*
 * Shows the threads of one forum, picked by a "forumId" extra, on top of the thread-list base
 * class. init reads the forum record from the local database, and createUI fills the title bar and
 * tab strip. The background thread started in onCreate leads to getData, which builds the sibling
 * forum list behind a drop-down menu. The menu list is sized and bound on first window focus, when
 * the scroll view's top edge is known. Picking a menu entry arrives as a handler message and, like
 * a tab change, resets the scroll and reloads the first page.
 */
package com.fenrivo.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fenrivo.activity.ThreadListActivity;
import com.fenrivo.adapter.ForumAdapter;
import com.fenrivo.app.R;
import com.fenrivo.bean.ForumData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.inc.Animations;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.ManageSubForumsOrder;
import com.fenrivo.views.ForumTab;

import java.util.ArrayList;
import java.util.List;

/**
 * 版块页面
 * */
public class Forum extends ThreadListActivity {

	private ForumTab tab;	
	private RelativeLayout menu;
	private ListView menuList;

	private ForumData forum;
	private List<ForumData> forumList;
	/**
	 * Set once the menu has been laid out on first focus; getData checks it to know whether the
	 * adapter must be bound again.
	 */
	private boolean menuInitFlag = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forum);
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
	 * Back first closes an open menu; only a hidden menu lets the page go back.
	 */
	@Override
	public void onBackKeyDown() {
		if(menu.isShown()){
			menuDismiss(false);
		}
		else{
			back();
		}
	}
	
	@Override  
	public void onWindowFocusChanged(boolean hasFocus) {  
		super.onWindowFocusChanged(hasFocus);  
		//加载列表菜单
		if(!menuInitFlag){ 
			menuInitFlag = true;
			// The menu list is 135dp wide, inset 6dp from the left and aligned with the top of
			// scrollView; getTop gives the laid-out position only after layout, which is why this
			// runs on focus and not in createUI.
			int left = DensityUtil.dip2px(this, 6);
			int top = scrollView.getTop();
			int width = DensityUtil.dip2px(this, 135);
			ViewLayoutUtil.setRelativeViewLayoutMargins(menuList, new int[]{width, LayoutParams.WRAP_CONTENT}, new int[]{left, top, 0, 0});
			// forumList may still be null here if getData has not run yet; getData then binds a
			// fresh adapter.
			ForumAdapter adapter=new ForumAdapter(this, handler, forumList);
			menuList.setDivider(null);
			menuList.setAdapter(adapter);
			// Tapping the overlay outside the list closes the menu with the full close animation.
			menu.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					menuDismiss(false);
				}        
			});
		}  
	}  

	/**
	 * Handles a menu pick sent by ForumAdapter through the shared handler, carrying "id" and
	 * "label" in the message data.
	 */
	protected void onHandlerChangeUI(Message msg){
		Bundle bundle = msg.getData();
		int id = bundle.getInt("id"); 
		String forumText = bundle.getString("label");
		// Passing true plays only the fade-out, and the menu closes even when the same forum is
		// picked again.
		menuDismiss(true); 
		// Picking the forum already shown changes nothing; a new forum restarts at filter 1 and
		// reloads page one.
		if(id != forumId){
			forumId = id;
			filter = 1; 
			tab.setForumText(forumText);
			tab.setTabSelected(filter);
			scrollView.scrollTo(0, 0);
			firstPageLoadAndCreateList();
		}
	}

	protected void init(){
		super.init();
		filter = 1;
		// A missing extras bundle throws here.
		forumId = getIntent().getExtras().getInt("forumId");
		forum = dbUtil.getForumInfo(forumId);
		
		UMCount.setUMEventCode(Forum.this, "ForumClick", forumId);
	}
	
	protected void getData(){ 
		super.getData();  
		forumList = getForumList(); 
		// Window focus can come before this message, and the menu was then built without the list.
		if(menuInitFlag) menuList.setAdapter(new ForumAdapter(this, handler, forumList));
		
		// Runs ManageSubForumsOrder on the database for this forum in the background; nothing here
		// waits for its result.
		ManageSubForumsOrder msf = new ManageSubForumsOrder(dbUtil);
		msf.execute(forumId);
	}

	protected void findViews(){
		super.findViews();
		tab = (ForumTab)findViewById(R.id.forum_tab); 
		menu = (RelativeLayout)findViewById(R.id.forum_menu);
		menuList = (ListView)findViewById(R.id.forum_menu_list);
	}

	protected void createUI(){
		super.createUI();
		titlebar.setTitleText(getParentTitle());
		// A parent id of 0 marks a top-level forum, shown under the "all" label; a sub-forum shows
		// its own title.
		if(forum.getParentId() == 0)
			tab.setForumText(R.string.forum_tab_all);
		else{
			tab.setForumText(forum.getTitle());
		}
		tab.setTabSelected(filter);
	}
	
	protected void setListeners(){
		super.setListeners();
		tab.setOnTabClickListener(tabListener); 
	}
	
	/**
	 * An id of -1 selects the BaoLiao url; any other id builds the forum thread url from page,
	 * page size and the current filter.
	 */
	protected String getUrl(int page){ 
		String url = "";
		if(forumId == -1){
			url = urls.getBaoLiaoUrl(page);
		}
		else 
			url = urls.getForumThreadsUrl(page, forumId, eachPageNumber, filter); 	
		
		return url;
	}

	/**
	 * Tab view ids double as filter values, so selecting a tab sets filter to its id; the forum
	 * tab opens the menu instead, and tapping the current filter again does nothing.
	 */
	private View.OnClickListener tabListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) { 
			int id = v.getId(); 
			// id 4 is the menu tab
			if(id == ForumTab.TAB_VIEW_FORUM){
				menuShow();
			}
			else if(id != filter){
				filter = id; 
				tab.setTabSelected(id);
				scrollView.scrollTo(0, 0);
				firstPageLoadAndCreateList();
			}
		} 
	}; 

	/**
	 * Builds the menu entries: the top-level parent of the current forum, labelled "all" and
	 * placed first, then its sub-forums from the database. For top-level forum 7 the parent is 7
	 * itself; for a sub-forum under 7 it is also 7, so both list the same siblings.
	 */
	private List<ForumData> getForumList(){
		int parentId = 0;
		if(forum.getParentId() == 0)
			parentId = forum.getForumId();
		else
			parentId = forum.getParentId();
		ForumData data = new ForumData();
		data.setForumId(parentId);
		data.setTitle(getString(R.string.forum_tab_all));
		List<ForumData> list = dbUtil.getForums(parentId);
		// A null database result becomes an empty list, so the menu still holds the "all" entry.
		if(list == null)
			list = new ArrayList<ForumData>();
		list.add(0, data);
		return list;
	}
	
	/**
	 * The title bar shows the top-level forum's title, read from the database when the current
	 * forum is a sub-forum.
	 */
	private String getParentTitle(){
		int parentId = forum.getParentId(); 
		if(parentId == 0){
			return forum.getTitle();
		}
		else{
			return dbUtil.getForumTitle(parentId);
		}
	}
	
	/**
	 * The overlay is made visible before animating so the drop-down and fade-in, both 150 ms, play
	 * on the whole menu.
	 */
	public void menuShow(){  
		menu.setVisibility(View.VISIBLE);
		Animation open = Animations.downOpen(150);
		Animation easeIn = Animations.easeIn(150);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(open);
		animationSet.addAnimation(easeIn);
		menu.startAnimation(animationSet);
    }  
	
	/**
	 * The animation runs on the list while the overlay stays visible until it ends; onlyEaseOut
	 * drops the upward close and keeps just the 150 ms fade.
	 */
	public void menuDismiss(boolean onlyEaseOut){  
		Animation close = Animations.upClose(150);
		Animation easeOut = Animations.easeOut(150);
		AnimationSet animationSet = new AnimationSet(false);
		if(!onlyEaseOut) animationSet.addAnimation(close);
		animationSet.addAnimation(easeOut);
		menuList.startAnimation(animationSet);
		animationSet.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hiding the overlay only at the end keeps the list on screen for the whole close
				// animation.
				menu.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationStart(Animation animation) { } 
			
		});
    }  

}
