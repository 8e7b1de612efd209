/*
 * Application-wide helper for the whole process: it reads this package's version data, keeps a
 * per-install identifier in stored settings through AppController, reports the network type
 * through NetworkProber and records upgrade download progress. Upgrade state is split between the
 * static IS_UPGRADE_BEGIN flag and the per-instance upgradeProgress.
 */
package com.fenrivo.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenrivo.inc.NetworkProber;

import java.util.UUID;

/**
 * 全局应用程序类：版本信息、安装标识、网络状态、升级进度
 */
public class AppContext extends Application {
	/** 升级下载是否进行中 */
	public static boolean IS_UPGRADE_BEGIN = false;

	/** 升级下载进度 0-100 */
	private int upgradeProgress;

	/**
	 * 本应用的包信息，取不到时返回空的 PackageInfo
	 */
	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// Returning an empty PackageInfo spares callers such as getVersionCode a null check;
			// in that case versionCode is 0 and versionName is null.
			return new PackageInfo();
		}
	}

	public int getVersionCode() {
		return getPackageInfo().versionCode;
	}

	/**
	 * 本次安装的唯一标识，首次取用时生成并保存在配置文件中
	 */
	public String getAppId() {
		String uniqueID = AppController.getInstance().get(this, AppController.CONF_APP_UNIQUEID);
		// An empty stored value counts as missing, so a blank setting is replaced with a new
		// random UUID, which is saved before being returned so that later calls get the same
		// value.
		if (uniqueID == null || uniqueID.length() == 0) {
			uniqueID = UUID.randomUUID().toString();
			AppController.getInstance().set(this, AppController.CONF_APP_UNIQUEID, uniqueID);
		}
		return uniqueID;
	}

	/**
	 * 网络类型：0 无网络，1 WIFI，2 其他
	 */
	public int getNetworkType() {
		return NetworkProber.getNetworkType(this);
	}

	public void setUpgradeProgress(int progress) {
		this.upgradeProgress = progress;
	}
}
