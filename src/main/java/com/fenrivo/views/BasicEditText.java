/*
 * An EditText that hands each size change from layout to one optional OnSizeChangedListener, so a
 * caller can react when a multi-line input grows or shrinks.
 */
package com.fenrivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 可监听大小改变的输入框，多行输入时高度变化通知调用者
 */
public class BasicEditText extends EditText {

	private OnSizeChangedListener onSizeChangedListener;

	public BasicEditText(Context context) {
		super(context);
	}

	public BasicEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BasicEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass runs first, so the listener sees the view already at its new size; with
		// no listener the change is ignored.
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangedListener != null) {
			onSizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		this.onSizeChangedListener = listener;
	}
}
