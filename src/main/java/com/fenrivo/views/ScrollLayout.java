/*
 * Lays its children side by side, each measured to the layout's own width, and scrolls
 * horizontally between them like pages. onInterceptTouchEvent hands a horizontal drag to
 * onTouchEvent, which follows the finger and on release picks a page by fling speed or nearest
 * position; snapToScreen then starts a Scroller animation that computeScroll drives frame by
 * frame. mCurScreen, mode and the flipping limits are shared by these steps and by subclasses
 * overriding setFlippingLimit.
 */
package com.fenrivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 横向滚动屏：子控件并排，每个占一屏，拖动或快速滑动后停在某一屏
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * Fling threshold in px per second, matching the units from computeCurrentVelocity(1000).
	 */
	private static final int SNAP_VELOCITY = 600;

	protected Scroller mScroller;
	/** 当前屏 */
	protected int mCurScreen;
	/** 可滚动的最小和最大屏序号 */
	protected int flippingIndexMin;
	protected int flippingIndexMax;
	/** 0：静止，1：滚动到某一屏中 */
	protected int mode = 0;
	protected OnViewChangeListener mOnViewChangeListener;

	private VelocityTracker mVelocityTracker;
	private float mLastMotionX;
	private float mDownX;
	private int mTouchSlop;
	private boolean isMoved;
	private View.OnClickListener onClickListener;

	public ScrollLayout(Context context) {
		super(context);
		init(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(context);
		mCurScreen = 0;
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int childLeft = 0;
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				final int childWidth = childView.getMeasuredWidth();
				childView.layout(childLeft, 0, childLeft + childWidth,
						childView.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
		// Recomputed after each layout so the limits follow the current child count.
		setFlippingLimit();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++) {
			// Every child gets the layout's own specs, so with an exact width each child is one
			// page wide.
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the current page aligned after a size change: page 2 at width 480 scrolls to 960.
		scrollTo(mCurScreen * width, 0);
	}

	/**
	 * 设置最小和最大滚动的屏数
	 */
	protected void setFlippingLimit() {
		flippingIndexMin = 0;
		flippingIndexMax = getChildCount() - 1;
	}

	/**
	 * 根据当前位置停到最近的一屏
	 */
	public void snapToDestination() {
		final int screenWidth = getWidth();
		if (screenWidth > 0) {
			// Adding half a width rounds to the nearest page: width 480 and scrollX 700 give
			// 940/480 = 1, scrollX 730 gives 970/480 = 2. Before layout the width is 0 and nothing
			// happens.
			snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
		}
	}

	public void snapToScreen(int whichScreen) {
		setFlippingLimit();
		// Requests outside the limits are clamped; a page already exactly in place starts no
		// scroll and notifies nobody.
		whichScreen = Math.max(flippingIndexMin,
				Math.min(whichScreen, flippingIndexMax));
		if (getScrollX() != (whichScreen * getWidth())) {
			final int delta = whichScreen * getWidth() - getScrollX();
			// Duration is 2 ms per pixel: a 240 px move takes 480 ms.
			mScroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			mode = 1;
			mCurScreen = whichScreen;
			invalidate();
			if (mOnViewChangeListener != null) {
				// The listener hears the new index when the animation starts, not when it ends.
				mOnViewChangeListener.OnViewChange(mCurScreen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Asking for another frame keeps the animation running until the Scroller finishes,
			// then mode returns to 0.
			postInvalidate();
		} else {
			mode = 0;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			mDownX = mLastMotionX;
			isMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Distance is measured from the down point, so taps and small moves stay with the
			// children; because DOWN set mLastMotionX here, the first MOVE onTouchEvent sees
			// scrolls by the whole distance since the down.
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
				// 拖动交由本控件处理
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		final float x = event.getX();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch during an animation stops it where it is, so the finger takes over from that
			// position.
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastMotionX = x;
			mDownX = x;
			isMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaX = (int) (mLastMotionX - x);
			if (Math.abs(x - mDownX) > mTouchSlop) {
				isMoved = true;
			}
			mLastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moves right, so a fast fling goes to the previous
			// page unless already at the first.
			if (velocityX > SNAP_VELOCITY && mCurScreen > flippingIndexMin) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY
					&& mCurScreen < flippingIndexMax) {
				snapToScreen(mCurScreen + 1);
			} else {
				snapToDestination();
			}
			// The tracker lives for one gesture and is obtained again on the next event.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			// 没有移动的点击交给当前屏
			if (!isMoved && event.getAction() == MotionEvent.ACTION_UP
					&& onClickListener != null && getChildCount() > 0) {
				// Fires only on UP, not CANCEL, and only if the finger never passed the slop; the
				// child passed is the page current after snapping.
				onClickListener.onClick(getChildAt(mCurScreen));
			}
			break;
		}
		// Always true, so every later event of the gesture comes here.
		return true;
	}

	/**
	 * 点击事件的参数是当前屏的子控件，子控件没有id时以其序号作为id
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		this.onClickListener = l;
		// Only children present now get their index as id, so call this after adding them; the
		// listener can then tell pages apart by getId(). View's own click listener is never set
		// here.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getId() == View.NO_ID) {
				child.setId(i);
			}
		}
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}
}
