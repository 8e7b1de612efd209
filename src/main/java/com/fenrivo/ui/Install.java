/*
 * Opens the downloaded package at the upgrade path in the system package installer, with no screen
 * of its own. Started without extras, it installs at once. With a broadcastId extra of 11000, it
 * first shows a dialog: success offers install or cancel, failure only closes. Other ids show
 * nothing and leave the activity open.
 */
package com.fenrivo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.inc.UMCount;

import java.io.File;

public class Install extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		
		if(bundle == null) {
			install();
		} else {
			int id = bundle.getInt("broadcastId");
			// Missing extras read as 0 and false, so a bundle without these keys reaches neither
			// dialog.
			boolean upgradeState = bundle.getBoolean("upgradeState");
			
			if(id == 11000) {
				if(upgradeState) {
					callIsInstallApp();
				} else {
					callUpgradeFailure();
				}
			}	
		}
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
    	
    	UMCount.setUMCountCode(this, UMCount.TYPE_RESUME);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	UMCount.setUMCountCode(this, UMCount.TYPE_PAUSE);
    }
	
	private void callIsInstallApp() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.alert_dialog_title)
		.setMessage(R.string.setup_upgrade_download_done)
		.setPositiveButton(R.string.setup_upgrade_install, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	install();
            }
        })
        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finish();
            }
        })
        .show();
	}
	
	private void callUpgradeFailure() {
		new AlertDialog.Builder(this)
        .setTitle(R.string.alert_dialog_title)
        .setMessage(R.string.setup_upgrade_download_failure)
        .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	finish();
            }
        })
        .show();
	}
	
	private void cancelNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		// Removes the notification posted under id 8889 before installing.
		notificationManager.cancel(8889);
		
		finish();
	}
	
	private void install() {
		cancelNotification();
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The Android package MIME type on a file URI sends the system installer to the file,
		// whatever it holds.
		intent.setDataAndType(Uri.fromFile(new File(AppController.getInstance().getUpgradeFilePath())),
				"application/vnd.android.package-archive");
		
		startActivity(intent);
		
		// finish was already called in cancelNotification; calling it again after startActivity
		// leaves the activity closed either way.
		finish();
	}
}
