package com.fenrivo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.app.R;
import com.fenrivo.common.Util;
import com.fenrivo.inc.UMCount;
import com.fenrivo.views.BasicTitleBar;

public class AboutUs extends BasicActivity {
	/**
	 * Bound in findViews; setViews and setListeners depend on these being non-null.
	 */
	private TextView phone,www,weibo,copyright;
	private String copyrightText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		
		init();
		findViews();
		
		// Started only after findViews, because setViews and setListeners use the views found
		// there.
		thread.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the TYPE_PAUSE call in onPause so that each visible period is counted once.
		UMCount.setUMCountCode(this, UMCount.TYPE_RESUME);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		UMCount.setUMCountCode(this, UMCount.TYPE_PAUSE);
	}
	
	@Override
	protected void onBackKeyDown() {
        back();
	}

	@Override
	protected void getData() {
		String year=Util.getFormatDate("yyyy");
		// String.replace swaps every occurrence of each placeholder, so the template may contain
		// {year} or {versionName} more than once.
		copyrightText=(String)getText(R.string.about_us_copyright);
		copyrightText=copyrightText.replace("{versionName}",Util.getAppVersionName(this));
		copyrightText=copyrightText.replace("{year}",year);
	}

	@Override
	protected void findViews() {
		super.findViews();
		phone=(TextView)findViewById(R.id.about_us_phone);
		www=(TextView)findViewById(R.id.about_us_www);
		weibo=(TextView)findViewById(R.id.about_us_weibo);
		copyright=(TextView)findViewById(R.id.about_us_copyright);
	}
	
	@Override
	protected void setViews() {
		titlebar.setTitleText(R.string.setup_about_us);
		titlebar.setBackButton();
		copyright.setText(copyrightText);
	}

	@Override
	protected void setListeners() {
		titlebar.setOnLeftButtonClickListener(goBackOnClickListener);
		phone.setOnClickListener(phoneOnClickListener);
		www.setOnClickListener(wwwOnClickListener);
		weibo.setOnClickListener(weiboOnClickListener);
	}
	
	private View.OnClickListener phoneOnClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A confirmation dialog comes first because ACTION_CALL places the call directly
			// instead of opening the dialer.
			new AlertDialog.Builder(AboutUs.this)
			.setTitle(R.string.alert_dialog_title)
			.setMessage(R.string.alert_dialog_call_phone)
	        .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	Intent intent=new Intent();
	            	intent.setAction(Intent.ACTION_CALL);
	            	intent.setData(Uri.parse("tel:5550100"));
	            	startActivity(intent);
	            }
	        }).setNegativeButton(R.string.button_cancel, null).show();
		}
	};
	
	private View.OnClickListener wwwOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			goToUrl("http://www.sample-site.example");
		}
	};
	
	private View.OnClickListener weiboOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			goToUrl("http://t.sina.com.cn/sampleaccount");
		}
	};
	
	/**
	 * ACTION_VIEW lets the system choose the app that handles the link.
	 */
	private void goToUrl(String url){
		Uri uri=Uri.parse(url);
		Intent intent= new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);
	}
	
	/**
	 * The title bar back button does the same thing as the hardware back key.
	 */
	private BasicTitleBar.OnLeftButtonClickListener goBackOnClickListener=new BasicTitleBar.OnLeftButtonClickListener(){
		
		@Override
		public void onClick() {
			back();
		}
	};
}
