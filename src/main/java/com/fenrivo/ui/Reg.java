/*
 * Runs the sign-up form: email, nickname, password and a repeat of the password, each checked when
 * it loses focus and again in order when the submit button is tapped. Email and nickname are also
 * sent to the server's verify action by verifyInfo, whose answer sets emailStatus or
 * nicknameStatus; submit reads those to choose between a toast and a fresh local check. Once every
 * field passes, postRegStringAsyncTask posts the form with the encrypted password and hands the
 * reply to regSuccess or regFailure. These rewrite the wait dialog and, after Constant.DELAY_TIME,
 * either leave the screen or reset the two statuses.
 */
package com.fenrivo.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.UserInfoData;
import com.fenrivo.bean.XMLData;
import com.fenrivo.common.Util;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.inc.asynctask.POSTDownload;
import com.fenrivo.views.BasicInput;
import com.fenrivo.views.BasicTitleBar;
import com.fenrivo.xml.PullXmlService;

import java.net.URLEncoder;
import java.util.List;

/**
 * 注册页面
 */
public class Reg extends BasicActivity {

	/**
	 * 验证邮箱
	 */
	private static final int VERIFY_EMAIL = 0;
	
	/**
	 * 验证昵称
	 */
	private static final int VERIFY_NICKNAME = 1;
	
	/**
	 * 输入状态
	 */
	private static final int STATUS_NULL = 0;
	/**
	 * STATUS_NULL means the field has not been checked yet, or its check was reset. STATUS_ERR
	 * makes submit show a toast instead of re-checking the field; only the server's refusal sets
	 * it, while a local check's error leaves STATUS_NULL, so submit checks the fixed text again.
	 * STATUS_PASS lets submit go on to the next field.
	 */
	private static final int STATUS_ERR = 1;
	private static final int STATUS_PASS = 2;
	/**
	 * Written by the focus listeners, the verify callback and submit, and put back to STATUS_NULL
	 * by regFailure after a failed registration.
	 */
	private int emailStatus = STATUS_NULL;
	private int nicknameStatus = STATUS_NULL;
	
	private LinearLayout regScrollViewBody;
	
	private TextView regSubmit;
	
	private BasicInput nickname;
	private BasicInput email;
	private BasicInput password;
	private BasicInput repeatPassword;
	
	/**
	 * 错误信息
	 */
	private String emailErrMessage = null;
	/**
	 * Shown as a toast by submit while nicknameStatus is STATUS_ERR, so it must hold the server's
	 * refusal text whenever that status is set.
	 */
	private String nicknameErrMessage = null;
	private String pwdErrMessage = null;
	private String rePwdErrMessage = null;
	
	/**
	 * 上一页面传过来的数据
	 */
	private int action;
	
	/**
	 * forumId and threadId are only passed on to Post, together with action, when action is 1 or
	 * 2.
	 */
	private int forumId;
	
	private int threadId;
	
	/**
	 * 当前正在验证的输入框
	 */
	private int verifyEditText;
	
	/**
	 * Holds only the latest verify request; asyncTaskCancel cancels it and drops the reference.
	 */
	private GETDownload download;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg);
		init();
		findViews();
		this.thread.start();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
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
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 后退按钮
	 */
	@Override
	protected void onBackKeyDown() {
		// Goes through the same check as the title bar's back button, so typed input is never
		// dropped without a confirmation.
		callBackAlertDialog();
	}

	private BasicTitleBar.OnLeftButtonClickListener backListener = new BasicTitleBar.OnLeftButtonClickListener() {

		@Override
		public void onClick() {
			callBackAlertDialog();
		}
	};
	
	private BasicInput.OnInputFocusChangeListener nicknameFocusChangeListener = new BasicInput.OnInputFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String str = nickname.getText().toString();
            // Runs only when focus leaves a non-empty field, so tabbing through an empty nickname
            // sends nothing.
            if(!hasFocus && str.length() > 0) {
                if(Util.isSpecialchar(str)) {
                    nickname.setInputErr(nicknameErrMessage = getString(R.string.reg_err_nickname_specialchar));
                    // A local error leaves the status at STATUS_NULL, so submit checks the
                    // corrected text again instead of showing a toast.
                    nicknameStatus = STATUS_NULL;
                } else {
                    // The nickname is URL-encoded because it goes into a GET query; for example "a
                    // b" becomes "nickname=a+b".
                    str = "nickname=" + URLEncoder.encode(str);
                    // The verify callback reads verifyEditText when the reply arrives to decide
                    // which field the answer belongs to.
                    verifyEditText = VERIFY_NICKNAME;
                    verifyInfo(str);
                }
            }
        }
    };
    
    private BasicInput.OnInputFocusChangeListener emailFocusChangeListener = new BasicInput.OnInputFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // 邮箱合理性的判断
            String str = email.getText().toString();
            if(!hasFocus && str.length() > 0) {
                // Only an address that passes Util.isEmail is sent to the server; a bad one gets
                // the local error and STATUS_NULL.
                if(!Util.isEmail(str)) {
                    email.setInputErr(emailErrMessage = getString(R.string.reg_err_email_null));
                    emailStatus = STATUS_NULL;
                } else {
                    str = "email=" + str;
                    verifyEditText = VERIFY_EMAIL;
                    verifyInfo(str);
                }
            }
        }
    };
    
    private BasicInput.OnInputFocusChangeListener passwordFocusChangeListener = new BasicInput.OnInputFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            String str = password.getText().toString();
            if(!hasFocus && str.length() > 0) {
                // Purely local; for example a five-character password shows the length error, and
                // six characters clear it.
                if(str.length() < 6) {
                    pwdErrMessage = getString(R.string.reg_err_pwd_length);
                    password.setInputErr(pwdErrMessage);
                } else {
                    pwdErrMessage = null;// 置空
                    password.setInputRight();
                }
            }
        }
    };
    
    private BasicInput.OnInputFocusChangeListener rePasswordFocusChangeListener = new BasicInput.OnInputFocusChangeListener() {
        
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // This compares the repeat field with the current password.
            verifyRepeatPassword(hasFocus);
        }
    };
	
	private View.OnClickListener submitListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// 提交注册信息
			String emailStr = email.getText().toString();
			String nName = nickname.getText().toString();
			String pwd = password.getText().toString();
			String rePwd = repeatPassword.getText().toString();
			// 邮箱
			if(emailStatus == STATUS_ERR) {
				Util.callToast(Reg.this, emailErrMessage);
			} else {
				// A field still at STATUS_NULL is passed here on the local check alone, whether or
				// not the server was ever asked.
				if(emailStr.length() > 0 && Util.isEmail(emailStr)) {
					emailStatus = STATUS_PASS;
					email.setInputRight();
					// 昵称
					if(nicknameStatus == STATUS_ERR) {
						Util.callToast(Reg.this, nicknameErrMessage);
					} else {
						if(nName.length() > 0) {
							if(Util.isSpecialchar(nName)) {
								nickname.setInputErr(nicknameErrMessage = getString(R.string.reg_err_nickname_specialchar));
								nicknameStatus = STATUS_NULL;						
							} else {
								nickname.setInputRight();
								nicknameStatus = STATUS_PASS;
								//密码
								if(pwd.length() < 6) {
									password.setInputErr(R.string.reg_err_pwd_length);
								} else {
									password.setInputRight();
									//确认密码
									if(rePwd.length() <= 0) {
										repeatPassword.setInputErr(R.string.reg_err_repwd_null);
									} else {
										if(!rePwd.equals(pwd)) {
											repeatPassword.setInputErr(R.string.reg_err_repwd);
										} else {
											repeatPassword.setInputRight();
											// Reached only when all four fields passed in this
											// same tap.
											postRegStringAsyncTask();
										}
									}
								}
							}
							
						} else {
							nickname.setInputErr(nicknameErrMessage = getString(R.string.reg_err_nickname_null));
							nicknameStatus = STATUS_NULL;
						}
					}
				} else {
					email.setInputErr(emailErrMessage = getString(R.string.reg_err_email_null));
					emailStatus = STATUS_NULL;
				}
			}
		}
	};
	
	@Override
	protected void getData() {
		Bundle bundle = this.getIntent().getExtras();
		// Without extras all three values are 0, and action 0 makes regSuccess just close the
		// screen.
		if (bundle == null) {
			action = 0;
			forumId = 0;
			threadId = 0;
		} else {
			action = bundle.getInt("action");
			forumId = bundle.getInt("forumId");
			threadId = bundle.getInt("threadId");
		}
	}
	
	@Override
	protected void findViews() {
		super.findViews();
		regSubmit = (TextView) findViewById(R.id.reg_button);
		regScrollViewBody = (LinearLayout) findViewById(R.id.Reg_ScrollView_Body);
		email = (BasicInput) findViewById(R.id.reg_email);
		nickname = (BasicInput) findViewById(R.id.reg_nickname);
		password = (BasicInput) findViewById(R.id.reg_password);
		repeatPassword = (BasicInput) findViewById(R.id.reg_repeat_password);
	}

	@Override
	protected void setViews() {
		titlebar.setTitleImage(R.drawable.logo_title_bar);
		titlebar.setBackButton();
		// Giving the container focus means no input holds focus when the screen opens.
		this.regScrollViewBody.setFocusableInTouchMode(true);
		this.regScrollViewBody.requestFocus();
		
		nickname.setRightText(getText(R.string.reg_nickname_hint).toString());
		password.setRightText(getText(R.string.reg_pwd_hint).toString());
	}

	@Override
	protected void setListeners() {
		this.titlebar.setOnLeftButtonClickListener(backListener);
		regSubmit.setOnClickListener(submitListener);
		this.email.setOnInputFocusChangeListener(emailFocusChangeListener);
		this.nickname.setOnInputFocusChangeListener(nicknameFocusChangeListener);
		this.password.setOnInputFocusChangeListener(passwordFocusChangeListener);
		this.repeatPassword.setOnInputFocusChangeListener(rePasswordFocusChangeListener);
	}
	
	@Override
	protected void asyncTaskCancel() {
		// Cancels only a request that is still live, then lets the base class cancel its own
		// tasks.
		if (download != null && !download.isCancelled()) {
			download.downLoadCancel();
			download.cancel(false);
			download = null;
		}
		super.asyncTaskCancel();
	}

	/**
	 * 网络请求信息
	 */
	private POSTDownload postRegString;
	
	private UserInfoData userInfo;
	
	/**
	 * 注册失败时服务器返回的信息
	 */
	private String regFailureMessage;
	
	private String encryptPwd;
	
	private void postRegStringAsyncTask() {
        //隐藏输入法
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before the wait dialog so the dialog's message is not covered.
        inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
        // regSuccess and regFailure later hide this dialog's progress bar, rewrite its message and
        // cancel alertDialog.
        this.callWaitAlertDialog(R.string.reg_wait_message);
        //初始化
        regFailureMessage = null;
        // Kept in a field because regSuccess stores the same encrypted value in the account record
        // and the logged-in info.
        encryptPwd = password.getText().toString();
        encryptPwd = Util.app_encrypt(encryptPwd);
        //提交
		postRegString =  new POSTDownload(this);
		String url = urls.getPostRegUrl();
		//设置提交的数据
		String email = this.email.getText().toString();
		String nickname = this.nickname.getText().toString();
		// The username parameter is sent empty; the pass key from urls is appended as a final
		// parameter.
		String postString = "action=reg&nickname=" + nickname + "&email=" + email + "&username=&password=" + encryptPwd;
		String key = urls.getPassKey();
		postString = postString + "&" + key;
		postRegString.execute(url, postString); //任务开始
		
		postRegString.setOnCompleteListener(new POSTDownload.OnCompleteListener() {
			
			@Override
			public void onComplete(List<Object> listObject) {
				// A null list or an empty reply is treated as a network failure (type 0); a reply
				// that parses but is not successful is type 1.
				if(listObject != null) {
					String response = (String) listObject.get(0);
					if(response == null || response.length() < 1) {
						regFailure(0);
					} else {
						/**
						 * 网络已判断，解析
						 */
						boolean success = false;
						try {
							ResultData resultData =  PullXmlService.getResultInfo(response);
							success = resultData.isResultSuccess();
							regFailureMessage = resultData.getMessage();
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("main", "xml解析异常：");
						}

						if(success) {
							regSuccess(response);
						} else {
							regFailure(1);
						}
					}
				} else {
					// 无网络或请求失败
					regFailure(0);
				}
			}
		});
	}
	
	private void regSuccess(String response) {
		try {
			// If the user record cannot be parsed, a minimal one is built from the form, with the
			// email used as the username.
			userInfo = PullXmlService.getUserInfos(response);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("main", "xml用户信息解析异常");
			userInfo = new UserInfoData();
			userInfo.setUsername(email.getText().toString());
			userInfo.setNickname(nickname.getText().toString());
		}
		// Email and encrypted password always come from the form, whichever way userInfo was
		// built.
		userInfo.setEmail(email.getText().toString());
		userInfo.setPassword(encryptPwd);
		this.waitProgressBar.setVisibility(View.GONE);
		this.waitMessage.setText(R.string.reg_success);
		// A failed database write is only logged; the login info below is still stored and the
		// screen still moves on.
		if(!dbUtil.updateOrInsertAccount(userInfo)) {
			Log.e("main", "account数据更新/插入库失败");
		}
		AppController.getInstance().putLoggedInfo(this, userInfo.getUid(), userInfo.getUsername(), email.getText().toString(), userInfo.getNickname(), encryptPwd, true);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Action 1 or 2 continues to Post with the same extras this screen received; any
				// other value just closes the screen.
				if (action == 1 || action == 2) {
					Intent intent = new Intent(Reg.this, Post.class);
					Bundle bundle = new Bundle();
					bundle.putInt("action", action);
					bundle.putInt("forumId", forumId);
					bundle.putInt("threadId", threadId);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
					finish();
				} else {
					overridePendingTransition(R.anim.fade_in,
							R.anim.child_close);
					Reg.this.finish();
				}
				// The dialog is cancelled only after the navigation, so the success message stays
				// visible for the whole delay.
				alertDialog.cancel();
			}
		}, Constant.DELAY_TIME);
	}

	/**
	 * Type 0 shows the generic failure text, type 1 shows the server's message, and any other type
	 * leaves the wait text unchanged.
	 */
	private void regFailure(int type) {
		this.waitProgressBar.setVisibility(View.GONE);
		switch (type) {
		case 0:
			this.waitMessage.setText(R.string.reg_failure);
			break;
		case 1:
			this.waitMessage.setText(regFailureMessage);
			break;
		default:
			break;
		}
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				nicknameErrMessage = null;//置空
				emailErrMessage = null;// 置空
				// Resetting both statuses means a refusal from an earlier verify no longer blocks
				// submit; the next tap checks both fields locally again.
				nicknameStatus = STATUS_NULL;
				emailStatus = STATUS_NULL;
				alertDialog.cancel();
			}
		}, Constant.DELAY_TIME);
	}
	
	/**
	 * 返回登录界面
	 */
	private void backToLogin() {
		Intent intent = new Intent(this, Login.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
		// Finishing this screen means the back key from Login does not return to the form.
		this.finish();
	}
	
	/**
	 * 后退警告框
	 */
	private void callBackAlertDialog() {
		//判断用户有没有输入，没有直接返回登录，否则弹出提示框
		String emailStr = email.getText().toString();
		String nName = nickname.getText().toString();
		String pwd = password.getText().toString();
		// Only email, nickname and password count as input; text in the repeat field alone does
		// not trigger the dialog.
		if(emailStr.length() > 0 || nName.length() > 0 || pwd.length() > 0) {
			new AlertDialog.Builder(this).
			setTitle(R.string.reg_back_title).
			setMessage(R.string.reg_back_message).
			setPositiveButton(R.string.button_confirm, new android.content.DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					backToLogin();
				}
			}).
			setNegativeButton(R.string.button_cancel, null).
			show();
		} else {
			backToLogin();
		}
	}
	
	/**
	 * 验证邮箱或昵称是否已经存在
	 * @param par
	 */
	private void verifyInfo(String par) {
		String url = urls.getPostRegUrl();
		String key = urls.getPassKey();
		// For example par "nickname=a+b" gives the register URL plus
		// "?action=verify&nickname=a+b&" and the pass key.
		url = url + "?action=verify&" + par + "&" + key;
		download = new GETDownload(this);
		download.execute(url);
		download.setOnDownloadListener(new GETDownload.OnDownloadListener() {
			
			@Override
			public void onComplete(List<Object> listObject) {
				if(listObject != null) {
					String result = (String) listObject.get(0);
					if(result != null && result.length() >= 1) {
						try {
							ResultData rd = PullXmlService.getResultInfo(result);
							// A state equal to XMLData.RESULT_FAILURE is treated as no verdict:
							// the field goes back to STATUS_NULL without an error mark, so submit
							// decides locally.
							if(Integer.valueOf(rd.getState()).intValue() == XMLData.RESULT_FAILURE) {
								switch (verifyEditText) {
								case VERIFY_NICKNAME:
									nicknameErrMessage = null;
									nicknameStatus = STATUS_NULL;
									break;
								default:
									emailErrMessage = null;
									emailStatus = STATUS_NULL;
									break;
								}	
							} else {
								// A successful result marks the field as passed; any other result
								// is a refusal that sets STATUS_ERR and stores the server's
								// message for the submit toast.
								if(rd.isResultSuccess()) {
									switch (verifyEditText) {
									case VERIFY_NICKNAME:
										nicknameErrMessage = null;
										nickname.setInputRight();
										nicknameStatus = STATUS_PASS;
										break;
									default:
										emailErrMessage = null;
										email.setInputRight();
										emailStatus = STATUS_PASS;
										break;
									}
								} else {
									switch (verifyEditText) {
									case VERIFY_NICKNAME:
										nicknameErrMessage = rd.getMessage();
										nickname.setInputErr(nicknameErrMessage);
										nicknameStatus = STATUS_ERR;
										break;
									default:
										emailErrMessage = rd.getMessage();
										email.setInputErr(emailErrMessage);
										emailStatus = STATUS_ERR;
										break;
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.e("main", "验证解析失败");
						}
					}
				}
			}
		});
	}
	
	/**
	 * 验证确认密码
	 * @param hasFocus
	 */
	private void verifyRepeatPassword(boolean hasFocus) {
		String pwd = password.getText().toString();
		String str = repeatPassword.getText().toString();
		// Checked only when the repeat field loses focus with text in it; the match is exact and
		// case-sensitive.
		if(!hasFocus && str.length() >0) {// 2个密码验证
			if(pwd.equals(str)) {
				rePwdErrMessage = null;// 置空
				repeatPassword.setInputRight();
			} else {
				rePwdErrMessage = getString(R.string.reg_err_repwd);
				repeatPassword.setInputErr(rePwdErrMessage);
			}
		}
		
	}
}
