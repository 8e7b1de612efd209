/*
 * Shows a full-screen guide page whose background and tap behaviour come from the launching
 * intent's extras, bgResid and type. With type 1 (TYPE_DEFAULT), a tap anywhere closes the page
 * with a custom transition.
 */
package com.fenrivo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenrivo.app.R;

public class BeginnersGuide extends Activity {
	private RelativeLayout body;
	private int bgResid;
	private int type;
	public final static int TYPE_BUTTON=2;
	public final static int TYPE_DEFAULT=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.beginners_guide);
		
		init();
		findViews();
		createUI();
		setListeners();
		start();
	}
	
	private void init(){
		// Needs the launching intent to carry extras; a missing key reads as 0.
		Bundle bundle=this.getIntent().getExtras();
		bgResid=bundle.getInt("bgResid");
		type=bundle.getInt("type");
	}
	
	private void findViews(){
		body=(RelativeLayout)findViewById(R.id.body);
	}
	
	private void createUI(){
		body.setBackgroundResource(bgResid);
	}
	
	private void setListeners(){
		// Only type 1 makes the page close on tap; TYPE_BUTTON or any other value leaves the
		// background without a listener.
		switch(type){
		case 1:
			body.setOnClickListener(bgOnClickListener);
			break;
		}
	}
	
	private void start(){
	}
	
	private View.OnClickListener bgOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			finish();
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
		}
	};

}
