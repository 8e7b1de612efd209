/*
 * Asks whether to download an upgrade, using the text in the "message" extra. Confirming starts
 * UpgradeService, shows a toast and closes with a fade, while cancelling just closes. The
 * launching intent must carry extras, because getData reads from the bundle without a null check.
 */
package com.fenrivo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenrivo.app.R;
import com.fenrivo.common.Util;
import com.fenrivo.service.UpgradeService;

public class IsUpgrade extends Activity {

	private String message;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getData();
		
		callAlertDialog();
	}
	
	private void getData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		message = bundle.getString("message");
	}
	
	private void callAlertDialog() {
		String text = getString(R.string.upgrade_yes_text);
		
		// The caller's message goes on its own line under the fixed upgrade prompt.
		if(text != null)
			text = text + "\n" + message;
		
		new AlertDialog.Builder(this)
        .setTitle(R.string.alert_dialog_title)
        .setMessage(text)
        .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Intent intent = new Intent(IsUpgrade.this, UpgradeService.class);
        		// The download runs in UpgradeService, so this activity can close at once without
        		// stopping it.
        		startService(intent);
        		
        		Util.callToast(IsUpgrade.this, R.string.setup_upgrade_service);
            	back();
            }
        })
        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	back();
            }
        })
        .show();
	}
	
	private void back() {
		finish();
		// Called after finish so the fade replaces the default closing animation.
		overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
	}
}
