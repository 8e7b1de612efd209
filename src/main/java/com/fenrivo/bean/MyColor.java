package com.fenrivo.bean;

/**
 * 显示颜色
 * 
 */
public class MyColor
{
	/**
	 * Colors are ARGB ints with an opaque 0xFF top byte.
	 */
	public static final int _DOWN_COLOR = 0xFFFFFFFF;
	
	public static final int BACKGROUND = 0xFFE6E6E6;
	public static final int TAB = 0xFFED9C37;
	public static final int TAB_ACTIVE = 0xFFFFFFFF;
	public static final int TITLE_COLOR = 0xFF222222;
	/**
	 * The aliases here and below follow their source constants, so editing TAB, REPLIES_COLOR,
	 * CLIENT or REPLY_DATE changes them too.
	 */
	public static final int AUTHOR_COLOR = TAB;
	public static final int TITLE_HAS_READ_COLOR = 0xFF777777;
	
	public static final int POST_FORUM_COLOR = 0xFF7f7f7f;
	public static final int CLIENT = 0xFFBBBBBB;
	public static final int REPLIES_COLOR = 0xFF444444;
	public static final int HITS_COLOR = REPLIES_COLOR;
	public static final int DATE_COLOR = CLIENT;
	public static final int SHADOW_COLOR = 0xFF000000;
	public static final int REPLY_FLOOR = 0xFFCC8C1A;
	public static final int REPLY_DATE = 0xFF999999;
	public static final int REPLY_CLIENT = REPLY_DATE;
}
