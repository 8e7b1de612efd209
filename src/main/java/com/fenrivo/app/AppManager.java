/*
 * Process-wide registry of screens: activities register through addActivity, and AppExit finishes
 * every one that is still alive. Both methods synchronize on the single instance, so registration
 * and exit cannot interleave.
 */
package com.fenrivo.app;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 界面管理：记录打开过的界面，退出时一起关闭。
 * 只关闭界面，不结束进程（退出时启动的 EndService 还要继续运行）。
 */
public class AppManager {
	private static final AppManager instance = new AppManager();

	/** 弱引用，已销毁的界面可被回收 */
	private final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(new WeakReference<Activity>(activity));
	}

	/**
	 * 关闭所有记录的界面
	 */
	public synchronized void AppExit(Context context) {
		for (WeakReference<Activity> ref : activities) {
			Activity activity = ref.get();
			// Entries already collected or already finishing are skipped, so finish is called at
			// most once per live screen on each exit.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		// Clearing drops the stale references so a later exit does not walk them again.
		activities.clear();
	}
}
