// 外部 SDK 的替身（stand-in）：友盟统计 SDK（com.umeng.analytics.MobclickAgent）不在本工程中，
// 这里只提供程序调用到的成员，全部为空操作，不采集也不发送任何数据。
package com.umeng.analytics;

import android.content.Context;

/**
 * Every body here is empty, so calls are neither recorded nor uploaded, unlike the Umeng SDK,
 * which collects sessions and events for upload.
 */
public class MobclickAgent {

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}
}
