/*
 * Shows another user's profile, named by a "uid" extra: nickname, counts, group and avatar, with
 * buttons to list that user's threads or send a private message. setViews, run through the base
 * class, shows a wait dialog and fetches the profile XML. The download callback parses it, fills
 * the views and closes the dialog, or writes a failure text into the dialog and closes it after a
 * short delay. The loadSuccess flag, read by both click listeners, keeps them inactive until a
 * profile loads. asyncTaskCancel stops both the download and the avatar loader.
 */
package com.fenrivo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenrivo.activity.ContentActivity;
import com.fenrivo.app.R;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.UserInfoData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.image.ImageLoader;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.views.BasicOptions;
import com.fenrivo.views.RoundedCornerImageView;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

public class His91town extends ContentActivity{ 

	private String uid;
	private RoundedCornerImageView avatar;
	private TextView nickname;
	private TextView mi;
	private TextView flower;
	private TextView group;   
	private TextView pmButton;  
	private BasicOptions hisThreads;   
	private String email;
	
	private ImageLoader loadImage;
	private UserInfoData userInfo;
	/**
	 * True only after a success result with a parsed user record.
	 */
	private boolean loadSuccess;
	private GETDownload download;
	/**
	 * Server message from the last parse, or a fixed parse-error text; refreshFailure(1) shows it
	 * in the wait dialog.
	 */
	private String refreshResultMessage; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.his91town);  
		Log.i("main", ">>> onCreate His91town");
		init();
		findViews(); 
		thread.start();  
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
	
	protected void getData(){
		super.getData();  
		// uid is read during the background load, before setViews builds the request from it; a
		// missing extras bundle throws.
		uid = getIntent().getExtras().getString("uid"); 
	}
	
	protected void findViews(){
		super.findViews();
		avatar = (RoundedCornerImageView)findViewById(R.id.his_avatar);
		nickname = (TextView)findViewById(R.id.his_nickname);
		mi = (TextView)findViewById(R.id.his_mi);
		flower = (TextView)findViewById(R.id.his_flower);
		group = (TextView)findViewById(R.id.his_group);  
		pmButton = (TextView)findViewById(R.id.his_pm_post);
		hisThreads = (BasicOptions)findViewById(R.id.his_thread);
	}
	
	protected void setViews(){    
		super.setViews();  
		titlebar.setTitleText(R.string.his_personal_center);
		// Padding of the right-hand count badge: 18dp left and right, 2dp top and bottom.
		int paddingLeftAndRight = DensityUtil.dip2px(this, 18);
		int paddingTopAndBottom = DensityUtil.dip2px(this, 2);
		hisThreads.setLeftText(R.string.his_thread);
		hisThreads.setRightIcon(R.drawable.arrow, R.drawable.arrow_2);
		hisThreads.setRightTextColor(0xffffffff); 
		hisThreads.setRightTextBackground(R.drawable.background_options_right_text, 
				paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);
		hisThreads.setBackground(R.drawable.background_options, R.drawable.background_options_down);

		// The request starts only after the options row is styled, so a fast reply finds the badge
		// ready for its count.
		refreshUserData();
	}
	
	protected void setListeners(){
		super.setListeners();
		hisThreads.setOnClickListener(hisThreadsListener);
		pmButton.setOnClickListener(pmButtonOnClickListener);
	} 
	 
	protected void asyncTaskCancel(){
		if(download != null && !download.isCancelled()){
			download.downLoadCancel();
			download.cancel(false);
			download = null;
		}
		// Clearing both fields lets a second call do nothing.
		if(loadImage != null){
			loadImage.cancel();
			loadImage = null;
		}
	}

	private void setUserInfo(){
		nickname.setText(userInfo.getNickname());
		mi.setText(String.valueOf(userInfo.getMi())); 
		flower.setText(String.valueOf(userInfo.getFlowers()));
		group.setText(userInfo.getGroup()); 
		hisThreads.setRightText(String.valueOf(userInfo.getMyThreadCount())); 

		// Before layout the avatar width can be 0, so 80dp is used as the size of the square the
		// image is cut to.
		int size = avatar.getWidth();
		if (size < 1) size = DensityUtil.dip2px(this, 80);
		// A new loader per refresh, held in loadImage so asyncTaskCancel can stop it.
		loadImage = new ImageLoader(); 
		loadImage.setImgOutSize(size, size);
		loadImage.setNeedToCut(true);
		loadImage.addTask(userInfo.getAvatar(), avatar);
		loadImage.doTask(); 
	} 
	
	private void refreshUserData(){ 
		callWaitAlertDialog(R.string.alert_dialog_loading);  
		String url = urls.getMyInfoUrl(uid, false);  
		download = new GETDownload(His91town.this);
		download.execute(url);		
		download.setOnDownloadListener(new GETDownload.OnDownloadListener(){ 
			@Override
			public void onComplete(List<Object> listObject) { 
				if(listObject != null){
					String result = (String)listObject.get(0);
					// A null or empty body is reported as a network failure (type 0), not a server
					// message.
					if(result == null || result.length() < 1){
						refreshFailure(0);
						return;
					}
					
					// Reset before parsing so an exception leaves both listeners inactive.
					loadSuccess = false;
					try {
						// The result header decides success; the user record is then parsed from
						// the same XML.
						ResultData resultData = PullXmlService.getResultInfo(result);
						loadSuccess = resultData.isResultSuccess();
						refreshResultMessage = resultData.getMessage();	
						if(loadSuccess){
							userInfo = new UserInfoData();
							userInfo = UserInfoData.getMyInfo(result); 
							if(email != null){
								userInfo.setEmail(email);
							}
						}
					} catch (Exception e) { 
						e.printStackTrace();
						loadSuccess = false;
						refreshResultMessage = "反馈用户数据解析异常！";	
						Log.e("main", "刷新用户信息反馈XML数据解析异常：");
					} 
					// Success needs both a success result and a parsed user record; without the
					// record both buttons stay inactive.
					if(loadSuccess && userInfo != null) refreshSuccess();
					else { loadSuccess = false; refreshFailure(1); }
				} else {
					// 无网络或请求失败
					refreshFailure(0);
				}
			}
		});
	}

	private void refreshSuccess(){ 
		setUserInfo();
		alertDialog.cancel(); 
	}

	/**
	 * Type 0 shows the generic failure text and type 1 the server's message; any other value
	 * leaves the dialog text unchanged. Each then closes the dialog after a delay.
	 */
	private void refreshFailure(int type){  
		switch(type){
		case 0: waitMessage.setText(R.string.alert_dialog_failure); break;
		case 1: waitMessage.setText(refreshResultMessage);break;
		}
		onRefreshComplete();
	}

	private void onRefreshComplete(){
		// Waiting Constant.DELAY_TIME_SHORT before closing keeps the failure text readable in the
		// dialog.
		new Handler().postDelayed(new Runnable(){
			public void run(){
				alertDialog.cancel();  
			}
		}, Constant.DELAY_TIME_SHORT);
	} 

	/**
	 * Opens HisThreads with the loaded user's nickname and uid as extras; taps before a successful
	 * load are ignored.
	 */
	private View.OnClickListener hisThreadsListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {  
			if(loadSuccess){
				Intent intent = new Intent(His91town.this, HisThreads.class);       
				Bundle bundle = new Bundle();
				bundle.putString("nickname", userInfo.getNickname());
				bundle.putString("uid", userInfo.getUid());
				intent.putExtras(bundle);
				His91town.this.startActivity(intent); 
				overridePendingTransition(R.anim.child_open, R.anim.fade_out);
			}
		} 
	};  

	/**
	 * Opens MyPmDialog for this user with avatar, nickname and uid as extras; ignored until a load
	 * succeeds.
	 */
	private View.OnClickListener pmButtonOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {  
			if(loadSuccess){
				Intent pm = new Intent(His91town.this, MyPmDialog.class);       
				Bundle bundle = new Bundle();
				bundle.putString("andAvatar", userInfo.getAvatar());
				bundle.putString("nickname", userInfo.getNickname()); 
				bundle.putString("andUid", userInfo.getUid());
				pm.putExtras(bundle);
				His91town.this.startActivity(pm);
				overridePendingTransition(R.anim.child_open, R.anim.fade_out);
			}
		} 
	}; 
	
}
