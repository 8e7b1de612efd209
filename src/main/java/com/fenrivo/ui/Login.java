/*
 * Login screen. It reads the caller's extras and the saved accounts, offers those accounts in a
 * drop-down list whose adapter is given the handler, and handles the choose (4) and delete (3)
 * messages in onHandlerChangeUI. A login posts the name and encrypted password with POSTDownload.
 * The reply XML then picks loginSuccess, which stores the account and login info and navigates
 * after a delay, or loginFailure, which shows a message in the wait dialog and closes it after the
 * same delay.
 */
package com.fenrivo.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.adapter.AccountOptionsAdapter;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.UserInfoData;
import com.fenrivo.common.Util;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.POSTDownload;
import com.fenrivo.views.BasicInput;
import com.fenrivo.views.BasicTitleBar;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

/**
 * 登录页面
 */
public class Login extends BasicActivity {

	private BasicInput username;
	private BasicInput password;
	private CheckBox savePwd;
	private TextView loginButton;
	private View accountListBody;
	private ListView accountList;

	/**
	 * 保存过的账号
	 */
	private List<UserInfoData> users;
	private AccountOptionsAdapter accountAdapter;

	/**
	 * 从保存的账号中选出的密码（已加密）。密码框内容与它不同时，登录时加密输入的密码
	 */
	private String savedEncryptPwd;

	/**
	 * 上一页面传过来的数据，登录成功后同 Reg 一样处理
	 */
	private int action;
	/**
	 * forumId and threadId are passed on to Post only when action is 1 or 2.
	 */
	private int forumId;
	private int threadId;

	/**
	 * The password string actually sent in the last attempt; it is stored only when save password
	 * is checked.
	 */
	private String encryptPwd;

	/**
	 * 登录失败时服务器返回的信息
	 */
	private String loginFailureMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		init();
		findViews();
		this.thread.start();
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

	@Override
	protected void onBackKeyDown() {
		back();
	}

	private BasicTitleBar.OnLeftButtonClickListener backListener = new BasicTitleBar.OnLeftButtonClickListener() {

		@Override
		public void onClick() {
			back();
		}
	};

	/**
	 * 注册
	 */
	private BasicTitleBar.OnRightButtonClickListener regListener = new BasicTitleBar.OnRightButtonClickListener() {

		@Override
		public void onClick() {
			Intent intent = new Intent(Login.this, Reg.class);
			// The caller's extras, such as action, forumId and threadId, go on to Reg. finish
			// removes Login, so going back from Reg does not return here.
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				intent.putExtras(bundle);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
			finish();
		}
	};

	private BasicInput.OnClickDropDownArrowListener dropDownListener = new BasicInput.OnClickDropDownArrowListener() {

		@Override
		public void OnClick(Boolean isOpen) {
			// The arrow's open state alone decides whether the account list is shown.
			accountListBody.setVisibility(isOpen ? View.VISIBLE : View.GONE);
		}
	};

	private View.OnClickListener loginListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The name is trimmed, but the password is used exactly as typed.
			String name = username.getText().toString().trim();
			String pwd = password.getText().toString();
			// The checks run in order, so only the first empty field is flagged.
			if (name.length() == 0) {
				username.setInputErr(R.string.login_err_username_null);
			} else if (pwd.length() == 0) {
				password.setInputErr(R.string.login_err_pwd_null);
			} else {
				postLoginAsyncTask(name, pwd);
			}
		}
	};

	@Override
	protected void getData() {
		// Missing extras default to 0, which makes loginSuccess simply call back().
		action = getIntent().getIntExtra("action", 0);
		forumId = getIntent().getIntExtra("forumId", 0);
		threadId = getIntent().getIntExtra("threadId", 0);
		users = dbUtil.getUsers(true);
	}

	@Override
	protected void findViews() {
		super.findViews();
		username = (BasicInput) findViewById(R.id.login_username);
		password = (BasicInput) findViewById(R.id.login_pwd);
		savePwd = (CheckBox) findViewById(R.id.login_save_pwd);
		loginButton = (TextView) findViewById(R.id.login_button);
		accountListBody = findViewById(R.id.login_account_list_body);
		accountList = (ListView) findViewById(R.id.login_account_list);
	}

	@Override
	protected void setViews() {
		titlebar.setTitleText(R.string.login_title);
		titlebar.setBackButton();
		titlebar.setRightButton(R.string.menu_reg, 0, R.drawable.bn_title_bar_button, R.drawable.bn_title_bar_button_down);

		accountListBody.setVisibility(View.GONE);
		// The arrow and adapter are set up only when saved accounts exist; otherwise
		// accountAdapter stays null.
		if (users != null && !users.isEmpty()) {
			username.setDropDownArrowShow();
			accountAdapter = new AccountOptionsAdapter(this, handler, users);
			accountList.setAdapter(accountAdapter);
		}
	}

	@Override
	protected void setListeners() {
		titlebar.setOnLeftButtonClickListener(backListener);
		titlebar.setOnRightButtonClickListener(regListener);
		username.setOnClickDropDownArrowListener(dropDownListener);
		loginButton.setOnClickListener(loginListener);
	}

	/**
	 * 保存的账号列表：4 选中账号，3 删除账号
	 */
	@Override
	protected void onHandlerChangeUI(Message msg) {
		Bundle data = msg.getData();
		switch (data.getInt("action")) {
		case 4:
			username.setText(data.getString("username"));
			// A saved account with savePwd true fills the box with its stored encrypted string.
			// postLoginAsyncTask matches that text against savedEncryptPwd so that it is not
			// encrypted a second time.
			if (data.getBoolean("savePwd") && data.getString("pwd") != null) {
				savedEncryptPwd = data.getString("pwd");
				password.setText(savedEncryptPwd);
			} else {
				savedEncryptPwd = null;
				password.setText(null);
			}
			savePwd.setChecked(data.getBoolean("savePwd"));
			closeAccountList();
			break;
		case 3:
			// The row leaves the list only after the database delete succeeds; index must match
			// its position in users.
			if (dbUtil.delOneAccount(data.getString("uid"))) {
				users.remove(data.getInt("index"));
				accountAdapter.notifyDataSetChanged();
			}
			// Once the last account is gone, the list closes and the arrow is hidden.
			if (users.isEmpty()) {
				closeAccountList();
				username.setDropDownArrowHide();
			}
			break;
		}
	}

	private void closeAccountList() {
		accountListBody.setVisibility(View.GONE);
		username.setArrowDownward();
		username.invalidate();
	}

	private void postLoginAsyncTask(final String name, String pwd) {
		Util.hideInputMethod(this, password.getWindowToken());
		this.callWaitAlertDialog(R.string.login_wait_message);
		// Reset on each attempt, so a message from an earlier failure is not shown again.
		loginFailureMessage = null;
		// 选中的保存账号的密码已经加密过
		if (savedEncryptPwd != null && savedEncryptPwd.equals(pwd)) {
			encryptPwd = savedEncryptPwd;
		} else {
			// For example, if the user picks a saved account and then edits the password box, the
			// text no longer equals savedEncryptPwd, so the new text is encrypted.
			encryptPwd = Util.app_encrypt(pwd);
		}
		// The form is a ready-made query string, with the pass key from urls as the last field.
		String postString = "username=" + name + "&password=" + encryptPwd + "&" + urls.getPassKey();
		POSTDownload postLogin = new POSTDownload(this);
		postLogin.execute(urls.getLoginUrl(), postString);
		postLogin.setOnCompleteListener(new POSTDownload.OnCompleteListener() {

			@Override
			public void onComplete(List<Object> listObject) {
				if (listObject != null) {
					String result = (String) listObject.get(0);
					// A null or empty reply counts as type 0 and shows the generic failure text.
					if (result == null || result.length() < 1) {
						loginFailure(0);
					} else {
						boolean success = false;
						try {
							ResultData resultData = PullXmlService.getResultInfo(result);
							// If parsing throws, success stays false and loginFailureMessage stays
							// null, so the generic text is shown.
							success = resultData.isResultSuccess();
							loginFailureMessage = resultData.getMessage();
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("main", "xml解析异常：");
						}

						if (success) {
							loginSuccess(result, name);
						} else {
							loginFailure(1);
						}
					}
				} else {
					// 无网络或请求失败
					loginFailure(0);
				}
			}
		});
	}

	/**
	 * 与 Reg.regSuccess 相同：保存账号和登录信息。email 不能为空（AppStart 启动时 email 为空会清除登录状态），
	 * 服务器没有返回 email 时用登录名
	 */
	private void loginSuccess(String result, String loginName) {
		UserInfoData userInfo = null;
		try {
			// The same reply is parsed a second time, now for the user fields.
			userInfo = PullXmlService.getUserInfos(result);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("main", "xml用户信息解析异常");
		}
		if (userInfo == null) {
			// When no user info parses, only the username is set on the new record.
			userInfo = new UserInfoData();
			userInfo.setUsername(loginName);
		}
		String email = userInfo.getEmail();
		// For example, login name "user1" with no email in the reply stores email "user1".
		if (email == null || email.length() == 0) {
			email = loginName;
			userInfo.setEmail(email);
		}
		boolean isSavePwd = savePwd.isChecked();
		userInfo.setPassword(isSavePwd ? encryptPwd : null);
		userInfo.setSavePwd(isSavePwd);
		userInfo.setLoginDate(String.valueOf(Util.getTimestamp()));
		userInfo.setLoginType(UserInfoData.LOGIN_TYPE_91TOWN);
		// The dialog stays open showing success until the delayed runnable closes it.
		this.waitProgressBar.setVisibility(View.GONE);
		this.waitMessage.setText(R.string.login_success);
		// A failed database write is only logged, and the login still goes ahead.
		if (!dbUtil.updateOrInsertAccount(userInfo)) {
			Log.e("main", "account数据更新/插入库失败");
		}
		// Like the account record above, the preferences keep the password only when the user
		// asked to save it.
		AppController.getInstance().putLoggedInfo(this, userInfo.getUid(), userInfo.getUsername(), email, userInfo.getNickname(), isSavePwd ? encryptPwd : null, isSavePwd);
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Action 1 or 2 opens Post with action, forumId and threadId and finishes Login;
				// any other value goes back.
				if (action == 1 || action == 2) {
					Intent intent = new Intent(Login.this, Post.class);
					Bundle bundle = new Bundle();
					bundle.putInt("action", action);
					bundle.putInt("forumId", forumId);
					bundle.putInt("threadId", threadId);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
					finish();
				} else {
					back();
				}
				// The dialog is cancelled after the navigation has been started.
				alertDialog.cancel();
			}
		}, Constant.DELAY_TIME);
	}

	/**
	 * Type 1 means the server answered with failure; type 0 means no usable reply arrived.
	 */
	private void loginFailure(int type) {
		this.waitProgressBar.setVisibility(View.GONE);
		// The server's text is shown only for type 1 and only when it is non-empty.
		if (type == 1 && loginFailureMessage != null && loginFailureMessage.length() > 0) {
			this.waitMessage.setText(loginFailureMessage);
		} else {
			this.waitMessage.setText(R.string.login_failure);
		}
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				alertDialog.cancel();
			}
		}, Constant.DELAY_TIME);
	}
}
