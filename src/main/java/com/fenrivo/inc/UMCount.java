/*
 * Wraps MobclickAgent analytics: lifecycle reports for resume and pause, and event reports with an
 * optional string value.
 */
package com.fenrivo.inc;

import android.content.Context;
import android.os.Build;

import com.umeng.analytics.MobclickAgent;

public class UMCount {

	public static final int TYPE_CREATE = 1;
	public static final int TYPE_RESUME = 2;
	public static final int TYPE_PAUSE = 3;

	/**
	 * 应用访问统计
	 * 
	 * @param type
	 * @param context
	 *            onResume(Context); onPause(Context);
	 */
	public static void setUMCountCode(Context context, int type) {

		// TYPE_CREATE and unknown types report nothing; only resume and pause reach MobclickAgent.
		switch (type) {

		case TYPE_CREATE:

			break;
		case TYPE_RESUME:
			MobclickAgent.onResume(context);
			break;
		case TYPE_PAUSE:
			MobclickAgent.onPause(context);
			break;

		default:
			break;
		}
	}

	/**
	 * 异常统计
	 * 
	 * @param errormsg
	 */
	public static void setUMErrorCode(Context context, String errormsg) {

	}

	/*----------------------------行为数据统计----------------------------------------*/
	/**
	 * 事件统计
	 * 
	 * @param context
	 * @param eventname
	 */
	public static void setUMEventCode(Context context, String eventname) {
		// Build.VERSION.SDK is the API level as a string, so events are sent only on API level 5
		// and above.
		if (Integer.parseInt(android.os.Build.VERSION.SDK) > 4) {
			MobclickAgent.onEvent(context, eventname);
		}

	}

	/**
	 * 
	 * 事件统计
	 * 
	 * @param context
	 * @param eventname
	 *            事件的名称
	 * @param setvalue
	 *            字符串类型
	 */
	public static void setUMEventCode(Context context, String eventname, String setvalue) {
		if (Integer.parseInt(android.os.Build.VERSION.SDK) > 4) {

			MobclickAgent.onEvent(context, eventname, setvalue);
		}
	}

	/**
	 * 事件统计
	 * 
	 * @param context
	 * @param eventname
	 *            事件的名称
	 * @param setvalue
	 */
	public static void setUMEventCode(Context context, String eventname, int setvalue) {
		if (Integer.parseInt(android.os.Build.VERSION.SDK) > 4) {
			// The int is sent as its decimal string, so 3 is reported as "3".
			String value = String.valueOf(setvalue);
			MobclickAgent.onEvent(context, eventname, value);
		}

	}

	// --------------------------具体功能之间操作-----------------------------------

	/**
	 * 设置文字的大小
	 * 
	 * @param context
	 */
	public static void setUMEventCodeSetTextSize(Context context, int which) {
		if (Integer.parseInt(android.os.Build.VERSION.SDK) > 4) {
			String eventname = "TextSizeSet";
			String value = null;

			// Maps 0, 1 and 2 to SMALL, MEDIUM and LARGE; any other value leaves value null, and
			// the event is still sent with it.
			switch (which) {
			case 0:
				value = "SMALL";
				break;
			case 1:
				value = "MEDIUM";
				break;
			case 2:
				value = "LARGE";
				break;
			}

			MobclickAgent.onEvent(context, eventname, value);

		}

	}

}
