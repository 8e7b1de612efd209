/*
 * Shows help pages in a horizontal ScrollLayout with one dot image per page below it. setViews
 * pairs each page with the dot at the same index. A swipe (through OnViewChange) and a dot tap
 * both go through setCurPoint, which moves the single disabled dot that marks the current page.
 * Tapping the end view opens the home page.
 */
package com.fenrivo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.app.R;
import com.fenrivo.inc.UMCount;
import com.fenrivo.views.OnViewChangeListener;
import com.fenrivo.views.ScrollLayout;

/**
 * 帮助页
 * */
public class Help extends BasicActivity implements OnViewChangeListener, View.OnClickListener{

	private ScrollLayout mScrollLayout; 
	private LinearLayout linearLayout;
	private View endLayout;
 
	/**
	 * mViewCount is the number of pages; mCurSel is the index of the page whose dot is disabled.
	 */
	private int mViewCount,mCurSel;   
	private ImageView[] mImageViews; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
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
	 * Both back and menu keys call back(), which has an empty body here, and returning false
	 * reports the key as not handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			back();
			break;
		case KeyEvent.KEYCODE_MENU:
			back();
			break;
		}  
		return false;
	}
	
	protected void findViews(){
		super.findViews();
		mScrollLayout = (ScrollLayout) findViewById(R.id.Help_ScrollLayout);
		linearLayout = (LinearLayout) findViewById(R.id.Help_llayout);
		endLayout = findViewById(R.id.help_end);
	}
	
	protected void setViews(){ 
		// Assumes linearLayout holds at least as many ImageView children as there are pages; each
		// dot's tag stores its index for onClick.
		mViewCount = mScrollLayout.getChildCount();
		mImageViews = new ImageView[mViewCount];
		for(int i = 0; i < mViewCount; i++){ 
			mImageViews[i] = (ImageView)linearLayout.getChildAt(i);
			 mImageViews[i].setEnabled(true);
			 mImageViews[i].setTag(i);
			mImageViews[i].setOnClickListener(this);
		} 
		mCurSel = 0; 
		// Page 0 starts as current, so its dot is the disabled one.
		mImageViews[mCurSel].setEnabled(false);
		mScrollLayout.SetOnViewChangeListener(this);

		super.setViews();
	}

	protected void setListeners(){
		super.setListeners();
		mScrollLayout.setOnClickListener(onScrollLayoutClickListener); 
	}
	
	protected void back(){  
	}
	private void setCurPoint(int index){
		// Out-of-range indexes and the current page are ignored, so a repeated swipe or tap
		// changes nothing.
		if(index < 0 || index > mViewCount - 1 || mCurSel == index){  
			return;   
		}  
		mImageViews[mCurSel].setEnabled(true);  
		mImageViews[index].setEnabled(false); 
		mCurSel = index;  
	}
	
	@Override
	public void OnViewChange(int view) {
		setCurPoint(view);  
	}
	
	@Override 
	public void onClick(View v) {
		// The tag set in setViews is the page index, so tapping dot 2 snaps to page 2.
		int pos = (Integer)(v.getTag());
		setCurPoint(pos);
		mScrollLayout.snapToScreen(pos);
	}  
	
	

	private View.OnClickListener onScrollLayoutClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) { 
			if(endLayout == v) openHomePage();
			else{
				// A tapped page moves to the page after its view id; setCurPoint ignores a target
				// past the last page, but snapToScreen still receives it.
				int pos = v.getId() + 1;
				setCurPoint(pos);
				mScrollLayout.snapToScreen(pos);
			}
		} 
	}; 
	
	private void openHomePage(){
		Intent it = new Intent(this, Home.class);        
		startActivity(it); 
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out); 
	}
		
}
