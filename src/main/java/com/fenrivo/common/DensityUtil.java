/*
 * Converts design units to pixels using the display metrics of the given context.
 */
package com.fenrivo.common;

import android.content.Context;

/**
 * dp、sp 与 px 的换算
 */
public class DensityUtil {

	/**
	 * dp 转 px，例如密度为2时 45dp 为 90px
	 */
	public static int dip2px(Context context, float dpValue) {
		float density = context.getResources().getDisplayMetrics().density;
		// Rounding to the nearest value rather than truncating turns e.g. density 1.5 × 15dp =
		// 22.5 into 23 rather than 22.
		return Math.round(dpValue * density);
	}

	/**
	 * sp 转 px（用作画笔字号）
	 */
	public static int sp2px(Context context, float spValue) {
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		return Math.round(spValue * scaledDensity);
	}
}
