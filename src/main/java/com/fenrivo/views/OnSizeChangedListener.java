/*
 * Callback receiving a view's new width and height, then the old ones.
 */
package com.fenrivo.views;

/**
 * 控件大小改变的监听（用于判断软键盘的弹出和收起）
 */
public interface OnSizeChangedListener {
	public void onSizeChanged(int w, int h, int oldw, int oldh);
}
