/*
 * Two null-safe string checks used to judge the encoding of scanned text: one looks for any
 * character in the range U+4E00 to U+9FA5, the other looks for the BOM marker constant.
 */
package com.fenrivo.inc;

import java.util.regex.Pattern;

/**
 * 判断扫描结果的字符编码
 */
public class IsChineseOrNot {
	/** UTF-8 BOM 按 ISO-8859-1 解码后的样子 */
	private static final String UTF8_BOM_ISO = "\u00ef\u00bb\u00bf";

	/**
	 * 是否含有中文字符
	 */
	public static boolean isChineseCharacter(String str) {
		// The pattern is compiled again on every call, and find succeeds on the first matching
		// character anywhere in the string.
		return str != null && Pattern.compile("[\\u4e00-\\u9fa5]").matcher(str).find();
	}

	/**
	 * 按 ISO-8859-1 读出的原文是否带 UTF-8 标记（BOM），带标记即按 UTF-8 处理
	 */
	public static boolean isSpecialCharacter(String str) {
		return str != null && str.contains(UTF8_BOM_ISO);
	}
}
