/*
 * Draws a list row by hand: a left icon, a one-line label and a right arrow, each centered
 * vertically. init converts the dp and sp sizes to pixels and sets the idle icon, color and
 * background. setOnTouchStyle swaps icon, label color, arrow and background between the idle and
 * pressed sets and asks for a redraw, and onDraw reads those fields each time it runs.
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

public class ForumsChildItem extends View {
	
	private Context context;
	
    private Paint labelPaint;
	
	private int paddingLeft;
	private int paddingRight;
	private int dip_10;
	// icon
	private int iconResid = 0;
	/**
	 * Idle and pressed icon resources; iconResid holds whichever one is shown.
	 */
	private int iconResidDefault = R.drawable.icon_forum;
	private int iconDownResid = R.drawable.icon_forum_down;
	private int iconArrow = 0;
	private int icon_right = R.drawable.arrow_4;
	private int icon_right_down = R.drawable.arrow_4_down;
	// bg
	private int bgResid = R.drawable.bg_forum_child;
	// text
	private String label = null;
	private int labelColor = 0;
	private int labelColorDefault = 0xff222222;
	private int labelDownColor = 0xffffffff;
	/**
	 * Starts in sp and is replaced by its pixel size in init.
	 */
	private float labelTextSize = 18;

	public ForumsChildItem(Context context) {
		super(context);
		init(context);
	}

	public ForumsChildItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ForumsChildItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Only stores the two ids; the shown icon changes at the next setOnTouchStyle call, since init
	 * already copied the old default into iconResid.
	 */
	public void setLeftIcon(int resid, int downResid) {
        this.iconResidDefault = resid;
        this.iconDownResid = downResid;
    }

	private void init(Context context) {
		this.paddingLeft = DensityUtil.dip2px(context, 15);
		this.paddingRight = DensityUtil.dip2px(context, 15);
		
		this.dip_10 = DensityUtil.dip2px(context, 10);
		
		this.labelTextSize = DensityUtil.sp2px(context, labelTextSize);
		
		this.iconResid = this.iconResidDefault;
		this.iconArrow = this.icon_right;
		
		this.labelColor = this.labelColorDefault;
		this.labelPaint = new Paint();
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        this.labelPaint.setTextSize(labelTextSize);
        this.labelPaint.setAntiAlias(true);
        
        this.context = context;
        this.setBackgroundResource(this.bgResid);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect r = new Rect();
        this.getDrawingRect(r);
        // icon
        int iconWidth = 0;
        int iconLeft = 0;
        // An id of 0 means no icon; the label then starts at x = dip_10.
        if (this.iconResid > 0) {
        	Bitmap icon = BitmapFactory.decodeResource(getResources(), 
        			this.iconResid);
        	iconWidth = icon.getWidth();
        	int iconHeight = icon.getHeight();
        	iconLeft = this.paddingLeft;
        	int iconTop = (r.bottom - iconHeight) / 2;
        	canvas.drawBitmap(icon, iconLeft, iconTop, null);
        }
        // text
        if (this.label != null && this.label.length() > 0) {
        	this.labelPaint.setColor(this.labelColor);
        	
        	// The label sits dip_10 right of the icon: an icon at 15 px with width 48 and dip_10
        	// of 10 puts the label at 73.
        	int labelLeft = iconLeft + iconWidth + dip_10;
        	float labelTop = getLabelTop(this.labelPaint, r.bottom - r.top);
			canvas.drawText(this.label, labelLeft, labelTop, this.labelPaint);
        }
        // icon right
        Bitmap arrow = BitmapFactory.decodeResource(getResources(), 
    			this.iconArrow);
        // There is no id check for the arrow, so iconArrow must always hold a drawable id.
        int arrowWidth = arrow.getWidth();
    	int arrowHeight = arrow.getHeight();
    	// Right-aligned: paddingRight plus the arrow width back from the right edge.
    	int arrowLeft = r.right - this.paddingRight - arrowWidth;
    	int arrowTop = (r.bottom - arrowHeight) / 2;
    	canvas.drawBitmap(arrow, arrowLeft, arrowTop, null);
        
	}
	
	public void setOnTouchStyle(boolean isDown) {
		if (isDown) {
			this.iconResid = this.iconDownResid;
			this.labelColor = this.labelDownColor;
			this.iconArrow = this.icon_right_down;
			this.setBackgroundResource(R.drawable.background_forum_child_down);
		} else {
			this.iconResid = this.iconResidDefault;
			this.labelColor = this.labelColorDefault;
			this.iconArrow = this.icon_right;
			this.setBackgroundResource(this.bgResid);
		}
		this.invalidate();
	}
	
	/**
	 * Neither label setter requests a redraw; the new text shows on the next draw.
	 */
	public void setLabel(String text) {
		this.label = text;
	}
	
	public void setLabel(int resid) {
		this.label = this.context.getText(resid).toString();
	}
	
	/**
	 * Returns the baseline that centers the font's top-to-bottom box in height. With height 100,
	 * top -40 and bottom 10 the box is 50 tall and the baseline is 100 - 25 - 10 = 65, so the text
	 * spans 25 to 75.
	 */
	private float getLabelTop(Paint paint, int height) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float fontHeight = fontMetrics.bottom - fontMetrics.top;
        return height - (height - fontHeight) / 2 - fontMetrics.bottom;
	}
	
	
}
