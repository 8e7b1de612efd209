/*
 * A horizontally paged slideshow of thread items, built on the inherited ScrollLayout paging
 * (mScroller, mCurScreen and the flipping limits). Construction adds an empty spacer view. Each
 * addMember call then inflates one item and queues its title image with the ImageLoader.
 * startDownLoadImg adds a closing spacer, runs the queued loads and starts a one-second timer that
 * posts to a Handler until the view has a width, then jumps to screen 1, the first real item.
 * Because of the spacers, paging is clamped to children 1 through count-2, and listeners get the
 * item index, which is the screen number minus 1.
 */
package com.fenrivo.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.image.ImageFileCache;
import com.fenrivo.image.ImageLoader;
import com.fenrivo.inc.Animations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 滚动屏
 */
public class ScrollFlipper extends ScrollLayout {

	private static final String TAG = "ScrollLayout";

	private Context context;

	/**
	 * ImageViews of the added items, kept in the same order as imgUrls.
	 */
	private List<ImageView> imgList;

	/**
	 * Title image URLs in the order they were added; refreshImages uses them to find the cached
	 * files.
	 */
	private List<String> imgUrls;

	/**
	 * Non-null only while the first-jump timer is scheduled; cancelTimer resets it to null.
	 */
	private Timer timer;

	private ImageLoader imageLoader;

	private ImageFileCache imageFileCache;

	public ScrollFlipper(Context context) {
		super(context);
		init(context);
	}

	public ScrollFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollFlipper(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		imageLoader = new ImageLoader();
		imageFileCache = new ImageFileCache();
		imgList = new ArrayList<ImageView>();
		imgUrls = new ArrayList<String>();
		// The leading spacer takes child index 0, so the Nth added item sits at index N and the
		// first item is screen 1.
		addSpacingView();
	}
	/**
	 * 刷新图片
	 */
	public void refreshImages() {
		Log.d(TAG, "刷新图片");
		int size = imgUrls.size();		
		Log.d(TAG, "img size:" + size);
		if (size > 0) {
			for (String url : imgUrls) {
				File f = imageFileCache.getFileFromUrl(url);
				if(f.exists() && f.isFile()){
					boolean deleted = f.delete();
					Log.d(TAG, "文件删除："+deleted);
				}
			}
		}

	}
	/**
	 * 添加元素
	 */
	public void addMember(ThreadData td) {
		String url = td.getTitleImgUrl();
		imgUrls.add(url);
		RelativeLayout itemBody;
		LayoutInflater inflater = LayoutInflater.from(context);
		itemBody = (RelativeLayout) inflater.inflate(
				R.layout.list_hot_img_thread_item, null);
		// The thread id becomes the view id and the forum id the tag, so code holding the item
		// view can read both back.
		itemBody.setId(td.getThreadId());
		itemBody.setTag(td.getForumId());
		ImageView hotImg = (ImageView) itemBody
				.findViewById(R.id.Hot_Img_Thread_Item_Img);
		TextView title = (TextView) itemBody
				.findViewById(R.id.Hot_Img_Thread_Item_Title);
		title.setText(td.getTitle());
		// Items must be added before startDownLoadImg, which appends the trailing spacer after
		// them.
		this.addView(itemBody);
		imgList.add(hotImg);
		// Only queues the load; doTask in startDownLoadImg starts it.
		imageLoader.addTask(url, hotImg);
	}
	/**
	 * 加载图片
	 */
	public void startDownLoadImg() {
		addSpacingView();
		imageLoader.doTask();
		Log.d(TAG, "异步加载幻灯");
		firstFlipping();
	}
	/**
	 * 启动timer
	 */
	private void firstFlipping() {
		// The no-argument Handler binds to the looper of the thread calling firstFlipping, so
		// handleMessage runs there rather than on the Timer thread.
		Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 10: {

					// The timer fires every 1000 ms until the view is laid out. goToScreen returns
					// false while the width is still 0 or the view is already on screen 1.
					if (goToScreen(1) || getWidth() > 0) {
						cancelTimer();
					}
					break;
				}

				}
				super.handleMessage(msg);
			}
		};
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				// The Timer's background thread does not touch the view; it only hands message 10
				// to mHandler.
				Message message = new Message();
				message.what = 10;
				mHandler.sendMessage(message);
			}
		};
		// Cancels any earlier timer first, so a repeated call never leaves two running.
		cancelTimer();
		timer = new Timer();
		// The first tick comes after 1000 ms and then one every 1000 ms.
		timer.schedule(task, 1000, 1000);
	}
	@Override
	protected void onDetachedFromWindow() {
		// A view taken off the screen before its first jump stops the timer.
		cancelTimer();
		super.onDetachedFromWindow();
	}
	/**
	 * 定时器停止
	 */
	private void cancelTimer() {
		// The null check lets both firstFlipping and onDetachedFromWindow call this any number of
		// times.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	/**
	 * 去到图片
	 */
	private boolean goToScreen(int whichScreen) {
		boolean goScreenStatus = false;
		whichScreen = Math.max(flippingIndexMin,
				Math.min(whichScreen, flippingIndexMax));
		int w = getWidth();
		if (w > 0 && getScrollX() != whichScreen * w) {
			final int delta = whichScreen * w - getScrollX();
			mScroller.startScroll(getScrollX(), 0, delta, 0, 0);
			mCurScreen = whichScreen;
			invalidate();
			this.startAnimation(Animations.easeIn(800));
			goScreenStatus = true;
		}
		return goScreenStatus;
	}
	/**
	 * 设置最小和最大滚动的屏数
	 */
	protected void setFlippingLimit() {
		// Index 0 and the last child are spacers. Example: 3 items make 5 children, so min is 1
		// and max is 3. With no items, max is 0 and every clamp yields 1.
		flippingIndexMin = 1;
		flippingIndexMax = this.getChildCount() - 2;
	}
@Override
	public void snapToScreen(int whichScreen) {
		whichScreen = Math.max(flippingIndexMin,
				Math.min(whichScreen, flippingIndexMax));
		if (getScrollX() != (whichScreen * getWidth())) {

			final int delta = whichScreen * getWidth() - getScrollX();
			mScroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			mode = 1;
			mCurScreen = whichScreen;
			invalidate(); // Redraw the layout
			if (mOnViewChangeListener != null) {
				//第一个元素是间隔页面，所以图片的序号要减1
				mOnViewChangeListener.OnViewChange(mCurScreen - 1);
			}
		}
	}
	/**
	 * 添加元素，动画过渡页面
	 */
	private void addSpacingView() {
		// An empty LinearLayout used as the spacer page at each end.
		LinearLayout innerBody = new LinearLayout(context);
		addView(innerBody);
	}


}
