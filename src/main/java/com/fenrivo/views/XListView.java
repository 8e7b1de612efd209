/*
 * A ListView with a pull-down refresh header and a load-more footer that can be pulled up or
 * tapped. onTouchEvent turns vertical drags into header height or footer padding and, on release,
 * starts a refresh or a load when the drag passed its threshold; the caller gets onRefresh or
 * onLoadMore and answers with stopRefresh, stopLoadMore, showAddMore, hideAddMore or
 * removeAddMore. mPullRefreshing and mPullLoading keep either from starting twice, and keep a load
 * from starting during a refresh.
 */
package com.fenrivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;

/**
 * 下拉刷新、上拉（或点击）加载更多的列表
 */
public class XListView extends ListView {

	/** 刷新和加载更多的回调 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * Shared by header and footer: NORMAL is idle, READY means the drag passed its threshold so a
	 * release starts work, LOADING means work is running.
	 */
	private final static int STATE_NORMAL = 0;
	private final static int STATE_READY = 1;
	private final static int STATE_LOADING = 2;
	/** 拖动距离与显示距离的比例 */
	private final static float OFFSET_RATIO = 1.8f;

	private IXListViewListener mListViewListener;

	// 头部
	private View mHeaderView;
	private TextView mHeaderHintText;
	private TextView mHeaderTimeText;
	private View mHeaderArrow;
	private ProgressBar mHeaderProgressBar;
	private Animation mRotateAnim;
	private int mHeaderViewHeight;
	private int mHeaderState = STATE_NORMAL;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 底部
	private View mFooterView;
	private View mFooterContent;
	private TextView mFooterHintText;
	private View mFooterArrow;
	private ProgressBar mFooterProgressBar;
	private int mFooterState = STATE_NORMAL;
	private boolean mEnablePullLoad = true;
	/**
	 * Stays false until showAddMore, blocking both footer pulls and footer taps.
	 */
	private boolean mCanLoadMore = false;
	private boolean mPullLoading = false;
	/**
	 * Footer bottom padding past which a release loads more; 50dp in px.
	 */
	private int mPullLoadDelta;

	/**
	 * -1 marks that no earlier y is stored for the current gesture.
	 */
	private float mLastY = -1;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderHintText = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTimeText = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderArrow = mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mRotateAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_180);
		// Both specs are UNSPECIFIED, giving the header's natural height before it is attached.
		mHeaderView.measure(0, 0);
		mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		// The header starts fully hidden; its height is then controlled only through top padding.
		setHeaderVisibleHeight(0);
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterHintText = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterArrow = mFooterView.findViewById(R.id.xlistview_footer_arrow);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Only the content is hidden; the footer view stays attached so showAddMore can reveal it.
		mFooterContent.setVisibility(View.GONE);
		addFooterView(mFooterView, null, false);

		mPullLoadDelta = DensityUtil.dip2px(context, 50);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!enable) {
			mFooterContent.setVisibility(View.GONE);
		}
	}

	public void setRefreshTime(String time) {
		if (mHeaderTimeText != null) {
			mHeaderTimeText.setText(getContext().getString(R.string.refresh_last_updated) + time);
		}
	}

	/**
	 * 显示刷新中并开始刷新
	 */
	public void refreshStart() {
		// Set even when pull refresh is disabled, so loads stay blocked while the refresh runs;
		// the header is only shown when enabled.
		mPullRefreshing = true;
		if (mEnablePullRefresh) {
			setHeaderState(STATE_LOADING);
			setHeaderVisibleHeight(mHeaderViewHeight);
			// Scrolls to the top so the fully opened header is on screen.
			setSelection(0);
		}
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	public void stopRefresh() {
		// Does nothing unless a refresh is running, so extra calls are harmless.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			setHeaderVisibleHeight(0);
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	/** 显示加载更多 */
	public void showAddMore() {
		mCanLoadMore = true;
		if (mEnablePullLoad) {
			// A load still running keeps its loading look when the footer reappears.
			setFooterState(mPullLoading ? STATE_LOADING : STATE_NORMAL);
			mFooterContent.setVisibility(View.VISIBLE);
		}
	}

	/** 暂时隐藏加载更多（刷新中或解析中） */
	public void hideAddMore() {
		// mPullLoading is left as is, so a running load still ends through stopLoadMore.
		mCanLoadMore = false;
		mFooterContent.setVisibility(View.GONE);
	}

	/** 已到最后一页，去掉加载更多 */
	public void removeAddMore() {
		mCanLoadMore = false;
		mPullLoading = false;
		setFooterState(STATE_NORMAL);
		mFooterContent.setVisibility(View.GONE);
	}

	private void startLoadMore() {
		// Ignored when loading is not offered, a load is already running, or a refresh is running.
		if (!mCanLoadMore || mPullLoading || mPullRefreshing) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	private void setHeaderVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		// Visible height is set by negative top padding: full height 60 and visible 20 give
		// padding −40, visible 0 gives −60 and hides it; more than 60 adds space above.
		mHeaderView.setPadding(0, height - mHeaderViewHeight, 0, 0);
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getPaddingTop() + mHeaderViewHeight;
	}

	private void setHeaderState(int state) {
		// Skipping an unchanged state keeps the arrow's rotate animation from restarting on every
		// move.
		if (state == mHeaderState) {
			return;
		}
		if (state == STATE_LOADING) {
			mHeaderArrow.clearAnimation();
			mHeaderArrow.setVisibility(View.INVISIBLE);
			mHeaderProgressBar.setVisibility(View.VISIBLE);
			mHeaderHintText.setText(R.string.refresh_text_3);
		} else {
			mHeaderArrow.setVisibility(View.VISIBLE);
			mHeaderProgressBar.setVisibility(View.INVISIBLE);
			if (state == STATE_READY) {
				mHeaderArrow.startAnimation(mRotateAnim);
				mHeaderHintText.setText(R.string.refresh_text_2);
			} else {
				mHeaderArrow.clearAnimation();
				mHeaderHintText.setText(R.string.refresh_text_1);
			}
		}
		mHeaderState = state;
	}

	private void setFooterState(int state) {
		// Unlike the header, this applies every time; callers compare with mFooterState
		// themselves.
		mFooterProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		mFooterArrow.setVisibility(state == STATE_LOADING ? View.GONE : View.VISIBLE);
		if (state == STATE_LOADING) {
			mFooterHintText.setText(R.string.add_more_text_3);
		} else if (state == STATE_READY) {
			mFooterHintText.setText(R.string.add_more_ready);
		} else {
			mFooterHintText.setText(R.string.add_more_text_1);
		}
		mFooterState = state;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			// An event arriving with no stored y starts the count from itself, giving a zero
			// delta.
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen y, so the delta is the finger's movement since the previous event.
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// The header follows the drag when the list is at the top and either the finger moves
			// down or the header is already open, so pulling back up shrinks it first; a 90 px
			// drag opens 50 px.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				// 下拉头部
				setHeaderVisibleHeight(getHeaderVisibleHeight() + (int) (deltaY / OFFSET_RATIO));
				// READY once more than the full header height is shown.
				setHeaderState(getHeaderVisibleHeight() > mHeaderViewHeight ? STATE_READY : STATE_NORMAL);
				// Keeps the list pinned at the top while the header grows.
				setSelection(0);
			} else if (mEnablePullLoad && mCanLoadMore && !mPullLoading
					&& getLastVisiblePosition() == getCount() - 1 && deltaY < 0) {
				// 上拉底部
				int bottom = mFooterContent.getPaddingBottom() + (int) (-deltaY / OFFSET_RATIO);
				// Bottom padding grows by the upward distance divided by 1.8; only upward moves
				// reach this branch.
				mFooterContent.setPadding(mFooterContent.getPaddingLeft(), mFooterContent.getPaddingTop(),
						mFooterContent.getPaddingRight(), bottom);
				// With mPullLoadDelta 100 px, a footer padding of 101 px turns READY.
				int state = bottom > mPullLoadDelta ? STATE_READY : STATE_NORMAL;
				if (state != mFooterState) {
					setFooterState(state);
				}
			}
			break;
		default:
			// Runs for UP, CANCEL and any other action, ending the gesture's y tracking.
			mLastY = -1;
			// A READY release starts a refresh, which opens the full header; otherwise the header
			// collapses unless a running refresh keeps it open.
			if (mHeaderState == STATE_READY && !mPullRefreshing) {
				refreshStart();
			} else if (!mPullRefreshing) {
				setHeaderVisibleHeight(0);
			}
			// Footer padding collapses on every release, whatever follows.
			mFooterContent.setPadding(mFooterContent.getPaddingLeft(), mFooterContent.getPaddingTop(),
					mFooterContent.getPaddingRight(), 0);
			if (mFooterState == STATE_READY) {
				// NORMAL is set first; startLoadMore switches to LOADING only if its guards pass,
				// otherwise the footer stays NORMAL.
				setFooterState(STATE_NORMAL);
				startLoadMore();
			} else if (!mPullLoading) {
				setFooterState(STATE_NORMAL);
			}
			break;
		}
		// The ListView still handles ordinary scrolling and item clicks for every event.
		return super.onTouchEvent(ev);
	}
}
