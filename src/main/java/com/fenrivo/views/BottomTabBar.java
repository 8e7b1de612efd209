/*
 * Lays out five tab children in equal-width columns and forwards their clicks to one outside
 * listener. init creates the five tabs in a fixed order, gives each an id equal to one of the
 * ACTIVE_ constants, and adds them as children. Because of those ids, the listener can tell the
 * tabs apart with v.getId(). setActive changes only the chosen tab's icon and background and
 * records the value in activeTab.
 */
package com.fenrivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.fenrivo.app.R;

public class BottomTabBar extends ViewGroup {
	
	/**
	 * These values double as the tabs' view ids; ACTIVE_NULL matches no tab, so setActive with it
	 * only stores the value.
	 */
	public final static int ACTIVE_NULL = 0;// 默认（没有选择） 
	public final static int ACTIVE_HOME = 1;//首页
	public final static int ACTIVE_FORUMS = 2;// 论坛
	public final static int ACTIVE_MY = 3; //我的
	public final static int ACTIVE_SETUP = 4; // 设置
	public final static int ACTIVE_TD_CODE = 5;
	
	/**
	 * The width is divided by this count, which equals the number of tabs added in init.
	 */
	private final static int tabCount = 5;
	
	public int activeTab;
	
	private View.OnClickListener onBottomTabClickListener;
	
	private TabView tabHome;
	private TabView tabForums;
    private TabView tabMy; 
    private TabView tabTDCode;
    private TabView tabSetup;
	
	public BottomTabBar(Context context) {
		super(context);
		init(context);
	}
	
	public BottomTabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BottomTabBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are re-laid out on every layout pass, also when only a tab changed.
		int width = r - l;
		int height = b- t; 
		
		// Integer division leaves the remainder unused at the right; for example, 722 / 5 gives
		// 144 per tab and 2 spare pixels. GONE children are skipped, so the later tabs shift left
		// and the last column stays empty.
		int tabWidth = width/tabCount;
		int left = 0;
		int right = tabWidth;  
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = this.getChildAt(i);	            
			if (childView.getVisibility() != GONE) {
				childView.layout(left, 0, right, height);
				left += tabWidth;
				right += tabWidth;
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children get the parent's specs unchanged, but onLayout still forces each one into its
		// column.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * This forwarder lets the outer listener be set or replaced after init; while it is null, tab
	 * clicks do nothing.
	 */
	private OnClickListener onTabClickListener = new OnClickListener(){
		public void onClick(View v) {
			if (BottomTabBar.this.onBottomTabClickListener != null) {
				onBottomTabClickListener.onClick(v);
			}
		}
	};
	
	private void init(Context context){
		tabHome = new TabView(context);
		tabForums = new TabView(context);
		tabMy = new TabView(context);
		tabSetup = new TabView(context);
		tabTDCode = new TabView(context);
		
		tabHome.setId(ACTIVE_HOME);
		tabHome.setIcon(R.drawable.tab_1);
		tabHome.setLabel(R.string.tab_home);
		tabHome.setBackgroundResource(R.drawable.selector_tab);
		
		tabForums.setId(ACTIVE_FORUMS);
		tabForums.setIcon(R.drawable.tab_5); 
		tabForums.setLabel(R.string.tab_post);
		tabForums.setBackgroundResource(R.drawable.selector_tab);
		
		tabMy.setId(ACTIVE_MY);
		tabMy.setIcon(R.drawable.tab_3);
		tabMy.setLabel(R.string.tab_my);
		tabMy.setBackgroundResource(R.drawable.selector_tab);

		tabTDCode.setId(ACTIVE_TD_CODE);
		tabTDCode.setIcon(R.drawable.tab_6);
		tabTDCode.setLabel(R.string.tab_td_code);
		tabTDCode.setBackgroundResource(R.drawable.selector_tab);
		
		tabSetup.setId(ACTIVE_SETUP);
		tabSetup.setIcon(R.drawable.tab_4);
		tabSetup.setLabel(R.string.tab_setup);
		tabSetup.setBackgroundResource(R.drawable.selector_tab);
		
		tabHome.setOnClickListener(onTabClickListener);
		tabForums.setOnClickListener(onTabClickListener);
		tabMy.setOnClickListener(onTabClickListener);
		tabTDCode.setOnClickListener(onTabClickListener);
		tabSetup.setOnClickListener(onTabClickListener);
		
		// The order of addView sets left-to-right order, which differs from the id order: the
		// setup tab has id 4 but comes last.
		addView(tabHome);
		addView(tabForums);
		addView(tabMy);
		addView(tabTDCode);
		addView(tabSetup);
		
		this.setBackgroundResource(R.drawable.background_tab_bar); 
	}
	
	/**
	 * Other tabs' icons and backgrounds are never restored here, so switching tabs leaves the
	 * earlier tab in its active look.
	 */
	public void setActive(int tabIndex){
		activeTab = tabIndex;
		switch(tabIndex){
			case ACTIVE_HOME:
				tabHome.setIcon(R.drawable.tab_1_active);
				tabHome.setBackgroundResource(R.drawable.background_tab_active);
				break;
			case ACTIVE_FORUMS:
				tabForums.setIcon(R.drawable.tab_5_active);
				tabForums.setBackgroundResource(R.drawable.background_tab_active);
				break;
			case ACTIVE_MY:
				tabMy.setIcon(R.drawable.tab_3_active);
				tabMy.setBackgroundResource(R.drawable.background_tab_active);
				break;
			case ACTIVE_TD_CODE:
				tabTDCode.setIcon(R.drawable.tab_6_active);
				tabTDCode.setBackgroundResource(R.drawable.background_tab_active);
				break;	
			case ACTIVE_SETUP:
				tabSetup.setIcon(R.drawable.tab_4_active);
				tabSetup.setBackgroundResource(R.drawable.background_tab_active);
				break;
		}
	}
	
	public void setMyHasNews(boolean hasNews){
		tabMy.setHasNews(hasNews);
	}
	
	public void setSetupHasNews(boolean hasNews){
		tabSetup.setHasNews(hasNews); 
	}
	
	public void setOnBottomTabClickListener(View.OnClickListener listener){
		onBottomTabClickListener = listener;
	}
}
