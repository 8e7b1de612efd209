/*
 * Shows the text decoded from a scan. A link to the app's own domain opens directly in the
 * WebView. Any other content is classified as a URL, phone number, vCard, email or plain text,
 * stored in a ScanResultsData, and rendered by loading a bundled HTML template and then calling
 * the matching JavaScript function with the data's JSON. onCreate must call init, findViews,
 * createUI, setViews and setListeners in that order, because each step uses fields the one before
 * it filled. The WebViewClient reports page start, finish and error to mHandler, which updates the
 * loading overlay and toolbar buttons. The template calls back through a JavaScript interface
 * whose actions run on the main thread.
 */
package com.fenrivo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.app.R;
import com.fenrivo.bean.ScanResultsData;
import com.fenrivo.common.Util;
import com.fenrivo.inc.IsChineseOrNot;
import com.fenrivo.views.BasicTitleBar;

import java.io.UnsupportedEncodingException;

public class WebActivity extends BasicActivity {
	private RelativeLayout loadingBody;
	private WebView webView;
	private RelativeLayout toolBar;
	private Button refresh;
	private Button back;
	private Button forward;
	/**
	 * Decoded scan text chosen in init; every branch in setViews and all the template data derive
	 * from it.
	 */
	private String content;
	/**
	 * Holds the parsed fields. init fills only the raw data, but setViews may replace the whole
	 * object with one built by the vCard, email or text parser, so the JavaScript callbacks read
	 * whichever object was assigned last.
	 */
	private ScanResultsData resultData;
	/**
	 * One of the SHOW_ constants, chosen in setViews and read when the template finishes loading
	 * to pick the JavaScript function; it stays 0 for internal links, which matches no case.
	 */
	private int action;
	/**
	 * Set in onPageFinished before the finish message is sent, so the handler always sees the
	 * value for the page that just loaded.
	 */
	private boolean isScanResults;
	//Tool Bar operation
	private static final int HIDE_LOADING_BODY = 1;
	private static final int LOAD_PAGE_FINISHED = 2;
	private static final int LOAD_PAGE_STARTED = 3;
	//Scan results Information show
	private static final int SHOW_URL = 4;
	private static final int SHOW_VCARD = 5;
	private static final int SHOW_PHONE_NUMBER = 6;
	private static final int SHOW_EMAIL = 7;
	private static final int SHOW_TEXT = 8;
	private static final String SCAN_RESULTS_PAGE = "file:///android_asset/www/scanResults.html";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web);
        this.init();
        this.findViews();
        this.createUI();
        this.setViews();
        this.setListeners();
    }
	@Override
	protected void init() {
		super.init();
		// The launching intent must carry a "result" string extra; with no extras or a null
		// result, the calls below throw.
		Bundle b = this.getIntent().getExtras();
		String result = b.getString("result");
		String utf8Str = "";
		String gbStr = "";
		boolean isChinese = false;
		try {
			// getBytes("ISO-8859-1") gives back one byte per char, recovering the raw scanned
			// bytes so they can be decoded again as UTF-8 here or as GB2312 below.
			utf8Str = new String(result.getBytes("ISO-8859-1"),"UTF-8");
			Log.d("main", "这是转了UTF-8的" + utf8Str);
			isChinese = IsChineseOrNot.isChineseCharacter(utf8Str);
			//特殊字符忽略UTF-8的判断，直接定义为中文
			boolean isSpecial = IsChineseOrNot.isSpecialCharacter(result);
			if(isSpecial){
				isChinese = true;
			}
			//判断不是中文则转GB2312
			if(!isChinese){
				gbStr = new String(result.getBytes("ISO-8859-1"),"GB2312");
				Log.d("main", "这是转了GB2312的" + gbStr);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Example: UTF-8 text judged Chinese, or raw text with special characters, keeps the UTF-8
		// decoding; anything else uses the GB2312 decoding.
		if(isChinese == true){
			content = utf8Str;
		}else{
			content = gbStr;
		}
		//创建扫描结果对象
		resultData = new ScanResultsData();
		resultData.setRawData(content);	
	}
	@Override
	protected void findViews() {
		super.findViews();
		webView = (WebView) this.findViewById(R.id.webView);
        toolBar = (RelativeLayout) this.findViewById(R.id.web_tools_bar);
        back = (Button) this.findViewById(R.id.web_back);
        forward = (Button) this.findViewById(R.id.web_forward);
        refresh = (Button) this.findViewById(R.id.web_refresh);
        loadingBody = (RelativeLayout) this.findViewById(R.id.web_loading_body);
	}
	@Override
	protected void createUI() {
		super.createUI();
		titlebar.setTitleImage(R.drawable.logo_title_bar);
        titlebar.setBackButton();
		//Set ToolBar and edit page to visible
        webView.setVisibility(View.VISIBLE);
        toolBar.setVisibility(View.VISIBLE);
        //Set Webview properties
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps every navigation inside this WebView and turns page events into messages for
        // mHandler.
        webView.setWebViewClient(new MyWebViewClient()); // handles for all the clicks of this web page
        
	}
	@Override
	protected void setViews() {
		super.setViews();
		// WebView 只能在界面线程里调用，放到 onCreate 之后（4.2 及以上 Java 接口已加上）再加载
		mHandler.post(new Runnable() {  
            @Override  
            public void run() {
            	//判断加载的是链接还是扫描结果数据
            	if(Util.isUrl(content)){
            		//判断链接是否是内部链接
                	boolean isInternalLinks = Util.isInternalLinks(content);
                	// The checks run in order, so text that is a URL never reaches the phone,
                	// vCard or email tests.
                	if(isInternalLinks){
                		webView.loadUrl(content);
                	}else{
                		//外部链接，显示提示框
                		resultData.setUrl(content);
                		// External links are not opened; the URL is only stored so the template
                		// can display it.
                		action = SHOW_URL;
                		//加载模版
                        webView.loadUrl("file:///android_asset/www/scanResults.html");
                	}
            	}else if(ScanResultsData.isPhoneNumber(content)){
            		String reg = "(TEL|tel):";
            		// Strips a "TEL:" or "tel:" prefix, e.g. "tel:12345" becomes "12345"; other
            		// casings such as "Tel:" are kept.
            		resultData.setMobile(content.replaceAll(reg, ""));
            		action = SHOW_PHONE_NUMBER;
            		//加载模版
                    webView.loadUrl("file:///android_asset/www/scanResults.html");
            	}else if(ScanResultsData.isVCard(content)){
            		resultData = ScanResultsData.getVCardData(content);
            		action = SHOW_VCARD;
            		//加载模版
                    webView.loadUrl("file:///android_asset/www/scanResults.html");
            	}else if(ScanResultsData.isEmail(content)){
            		resultData = ScanResultsData.getEmailData(content);
            		action = SHOW_EMAIL;
            		//加载模版
                    webView.loadUrl("file:///android_asset/www/scanResults.html");
            	}else{
            		//文本模式
            		resultData = ScanResultsData.getTextData(content);
            		action = SHOW_TEXT;
            		//加载模版
                    webView.loadUrl("file:///android_asset/www/scanResults.html");
            	}
            }  
        });  
		
	}
	@Override
	protected void setListeners() {
		super.setListeners();
		titlebar.setOnLeftButtonClickListener(goBack);
		refresh.setOnClickListener(refreshOnClickListener);
		back.setOnClickListener(backOnClickListener);
		forward.setOnClickListener(forwardOnClickListener);
        webView.setDownloadListener(downloadListener);
        // 4.2 以下的系统不限定 @JavascriptInterface，网页可经由 Java 接口反射调用任意代码，故只在 4.2 及以上加上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	webView.addJavascriptInterface(new JavaScriptInterface(), "webView");
        }
		
	}
	/**
	 * Created as a field initializer while the activity is built on the main thread, so
	 * handleMessage and every posted Runnable run on the UI thread, where WebView calls are
	 * allowed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HIDE_LOADING_BODY:
				// On an error only the overlay is hidden; the toolbar buttons stay as the start
				// message left them until a finish message arrives.
				loadingBody.setVisibility(View.GONE);
				break;
			//加载扫描结果
			case LOAD_PAGE_FINISHED:
				// The JavaScript functions exist only in the template, so data is pushed only when
				// the finished URL was that page.
				if (isScanResults) {
					switch (action) {
					case SHOW_URL:
						// The JSON is spliced in unquoted as the function argument, so getJsonStr
						// must return a JavaScript object literal.
						webView.loadUrl("javascript:showExternalURL(" + resultData.getJsonStr()+")");
						break;
					case SHOW_VCARD:
						webView.loadUrl("javascript:showVCard(" + resultData.getJsonStr() +")");
						break;
					case SHOW_PHONE_NUMBER:
						webView.loadUrl("javascript:showPhoneNumber(" + resultData.getJsonStr()+")");
						break;
					case SHOW_EMAIL:
						webView.loadUrl("javascript:showEmail(" + resultData.getJsonStr() +")");
						break;
					case SHOW_TEXT:
						webView.loadUrl("javascript:showText(" + resultData.getJsonStr() +")");
						break;
					default:
						break;
					}
					Log.d("main", resultData.getJsonStr());
				}
				loadingBody.setVisibility(View.GONE);
				// History changes only after a load completes, so back and forward are
				// re-evaluated here rather than when the buttons are clicked.
				back.setEnabled(webView.canGoBack());
				forward.setEnabled(webView.canGoForward());
				refresh.setEnabled(true);
				break;

			case LOAD_PAGE_STARTED:
				if (!loadingBody.isShown())
					loadingBody.setVisibility(View.VISIBLE);
				// Buttons are disabled for the whole load and re-enabled only by the finish
				// message.
				back.setEnabled(false);
				forward.setEnabled(false);
				refresh.setEnabled(false);
				break;
			}
			super.handleMessage(msg);
		}
	};
	private BasicTitleBar.OnLeftButtonClickListener goBack = new BasicTitleBar.OnLeftButtonClickListener() {
        @Override
        public void onClick() {
        	back();
        }
    };
	private View.OnClickListener refreshOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            webView.reload();
        }
    };
	
    private View.OnClickListener backOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	webView.goBack();
        }
    };
    private View.OnClickListener forwardOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	webView.goForward();
        }
    };
    
	@Override
	protected void onBackKeyDown() {
		back();
	}
	@Override
	protected void back() {
		//回收销毁掉资源
		this.finish();
		overridePendingTransition(R.anim.from_left_in, R.anim.to_right_out);
	}
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) { // Users
																			// click
																			// a
																			// link
																			// on
																			// this
																			// web
																			// page
			Log.d("main", ">>> WebView should Override Url Loading: " + url);
			// Returning true after loading the URL in the same view keeps every clicked link,
			// internal or external, inside this WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Message msg = new Message();
			msg.what = HIDE_LOADING_BODY;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d("main", ">>> WebView onPageStarted URL: " + url);
			super.onPageStarted(view, url, favicon);
			Message msg = new Message();
			msg.what = LOAD_PAGE_STARTED;
			mHandler.sendMessage(msg);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			super.onPageFinished(view, url);
			if(url.indexOf("scanResults.html") < 0){
				isScanResults = false;
			}else{
				isScanResults = true;
			}
			Message msg = new Message();
			msg.what = LOAD_PAGE_FINISHED;
			mHandler.sendMessage(msg);

		}
	}
	//downloadListener
	private void doDownloadStart(final String url, final String userAgent,
			final String contentDisposition, final String mimetype,
			final long contentLength) {
		// Stops the page that triggered the download. The file is then handed to another app via
		// ACTION_VIEW only after the user confirms; the other parameters are not used.
		webView.stopLoading();
		
		// When Util.isSdCardAvailable returns false, no dialog appears and the download is dropped
		// after stopping.
		if (Util.isSdCardAvailable(this, true)) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.alert_dialog_title)
					.setMessage(R.string.external_download_message)
					.setPositiveButton(R.string.button_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (url != null) {
										Uri uri = Uri.parse(url);
										Intent intent = new Intent(
												"android.intent.action.VIEW", uri);
										startActivity(intent);
									}
								}
							}).setNegativeButton(R.string.button_cancel, null)
					.show();
		}
		// The start message may have shown the overlay, and a stopped download may never send a
		// finish message, so it is hidden here in both branches.
		if (loadingBody.isShown()) {
			loadingBody.setVisibility(View.GONE);
		}

	}
	private DownloadListener downloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			doDownloadStart(url, userAgent, contentDisposition, mimetype,
					contentLength);
		}
	};
	/** 打开拨号界面并填好号码（与 ITelephony.dial 相同，不直接呼出）；隐藏接口 ITelephony 在现行系统上取不到 */
	private void dial(String number) {
		startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}
	/**
	 * Checks the URL currently displayed, so calls from any other page loaded in this WebView are
	 * ignored; a null URL before the first load counts as not the template.
	 */
	private boolean isScanResultsPage() {
		String url = webView.getUrl();
		return url != null && url.startsWith(SCAN_RESULTS_PAGE);
	}
	/**
	 * Exposed to page scripts as "webView". Its methods are called on a WebView background thread,
	 * so each posts to mHandler and does the page check and the activity start on the main thread.
	 */
	final class JavaScriptInterface{
        @JavascriptInterface
        public void callPhoneNumber(final String phoneNumber) {
        	mHandler.post(new Runnable() {
                public void run() {
                	if (isScanResultsPage()) {
                		dial(phoneNumber);
                	}
                }
            });
        }
        @JavascriptInterface
        public void addContact() {
        	mHandler.post(new Runnable() {
                public void run() {
                	if (isScanResultsPage()) {
                		addSysContact();
                	}
                }
            });
        }
        @JavascriptInterface
        public void sendEmail() {
        	mHandler.post(new Runnable() {
                public void run() {
                	if (isScanResultsPage()) {
                		selectEmailApp();
                	}
                }
            });
        }
    }
	//添加到通讯录
	private void addSysContact(){
    	String fullName = resultData.getFullName();
    	String firstName = resultData.getFirstName();
    	String lastName = resultData.getLastName();
    	String name = null;
    	// A non-empty fullName wins. Otherwise the parts are concatenated, and a null part becomes
    	// the text "null"; for example, firstName "Ann" with a null lastName gives "Annnull",
    	// which replaceAll turns back into "Ann".
    	if(fullName != null && fullName.length() > 0){
    		name = fullName;
    	}else if(firstName != null || lastName != null){
    		name = firstName + lastName;
    	}
    	if(name != null && name.length() > 0){
    		name = name.replaceAll("null","");
    	}
    	// Opens the contacts insert screen prefilled from resultData; nothing is saved unless the
    	// user confirms there.
    	Intent it = new Intent(Intent.ACTION_INSERT,
    			Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
    	it.setType("vnd.android.cursor.dir/person");
    	it.putExtra("name", name);
    	it.putExtra("company", resultData.getOrg());
    	it.putExtra("email", resultData.getEmail());
    	it.putExtra("phone", resultData.getMobile());
    	it.putExtra("secondary_phone", resultData.getHomePhone());
    	it.putExtra("tertiary_phone", resultData.getOfficePhone());
    	it.putExtra("job_title", resultData.getTitle());
    	it.putExtra("notes", resultData.getNote());
    	startActivity(it);
	}
	//发送邮件
	private void selectEmailApp(){
	    // The message/rfc822 type limits the chooser to apps that handle email messages.
	    Intent  intent =  new  Intent (Intent.ACTION_SEND);
        intent.setType( "message/rfc822" ) ;
        // EXTRA_EMAIL expects an array of addresses, so the single address is wrapped.
        intent.putExtra(Intent.EXTRA_EMAIL , new  String [] {resultData.getEmail()}) ;
        intent.putExtra(Intent.EXTRA_SUBJECT, resultData.getEmailSub()); 
        intent.putExtra(Intent.EXTRA_TEXT, resultData.getEmailBody());
        // createChooser shows the app list every time, even if the user has set a default email
        // app.
        startActivity(Intent.createChooser(intent, "Select email application."));  
	}
}
