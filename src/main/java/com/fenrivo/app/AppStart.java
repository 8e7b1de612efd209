/*
 * Splash screen that records device and version settings, restores login state and then routes the
 * user onward after a short delay. init() fills the shared AppController with screen metrics,
 * version code and paths, and builds dbUtil. getData() reads launch extras, the saved launch
 * counter and stored login tokens. setViews() relies on those fields: with a network connection it
 * bumps the counter and opens the next page, otherwise it asks the user first. openNextPage()
 * picks the guide, an upgrade reset, a notification target or Home.
 */
package com.fenrivo.app;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.bean.WeiboData;
import com.fenrivo.common.URLs;
import com.fenrivo.common.Util;
import com.fenrivo.db.DBUtil;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.FileUtil;
import com.fenrivo.inc.NetworkProber;
import com.fenrivo.inc.UMCount;
import com.fenrivo.service.RefreshDataService;
import com.fenrivo.ui.Help;
import com.fenrivo.ui.Home;
import com.fenrivo.ui.My91town;
import com.fenrivo.ui.ThreadContent;
import com.umeng.analytics.MobclickAgent;

public class AppStart extends BasicActivity {
	TextView version;// 版本号
	private String activity;
	private int threadId;
	private int newPmCount;
	private int networkType;// 网络类型
	/**
	 * Launch counter kept in shared preferences under "count": getData reads it, setViews
	 * increments it and onPause writes it back, so 0 means no launch with a network connection has
	 * happened yet.
	 */
	private int count;// 计数
	private String imgCacheDir;
	/**
	 * Set only when count was below 1, which selects the database setup path in setViews.
	 */
	private boolean first = false;
	private WeiboData weiboData;
	private String uid;
	/**
	 * Chooses Help instead of Home in goToNewFeatures.
	 */
	private boolean isShowBeginnersGuide = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		MobclickAgent.updateOnlineConfig(this);
		// init must run before the views and data steps because it creates dbUtil and reads uid,
		// both used by getData and setViews.
		init();
		findViews();
		thread.start();
	}

	@Override
	protected void init() {
		appContext = (AppContext) getApplication();
		urls = new URLs(false);
		dbUtil = new DBUtil(AppStart.this, AppController.getInstance()
				.getDataName());
		// This code is stored as the new version and later compared with the recorded pre-upgrade
		// code in openNextPage.
		int versionCode = appContext.getPackageInfo().versionCode;// 新版本
		// 标记应用状态为进行中
		AppController.getInstance().putAppStatus(this,
				1);
		AppController.getInstance().initNewVersion(this, versionCode);
		AppController.getInstance().initSdDefaultPath();
		AppController.getInstance().initMatchParent();
		AppController.getInstance().set5dip(this);
		AppController.getInstance().set10dip(this);
		uid = AppController.getInstance().getSP(this).getString("uid",
				"");
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		float density = metric.density; // 屏幕密度（0.75 / 1.0 / 1.5）
		int densityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 / 240）
		AppController.getInstance().setScreenWidth(this, width);
		AppController.getInstance().setScreenHeight(this, height);
		AppController.getInstance().setScreenDensity(this, density);
		AppController.getInstance().setScreenDensityDPI(this, densityDpi);
		// 状态栏高度：窗口排好之后才量得到
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				// The visible display frame starts below the status bar, so its top edge gives the
				// bar height in pixels.
				Rect frame = new Rect();
				getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				int statusBarHeight = frame.top;
				AppController.getInstance().setStatusBarHeight(AppStart.this, statusBarHeight);
			}
		});
	}

	@Override
	protected void findViews() {
		super.findViews();
		version = (TextView) findViewById(R.id.main_version);
	}

	@Override
	protected void getData() {
		// Extras come from a launch that targets a specific screen; without them the normal path
		// to Home is taken.
		Bundle bundle = this.getIntent().getExtras();// 取得bundle
		if (bundle == null) {
			activity = null;
			newPmCount = 0;
		} else {
			activity = bundle.getString("activity");
			threadId = bundle.getInt("threadId");
			newPmCount = bundle.getInt("newPmCount");
		}
		count = AppController.getInstance().getSP(this).getInt("count",
				0);
		networkType = NetworkProber.getNetworkType(this);// 网络类型
		imgCacheDir = AppController.getInstance().getImgCacheDir();
		String userName = AppController.getInstance().getSP(this)
				.getString("userName", "");
		String email = AppController.getInstance().getSP(this)
				.getString("email", "");
		// A missing email marks the user logged out first, so a stored weibo or QQ token checked
		// below can still switch the state back to logged in.
		if (email == null || email.length() < 1) {
			AppController.getInstance().putLogin(AppStart.this, false);
		}
		weiboData = new WeiboData();
		weiboData = dbUtil.getWeiboInfo(uid);
		// getWeiboInfo may return null, so the tokens are read only when a record exists and uid
		// and userName are both stored.
		if (uid.length() > 0 && userName.length() > 0 && weiboData != null) {
			if (weiboData.getAccessToken_weibo() != null
					&& weiboData.getAccessToken_weibo().length() > 0) {
				// 绑定微博
				AppController.getInstance().putLogin(AppStart.this, true);
			}
			if (weiboData.getAccessToken_qq() != null
					&& weiboData.getAccessToken_qq().length() > 0) {
				AppController.getInstance().putLogin(AppStart.this, true);
			}
		}
	}

	@Override
	protected void setViews() {
		// Cancels the refresh alarm on every start, before the login time is updated and the next
		// page is chosen.
		refreshDataServiceCancel();// 取消刷新服务
		updateLoginTime();
		String versionName = " " + Util.getAppVersionName(this);
		version.append(versionName);// 显示版本
		networkType = NetworkProber.getNetworkType(this);// 网络类型
		// Example: a saved count of 0 sets first and raises count to 1, so openNextPage sends the
		// user to goToNewFeatures; a saved count of 1 becomes 2 and takes the other branches.
		if (networkType > 0) {
			if (count < 1) {
				first = true;
			}
			count++;
			createImgCacheDirectory();
			if (first) {
				dbUtil.initData();
				sysInitialization();
			} else {
				openNextPage();
			}
		} else {
			// Without a connection count is not incremented, so an offline start is not counted as
			// a launch.
			openOptionsDialog();
		}
	}

	// 用户使用界面统计
	@Override
	protected void onResume() {
		super.onResume();
		UMCount.setUMCountCode(this, UMCount.TYPE_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		UMCount.setUMCountCode(this, UMCount.TYPE_PAUSE);
		// Persisting count here is what lets the next launch tell a first start from a repeat one.
		AppController.getInstance().putValue(this, "count", count);
		AppController.getInstance().putTempPhotoPath(this, "");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 闪屏后载入各类设置，包括版本升级重置。
	 */
	private void openNextPage() {
		// Runs after Constant.DELAY_TIME_SHORT so the splash stays visible; each branch finishes
		// this activity after starting the next one.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (count <= 1) {
					goToNewFeatures();
				} else {
					// A launch target "MyPm" opens My91town with the unread message count, and
					// "Threads" opens ThreadContent with the thread id; both get activity=1.
					if (activity != null) {
						Intent intent = null;
						Bundle bundle = new Bundle();
						bundle.putInt("activity", 1);
						if (activity.equals("MyPm")) {
							intent = new Intent(AppStart.this, My91town.class);
							bundle.putInt("newPmCount", newPmCount);
						} else if (activity.equals("Threads")) {
							intent = new Intent(AppStart.this,
									ThreadContent.class);
							bundle.putInt("threadId", threadId);
						}
						
						intent.putExtras(bundle);
						AppStart.this.startActivity(intent);
						AppStart.this.overridePendingTransition(
								R.anim.fade_in, R.anim.fade_out);
						AppStart.this.finish();// 关闭闪屏画面
					} else if (AppController.getInstance().getNewVersion() > AppController
							.getInstance().getBeforeUpgradeVersionCode(
									AppStart.this)) {
						// The installed version is newer than the recorded one, so forum data is
						// reloaded, text sizes are reset and the database is reinitialised before
						// the guide.
						AppController.getInstance().putValue(AppStart.this,
								"forumsLoad", true);
						reSetConfig();
						dbUtil.initData();
						goToNewFeatures();
					} else {
						Intent intent = new Intent(AppStart.this, Home.class);
						startActivity(intent);
						// 添加过渡动画
						AppStart.this.overridePendingTransition(
								R.anim.fade_in, R.anim.fade_out);
						AppStart.this.finish();
					}
				}
			}

		}, Constant.DELAY_TIME_SHORT);// 闪屏画面停留后跳转
	}

	/**
	 * 版本升级配置信息初始化，
	 */
	private void reSetConfig() {
		// 设置字体大小，中型字体的大小
		AppController.getInstance().PutTextSize(this,
				18,
				15,
				22,
				19);
	}

	// 跳转到介绍页或主页
	private void goToNewFeatures() {
		// 记录当前VersionCode
		AppController.getInstance().putBeforeUpgradeVersionCode(this,
				AppController.getInstance().getNewVersion());
		// The new version is recorded before leaving, so the upgrade branch of openNextPage is not
		// taken again on the next start.
		Intent intent = new Intent();
		if (isShowBeginnersGuide) {
			intent.setClass(AppStart.this, Help.class);
		} else {
			intent.setClass(AppStart.this, Home.class);
		}
		startActivity(intent);
		AppStart.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		finish();
	}

	/**
	 * 系统初始化后进入下一页。
	 */
	private void sysInitialization() {
		openNextPage();
	}

	/**
	 * 生成img缓存文件夹。
	 */
	private void createImgCacheDirectory() {
		FileUtil.createDirectoryOrFile(imgCacheDir);
	}

	/**
	 * 更新用户登录时间。
	 */
	private void updateLoginTime() {
		if (AppController.getInstance().isLogged(this)) {
			boolean updated = dbUtil.updateLoginTime(uid);
			if (!updated)
				Log.e("niuuService", "登录时间更新失败！");
		}
	}

	/**
	 * 取消定时刷新数据的服务进程。
	 */
	private void refreshDataServiceCancel() {
		// AlarmManager.cancel matches by an equal PendingIntent, so the component and request code
		// 0 must match the ones used when the alarm was set.
		PendingIntent mAlarmSender = PendingIntent.getService(this, 0, // requestCode
				new Intent(this, RefreshDataService.class),
				0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(mAlarmSender);
	}

	/**
	 * 网络连接不可用的紧急处理，必须用户选择后才能进入后续的业务。
	 */
	private void openOptionsDialog() {
		// The dialog has a single confirm button, and that button is the only way to continue to
		// openNextPage from here.
		new AlertDialog.Builder(AppStart.this)
				.setTitle(R.string.welcome_alertDialog_title)
				.setMessage(R.string.welcome_alertDialog_message)
				.setPositiveButton(R.string.button_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								openNextPage();
							}
						}).show();
	}
}
