package com.fenrivo.inc;

import android.content.Context;
import android.graphics.Paint;

import com.fenrivo.common.DensityUtil;

/**
 * 文字测量
 */
public class FontUtil {
	private static final String ELLIPSIS = "...";

	/**
	 * 截短文字，使其宽度不超过 maxWidth，截短时末尾加省略号
	 */
	public static String autoLimitTextLength(String text, Paint paint, float maxWidth) {
		if (text == null || paint.measureText(text) <= maxWidth) {
			return text;
		}
		int end = text.length();
		while (end > 0 && paint.measureText(text.substring(0, end) + ELLIPSIS) > maxWidth) {
			end--;
		}
		return text.substring(0, end) + ELLIPSIS;
	}

	/**
	 * 一行文字的高度
	 * @param textSize 字号
	 * @param isSp 字号单位为 sp 时为 true，为像素时为 false
	 */
	public static float getTextHeight(Context context, float textSize, boolean isSp) {
		Paint p = new Paint();
		p.setTextSize(isSp ? DensityUtil.sp2px(context, textSize) : textSize);
		Paint.FontMetrics fm = p.getFontMetrics();
		return fm.bottom - fm.top;
	}
}
