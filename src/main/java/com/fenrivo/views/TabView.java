/*
 * Custom-drawn tab: an icon centred horizontally near the top, a centred label below it, and an
 * optional badge placed just right of centre. init converts every margin and the text size from dp
 * or sp to pixels once. The setters only store values, and of them only setHasNews triggers a
 * redraw.
 */
package com.fenrivo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;

public class TabView extends View {
	/**
	 * 0 means no icon; onDraw draws only when this is above 0.
	 */
	private int iconResid = 0;
	private String label = null;
	/**
	 * Applied to the paint once in init; nothing changes it afterwards.
	 */
	private int labelColor = 0xffd9d9d9;
	private Paint labelPaint;
	private int iconMarginTop;
	private int labelMarginTop;
	private Context context;
	private boolean hasNews;
	private int newsResid;
	private int newsMarginLeft;

	public TabView(Context context) {
		super(context);
		init(context);
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		float labelTextSize = DensityUtil.sp2px(context, 11);

		iconMarginTop = DensityUtil.dip2px(context, 5);
		// The negative margin pulls the label 4 dp up, into the font's top space below the icon.
		labelMarginTop = -DensityUtil.dip2px(context, 4);
		newsMarginLeft = DensityUtil.dip2px(context, 10);
		newsResid = R.drawable.news;
		hasNews = false;

		labelPaint = new Paint();
		labelPaint.setColor(labelColor);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setTextSize(labelTextSize);
		labelPaint.setAntiAlias(true);
		this.context = context;

	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect r = new Rect();
		this.getDrawingRect(r);

		int iconDrawTop = iconMarginTop;
		int iconDrawLeft = 0;
		int iconHeight = 0;

		// 画图标
		if (iconResid > 0) {
			// The bitmap is decoded from resources on every draw.
			Bitmap icon = BitmapFactory.decodeResource(getResources(), iconResid);
			int iconWidth = icon.getWidth();
			iconHeight = icon.getHeight();
			// r.right serves as the width. Example: width 120 and an icon 48 wide give a left edge
			// of 36.
			iconDrawLeft = (r.right - iconWidth) / 2;
			canvas.drawBitmap(icon, iconDrawLeft, iconDrawTop, null);
		}

		// 画文字
		if (label != null && label.length() > 0) {
			// The paint is centre-aligned, so this x is the label's midpoint.
			int labelTextLeft = r.right / 2;
			// The baseline is the top margin plus the icon height plus the full font height, minus
			// 4 dp. With no icon, iconHeight stays 0 and the label sits just under the top margin.
			float labelTextTop = iconDrawTop + iconHeight + this.getTextHeight(labelPaint) + labelMarginTop;
			canvas.drawText(label, labelTextLeft, labelTextTop, labelPaint);
		}

		// 画新闻提示
		if (hasNews) {
			Bitmap news = BitmapFactory.decodeResource(getResources(), newsResid);
			// The badge's left edge is 10 dp right of centre, and its top lines up with the icon's
			// top.
			int newsLeft = r.right / 2 + newsMarginLeft;
			int newsTop = iconMarginTop;
			canvas.drawBitmap(news, newsLeft, newsTop, null);
		}

	}

	/**
	 * Does not invalidate, so the new icon shows on the next redraw; setLabel behaves the same
	 * way.
	 */
	public void setIcon(int resid) {
		this.iconResid = resid;
	}

	/**
	 * 设置标签的文本
	 * 
	 * @param label
	 *            字符串
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 设置标签的文本
	 * 
	 * @param resid
	 *            资源ID
	 */
	public void setLabel(int resid) {
		// toString drops any styling in the resource text.
		this.label = context.getText(resid).toString();
	}
	
	/**
	 * The only setter here that requests a redraw.
	 */
	public void setHasNews(boolean hasNews){
		this.hasNews = hasNews;
		this.invalidate();
	}

	/**
	 * Full line height from the font metrics, bottom minus top, including descent.
	 */
	private float getTextHeight(Paint p) {
		Paint.FontMetrics fm = p.getFontMetrics();
		return (fm.bottom - fm.top);

	}

}
