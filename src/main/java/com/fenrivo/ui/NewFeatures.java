/*
 * Runs a paged introduction screen: each ScrollLayout child has a matching dot in linearLayout,
 * and the disabled dot marks the current page. Tapping a dot scrolls to its page, and a swipe
 * reports back through OnViewChange. Both paths go through setCurPoint, which keeps mCurSel and
 * the dots in step. The back key or a tap on the end page opens Home and closes this screen.
 */
package com.fenrivo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fenrivo.app.R;
import com.fenrivo.inc.UMCount;
import com.fenrivo.views.OnViewChangeListener;
import com.fenrivo.views.ScrollLayout;

public class NewFeatures extends Activity implements OnViewChangeListener,
		View.OnClickListener {

	private ScrollLayout mScrollLayout;
	private FrameLayout endPage;
	private LinearLayout linearLayout;
	private ImageView[] mImageViews;
	private int mViewCount;
	private int mCurSel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_features);
		
		getData();
		findViews();
		setViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		UMCount.setUMCountCode(NewFeatures.this, UMCount.TYPE_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		UMCount.setUMCountCode(NewFeatures.this, UMCount.TYPE_PAUSE);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goToHome();
			break;

		default:
			break;
		}

		// Returns false for every key; the back key also opens Home first.
		return false;
	}

	private void getData() {

	}

	private void findViews() {
		mScrollLayout = (ScrollLayout) findViewById(R.id.New_Features_ScrollLayout);
		linearLayout = (LinearLayout) findViewById(R.id.New_Features_llayout);
		endPage = (FrameLayout) findViewById(R.id.New_Features_End_Page);
	}

	private void setViews() {
		// linearLayout must hold at least as many ImageView children as there are pages, or the
		// cast or the later index fails.
		mViewCount = mScrollLayout.getChildCount();
		mImageViews = new ImageView[mViewCount];

		for (int i = 0; i < mViewCount; i++) {
			mImageViews[i] = (ImageView) linearLayout.getChildAt(i);
			mImageViews[i].setEnabled(true);
			mImageViews[i].setOnClickListener(this);
			// The tag holds the dot's page index, which onClick parses back to choose the page.
			mImageViews[i].setTag(i);
		}

		mCurSel = 0;
		mImageViews[mCurSel].setEnabled(false);
		mScrollLayout.SetOnViewChangeListener(this);
	}

	private void setListeners() {
		endPage.setOnClickListener(onClickListener);
	}

	/**
	 * Ignores indexes out of range and the page already shown. For example, moving from 0 to 2
	 * re-enables dot 0, disables dot 2 and sets mCurSel to 2.
	 */
	private void setCurPoint(int index) {
		if (index < 0 || index > mViewCount - 1 || mCurSel == index) {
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
		int pos = Integer.parseInt(v.getTag().toString());
		setCurPoint(pos);
		mScrollLayout.snapToScreen(pos);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			goToHome();
		}
	};

	private void goToHome() {
		Intent intent = new Intent(NewFeatures.this, Home.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		// Finishing here keeps back from Home from returning to this screen.
		finish();
	}
}
