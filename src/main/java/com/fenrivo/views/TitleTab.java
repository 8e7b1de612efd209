/*
 * A title bar ViewGroup. Two tab TextViews sit side by side as a centred pair, and optional
 * buttons are pinned to the left and right edges. Each child gets a fixed internal click forwarder
 * that calls whatever listener the matching setter stored, so listeners can be set before or after
 * the child exists. Colour and shadow take effect only in layout(), which onLayout runs on every
 * pass after onMeasure has sized each child to its natural size. hide and show move the bar by
 * rewriting its layout margins, using the top and height recorded at the first hide.
 */
package com.fenrivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrivo.common.ViewLayoutUtil;

public class TitleTab extends ViewGroup {
	/** 左边的切换页 */
	private TextView tabLeft;
	/** 左切换页的点击事假监听 */
	private View.OnClickListener tabLeftClickListener;
	/** 右边的切换页 */
	private TextView tabRight;
	/** 右切换页的点击事假监听 */
	private View.OnClickListener tabRightClickListener;
	/** 左边的按钮 */
	private TextView leftButton;
	/** 左按钮的点击事件监听器 */
	private View.OnClickListener leftButtonClickListener;
	/** 右面的按钮 */
	private TextView rightButton;
	/** 右按钮的点击事件监听器 */
	private View.OnClickListener rightButtonClickListener;

	/**
	 * Kept so the buttons can be created after construction.
	 */
	private Context context;
	/** 头栏标题的字体大小 */
	private int textSize = 16;
	/** 头栏标题的字体颜色 */
	private int color = 0xffed9c37;
	/** 是否显示阴影 */
	private boolean isShadow = false;
	/** 是否显示左按钮 */
	private boolean showLeftButton = false;
	/** 是否显示右按钮 */
	private boolean showRightButton = false;

	/** 是否初始化 */
	private boolean initFlag = false;
	/** 初始时离顶的距离 */
	private float initTop;
	/** 控件的初始高度 */
	private float initHeight;

	// 左切换页的id
	public static final int TAB_LEFT = 1;
	// 右切换页的id
	public static final int TAB_RIGHT = 2;

	public TitleTab(Context context) {
		super(context);
		init(context);
	}

	public TitleTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TitleTab(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 设置左切换页的文本
	 * 
	 * @param id
	 *            文本资源id
	 */
	public void setTabLeftText(int id) {
		// tabLeft and tabRight are created in init, so these setters are usable right after
		// construction.
		tabLeft.setText(id);
	}

	/**
	 * 设置右切换页的文本
	 * 
	 * @param id
	 *            文本资源id
	 */
	public void setTabRightText(int id) {
		tabRight.setText(id);
	}

	/**
	 * 设置左按钮的文本和背景.一次只能设置一种背景，若要两种背景间来回切换，要在外面自己设置.
	 * 
	 * @param text
	 *            文本
	 * @param bg
	 *            背景资源id
	 */
	public void setLeftButton(String text, int bg) {
		// Each call creates and adds another TextView and points leftButton at the newest one; an
		// earlier button stays a child. The right button works the same way.
		this.showLeftButton = true;
		leftButton = new TextView(context);
		if (text != null && text.length() > 0) {
			leftButton.setText(text);
		}
		// TextView.setTextSize takes sp, so 16 here means 16 sp.
		leftButton.setTextSize(textSize);
		leftButton.setGravity(Gravity.CENTER);
		leftButton.setBackgroundResource(bg);
		ViewLayoutUtil.setLinearLayoutViewLayoutSize(leftButton,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.addView(leftButton);
		// The internal forwarder means setOnLeftButtonClickListener works before or after this
		// call.
		leftButton.setOnClickListener(onLeftButtonClickListener);
	}

	/**
	 * 设置右按钮的文本和背景.一次只能设置一种背景，若要两种背景间来回切换，要在外面自己设置.
	 * 
	 * @param text
	 *            文本
	 * @param bg
	 *            背景资源id
	 */
	public void setRightButton(String text, int bg) {
		this.showRightButton = true;
		rightButton = new TextView(context);
		if (text != null && text.length() > 0) {
			rightButton.setText(text);
		}
		rightButton.setTextSize(textSize);
		rightButton.setGravity(Gravity.CENTER);
		rightButton.setBackgroundResource(bg);
		ViewLayoutUtil.setLinearLayoutViewLayoutSize(rightButton,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.addView(rightButton);
		rightButton.setOnClickListener(onRightButtonClickListener);
	}

	/**
	 * 设置文本颜色
	 * 
	 * @param color
	 *            颜色值
	 */
	public void setTextColor(int color) {
		// The colour is applied only in layout(), which runs on the next layout pass. Set it
		// before the first layout, or request a layout or call layout() afterwards.
		this.color = color;
	}

	/**
	 * 设置是否显示文本阴影
	 * 
	 * @param isShadow
	 *            是否显示阴影
	 */
	public void setShadow(boolean isShadow) {
		// Like the colour, the shadow is applied only in layout(), and only when it is true;
		// setting false later does not clear a layer already set.
		this.isShadow = isShadow;
	}

	/**
	 * 切换头部的页面切换状态
	 * 
	 * @param leftBackground
	 *            左背景ID
	 * @param rightBackground
	 *            右背景ID
	 */
	public void setTabSelected(int leftBackground, int rightBackground) {
		tabLeft.setBackgroundResource(leftBackground);
		tabRight.setBackgroundResource(rightBackground);
	}

	/**
	 * Restores the top and height recorded by the first hide. If hide was never called, both are
	 * still 0.
	 */
	public void show() {
		setTop();
	}

	private void setTop() {
		ViewLayoutUtil.setRelativeViewLayoutMargins(this, new int[] {
				LayoutParams.FILL_PARENT, (int) initHeight }, new int[] { 0,
				(int) initTop, 0, 0 });
	}

	public void hide() {
		// The first hide records top and height; later calls reuse them, so hiding twice doesn't
		// move the bar further. Example: top 0 and height 48 give a top margin of -48.
		if (!initFlag) {
			initFlag = true;
			initTop = this.getTop();
			initHeight = this.getHeight();
		}
		float fromY = initTop;
		float toY = fromY - initHeight;
		ViewLayoutUtil.setRelativeViewLayoutMargins(this, new int[] {
				LayoutParams.FILL_PARENT, (int) initHeight }, new int[] { 0,
				(int) toY, 0, 0 });
	}

	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are positioned on every layout pass, so later text or button changes show.
		width = r - l;
		height = b - t;
		layout();
	}

	private int width;
	private int height;

	/**
	 * Places the tabs as one centred pair, using tabLeft's height for both. Example: width 480 and
	 * tab widths 80 and 100 give l = 150, so the left tab spans 150 to 230 and the right tab 230
	 * to 330.
	 */
	public void layout() {
		int leftWidth = tabLeft.getMeasuredWidth();
		int rightWidth = tabRight.getMeasuredWidth();
		int labelHeight = tabLeft.getMeasuredHeight();
		int l = (width - leftWidth - rightWidth) / 2;
		int t = (height - labelHeight) / 2;
		int r = l + leftWidth;
		int b = t + labelHeight;
		int l1 = r;
		int r1 = l1 + rightWidth;
		tabLeft.setTextColor(color);
		tabRight.setTextColor(color);

		if (isShadow) {
			tabLeft.setShadowLayer(1.0f, 0.0f, -1.0f, 0xff000000);
			tabRight.setShadowLayer(1.0f, 0.0f, -1.0f, 0xff000000);
		}

		tabLeft.layout(l, t, r, b);
		tabRight.layout(l1, t, r1, b);
		// The left button sits flush with the left edge and the right button flush with the right
		// edge, each centred vertically by its own height.
		if (showLeftButton) {
			int w = leftButton.getMeasuredWidth();
			int h = leftButton.getMeasuredHeight();
			l = 0;
			t = (height - h) / 2;
			r = l + w;
			b = t + h;
			leftButton.layout(l, t, r, b);
		}
		if (showRightButton) {
			int w = rightButton.getMeasuredWidth();
			int h = rightButton.getMeasuredHeight();
			l = width - w;
			t = (height - h) / 2;
			r = width;
			b = t + h;
			rightButton.layout(l, t, r, b);
		}
	}

	/**
	 * A measure spec of 0 is UNSPECIFIED mode with size 0, so each child reports its natural wrap
	 * size regardless of the bar's size.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			getChildAt(i).measure(0, 0);
		}
	}

	private void init(Context context) {
		this.context = context;
		// 初始化左切换页
		tabLeft = new TextView(context);
		tabLeft.setTextSize(textSize);
		tabLeft.setGravity(Gravity.CENTER);
		// The fixed ids 1 and 2 let one shared listener tell the tabs apart through v.getId().
		tabLeft.setId(TAB_LEFT);
		ViewLayoutUtil.setLinearLayoutViewLayoutSize(tabLeft,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		// 初始化右切换页
		tabRight = new TextView(context);
		tabRight.setTextSize(textSize);
		tabRight.setGravity(Gravity.CENTER);
		tabRight.setId(TAB_RIGHT);
		ViewLayoutUtil.setLinearLayoutViewLayoutSize(tabRight,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		this.addView(tabLeft);
		this.addView(tabRight);

		// The forwarders are attached once; the public setters only swap the target field, and a
		// null target is ignored.
		tabLeft.setOnClickListener(onTabLeftClickListener);
		tabRight.setOnClickListener(onTabRightClickListener);

	}

	private View.OnClickListener onTabLeftClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (tabLeftClickListener != null) {
				tabLeftClickListener.onClick(v);
			}
		}
	};
	private View.OnClickListener onTabRightClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (tabRightClickListener != null) {
				tabRightClickListener.onClick(v);
			}
		}
	};
	private View.OnClickListener onLeftButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (TitleTab.this.leftButtonClickListener != null) {
				TitleTab.this.leftButtonClickListener.onClick(v);
			}
		}
	};
	private View.OnClickListener onRightButtonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (TitleTab.this.rightButtonClickListener != null) {
				TitleTab.this.rightButtonClickListener.onClick(v);
			}
		}
	};

	/**
	 * 设置左切换页的点击事件监听
	 * 
	 * @param listener
	 *            点击事件
	 */
	public void setOnTabLeftClickListener(View.OnClickListener listener) {
		this.tabLeftClickListener = listener;
	}

	/**
	 * 设置右切换页的点击事件监听
	 * 
	 * @param listener
	 *            点击事件
	 */
	public void setOnTabRightClickListener(View.OnClickListener listener) {
		this.tabRightClickListener = listener;
	}

	/**
	 * 设置左按钮的点击事件监听
	 * 
	 * @param listener
	 *            点击事件
	 */
	public void setOnLeftButtonClickListener(View.OnClickListener listener) {
		this.leftButtonClickListener = listener;
	}

	/**
	 * 设置右按钮的点击事件监听
	 * 
	 * @param listener
	 *            点击事件
	 */
	public void setOnRightButtonClickListener(View.OnClickListener listener) {
		this.rightButtonClickListener = listener;
	}

}
