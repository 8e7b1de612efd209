// 外部 SDK 的替身（stand-in）：友盟自动更新 SDK（com.umeng.update.UmengUpdateAgent）不在本工程中，
// 这里只提供程序调用到的成员，全部为空操作。程序自己的升级流程（EndService → IsUpgrade → UpgradeService）不受影响。
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void update(Context context) {
	}
}
