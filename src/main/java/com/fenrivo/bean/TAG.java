/*
 * Groups the tag strings that label log output, one public constant per area such as the main
 * flow, HTTP connections, the database or the image cache; changing a value changes the tag text
 * shown in logs, not the name callers reference.
 */
package com.fenrivo.bean;

/**
 * 日志常量类
 */
public class TAG {
	public static final String MAIN = "main";
	public static final String ASYNC_TASK = "AsyncTask";
	public static final String HTTP_CONN = "HttpConnection";
	public static final String XML = "xml";
	public static final String IMAGE_CACHE = "imageCahe";
	public static final String IMAGE_UTIL = "ImageUtil";
	public static final String SERVICE = "niuuService";
	public static final String CUSTOM_VIEW = "CustomView";
	public static final String DB = "DBLog";
	public static final String SP = "sp";
	public static final String FILE = "file";
	public static final String SCROLLVIEW = "ScrollView";
	public static final String PM = "pm";

}
