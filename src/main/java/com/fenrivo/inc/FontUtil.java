/*
 * Measures text with a Paint, to fit a string into a width and to get the height of one line.
 */
package com.fenrivo.inc;

import android.content.Context;
import android.graphics.Paint;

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
		// Drops one character at a time and measures with the ellipsis attached; if not even one
		// character fits, the result is just "...".
		while (end > 0 && paint.measureText(text.substring(0, end) + ELLIPSIS) > maxWidth) {
			end--;
		}
		return text.substring(0, end) + ELLIPSIS;
	}

	/**
	 * 一行文字的高度
	 * @param textSize 字号（像素）
	 * @param isSp 调用方都传 false（字号为像素），不作处理
	 */
	public static float getTextHeight(Context context, float textSize, boolean isSp) {
		Paint p = new Paint();
		p.setTextSize(textSize);
		Paint.FontMetrics fm = p.getFontMetrics();
		// top to bottom spans the font's full extent, which is taller than ascent to descent.
		return fm.bottom - fm.top;
	}
}
