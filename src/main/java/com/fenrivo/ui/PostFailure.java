/*
 * Reports a failed post with the message from the extras, as a dialog shown over an activity that
 * has no layout of its own. Re-posting opens Post with the same bundle, remapping action 1 to 7
 * and 2 to 8 and leaving other values as they are. Cancel deletes the saved write record given by
 * wid. Each choice, and dismissing the dialog, ends this screen.
 */
package com.fenrivo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.db.DBUtil;
import com.fenrivo.inc.UMCount;

public class PostFailure extends Activity {
	
	private DBUtil dbUtil;
	private Bundle bundle;
	
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		dbUtil = new DBUtil(this, AppController.getInstance().getDataName());
		
		bundle = getIntent().getExtras();
		msg = bundle.getString("msg");
		
		callIsEditPost();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		UMCount.setUMCountCode(PostFailure.this, UMCount.TYPE_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		UMCount.setUMCountCode(PostFailure.this, UMCount.TYPE_PAUSE);
	}
	
	private void callIsEditPost() {
		new AlertDialog.Builder(this).setTitle(R.string.post_failure_title)
				.setMessage(msg).setPositiveButton(R.string.post_re_post,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The bundle is changed in place, so Post receives every original
								// extra, with only action replaced.
								int action = bundle.getInt("action");

								switch (action) {
									case 1:
										bundle.putInt("action", 7);
										break;
									case 2:
										bundle.putInt("action", 8);
										break;
									default:
										break;
								}

								Intent intent = new Intent(PostFailure.this, Post.class);
								intent.putExtras(bundle);
								startActivity(intent);
								overridePendingTransition(R.anim.child_open,R.anim.fade_out);

								finish();
							}
						}).setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the cancel button deletes the record; dismissing the dialog
								// with back or an outside touch keeps it.
								dbUtil.delWriteThreadDone(bundle.getInt("wid"));

								finish();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// BACK or a touch outside closes this screen with the dialog.
								finish();
							}
						}).show();
	}
}
