/*
 * Turns the thread list into a keyword search: the search button takes the keyword, cancels any
 * running request, shows a loading overlay and calls refreshData. The list then fetches pages
 * through postUrl, and onDownloadComplete hides the overlay. A size listener on the body shows the
 * overlay while the soft keyboard is up and hides it when the keyboard goes away, unless a search
 * is still loading. Results are never read from or written to the database.
 */
package com.fenrivo.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenrivo.activity.ThreadListActivity;
import com.fenrivo.app.R;
import com.fenrivo.inc.UMCount;
import com.fenrivo.views.BasicInput;
import com.fenrivo.views.CustomRelativeLayout;
import com.fenrivo.views.OnSizeChangedListener;

import java.util.List;

/**
 * 搜索
 */
public class Search extends ThreadListActivity{

	/**
	 * 页面主体
	 */
	private CustomRelativeLayout body;
	
	/**
	 * 加载页面
	 */
	private RelativeLayout loadingBody;
	
	/**
	 * 进度
	 */
	private ProgressBar progressBar;
	
	/**
	 * 搜索按钮
	 */
	private Button searchButton;
	
	/**
	 * 搜索关键字的输入框
	 */
	private BasicInput searchInput;
	
	/**
	 * 搜索完成之后，loadingbody背景设置成半透明
	 */
	private boolean searchFlag = false;
	
	/**
	 * 第一次搜索时才给listview设置adapter
	 */
	private boolean adapterFlag = false;
	
	/**
	 * 搜索关键字
	 */
	private String keyword;
	
	/**
	 * 是否正在加载
	 */
	private boolean isDownloading;
	
	/**
	 * Unlike Reg, all setup steps are called here directly, in order, with createUI before
	 * setViews.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		init();
		findViews();
		createUI();
		setViews();
		setListeners();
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
	public void onBackKeyDown() {
		back();
	}
	
	@Override
	protected void init() {
		super.init();
		filter = 0;//查找所有帖子
		forumId = 0;//版块id为0
		isDownloading = false;
		// A search result list has no post button.
		this.setShowPostButton(false);
	}
	
	@Override
	protected void findViews() {
		super.findViews();
		this.body = (CustomRelativeLayout) this.findViewById(R.id.search_body);
		this.loadingBody = (RelativeLayout) findViewById(R.id.loading_body);
		this.progressBar = (ProgressBar) findViewById(R.id.loading_ProgressBar);
		this.searchButton = (Button) this.findViewById(R.id.search_button);
		this.searchInput = (BasicInput) findViewById(R.id.search_input);
	}
	
	@Override
	protected void createUI() {
		super.createUI();
		titlebar.setTitleText(R.string.search_title);
		titlebar.setBackButton();
		// 设置进度条不可见
		this.progressBar.setVisibility(View.GONE);
		this.searchInput.setLabelIconResourcesId(R.drawable.icon_search);
	}
	
	@Override
	protected void setViews() {
		setShowTotal(true);
		setRefreshEnabled(false);
		// Pull-to-refresh is off because refreshing needs a keyword; only loading further pages by
		// pulling up is enabled.
		scrollView.setPullRefreshEnable(false);
		scrollView.setPullLoadEnable(true);// 设置上拉加载
		this.scrollView.setXListViewListener(this);
	}
	
	@Override
	protected void setListeners() {
		super.setListeners();
		searchButton.setOnClickListener(searchButtonListener);
		/**
		 * 当软键盘出现的时候body的高度会减小，这时候回调该方法
		 */
		body.setOnSizeChangedListener(onSizeChangedListener);
		//加载提示屏蔽屏幕
		loadingBody.setOnClickListener(new View.OnClickListener() {
			
			// The empty listener makes the overlay absorb taps, so the list behind it cannot be
			// touched while it is shown.
			@Override
			public void onClick(View v) {
			}
		});
	}
	
	@Override
	protected String postUrl(int page) {
		// Uses the keyword saved at the last button tap, so later pages stay on that search even
		// if the input has changed since.
		return urls.getSearchUrl(keyword, page);
	}
	/**
	 * 搜索不从数据库读取内容
	 */
	@Override
	protected void getDataFromDB() {
	}
	
	/**
	 * 搜索结果不存入数据库
	 */
	@Override
	protected void insertDataIntoDB() {
	}
	
	@Override
	protected void back() {
		this.finish();
		overridePendingTransition(R.anim.from_right_in, R.anim.to_left_out);
	}
	
	private View.OnClickListener searchButtonListener  = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// 搜索之前先判断一下有没有设置adapter
			if(!adapterFlag) {
				// The adapter is attached only on the first search, so the list stays empty until
				// then.
				adapterFlag = true; 
				scrollView.setAdapter(adapter);
			}
			
			// Cancelling first keeps a slower earlier search from filling the list after a new one
			// starts.
			asyncTaskCancel();
			keyword = searchInput.getText().toString();
			if(keyword.length() <= 0) {
				searchInput.setInputErr(R.string.search_err_null);
				// A search cancelled above is no longer loading.
				isDownloading = false;
				progressBar.setVisibility(View.GONE);
			} else {
				// 开始搜索，显示加载页面,
				isDownloading = true;
				loadingBody.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.VISIBLE);
				hideInputMethod();
				refreshData();
			}
		}
	};
	
	private void hideInputMethod() {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	private OnSizeChangedListener onSizeChangedListener= new OnSizeChangedListener() {
	
		@Override
		public void onSizeChanged(int w, int h, int oldw, int oldh) {
			// A taller body means the keyboard closed; the overlay stays while a search is
			// loading.
			if(h > oldh) {//软键盘隐藏
				if(!isDownloading) {
					// 设置进度条不可见
					progressBar.setVisibility(View.GONE);
					//设置加载页面不可见
					loadingBody.setVisibility(View.GONE);
				}
			} else {
				// 软键盘弹出，隐藏进度条，并且设置加载页面可见
				progressBar.setVisibility(View.GONE);
				loadingBody.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	protected void onDownloadComplete(List<Object> result) {
		super.onDownloadComplete(result);
		// Cleared so that the next keyboard close can remove the overlay.
		isDownloading = false;
		// 设置进度条不可见
		progressBar.setVisibility(View.GONE);
		//设置加载页面不可见
		loadingBody.setVisibility(View.GONE);
		if(!searchFlag) {
			// After the first finished search the overlay turns translucent, so later keyboard
			// openings dim the results instead of hiding them.
			searchFlag = true;
			loadingBody.setBackgroundColor(getResources().getColor(R.color.translucent));
		}	
	}

	@Override
	protected void onSearchKeyDown() {
		//本页面即搜索页面，屏蔽回调
	}
}
