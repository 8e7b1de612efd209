/*
 * Shows the signed-in user's profile page: nickname, counters, group, avatar, and badges for new
 * private messages and reminders, with rows that open the message, reminder, thread and favourites
 * screens. init finds the account in the local database or builds it from shared preferences, and
 * sends a user who is not logged in to Login. setViews first fills the page from that stored
 * record. Each onResume then downloads fresh profile data, saves it and redraws through
 * setUserInfo(false), whose background check reports new items back through myHandler into
 * setNewIcon. pmAction and remindAction, set by setNewIcon, go as the "action" extra to the
 * screens opened from the badge rows.
 */
package com.fenrivo.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.UserInfoData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.Util;
import com.fenrivo.image.ImageLoader;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.AsyncNewPmRemindController;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.views.BasicOptions;
import com.fenrivo.views.RoundedCornerImageView;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

public class My91town extends BasicActivity {

	/**
	 * Bundle keys read by myHandler; a missing key reads as false, which clears the matching
	 * badge.
	 */
	public static final String HAS_NEW_REMIND = "newRemind";
	public static final String HAS_NEW_PM = "newPm";
	
	/**
	 * Current account record; init leaves it non-null when it returns normally, and a successful
	 * refresh replaces it.
	 */
	private UserInfoData userInfo;
	private String uid;
	private String email;
	/**
	 * These local values are copied from the stored record in init and written back onto each
	 * refreshed record in refreshSuccess, so a server refresh does not replace them.
	 */
	private boolean savePwd;
	private String password;
	private String loginDate;
	
	private RoundedCornerImageView avatar;
	private TextView nickname;
	private TextView mi;
	private TextView flower;
	private TextView myGroup;
	private BasicOptions remind, pm, myThread, fav;
	
	
	/**
	 * 1 when the matching badge shows new items, else 0; set only by setNewIcon and passed as the
	 * "action" extra. MyPm treats 1 as its ACTION_DEL, so it skips its cached list and refreshes
	 * at once.
	 */
	private int pmAction;
	private int remindAction;
	
	private GETDownload download;
	
	private String refreshResultMessage;
	
	private ImageLoader loadImage;
	
	
	/**
	 * Receives results from the AsyncNewPmRemindController started in setUserInfo(false), which is
	 * given this handler, and redraws both badges.
	 */
	private Handler myHandler = new Handler(){
		public void handleMessage(Message msg){
			Bundle b = msg.getData();
			boolean newRemind = b.getBoolean(HAS_NEW_REMIND);
			boolean newPm = b.getBoolean(HAS_NEW_PM);
			setNewIcon(newPm, newRemind);
			super.handleMessage(msg);
		}
	};
	
	private View.OnClickListener myThreadListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Stops the profile download and the avatar load before leaving; the favourites
			// listener below does not do this.
			asyncTaskCancel();
			Intent intent = new Intent(My91town.this, MyThreads.class);
			startActivity(intent);
			overridePendingTransition(R.anim.child_open, R.anim.fade_out);
		}
	};
	
	
	private View.OnClickListener onFavClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(My91town.this, MyFav.class);
			startActivity(intent);
			overridePendingTransition(R.anim.child_open, R.anim.fade_out);
		}
	};
	
	private View.OnClickListener pmOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			asyncTaskCancel();
			Bundle b = new Bundle();
			b.putInt("action", pmAction);
			Intent intent = new Intent(My91town.this, MyPm.class);
			intent.putExtras(b);
			startActivity(intent);
			overridePendingTransition(R.anim.child_open, R.anim.fade_out);
		}
	};
	
	private View.OnClickListener remindOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			asyncTaskCancel();
			Bundle b = new Bundle();
			b.putInt("action", remindAction);
			Intent intent = new Intent(My91town.this, MyRemind.class);
			intent.putExtras(b);
			startActivity(intent);
			overridePendingTransition(R.anim.child_open, R.anim.fade_out);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my91town);
		init();
		findViews();
		createUI();
		thread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UMCount.setUMCountCode(this, UMCount.TYPE_RESUME);
		refreshUserData();
	}

	@Override
	public void onPause() {
		super.onPause();
		UMCount.setUMCountCode(this, UMCount.TYPE_PAUSE);
	}

	@Override
	protected void init() {
		super.init();
		
		isSetBottomBar = true;
		
		pmAction = 0;
		remindAction = 0;
		
		// Both default to the empty string when absent; uid keys the database lookup, and email is
		// reapplied to every refreshed record.
		uid = AppController.getInstance().getSP(this).getString("uid", "");
		email = AppController.getInstance().getSP(this).getString("email", "");
		
		userInfo = dbUtil.getUserInfo(uid);
		
		// With no stored record, a user who is not logged in goes to Login and this activity
		// finishes. Otherwise a record is built from shared preferences (savePwd defaults to true)
		// and saved, so the next start finds it in the database.
		if(userInfo == null){
			if(!AppController.getInstance().isLogged(this)){
				Intent intent = new Intent(My91town.this, Login.class);
				startActivity(intent);
				overridePendingTransition(R.anim.child_open, R.anim.fade_out);
				finish();
				return ;
			}
			
			String pwd = AppController.getInstance().getSP(this).getString("pwd", "");
			userInfo = new UserInfoData();
			userInfo.setLoginDate(String.valueOf(Util.getTimestamp()));
			userInfo.setEmail(email);
			userInfo.setLoginType(UserInfoData.LOGIN_TYPE_91TOWN);
			userInfo.setUsername(AppController.getInstance().getSP(this).getString("userName", ""));
			userInfo.setUid(uid);
			userInfo.setNickname(AppController.getInstance().getSP(this).getString("nickName", ""));
			userInfo.setPassword(pwd);
			userInfo.setSavePwd(AppController.getInstance().getSP(this).getBoolean("savePwd", true));
			dbUtil.updateOrInsertAccount(userInfo);
		}
		
		savePwd = userInfo.isSavePwd();
		password = userInfo.getPassword();
		loginDate = userInfo.getLoginDate();
	}

	@Override
	protected void findViews() {
		super.findViews();

		avatar = (RoundedCornerImageView) findViewById(R.id.my_avatar);
		nickname = (TextView) findViewById(R.id.my_nickname);
		mi = (TextView) findViewById(R.id.my_mi);
		flower = (TextView) findViewById(R.id.my_flower);
		myGroup = (TextView) findViewById(R.id.my_group);
		remind = (BasicOptions) findViewById(R.id.my_remind);
		pm = (BasicOptions) findViewById(R.id.my_pm);
		myThread = (BasicOptions) findViewById(R.id.my_thread);
		fav = (BasicOptions) findViewById(R.id.my_fav);
	}

	@Override
	protected void setViews() {
		// Padding for the counter chips on the thread and favourites rows, 18dp sideways and 2dp
		// vertically, converted to pixels for this screen density.
		int paddingLeftAndRight = DensityUtil.dip2px(this, 18);
		int paddingTopAndBottom = DensityUtil.dip2px(this, 2);
		
		titlebar.setTitleText(R.string.my_title);
		tabBar.setActive(3);
		
		remind.setLeftIcon(R.drawable.remind);
		remind.setLeftText(R.string.my_remind);
		remind.setRightIcon(R.drawable.arrow, R.drawable.arrow_2);
		
		remind.setBackground(R.drawable.background_options_top, R.drawable.background_options_top_down);
		
		
		pm.setLeftIcon(R.drawable.sms);
		pm.setLeftText(R.string.my_pm);
		pm.setRightIcon(R.drawable.arrow, R.drawable.arrow_2);
		
		pm.setBackground(R.drawable.background_options_bottom, R.drawable.background_options_bottom_down);
		
		
		myThread.setLeftText(R.string.my_thread);
		myThread.setRightIcon(R.drawable.arrow, R.drawable.arrow_2);
		myThread.setRightTextColor(Color.WHITE);
		myThread.setRightTextBackground(R.drawable.background_options_right_text, paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);
		
		myThread.setBackground(R.drawable.background_options_top, R.drawable.background_options_top_down);
		
		
		
		fav.setLeftText(R.string.my_favorites);
		fav.setRightIcon(R.drawable.arrow, R.drawable.arrow_2);
		fav.setRightTextColor(Color.WHITE);
		fav.setRightTextBackground(R.drawable.background_options_right_text, paddingLeftAndRight, paddingTopAndBottom, paddingLeftAndRight, paddingTopAndBottom);
		
		fav.setBackground(R.drawable.background_options_bottom, R.drawable.background_options_bottom_down);
		
		// Fills the page from the stored record only, with no network request, before
		// super.setViews runs.
		setUserInfo(true);
		
		super.setViews();
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		
		myThread.setOnClickListener(myThreadListener);
		fav.setOnClickListener(onFavClickListener);
		pm.setOnClickListener(pmOnClickListener);
		remind.setOnClickListener(remindOnClickListener);
		
	}
	
	@Override
	protected void asyncTaskCancel() {
		// A task that is already cancelled stays referenced. Only a live one is stopped through
		// its own downLoadCancel and cancel(false), and then dropped.
		if(download != null){
			if(!download.isCancelled()){
				download.downLoadCancel();
				download.cancel(false);
				download = null;
			}
		}
		
		if(loadImage != null){
			loadImage.cancel();
			loadImage = null;
		}
		super.asyncTaskCancel();
	}
	
	/**
	 * Counts how many of the two kinds have news, so remindCount is 0, 1 or 2. Example: newPm true
	 * and newRemind false give a count of 1, pmAction 1, a "new" bubble on the pm row only, and
	 * the tab-bar news flag on. A null bubble text clears the bubble.
	 */
	private void setNewIcon(boolean newPm, boolean newRemind){
		int remindCount = 0;
		if(newPm){
			remindCount += 1;
			pmAction = 1;
			pm.setBubbleText(getString(R.string.my_new));
		}else{
			pmAction = 0;
			pm.setBubbleText(null);
		}
		
		if(newRemind){
			remindCount += 1;
			remindAction = 1;
			remind.setBubbleText(getString(R.string.my_new));
		}else{
			remindAction = 0;
			remind.setBubbleText(null);
		}
		
		AppController.getInstance().putValue(this, "remindCount", remindCount);
		
		if(remindCount > 0){
			tabBar.setMyHasNews(true);
		}else{
			tabBar.setMyHasNews(false);
		}
	}
	
	/**
	 * isCache true shows the counts stored in userInfo at once. false starts a background check
	 * whose answer reaches setNewIcon through myHandler, so the current badges stay until then.
	 * The other fields and the avatar are redrawn in both cases; a null userInfo leaves the page
	 * as it is.
	 */
	private void setUserInfo(boolean isCache){
		if(userInfo != null){
			nickname.setText(userInfo.getNickname());
			if(isCache){
				boolean newPm = false;
				boolean newRemind = false;
				if(userInfo.getNewPmCount()>0){
					newPm = true;
					
				}
				if(userInfo.getNewRemindCount()>0){
					newRemind = true;
				}
				setNewIcon(newPm, newRemind);
			}else{
				AsyncNewPmRemindController asyncTask = new AsyncNewPmRemindController(this, myHandler);
				asyncTask.execute(userInfo);
			}
			
			mi.setText(String.valueOf(userInfo.getMi()));
			flower.setText(String.valueOf(userInfo.getFlowers()));
			myGroup.setText(userInfo.getGroup());
			myThread.setRightText(String.valueOf(userInfo.getMyThreadCount()));
			fav.setRightText(String.valueOf(userInfo.getFavoriteCount()));
			
			// Before the first layout the view width is 0, so the avatar is requested as an 80dp
			// square, cropped to fit.
			int size = avatar.getWidth();

			if (size < 1) {
				size = DensityUtil.dip2px(this, 80);
			}

			loadImage = new ImageLoader();
			loadImage.setImgOutSize(size, size);
			loadImage.setNeedToCut(true);
			loadImage.addTask(userInfo.getAvatar(), avatar);
			loadImage.doTask();
		}
	}
	
	// Refresh Functions
		private void refreshUserData() {
			// Runs on every onResume. If listObject is null, nothing else happens and
			// onRefreshComplete is not called. An earlier download still pending is cancelled,
			// so only the latest one answers.
			String url = urls.getMyInfoUrl(uid, true);
			if (download != null) download.cancel(false);
			download = new GETDownload(this);
			download.execute(url);
			download.setOnDownloadListener(new GETDownload.OnDownloadListener(){
				@Override
				public void onComplete(List<Object> listObject) {
					if (listObject != null) {
						// Only the first element is read, as the raw XML text of the reply.
						String result = (String) listObject.get(0);
						boolean success = false;
						// A null or empty reply is failure type 0. A reply that fails to parse,
						// reports failure, or yields no record is type 1.
						if (result != null && result.length() >= 1) {
							try {
								ResultData resultData = PullXmlService.getResultInfo(result);
								success = resultData.isResultSuccess();
								refreshResultMessage = resultData.getMessage();

								if (success) {
									userInfo = new UserInfoData();
									userInfo = UserInfoData.getMyInfo(result);

									// The email read in init overrides whatever the reply carries.
									if (email != null) {
										userInfo.setEmail(email);
									}
								}
							} catch (Exception e) {
								success = false;
								e.printStackTrace();
								refreshResultMessage = "刷新用户信息反馈XML数据解析异常:";
								Log.e("main", refreshResultMessage);
							}

							if (success && userInfo != null) {
								refreshSuccess();
							} else {
								refreshFailure(1);
							}
						} else {
							refreshFailure(0);
						}
					}
				}
				
			});
		}
		
		
		private void refreshSuccess() {
			// Unlike setNewIcon, this sums the raw counts: 3 new messages and 2 reminders store 5
			// under "remindCount". The background check started by setUserInfo(false) later calls
			// setNewIcon, which overwrites it with 0, 1 or 2.
			int remindCount = userInfo.getNewPmCount() + userInfo.getNewRemindCount();
			// Restores the local fields captured in init before saving, because the record was
			// rebuilt from the reply.
			userInfo.setSavePwd(savePwd);
			userInfo.setPassword(password);
			userInfo.setLoginDate(loginDate);
			// A failed database write is only logged; the page is still updated.
			if (!dbUtil.updateOrInsertAccount(userInfo)) {
				Log.e("main", "account数据更新/插入库失败");
			}
			AppController.getInstance().putValue(My91town.this, "remindCount", remindCount);
			// Stores the refreshed email and nickname through AppController as the logged-in
			// details.
			AppController.getInstance().putLoggedInfo(My91town.this, userInfo.getEmail(), userInfo.getNickname());
			if (remindCount > 0) {
				tabBar.setMyHasNews(true);
			}else{
				tabBar.setMyHasNews(false);
			}
			setUserInfo(false);
			onRefreshComplete();
		}
		
		/**
		 * Type 0 is an empty reply and type 1 is a parse or server failure; neither case does more
		 * than end the refresh.
		 */
		private void refreshFailure(int type) {
			switch (type) {
			case 0:
				
				break;
			case 1:
				
				break;
			}
			onRefreshComplete();
		}
		
		/**
		 * Common end point of both refresh outcomes; its body is empty.
		 */
		private void onRefreshComplete() {
		}

}
