/*
 * Collects a feedback message, shows the remaining count against 140 and a clear button, and
 * submits it from the title bar's right button. A submit builds a URL from the stored user name,
 * uid and nickname plus the text. It then fetches that URL with GETDownload, parses the XML reply
 * with PullXmlService, shows a toast, and closes the screen on success. When the body changes
 * size, the text box is resized to the height left after the clear bar and the title bar, once
 * directly and again through a handler message read by onHandlerChangeUI. asyncTaskCancel stops a
 * submit that is still pending.
 */
package com.fenrivo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ResultData;
import com.fenrivo.common.Util;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.views.BasicTitleBar;
import com.fenrivo.views.CustomRelativeLayout;
import com.fenrivo.views.OnSizeChangedListener;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

public class Feedback extends BasicActivity {
	private CustomRelativeLayout body;
	private EditText postContent;
	private LinearLayout del;
	private TextView words;
	/**
	 * Used only to work out the remaining count shown in words; nothing here limits input to it.
	 */
	private int maxWords;
	/**
	 * Kept so that asyncTaskCancel can stop a pending submit; it is set to null once cancelled.
	 */
	private GETDownload getFeedback;
	private ResultData rd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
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
	
	@Override
	protected void onBackKeyDown() {
        back();
	}
	
	@Override
	protected void init() {
		super.init();
		maxWords=140;
	}
	
	@Override
	protected void findViews() {
		super.findViews();
		body=(CustomRelativeLayout)findViewById(R.id.feedback_body);
		postContent=(EditText)findViewById(R.id.feedback_content);
		del=(LinearLayout)findViewById(R.id.feedback_del);
		words=(TextView)findViewById(R.id.feedback_words);
	}

	@Override
	protected void setViews() {
		titlebar.setTitleText(R.string.setup_feedback_label);
		titlebar.setBackButton();
		titlebar.setRightButton(R.string.title_bar_submit,0,R.drawable.bn_title_bar_button,R.drawable.bn_title_bar_button_down);
	}

	@Override
	protected void setListeners() {
		titlebar.setOnLeftButtonClickListener(goBackOnClickListener);
		titlebar.setOnRightButtonClickListener(postSubmitListener);
		del.setOnClickListener(delOnClickListener);
		postContent.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, including the clearing done by the delete dialog.
				setWords();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		body.setOnSizeChangedListener(new OnSizeChangedListener() {
			
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				// Example: h=800 with a 60 px delete bar and a 90 px title bar leaves 650 for the
				// text box.
				int viewHeight=h-del.getHeight()-titlebar.getHeight();
				ViewLayoutUtil.setLinearLayoutViewLayoutSize(
						postContent, 
						AppController.getInstance().getMatchParent(Feedback.this), 
						viewHeight);
				Bundle data=new Bundle();
				data.putInt("height", viewHeight);
				Message msg=new Message();
				msg.setData(data);
				msg.what=2;
				// The same height is also sent through the handler with what=2, so
				// onHandlerChangeUI applies it again later from the message queue.
				handler.sendMessage(msg);
			}
		});
	}
	
	@Override
	protected void onHandlerChangeUI(Message msg) {
		int viewHeight=msg.getData().getInt("height");
		ViewLayoutUtil.setLinearLayoutViewLayoutSize(
				postContent, 
				AppController.getInstance().getMatchParent(this), 
				viewHeight);
	}
	
	private void setWords(){
		// Example: 25 characters show "115 " and 150 show "-10 "; at 0 the delete bar is hidden
		// and words keeps its last text.
		int length=postContent.length();
		if(length>0){
			String text=String.valueOf(maxWords-length);
			text+=" ";
			words.setText(text);
			del.setVisibility(View.VISIBLE);
		}else{
			del.setVisibility(View.INVISIBLE);
		}
	}
	
	private View.OnClickListener delOnClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			callDelAlertDialog();
		}
	};

	/**
	 * Asks for confirmation first; setText(null) empties the box and setWords then hides the
	 * delete bar.
	 */
	private void callDelAlertDialog(){
		new AlertDialog.Builder(this)
		.setTitle(R.string.alert_dialog_title)
		.setMessage(R.string.setuo_feedback_del)
        .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	postContent.setText(null);
            	setWords();
            }
        }).setNegativeButton(R.string.button_cancel, null).show();
	}
	
	private BasicTitleBar.OnLeftButtonClickListener goBackOnClickListener=new BasicTitleBar.OnLeftButtonClickListener(){
		
		@Override
		public void onClick() {
			back();
		}
	};
	
	private BasicTitleBar.OnRightButtonClickListener postSubmitListener=new BasicTitleBar.OnRightButtonClickListener(){
		
		@Override
		public void onClick() {
			// An empty message gets a toast and the focus instead of a request.
			if(postContent.length()<=0){
				callToast(R.string.post_err_content_null);
				contentFocus();
			}else{
				// The keyboard is hidden before the wait dialog opens in submit.
				hideInputMethod();
				submit();
			}	
		}
	};
	
	private void submit(){
		callWaitAlertDialog(R.string.setup_feedback_submit_wait_message);
		String content=postContent.getText().toString();
		// Each stored value defaults to an empty string when absent.
		String urlStr=urls.getFeedback(
				AppController.getInstance().getSP(this).getString("userName", ""), 
				AppController.getInstance().getSP(this).getString("uid", ""), 
				AppController.getInstance().getSP(this).getString("nickName", ""), 
				content);
		getFeedback=new GETDownload(this);
		getFeedback.execute(urlStr);
		getFeedback.setOnDownloadListener(new GETDownload.OnDownloadListener() {
			
			@Override
			public void onComplete(List<Object> listObject) {
				// A null result is ignored entirely.
				if(listObject!=null){
					String result=(String)listObject.get(0);
					// The message starts as failure, becomes success when the result says so, and
					// on an unsuccessful result the server's non-empty message is shown instead; a
					// parse exception keeps the failure message.
					int messageId=R.string.setup_feedback_submit_failure;
					String msg=null;
					try {
						rd=PullXmlService.getResultInfo(result);
						if(rd.isResultSuccess()){
							messageId=R.string.setup_feedback_submit_success;
						}else{
							msg=rd.getMessage();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					alertDialog.cancel();
					if(msg==null || msg.length()==0){
						Util.callToast(Feedback.this, messageId);
					}else{
						Util.callToast(Feedback.this, msg);
					}
					
					// The screen closes only when the parsed result reports success.
					if(rd!=null && rd.isResultSuccess()){
						back();
					}
				}	
			}
		});
	}
	
	@Override
	protected void asyncTaskCancel() {
		// Stops the download through both its own method and cancel(true), then sets the field to
		// null so a repeat call does nothing before the base cleanup runs.
		if(getFeedback!=null && !getFeedback.isCancelled()){
			getFeedback.downLoadCancel();
			getFeedback.cancel(true);
			getFeedback=null;		
		}
		super.asyncTaskCancel();
	}
	
	private void contentFocus(){
		postContent.setFocusableInTouchMode(true);
		postContent.requestFocus();
	}
	
	private void hideInputMethod(){
		Util.hideInputMethod(this,postContent.getWindowToken());
	}
}
