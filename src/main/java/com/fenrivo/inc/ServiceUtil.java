/*
 * Schedules RefreshDataService as a repeating alarm and checks whether a service class appears in
 * a list of running services; the two methods share no state.
 */
package com.fenrivo.inc;

import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.fenrivo.service.RefreshDataService;

import java.util.List;

public class ServiceUtil {

	public static void startRefreshDataService(Context context) {
		// 每20分钟启动一次
		int time = 1000 * 60 * 20;

		// 创建服务
		Intent intent = new Intent(context, RefreshDataService.class);
		// With flags 0 and the same intent and request code, each call gets a matching
		// PendingIntent, so cancel removes the previous schedule before a new one is set.
		PendingIntent mAlarmSender
		// 服务，请求码（0依然），Intent对象，和FLAG
		= PendingIntent.getService(context, 0, intent, 0);

		// Starting at the current elapsed time makes the first run fire at once, then every
		// 1,200,000 ms; the alarm wakes the device if it is asleep.
		long firstTime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// 取消已有的定时
		am.cancel(mAlarmSender);

		am.setRepeating(

				// 定时方式
				AlarmManager.ELAPSED_REALTIME_WAKEUP

				// 开始时间
				, firstTime
				// 每隔多长调一次
				, time
				// 调度的操作PendingIntent
				, mAlarmSender
		);

		Log.d("niuuService", ">>> 开始定时刷新");

	}

	/**
	 * Linear scan comparing class names; an empty list gives false.
	 */
	public static boolean serviceIsStart(List<RunningServiceInfo> mServiceList, String className) {
		boolean isStart = false;

		int size = mServiceList.size();
		int i = 0;
		for (; i < size; i++) {
			if (className.equals(mServiceList.get(i).service.getClassName())) {
				isStart = true;
				break;
			}
		}
		return isStart;
	}

}
