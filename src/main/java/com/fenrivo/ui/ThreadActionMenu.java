/*
 * Shows a three-item popup menu near the top right of the screen and reports the chosen item back
 * to the caller. onCreate runs init, findViews, createUI, setListeners and start in that order.
 * init reads the launch extras and converts dp sizes, createUI builds the items and sizes and
 * places the menu, and start animates it in. A tap on an item or outside the menu starts the
 * dismiss animation and finishes with the result at once. BACK finishes without animating.
 */
package com.fenrivo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.fenrivo.adapter.ThreadMenuAdapter;
import com.fenrivo.app.R;
import com.fenrivo.bean.MenuData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.inc.Animations;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup menu over a thread. It finishes with an "action" extra: 0 when dismissed by tapping
 * outside or with BACK, and 1, 2 or 3 for refresh, reply and favorite.
 */
public class ThreadActionMenu extends Activity {

	/**
	 * isFavorites only matters together with isLogged.
	 */
	private boolean isFavorites;
	private boolean isLogged;
	private boolean isFullScreen;
	/**
	 * Menu widths and the top offset, in pixels, converted from dp in init.
	 */
	private int menuWidth = 0;
	private int menuFullScreenWidth = 0;
	private int menuLeft;
	private int menuTop;
	/**
	 * Padding sizes in pixels; dip_5 is also the gap kept between the menu and the right screen
	 * edge.
	 */
	private int dip_5;
	private int dip_8;
	private int dip_12;
	/**
	 * Screen width in pixels as passed by the caller; menuLeft is measured from it.
	 */
	private int phoneScreenWidth;
	
	private RelativeLayout body;
	private ListView menu;
	private ThreadMenuAdapter menuAdapter;
	private List<MenuData> menuList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.thread_action_menu);
		init();
		findViews();
		createUI();
		setListeners();
		start();
	}
	
	private void init() {
		dip_5 = DensityUtil.dip2px(this, 5);
		dip_8 = DensityUtil.dip2px(this, 8);
		dip_12 = DensityUtil.dip2px(this, 12);
		menuWidth = DensityUtil.dip2px(this, 110);
		menuFullScreenWidth = DensityUtil.dip2px(this, 60);
		menuTop = DensityUtil.dip2px(this, 42);
		// The launching intent must carry extras. "phoneScreenWidth", "isFavorites", "fullScreen"
		// and "isLogged" are read from them, and each reads as 0 or false when absent.
		Bundle bundle = getIntent().getExtras();
		phoneScreenWidth = bundle.getInt("phoneScreenWidth");
		isFavorites = bundle.getBoolean("isFavorites");
		isFullScreen = bundle.getBoolean("fullScreen");
		isLogged = bundle.getBoolean("isLogged");
	}
	
	private void findViews() {
		body = (RelativeLayout) this.findViewById(R.id.thread_menu_body);
		menu = (ListView) this.findViewById(R.id.thread_menu_list);
	}
	
	private void createUI() {
		menuInit();
		
		// menuInit runs first because it fills menuList and places the menu before the adapter
		// wraps the list.
		menuAdapter = new ThreadMenuAdapter(this, menuList);
		menu.setDivider(null);
		menu.setAdapter(menuAdapter);
	}
	
	private void setListeners() {
		body.setOnClickListener(onBackClickListener);
		// Needs menuAdapter, which createUI creates, so this call must follow createUI.
		menuAdapter.setOnMenuItemClickListener(onItemClickListener);
	}
	
	private void start() {
		menuShow();
	}
	
	private void menuInit() {
		menuList = new ArrayList<MenuData>();
		
		int favoriteIconResid;
		int favoriteIconResid_fullScreen;
		int favoriteLabelResid;
		
		// The filled icon and the cancel label appear only when the user is logged in and the
		// thread is already a favorite; otherwise the add-favorite icon and label are used.
		if(isLogged && isFavorites) {
			favoriteIconResid = R.drawable.icon_has_favorite;
			favoriteIconResid_fullScreen = R.drawable.icon_has_favorite_full;
			favoriteLabelResid = R.string.thread_menu_fav_cancel;
		} else {
			favoriteIconResid = R.drawable.icon_favorite;
			favoriteIconResid_fullScreen = R.drawable.icon_favorite_full;
			favoriteLabelResid = R.string.thread_menu_favorite;
		}
		
		// Full-screen mode uses icon-only items: labels are hidden, the favorite item gets label
		// 0, and the menu uses the narrower 60 dp width.
		if(isFullScreen) {
			menuList.add(createMenuData(1, R.drawable.icon_refresh_full, R.string.thread_menu_refresh, false));
			menuList.add(createMenuData(2, R.drawable.icon_reply_full, R.string.thread_menu_reply, false));
			menuList.add(createMenuData(3, favoriteIconResid_fullScreen, 0, false));
			// The left edge sits dip_5 in from the right edge. With 2 px per dp on a 720 px
			// screen: 720 - 120 - 10 = 590.
			menuLeft = phoneScreenWidth - menuFullScreenWidth - dip_5;
			menu.setBackgroundResource(R.drawable.bg_menu_full);
			menu.setPadding(dip_5, dip_12, dip_5, dip_8);
			ViewLayoutUtil.setRelativeViewLayoutMargins(menu, new int[]{menuFullScreenWidth, LayoutParams.WRAP_CONTENT}, new int[]{menuLeft, menuTop, 0, 0});
		} else {
			menuList.add(createMenuData(1, R.drawable.icon_refresh, R.string.thread_menu_refresh, true));
			menuList.add(createMenuData(2, R.drawable.icon_reply, R.string.thread_menu_reply, true));
			menuList.add(createMenuData(3, favoriteIconResid, favoriteLabelResid, true));
			// Same rule at 110 dp: 720 - 220 - 10 = 490.
			menuLeft = phoneScreenWidth - menuWidth - dip_5;
			menu.setBackgroundResource(R.drawable.bg_menu_right);
			menu.setPadding(dip_5, dip_12, dip_5, dip_8);
			ViewLayoutUtil.setRelativeViewLayoutMargins(menu, new int[]{menuWidth, LayoutParams.WRAP_CONTENT}, new int[]{menuLeft, menuTop, 0, 0});
		}
	}
	
	/**
	 * Ids 1, 2 and 3 are the same codes that returnThreads sends as the action.
	 */
	private MenuData createMenuData(int id, int iconResid, int labelResid, boolean isLabelShow) {
		MenuData menuData = new MenuData();
		menuData.setId(id);
		menuData.setIconResid(iconResid);
		menuData.setLabelResid(labelResid);
		menuData.setLabelShow(isLabelShow);
		return menuData;
	}
	
	private void setMenuItemVisibility(boolean isShow) {
		// Only rows the ListView currently holds as child views are changed.
		int count = menu.getChildCount();
		for(int i=0; i<count; i++) {
			View itemView = menu.getChildAt(i);
			setItemVisibility(itemView, isShow);
		}
	}
	
	private void setItemVisibility(View view, boolean isShow) {
		if(isShow) {
			view.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps each row's space, so the menu keeps its size while
			// its background animates.
			view.setVisibility(View.INVISIBLE);
		}
	}
	
	public void menuShow() {
		menu.setVisibility(View.VISIBLE);
		
		Animation slide = Animations.downOpen(150);
    	Animation fade = Animations.easeIn(150);
    		
    	// With false, the slide and the fade each keep their own interpolator while running
    	// together for 150 ms.
    	AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(slide);
		animSet.addAnimation(fade);
		
		// Rows stay hidden while the background slides and fades in, and appear only when the set
		// ends.
		setMenuItemVisibility(false);
	    menu.startAnimation(animSet);
	    
	    animSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				setMenuItemVisibility(true);
			}
	    });
	}
	
	public void menuDismiss(boolean isItemClick) {
        Animation slide = Animations.upClose(150);
    	Animation fade = Animations.easeOut(150);
    		
    	AnimationSet animSet = new AnimationSet(false);
    	// An item click only fades the menu out
    	if(!isItemClick) animSet.addAnimation(slide);
		animSet.addAnimation(fade);
		
		// Rows vanish at once; the menu view itself goes GONE after the 150 ms animation.
		setMenuItemVisibility(false);
		menu.startAnimation(animSet);
		
		animSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				menu.setVisibility(View.GONE);
			}
		});
	}
	
	private ThreadMenuAdapter.OnMenuItemClickListener onItemClickListener = new ThreadMenuAdapter.OnMenuItemClickListener() {
		@Override
		public void onClick(View view) {
			menuDismiss(true);
			// Dispatches on the clicked view's id, which is expected to equal the MenuData id. Any
			// other id only dismisses the menu and returns nothing.
			int id = view.getId();
			switch(id) {
			case 1:
				returnThreads(1);
				break;
			case 2:
				returnThreads(2);
				break;
			case 3:
				returnThreads(3);
				break;
			}
		}
	};
	
	private View.OnClickListener onBackClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The dismiss animation starts, then action 0 is returned and the activity finishes
			// right away.
			menuDismiss(false);
			returnThreads(0);
		}
	};
	
	/** 返回键同点击菜单外：返回 action 0，让帖子页恢复"更多"按钮 */
	@Override
	public void onBackPressed() {
		// super is not called because returnThreads does the finishing itself, without the dismiss
		// animation.
		returnThreads(0);
	}

	private void returnThreads(int action) {
		Bundle bundle = new Bundle();
		// Every exit returns RESULT_OK, so the caller tells the cases apart only by the "action"
		// extra.
		bundle.putInt("action", action);
		
		Intent intent = new Intent();
		intent.putExtras(bundle);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
	}
}
