/*
 * Draws a selection row by hand: a left icon and a label, both centered vertically, with no right
 * arrow. init converts sizes to pixels and sets the idle look; setOnTouchStyle switches icon,
 * label color and background between idle and pressed and redraws.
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

public class ForumsSelectChildItem extends View {
	
	private Context context;
	
    private Paint labelPaint;
	
	private int paddingLeft;
	// icon
	private int iconResid = 0;
	private int iconResidDefault = R.drawable.icon_options_forums;
	private int iconDownResid = R.drawable.icon_options_forums_down;
	// text
	private String label = null;
	private int labelColor = 0;
	private int labelColorDefault = 0xff222222;
	private int labelDownColor = 0xffffffff;
	private float labelTextSize = 16;

	public ForumsSelectChildItem(Context context) {
		super(context);
		init(context);
	}

	public ForumsSelectChildItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public ForumsSelectChildItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Stores the ids only; the shown icon changes at the next setOnTouchStyle call.
	 */
	public void setLeftIcon(int resid, int downResid) {
        this.iconResidDefault = resid;
        this.iconDownResid = downResid;
    }

	private void init(Context context) {
		this.paddingLeft = DensityUtil.dip2px(context, 10);
		this.labelTextSize = DensityUtil.sp2px(context, labelTextSize);
		
		this.iconResid = this.iconResidDefault;
		
		this.labelColor = this.labelColorDefault;
		this.labelPaint = new Paint();
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        this.labelPaint.setTextSize(labelTextSize);
        this.labelPaint.setAntiAlias(true);
        
        this.context = context;
        this.setBackgroundResource(R.drawable.background_forum_child);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect r = new Rect();
        this.getDrawingRect(r);
        // icon
        int iconWidth = 0;
        int iconLeft = 0;
        // An id of 0 skips the icon; the label then starts at paddingLeft.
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
        	
        	// paddingLeft serves both as the icon's inset and as the gap after it: with 10 px and
        	// a 40 px icon the label starts at 60.
        	int labelLeft = iconLeft + iconWidth + this.paddingLeft;
        	float labelTop = getLabelTop(this.labelPaint, r.bottom - r.top);
			canvas.drawText(this.label, labelLeft, labelTop, this.labelPaint);
        }
	}
	
	public void setOnTouchStyle(boolean isDown) {
		if (isDown) {
			this.iconResid = this.iconDownResid;
			this.labelColor = this.labelDownColor;
			this.setBackgroundResource(R.drawable.background_forum_child_down);
		} else {
			this.iconResid = this.iconResidDefault;
			this.labelColor = this.labelColorDefault;
			this.setBackgroundResource(R.drawable.background_forum_child);
		}
		this.invalidate();
	}
	
	/**
	 * No redraw is requested here.
	 */
	public void setLabel(String text) {
		this.label = text;
	}
	
	public void setLabel(int resid) {
		this.label = this.context.getText(resid).toString();
	}
	
	/**
	 * Baseline that centers the font's box vertically: height 80, top -32 and bottom 8 give a 40
	 * px box and a baseline of 80 - 20 - 8 = 52.
	 */
	private float getLabelTop(Paint paint, int height) {
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		float fontHeight = fontMetrics.bottom - fontMetrics.top;
        return height - (height - fontHeight) / 2 - fontMetrics.bottom;
	}

}
