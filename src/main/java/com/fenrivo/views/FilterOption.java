/*
 * Draws one filter tile: an image inset inside an optional rounded border bitmap, with a centered
 * label below the tile. Sizes are converted from dp/sp constants to pixels once in init, and
 * onDraw only paints the cached bitmaps and text. The border appears when the tile is active or
 * isShowBorder is set, and setActive redraws only when the value actually changes.
 */
package com.fenrivo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fenrivo.common.DensityUtil;
import com.fenrivo.image.ImageUtils;

public class FilterOption extends View
{
	public static final int BORDER_SIZE = 1;	//边框的厚度,单位dp
	public static final int IMG_WIDTH		= 70;	//图片的宽度,单位dp
	
	private Paint		textPaint;
	
	//边长
	private float width;
	private float imgSize;
	private String  labelText = null;
	private Bitmap 	img,borderBody;
	private float		borderSize;
	private float		textSize;
	private boolean	isActive;
	private boolean isShowBorder;
	
	/**
	 * All three constructors go through here. The tile side is the image plus two border widths,
	 * e.g. at density 2 that is 2*2 + 140 = 144 px; the border bitmap is created at this full
	 * size.
	 */
	private void init(Context context)
	{
		borderSize = 1;
		textSize = 13;
		isActive = false;
		isShowBorder = false;
		img = null;
		borderBody = null;
		borderSize = DensityUtil.dip2px(context, BORDER_SIZE);
		imgSize = DensityUtil.dip2px(context, IMG_WIDTH);
		width = borderSize*2 + imgSize;
		// textSize starts at 13 sp and is replaced here by its pixel value.
		textSize = DensityUtil.sp2px(context, textSize);
		
		textPaint = new Paint();
    textPaint.setTextSize(textSize);
    textPaint.setAntiAlias(true);
    textPaint.setColor(Color.WHITE);
    textPaint.setTextAlign(Paint.Align.CENTER);
    borderBody = ImageUtils.createRoundRect((int)width,(int)width, 0xFFF3B23F, 20);
	}
	
	public FilterOption(Context context)
	{
		super(context);
		this.init(context);
	}

	public FilterOption(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.init(context);
	}

	public FilterOption(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
    this.init(context);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		float textX = width/2;
		// The baseline is placed one full font height (bottom minus top) below the tile, and the
		// CENTER alignment centers the label on width/2.
		float textY = this.getTextHeight(textPaint);
		textY = width + textY;
		if(this.borderBody != null && (this.isActive || this.isShowBorder))
		{
			canvas.drawBitmap(this.borderBody, 0, 0, null);
		}
		if(this.img != null)
		{
			canvas.drawBitmap(this.img, this.borderSize, this.borderSize, null);
		}
		if(this.labelText != null && this.labelText.length() > 0)
		{
			canvas.drawText(labelText, textX, textY, textPaint);
		}
	}
	
	private float getTextHeight(Paint paint)
	{
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		return fontMetrics.bottom - fontMetrics.top;
	}
	
	public void setLabelText(String text)
	{
		this.labelText = text;
	}
	
	/**
	 * The resource is decoded at its own size, then scaled to imgSize on both sides so it fits
	 * inside the border.
	 */
	public void setImgRes(int imgResid)
	{
		this.img = BitmapFactory.decodeResource(this.getResources(),imgResid);
		this.img = ImageUtils.zoomBitmap(img, this.imgSize, this.imgSize,true);
	}
	
	public void setActive(boolean active)
	{
		if(this.isActive != active)
		{
			this.isActive = active;
			this.invalidate();
		}
	}
	public boolean getActiveStatus()
	{
		return this.isActive;
	}

}
