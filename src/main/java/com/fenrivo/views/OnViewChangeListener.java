/*
 * Callback receiving the index of the screen a scrolling layout moves to.
 */
package com.fenrivo.views;

/**
 * 滚动屏切换页面的监听
 */
public interface OnViewChangeListener {
	public void OnViewChange(int view);
}
