/*
 * Lets the user subscribe or unsubscribe forums from a list that an adapter fills from forums
 * stored in the local database. init reads the "from" extra and the cached forums. setViews then
 * either shows that list or, when the "forumsLoad" preference is set or nothing is cached,
 * downloads the forum XML, stores it and rereads the database. The adapter reports taps through
 * the shared handler as messages, and onHandlerChangeUI turns them into database writes and a
 * brief toast. Leaving finishes with RESULT_OK, or starts Home when from is 4001.
 */
package com.fenrivo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.adapter.SubForumsSetupAdapter;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ErrData;
import com.fenrivo.bean.ForumData;
import com.fenrivo.inc.Animations;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.views.BasicTitleBar;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

public class SubForumsSetup extends BasicActivity {

	/**
	 * Launch origin read from the extras, 0 when there are none; only the value 4001 changes how
	 * back() leaves.
	 */
	private int from;
	private TextView toast;
	private SubForumsSetupAdapter adapter;
	private RelativeLayout loadingBody;
	private ListView listView;
	
	/**
	 * Forums shown in the list; loaded by dbUtil.getForums(0) and replaced after a successful
	 * download.
	 */
	private List<ForumData> forums = null;
	/**
	 * The running download, or null once it has finished, failed or been cancelled.
	 */
	private GETDownload download = null;
	/**
	 * Forum id from the latest handler message; subForumSub writes against it, so it is set before
	 * the switch runs.
	 */
	private int subForumId = 0;
	
	/**
	 * Values of the "action" key in handler messages.
	 */
	public static final int ACTION_OPEN_ACTIVITY = 1;
	public static final int ACTION_SUB = 2;
	public static final int ACTION_SUB_CANCEL = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.sub_forums_setup);
		init();
		findViews();
		createUI();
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
	protected void onHandlerChangeUI(Message msg) {
		// Each message is expected to carry "action" and "forumId". A missing key reads as 0, so
		// an unknown action falls through the switch and changes nothing.
		Bundle bundle = msg.getData();
		int action = bundle.getInt("action");
		subForumId = bundle.getInt("forumId");
		switch(action) {
		case ACTION_OPEN_ACTIVITY:
			openForum(msg.getData());
			break;
		case ACTION_SUB:
			// 1 marks the forum subscribed; 0 below clears the mark.
			subForumSub(1);
			callMyToast(R.string.forum_sub_success);
			break;
		case ACTION_SUB_CANCEL:
			subForumSub(0);
			callMyToast(R.string.forum_sub_cancel);
			break;
		}
	}
	
	private void callMyToast(int resid) {
		// The text appears with a 150 ms fade-in. After 500 ms it fades out over 150 ms and is set
		// to GONE once that animation ends.
		toast.setVisibility(View.VISIBLE);
		toast.setText(resid);
		toast.setAnimation(Animations.easeIn(150));
		
		new Handler().postDelayed(new Runnable() {
			public void run() {
				final Animation anim = Animations.easeOut(150);
				toast.startAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						toast.setVisibility(View.GONE);
					}
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationStart(Animation animation) { }
				});
			}
		}, 500);
	}
	
	@Override
	protected void onBackKeyDown() {
		back();
	}
	
	@Override
	protected void init() {
		super.init();
		
		Bundle bundle = getIntent().getExtras();
		// Without extras the origin is 0, so back() returns a result instead of opening Home.
		if(bundle != null && !bundle.isEmpty()) {
			from = bundle.getInt("from");
		} else {
			from = 0;
		}
		
		forums = dbUtil.getForums(0);
	}

	@Override
	protected void findViews() {
		super.findViews();
		loadingBody = (RelativeLayout) this.findViewById(R.id.loading_body);
		listView = (ListView) this.findViewById(R.id.sub_forums_setup_ListView);
		toast = (TextView) this.findViewById(R.id.sub_forums_setup_toast);
	}
	
	@Override
	protected void createUI() {
		super.createUI();
		
		titlebar.setTitleText(R.string.forums_sub_setup);
		titlebar.setLeftButton(R.string.forums_sub_complete, 0, 
				R.drawable.bn_title_bar_button, R.drawable.bn_title_bar_button_down);
		
		loadingBody.setBackgroundColor(getResources().getColor(R.color.translucent));
	}

	@Override
	protected void setViews() {
		boolean isLoadForums = AppController.getInstance().getSP(this).getBoolean("forumsLoad", false);
		
		// A set "forumsLoad" preference forces a fresh download even when forums are cached.
		if(isLoadForums || forums == null) {
			downLoadForumsData();
		} else {
			setForumsAdapter();
		}
		
		super.setViews();
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		
		titlebar.setOnLeftButtonClickListener(goBackOnClickListener);
	}

	@Override
	protected void asyncTaskCancel() {
		// Only a live, uncancelled task is stopped. Clearing the field makes repeated calls do
		// nothing.
		if (download != null && download.isCancelled() == false) {
			download.downLoadCancel();
			download.cancel(false);
			download = null;
		}
		
		super.asyncTaskCancel();
	}
	
	private BasicTitleBar.OnLeftButtonClickListener goBackOnClickListener = new BasicTitleBar.OnLeftButtonClickListener() {
		@Override
		public void onClick() {
			asyncTaskCancel();
			back();
		}
	};
	
	@Override
	protected void back() {
		// Origin 4001 opens Home instead of returning to the caller. Every other origin finishes
		// with RESULT_OK and an empty intent.
		if(from == 4001) {
			Intent intent = new Intent(this, Home.class);
			this.startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.child_close);
		} else {
			Intent intent = new Intent();
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
			overridePendingTransition(R.anim.fade_in, R.anim.child_close);
		}
	}
	
	private void setForumsAdapter() {
		loadingBody.setVisibility(View.GONE);
        // Filtering runs before the adapter is built, so the removed entry never reaches the list.
        filterBaoliao();
		adapter = new SubForumsSetupAdapter(this, handler, forums);
		listView.setAdapter(adapter);
		listView.setDivider(null);
	}
	
	private void filterBaoliao() {
		// Removes only the first forum whose id is -1. The break after remove ends the for-each,
		// which would otherwise throw ConcurrentModificationException on its next step. For ids
		// [5, -1, 7] the list becomes [5, 7].
		if(forums.size() > 0) {
			for(ForumData forum: forums) {
				if(forum.getForumId() == -1) {
					forums.remove(forum);
					break;
				}
			}
		}
	}

	private void downLoadForumsData() {
		loadingBody.setVisibility(View.VISIBLE);
		String url = urls.getForumsUrl();
		download = new GETDownload(this);
		download.execute(url);
		download.setOnDownloadListener(new GETDownload.OnDownloadListener() {
			@Override
			public void onComplete(List<Object> listObject) {
				// A non-null result's first element is taken as the response text. A null result
				// means no answer: the error dialog is shown.
				if (listObject != null) {
					String result = (String) listObject.get(0);
					try {
						// A positive count from insertForums counts as success, and the list is
						// reread from the database. A zero count, or any exception while parsing
						// or inserting, shows the error dialog and hides the loading cover.
						if (dbUtil.insertForums(PullXmlService.getForumsInfos(result)) > 0L) {
							forums = dbUtil.getForums(0);
							setForumsAdapter();
						} else {
							callErrAlertDialog(result, ErrData.RESULT_ERR);
							loadFailure();
							Log.e("main", "更新更多版块失败");
						}
					} catch (Exception e) {
						e.printStackTrace();
						callErrAlertDialog(result, ErrData.RESULT_ERR);
						loadFailure();
						Log.e("main", "更新更多版块失败");
					}
					// Clearing the field in each branch keeps asyncTaskCancel from acting on a
					// finished task.
					download = null;
				} else {
					// 无网络或请求失败
					callErrAlertDialog(null, ErrData.RESULT_ERR);
					loadFailure();
					download = null;
				}
			}
		});
	}
	
	protected void loadFailure() {
		loadingBody.setVisibility(View.GONE);
	}
	
	private void subForumSub(int subType) {
		// Writes the flag for whichever forum id the last message carried.
		dbUtil.setForumSub(subForumId, subType);
	}
}
