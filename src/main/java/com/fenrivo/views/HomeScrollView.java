/*
 * Scroll view that passes the touch-up and horizontal-move hooks of its base class on to two
 * listeners.
 */
package com.fenrivo.views;

import android.content.Context;
import android.util.AttributeSet;

public class HomeScrollView extends ElasticScrollView {
	
	private OnHorizontalMoveListener onHorizontalMoveListener;
	private OnTouchUpListener onTouchUpListener;
	
	public interface OnHorizontalMoveListener {
		public void onHorizontalMove(float moveX);
	}
	
	public HomeScrollView(Context context) {
		super(context);
	}

	public HomeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HomeScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onTouchActionUp() {
		super.onTouchActionUp();
		// Called without a null check, so setOnTouchUpListener must be called before the first
		// touch ends.
		this.onTouchUpListener.onTouchUp();
	}
	
	@Override
	protected boolean onTouchActionHorizontalMove(float eventX) {
		// The listener sees the x position before the base class decides the return value; it too
		// must be set before any horizontal move.
		this.onHorizontalMoveListener.onHorizontalMove(eventX);
		return super.onTouchActionHorizontalMove(eventX);
	}
	
	public void setOnHorizontalMoveListener(
			OnHorizontalMoveListener listener) {
		this.onHorizontalMoveListener = listener;
	}
	
	public interface OnTouchUpListener {
		public void onTouchUp();
	}
	
	public void setOnTouchUpListener(OnTouchUpListener listener) {
		this.onTouchUpListener = listener;
	}
	
}
