/*
 * Builds the settings screen on the fourth bottom tab, where each row either changes a stored
 * setting or opens another page or dialog. Checkbox rows toggle their checkbox, and its change
 * listener writes the setting through AppController; message reminding also starts or cancels the
 * periodic refresh. The update check and the cache cleanup run as background tasks behind a wait
 * dialog that their callbacks close. The login row follows the stored login state and is
 * relabelled on resume and after logout.
 */
package com.fenrivo.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.app.AppContext;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.TimeStampData;
import com.fenrivo.inc.ServiceUtil;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.CleanUpCache;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.service.RefreshDataService;
import com.fenrivo.views.BasicOptions;
import com.fenrivo.views.BasicTitleBar;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

/**
 * 设置页面（底部标签 4）
 */
public class Setup extends BasicActivity {

	/**
	 * 字号：小、中、大；依次为列表标题、列表摘要、帖子标题、帖子内容。
	 * 列表标题取 12、18、24，ThreadListAdapter 按这三个字号给图标留位置。
	 */
	private static final int[][] TEXT_SIZES = {
		{12, 12, 19, 16},
		{18, 15, 22, 19},
		{24, 18, 25, 22}
	};

	private View loadImage;
	private CheckBox loadImageCheckBox;
	private View messageReminding;
	private CheckBox messageRemindingCheckBox;
	/**
	 * Option rows whose label, arrow icon and background pair are set by setOption.
	 */
	private BasicOptions textSize, cleanUpCache, update, reUpgrade, feedback, aboutUs, login;

	/**
	 * Update-check download, kept so asyncTaskCancel can stop it.
	 */
	private GETDownload download;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup);
		init();
		findViews();
		createUI();
		thread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		UMCount.setUMCountCode(this, UMCount.TYPE_RESUME);
		// 从登录页返回后刷新登录/注销
		setLoginLabel();
	}

	@Override
	public void onPause() {
		super.onPause();
		UMCount.setUMCountCode(this, UMCount.TYPE_PAUSE);
	}

	@Override
	protected void init() {
		super.init();
		// Marks this page as one with the bottom tab bar, which setViews and the logout dialog use
		// through tabBar.
		isSetBottomBar = true;
	}

	@Override
	protected void findViews() {
		super.findViews();
		loadImage = findViewById(R.id.setup_load_image);
		loadImageCheckBox = (CheckBox) findViewById(R.id.setup_loadImage_checkBox);
		messageReminding = findViewById(R.id.steup_message_reminding);
		messageRemindingCheckBox = (CheckBox) findViewById(R.id.setup_message_reminding_checkBox);
		textSize = (BasicOptions) findViewById(R.id.steup_textSize);
		cleanUpCache = (BasicOptions) findViewById(R.id.setup_clean_up_cache);
		update = (BasicOptions) findViewById(R.id.setup_update);
		reUpgrade = (BasicOptions) findViewById(R.id.setup_re_upgrade);
		feedback = (BasicOptions) findViewById(R.id.setup_feedback);
		aboutUs = (BasicOptions) findViewById(R.id.setup_about_us);
		login = (BasicOptions) findViewById(R.id.setup_login);
	}

	@Override
	protected void setViews() {
		titlebar.setTitleText(R.string.setup_title);
		titlebar.setRightButton(R.string.setup_exit_label, 0, R.drawable.bn_title_bar_button, R.drawable.bn_title_bar_button_down);
		// Highlights tab 4, the one for this page.
		tabBar.setActive(4);

		// Initial checkbox states come from stored settings, and message reminding defaults to
		// off.
		loadImageCheckBox.setChecked(AppController.getInstance().is2G3GLoadImage(this));
		messageRemindingCheckBox.setChecked(AppController.getInstance().getSP(this)
				.getBoolean(AppController.SP_KEY_REMINDING_MESSAGE, false));

		// Grouped rows use top and bottom background variants, while the standalone login row uses
		// the plain pair.
		setOption(textSize, R.string.setup_text_size_label, R.drawable.background_options_top, R.drawable.background_options_top_down);
		setOption(cleanUpCache, R.string.setup_clean_up_cache_label, R.drawable.background_options_bottom, R.drawable.background_options_bottom_down);
		setOption(update, R.string.setup_update, R.drawable.background_options_top, R.drawable.background_options_top_down);
		setOption(reUpgrade, R.string.setup_re_upgrade, R.drawable.background_options_bottom, R.drawable.background_options_bottom_down);
		setOption(feedback, R.string.setup_feedback_label, R.drawable.background_options_top, R.drawable.background_options_top_down);
		setOption(aboutUs, R.string.setup_about_us, R.drawable.background_options_bottom, R.drawable.background_options_bottom_down);
		setOption(login, R.string.setup_login_label, R.drawable.background_options, R.drawable.background_options_down);
		setLoginLabel();
	}

	private void setOption(BasicOptions option, int labelResid, int background, int downBackground) {
		option.setLeftText(labelResid);
		option.setRightIcon(R.drawable.arrow, R.drawable.arrow_2);
		option.setBackground(background, downBackground);
	}

	private void setLoginLabel() {
		// The row reads log out while logged in and log in otherwise.
		if (AppController.getInstance().isLogged(this)) {
			login.setLeftText(R.string.setup_logout_label);
		} else {
			login.setLeftText(R.string.setup_login_label);
		}
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		titlebar.setOnRightButtonClickListener(new BasicTitleBar.OnRightButtonClickListener() {
			@Override
			public void onClick() {
				callExitAlertDialog();
			}
		});
		loadImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the whole row toggles the checkbox, and the checkbox listener saves the
				// value, so both ways of changing it store it the same way.
				loadImageCheckBox.toggle();
			}
		});
		loadImageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppController.getInstance().put2G3GLoadImage(Setup.this, isChecked);
			}
		});
		messageReminding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageRemindingCheckBox.toggle();
			}
		});
		messageRemindingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setMessageReminding(isChecked);
			}
		});
		textSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callTextSizeDialog();
			}
		});
		cleanUpCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				callCleanUpCacheDialog();
			}
		});
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkUpdate();
			}
		});
		reUpgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 不带参数时 Install 直接安装已下载的升级包
				startActivity(new Intent(Setup.this, Install.class));
			}
		});
		feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(Feedback.class);
			}
		});
		aboutUs.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(AboutUs.class);
			}
		});
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (AppController.getInstance().isLogged(Setup.this)) {
					callLogoutDialog();
				} else {
					openActivity(Login.class);
				}
			}
		});
	}

	@Override
	protected void asyncTaskCancel() {
		// The download is stopped through its own downLoadCancel and through AsyncTask.cancel,
		// then dropped so a later call does nothing.
		if (download != null && !download.isCancelled()) {
			download.downLoadCancel();
			download.cancel(false);
			download = null;
		}
		super.asyncTaskCancel();
	}

	private void openActivity(Class<?> cls) {
		// A pending download is cancelled first so its callback cannot act on this page once the
		// next one is open.
		asyncTaskCancel();
		startActivity(new Intent(this, cls));
		overridePendingTransition(R.anim.child_open, R.anim.fade_out);
	}

	/**
	 * 消息提醒：开启时定时刷新，关闭时取消定时（同 AppStart）
	 */
	private void setMessageReminding(boolean enable) {
		// The setting is saved before scheduling changes. To disable, a PendingIntent for
		// RefreshDataService with request code 0 is rebuilt so that AlarmManager.cancel can match
		// an alarm set with an equal intent.
		AppController.getInstance().putValue(this, AppController.SP_KEY_REMINDING_MESSAGE, enable);
		if (enable) {
			ServiceUtil.startRefreshDataService(this);
		} else {
			PendingIntent mAlarmSender = PendingIntent.getService(this, 0,
					new Intent(this, RefreshDataService.class), 0);
			AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			am.cancel(mAlarmSender);
		}
	}

	private void callTextSizeDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.setup_text_size_dialog_title)
				.setItems(R.array.text_size_arry, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog index selects the row of TEXT_SIZES, so text_size_arry must
						// list small, medium and large in that order; choosing item 1 stores 18,
						// 15, 22 and 19.
						int[] sizes = TEXT_SIZES[which];
						AppController.getInstance().PutTextSize(Setup.this, sizes[0], sizes[1], sizes[2], sizes[3]);
						UMCount.setUMEventCodeSetTextSize(Setup.this, which);
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	private void callCleanUpCacheDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_title)
				.setMessage(R.string.setup_clean_up_cache_message)
				.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cleanUp();
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	private void cleanUp() {
		callWaitAlertDialog(R.string.setup_clean_up_wait_message);
		CleanUpCache cleanUpCache = new CleanUpCache(this);
		cleanUpCache.setOnCleanUpCacheListener(new CleanUpCache.OnCleanUpCacheListener() {
			@Override
			public void onCleanUpCacheComplete(boolean result) {
				// The wait dialog is closed and the completion toast is shown whatever result the
				// cleanup reports.
				alertDialog.cancel();
				callToast(R.string.setup_clean_up_complete);
			}
		});
		// Passes both the image cache directory and the database name returned by getDataName to
		// the cleanup task.
		cleanUpCache.execute(AppController.getInstance().getImgCacheDir(), AppController.getInstance().getDataName());
	}

	private void callLogoutDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.alert_dialog_title)
				.setMessage(R.string.logout_message)
				.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Logout clears the login flag, zeroes the reminder count and the tab-bar
						// badge, then relabels the row.
						AppController.getInstance().putLogin(Setup.this, false);
						AppController.getInstance().putValue(Setup.this, AppController.SP_KEY_REMIND_COUNT, 0);
						tabBar.setMyHasNews(false);
						setLoginLabel();
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	/**
	 * 检查更新：正在下载时提示；已知有新版本时打开升级提示；否则向服务器查询（同 EndService）
	 */
	private void checkUpdate() {
		// IS_UPGRADE_BEGIN blocks a new check while a package download is running.
		if (AppContext.IS_UPGRADE_BEGIN) {
			callToast(R.string.setup_upgrade_downloading);
			return;
		}
		// A newer version saved by an earlier check opens the prompt without a network call; a
		// stored version 12 against installed 10 goes straight to IsUpgrade with the saved
		// message.
		if (AppController.getInstance().getNewVersion() > appContext.getVersionCode()) {
			openIsUpgrade(AppController.getInstance().getSP(this)
					.getString(AppController.SP_KEY_UPDATE_MESSAGE, ""));
			return;
		}
		callWaitAlertDialog(R.string.setup_upgrade_examine);
		download = new GETDownload(this);
		download.execute(urls.getUpdateUrl());
		download.setOnDownloadListener(new GETDownload.OnDownloadListener() {
			@Override
			public void onComplete(List<Object> listObject) {
				// The wait dialog is closed before any outcome is handled.
				alertDialog.cancel();
				TimeStampData data = null;
				if (listObject != null) {
					try {
						data = PullXmlService.getTimeStampInfos((String) listObject.get(0));
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("main", "检查更新解析失败");
					}
				}
				// No response or a parse failure gives upgrade_failure; a newer version is saved
				// before the prompt, so the next checkUpdate takes the branch that needs no
				// network.
				if (data == null) {
					callToast(R.string.upgrade_failure);
				} else if (data.getNewVersion() > appContext.getVersionCode()) {
					AppController.getInstance().putUpdateInfo(Setup.this, data.getNewVersion(),
							data.getUpdateMessage(), data.getDownLoadUrl());
					openIsUpgrade(data.getUpdateMessage());
				} else {
					callToast(R.string.upgrade_no_text);
				}
			}
		});
	}

	/**
	 * Passes only the update text, as the "message" extra.
	 */
	private void openIsUpgrade(String message) {
		Intent intent = new Intent(this, IsUpgrade.class);
		intent.putExtra("message", message);
		startActivity(intent);
	}
}
