/*
 * Turns incoming broadcasts into screens, choosing by the int "broadcastId" extra and ignoring
 * intents that carry no extras. For 11000 it opens Install after Constant.DELAY_TIME, and for
 * 11001 it opens PostFailure at once. Both screens receive the whole incoming extras bundle.
 * onReceive saves the context and extras in fields, which openInstall reads later when the delayed
 * Runnable runs.
 */
package com.fenrivo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenrivo.inc.Constant;
import com.fenrivo.ui.Install;
import com.fenrivo.ui.PostFailure;

public class MyReceiver extends BroadcastReceiver
{
    private Context context;
    private Bundle exts;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		this.context = context;
		exts = intent.getExtras();
		if (exts != null)
		{
			// getInt returns 0 when the key is absent, so such an intent falls through to default
			// and nothing opens.
			int broadcastId = exts.getInt("broadcastId");
			switch (broadcastId)
			{
				case 11000: //升级：延时打开安装界面
					// new Handler() binds to the Looper of the thread running onReceive, and the
					// Runnable runs there once the delay has passed.
					new Handler().postDelayed(new Runnable()
					{
						public void run()
						{
							openInstall();
						}
					}, Constant.DELAY_TIME);
					break;
				case 11001: //发帖失败提示
					Intent postFailureIntent = new Intent(context, PostFailure.class);
					postFailureIntent.putExtras(exts);
					// A receiver's Context is not an Activity, so startActivity from it needs
					// FLAG_ACTIVITY_NEW_TASK.
					postFailureIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(postFailureIntent);
					break;
				default:break;
			}
		}
	}
	
	private void openInstall()
	{
		Intent installIntent = new Intent(context, Install.class);
		installIntent.putExtras(exts);
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(installIntent);
	}
}
