/*
 * Starts the data refresh service at boot, but only when the "messageReminding" preference is
 * true.
 */
package com.fenrivo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenrivo.inc.ServiceUtil;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean isMessageReminding = AppController.getInstance().getSP(context).getBoolean("messageReminding", false); 
		if (isMessageReminding) {
			ServiceUtil.startRefreshDataService(context);
		}	
	}
}
