/*
 * Sets a width, height and, optionally, margins on a view from code, using the LinearLayout or
 * RelativeLayout parameter class; the caller picks the variant that matches the view's parent.
 * Each public method gets its parameters through a private helper, adjusts them and sets them back
 * on the view.
 */
package com.fenrivo.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * 在代码中设置 View 的宽高和边距。size 为 {宽, 高}，margins 为 {左, 上, 右, 下}。
 * 已有同类型的布局参数时沿用（保留其中的规则），否则新建。
 */
public class ViewLayoutUtil {

	/**
	 * size needs at least two entries and margins at least four; shorter arrays throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void setLinearLayoutViewLayoutMargins(View view, int[] size, int[] margins) {
		LinearLayout.LayoutParams lp = getLinearParams(view, size[0], size[1]);
		lp.setMargins(margins[0], margins[1], margins[2], margins[3]);
		// setLayoutParams is needed even when the same object was edited in place, because it is
		// what triggers the new layout.
		view.setLayoutParams(lp);
	}

	public static void setLinearLayoutViewLayoutSize(View view, int width, int height) {
		view.setLayoutParams(getLinearParams(view, width, height));
	}

	public static void setRelativeViewLayoutMargins(View view, int[] size, int[] margins) {
		RelativeLayout.LayoutParams lp = getRelativeParams(view, size[0], size[1]);
		lp.setMargins(margins[0], margins[1], margins[2], margins[3]);
		view.setLayoutParams(lp);
	}

	public static void setRelativeViewLayoutSize(View view, int width, int height) {
		view.setLayoutParams(getRelativeParams(view, width, height));
	}

	private static LinearLayout.LayoutParams getLinearParams(View view, int width, int height) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		// Reusing parameters of the matching class keeps their existing weight, gravity or rules;
		// parameters of another class, or none at all, are replaced with fresh ones, so earlier
		// margins and rules are lost.
		if (p instanceof LinearLayout.LayoutParams) {
			p.width = width;
			p.height = height;
			return (LinearLayout.LayoutParams) p;
		}
		return new LinearLayout.LayoutParams(width, height);
	}

	private static RelativeLayout.LayoutParams getRelativeParams(View view, int width, int height) {
		ViewGroup.LayoutParams p = view.getLayoutParams();
		if (p instanceof RelativeLayout.LayoutParams) {
			p.width = width;
			p.height = height;
			return (RelativeLayout.LayoutParams) p;
		}
		return new RelativeLayout.LayoutParams(width, height);
	}
}
