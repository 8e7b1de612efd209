/*
 * Adds to BasicTitleBar one call that fills the left button with the back label and its normal and
 * pressed images.
 */
package com.fenrivo.views;

import android.content.Context;
import android.util.AttributeSet;

import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;

/**
 * 标题栏：在BasicTitleBar的基础上增加返回按钮
 */
public class TitleBar extends BasicTitleBar {

	public TitleBar(Context context) {
		super(context);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 左侧设置返回按钮，点击事件由setOnLeftButtonClickListener设置
	 */
	public void setBackButton() {
		// The 4dp value goes through dip2px, so setLeftButton receives pixels.
		setLeftButton(R.string.title_bar_back, DensityUtil.dip2px(getContext(), 4),
				R.drawable.bn_title_bar_back, R.drawable.bn_title_bar_back_down);
	}
}
