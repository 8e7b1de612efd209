/*
 * For broadcastId 11000 only, starts Install in a new task with a fresh bundle that holds just
 * broadcastId and upgradeState. Null extras and any other id do nothing.
 */
package com.fenrivo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenrivo.ui.Install;

public class UpgradeReceiver extends BroadcastReceiver
{
	@Override	
	public void onReceive(Context context, Intent intent)
	{
		Bundle exts = intent.getExtras();
		if (exts != null)
		{
			int id = exts.getInt("broadcastId");
			// getBoolean returns false when "upgradeState" is missing, so Install then receives
			// false.
			boolean downloadState = exts.getBoolean("upgradeState");
			if (id == 11000)
			{
				Intent installIntent = new Intent(context, Install.class);
				Bundle bundle = new Bundle();
				bundle.putInt("broadcastId", id);
				bundle.putBoolean("upgradeState", downloadState);
				installIntent.putExtras(bundle);
				installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(installIntent);	
			}
		}
	}
}
