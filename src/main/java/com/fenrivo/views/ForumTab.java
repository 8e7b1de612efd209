/*
 * Lays out a one-row tab bar by hand: a forum title with an arrow on the left, and three tabs
 * (new, digest, hot) packed against the right edge. init creates and adds all five children,
 * onMeasure gives each its natural size, and onLayout places them using the width and height it
 * stores. Every child forwards clicks to the single listener passed to setOnTabClickListener. hide
 * records the bar's first top and height and slides it up by its own height; show slides it back,
 * so hide must run before show.
 */
package com.fenrivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.inc.Animations;

public class ForumTab extends ViewGroup {
	
	/**
	 * Tab ids, also set as the children's view ids so the click listener can tell them apart by
	 * getId; the forum title and the arrow both carry TAB_VIEW_FORUM.
	 */
	public static final int TAB_VIEW_NEW = 1;
	public static final int TAB_VIEW_DIGEST = 2;
	public static final int TAB_VIEW_HOT = 3;
	public static final int TAB_VIEW_FORUM = 4;
	
	/**
	 * Set on the first hide, so initTop and initHeight keep the bar's original place rather than a
	 * moved one.
	 */
	private boolean initFlag = false;
	
	private TextView forum;
	private ImageView arrow;
	
	/**
	 * Size of this view, saved in onLayout and used to center and right-align the children.
	 */
	private int width;
	private int height;
	/**
	 * Idle and selected text colors, as ARGB ints.
	 */
	private int color;
	private int color_active;
	
	private int dip_10;
	
	/**
	 * Original top and height, read once by hide and reused by show and setTop.
	 */
	private float initHeight;
	private float initTop;
	
	private TextView viewNew;
	private TextView viewDigest;
	private TextView viewHot;
	
	private OnClickListener tabClickListener;
	
	/**
	 * Shared by all five children; it calls tabClickListener without a null check, so
	 * setOnTabClickListener must be called before any child can be tapped.
	 */
	private OnClickListener onTabClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			tabClickListener.onClick(v);
		}
	};

	public ForumTab(Context context) {
		super(context);
		init(context);
	}

	public ForumTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ForumTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Measures the title with an unspecified spec so it takes its natural width, then re-places
	 * title and arrow; before the first layout height is still 0, so both sit centered on 0 until
	 * onLayout runs.
	 */
	public void setForumText(String text) {
		forum.setText(text);
		forum.measure(0, 0);
		forumLayout();
	}
	
	public void setForumText(int resid) {
		forum.setText(resid);
		forum.measure(0, 0);
		forumLayout();
	}
	
	/**
	 * Ids other than the three tabs change no colors, but gravity and padding are still reset.
	 */
	public void setTabSelected(int id) {
		switch(id) {
		case TAB_VIEW_NEW:
			this.setViewNewSelected();
			break;
		case TAB_VIEW_DIGEST:
			this.setViewDigestSelected();
			break;
		case TAB_VIEW_HOT:
			this.setViewHotSelected();
			break;
		}
		// Runs after the background swap, because the new backgrounds can bring their own padding.
		this.setRightViewGravity();
	}
	
	/**
	 * Each of the three selection setters gives one tab the active color and background, and the
	 * other two the idle color and the selector.
	 */
	public void setViewNewSelected() {
		this.viewNew.setTextColor(color_active);
		this.viewDigest.setTextColor(color);
		this.viewHot.setTextColor(color);
		
		this.viewNew.setBackgroundResource(R.drawable.bg_thread_list_tab_active);
		this.viewDigest.setBackgroundResource(R.drawable.selector_thread_list_tab);
		this.viewHot.setBackgroundResource(R.drawable.selector_thread_list_tab);
	}
	
	public void setViewDigestSelected() {
		this.viewNew.setTextColor(color);
		this.viewDigest.setTextColor(color_active);
		this.viewHot.setTextColor(color);
		
		this.viewNew.setBackgroundResource(R.drawable.selector_thread_list_tab);
		this.viewDigest.setBackgroundResource(R.drawable.bg_thread_list_tab_active);
		this.viewHot.setBackgroundResource(R.drawable.selector_thread_list_tab);
	}
	
	public void setViewHotSelected() {
		this.viewNew.setTextColor(color);
		this.viewDigest.setTextColor(color);
		this.viewHot.setTextColor(color_active);
		
		this.viewNew.setBackgroundResource(R.drawable.selector_thread_list_tab);
		this.viewDigest.setBackgroundResource(R.drawable.selector_thread_list_tab);
		this.viewHot.setBackgroundResource(R.drawable.bg_thread_list_tab_active);
	}
	
	// center the tab texts and clear the padding set by the background
	private void setRightViewGravity() {
		this.viewNew.setGravity(Gravity.CENTER_HORIZONTAL 
				| Gravity.CENTER);
		this.viewDigest.setGravity(Gravity.CENTER_HORIZONTAL 
				| Gravity.CENTER);
		this.viewHot.setGravity(Gravity.CENTER_HORIZONTAL 
				| Gravity.CENTER);
		this.viewNew.setPadding(0, 0, 0, 0);
		this.viewDigest.setPadding(0, 0, 0, 0);
		this.viewHot.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Animates from initTop - initHeight down to initTop over 150 ms; with initTop 100 and
	 * initHeight 48 that is 52 to 100. The layout margin is restored only in onAnimationEnd, so
	 * until then the layout place stays the hidden one.
	 */
	public void show() {
		float fromY = this.initTop - this.initHeight;
		float toY = this.initTop;
		
		Animation anim = Animations.moveDown(fromY, toY, 150);
		this.startAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// use this to make it stay at that position
				ForumTab.this.setTop();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {	
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		
	}
	
	/**
	 * Restores the layout params to full width, initHeight tall and initTop as top margin, the
	 * bar's original spot.
	 */
	private void setTop() {
		ViewLayoutUtil.setRelativeViewLayoutMargins(
				this, 
				new int[] { 
						LayoutParams.MATCH_PARENT, 
						(int) this.initHeight 
					}, 
				new int[] { 
						0,
						(int) this.initTop,
						0,
						0
				}
			);
	}
	
	public void hide() {
		// 先获取位置信息
		if (!this.initFlag) {
			this.initFlag = true;
			this.initTop = this.getTop();
			this.initHeight = this.getHeight();
		}
		
		// The hidden place is one bar height above the original top: with initTop 100 and
		// initHeight 48, toY is 52.
		float fromY = this.initTop;
		float toY = fromY - this.initHeight;
		
		// The margin moves to the hidden place at once, before the animation starts, so the layout
		// already matches where the animation ends.
		ViewLayoutUtil.setRelativeViewLayoutMargins(
				this, 
				new int[] { 
						LayoutParams.MATCH_PARENT, 
						(int) this.initHeight 
					}, 
				new int[] { 
						0,
						(int) toY,
						0,
						0
				}
			);
		
		this.startAnimation(Animations.moveUp(fromY, toY, 150));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d("CustomView", "onLayout");
		// Children are placed only when the bounds change; title changes are handled by
		// setForumText calling forumLayout itself.
		if (changed) {
			this.width = r - l;
			this.height = b - t;
			forumLayout();
			rightLayout();
		}
	}
	
	/**
	 * Places hot, digest and new from right to left, each touching the next, with hot dip_10 from
	 * the right edge. With width 720, dip_10 20 and widths 60, 80 and 70, hot spans 640 to 700,
	 * digest 560 to 640 and new 490 to 560.
	 */
	public void rightLayout() {
		int hotWidth = this.viewHot.getMeasuredWidth();
		int hotHeight = this.viewHot.getMeasuredHeight();
		int digestWidth = this.viewDigest.getMeasuredWidth();
		int newWidth = this.viewNew.getMeasuredWidth();
		
		int hotLeft = this.width - this.dip_10 - hotWidth;
		// Height 96 and a hot height of 40 give a top of 28; digest and new reuse hot's top and
		// bottom.
		int hotTop = (this.height - hotHeight) / 2;
		int hotRight = hotLeft + hotWidth;
		int hotBottom = hotTop + hotHeight;
		int digestLeft = hotLeft - digestWidth;
		int digestTop = hotTop;
		int digestRight = hotLeft;
		int digestBottom = hotBottom;
		int newLeft = digestLeft - newWidth;
		int newTop = hotTop;
		int newRight = digestLeft;
		int newBottom = hotBottom;
		
		this.viewHot.layout(hotLeft, hotTop, hotRight, hotBottom);
		this.viewDigest.layout(digestLeft, digestTop, digestRight, digestBottom);
		this.viewNew.layout(newLeft, newTop, newRight, newBottom);
	}
	
	/**
	 * The title starts dip_10 from the left and the arrow follows half a dip_10 later, each
	 * centered vertically on its own height. With dip_10 20 and a 100 px title, the title spans 20
	 * to 120 and the arrow starts at 130.
	 */
	private void forumLayout() {
		// forum
		int w = this.forum.getMeasuredWidth();
		int h = this.forum.getMeasuredHeight();
		int left = this.dip_10;
		int top = (this.height - h) / 2;
		int right = left + w;
		int bottom = top + h;
		this.forum.layout(left, top, right, bottom);
		// arrow
		h = this.arrow.getMeasuredHeight();
		left = right + this.dip_10 / 2;
		top = (this.height - h) / 2;
		right = left + this.arrow.getMeasuredWidth();
		bottom = top + h;
		this.arrow.layout(left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The superclass sets this view's own size; each child is then measured with a zero spec,
		// which is UNSPECIFIED, so layout uses each child's natural size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = this.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = this.getChildAt(i);
			child.measure(0, 0);
		}
	}
	
	/**
	 * Builds the five children in a fixed order; setId gives each the tab id the click listener
	 * sees.
	 */
	private void init(Context context) {
		this.color = 0xffed9c37;
		this.color_active = 0xffffffff;
		// Gap unit used by both layout methods, converted from dp to pixels.
		this.dip_10 = DensityUtil.dip2px(context, 10);
		
		// forum
		int textSize = 15;
		this.forum = new TextView(context);
		this.forum.setTextSize(textSize);
		this.forum.setTextColor(color);
		this.forum.setId(TAB_VIEW_FORUM);
		
		// arrow
		this.arrow = new ImageView(context);
		this.arrow.setImageResource(R.drawable.arrow_3);
		this.arrow.setId(TAB_VIEW_FORUM);
		
		// new
		this.viewNew = new TextView(context);
		this.viewNew.setTextSize(textSize);
		this.viewNew.setText(R.string.forum_tab_new);
		this.viewNew.setTextColor(this.color);
		this.viewNew.setId(TAB_VIEW_NEW);
		
		// digest
		this.viewDigest = new TextView(context);
		this.viewDigest.setText(R.string.forum_tab_digest);
		this.viewDigest.setTextSize(textSize);
		this.viewDigest.setTextColor(this.color);
		this.viewDigest.setId(TAB_VIEW_DIGEST);
		
		// hot
		this.viewHot = new TextView(context);
		this.viewHot.setText(R.string.forum_tab_hot);
		this.viewHot.setTextSize(textSize);
		this.viewHot.setTextColor(this.color);
		this.viewHot.setId(TAB_VIEW_HOT);
		
		this.addView(this.forum);
		this.addView(this.arrow);
		this.addView(this.viewNew);
		this.addView(this.viewDigest);
		this.addView(this.viewHot);
		
		this.forum.setOnClickListener(this.onTabClickListener);
		this.arrow.setOnClickListener(this.onTabClickListener);
		this.viewNew.setOnClickListener(this.onTabClickListener);
		this.viewDigest.setOnClickListener(this.onTabClickListener);
		this.viewHot.setOnClickListener(this.onTabClickListener);
	}
	
	public void setOnTabClickListener(OnClickListener listener) {
		this.tabClickListener = listener;
	}
	
}
