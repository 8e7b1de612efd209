/*
 * A RelativeLayout that forwards each new and old size from onSizeChanged to one optional
 * OnSizeChangedListener; comparing the heights lets the caller tell the soft keyboard opening from
 * closing.
 */
package com.fenrivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 可监听大小改变的RelativeLayout，软键盘弹出时高度变小
 */
public class CustomRelativeLayout extends RelativeLayout {

	private OnSizeChangedListener onSizeChangedListener;

	public CustomRelativeLayout(Context context) {
		super(context);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangedListener != null) {
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		// Only one listener is kept: a later call replaces it, and null stops the forwarding.
		this.onSizeChangedListener = listener;
	}
}
