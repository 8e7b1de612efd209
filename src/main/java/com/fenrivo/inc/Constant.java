package com.fenrivo.inc;

/**
 * 常量
 */
public class Constant {
	/** 连接超时（毫秒） */
	public static final int CONNECT_TIMEOUT = 20 * 1000;
	/** 读取超时（毫秒） */
	public static final int READ_TIMEOUT = 20 * 1000;

	/** 日期格式：按天（也用于每天一次的自动更新检查） */
	public static final String DATEFORMAT = "yyyy-MM-dd";
	/** 日期加时间，中间只能有一个空格 */
	public static final String DATEFORMAT_2 = "yyyy-MM-dd HH:mm";
	/** 早知道日期 */
	public static final String DATEFORMAT_3 = "MM月dd日";
	/** 只有日期，Util.getTimestamp(String) 在其后接 " HH:mm:ss" 解析 */
	public static final String DATEFORMAT_4 = "yyyy-MM-dd";

	/** 提示信息停留时间（毫秒） */
	public static final int DELAY_TIME = 2000;
	/** 较短的停留时间（毫秒），如闪屏 */
	public static final int DELAY_TIME_SHORT = 1000;
	/** 很短的间隔（毫秒），如滚动停止的轮询 */
	public static final int DELAY_TIME_VERY_SHORT = 100;

	/** 上传图片的最大宽度（像素） */
	public static final int UPLOAD_PHOTO_WIDTH = 800;
}
