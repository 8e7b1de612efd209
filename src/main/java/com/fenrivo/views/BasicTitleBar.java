/*
 * Draws a title bar by hand in onDraw, with optional left and right icons at the edges, left and
 * right button backgrounds with centered labels, and a centered title image or title text. Setters
 * only store resource ids and text, and nothing is redrawn until the next draw. onDraw records the
 * left width and the right background's left edge in fields. onTouchEvent reads those fields to
 * decide which side a touch hit. It then swaps in the pressed or normal background id and calls
 * the matching listener on release.
 */
package com.fenrivo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fenrivo.common.DensityUtil;
import com.fenrivo.inc.FontUtil;

public class BasicTitleBar extends View {
	
	private Context context;

	private String titleText = null;
	/**
	 * Every resource id here uses 0 as "unset", and onDraw skips any part whose id is not above 0.
	 */
	private int leftTextResId = 0;
	private int rightTextResId = 0;
	private int titleImageResId = 0;
	private int leftImageResId = 0;
	private int rightImageResId = 0;

	/**
	 * Each side keeps its normal and pressed background ids here, while leftButtonBackground and
	 * rightButtonBackground hold whichever of the two onDraw should draw now; onTouchEvent
	 * switches them.
	 */
	private int leftButtonBackgroundResId = 0;
	private int rightButtonBackgroundResId = 0;
	private int leftButtonClickDownBackgroundResId = 0;
	private int rightButtonClickDownBackgroundResId = 0;
	private int leftButtonLabelPaddingLeft = 0;
	private int rightButtonLabelPaddingRight = 0;
	private int leftButtonBackground = 0;
	private int rightButtonBackground = 0;

	private Paint titleTextPaint;
	private Paint bnTextPaint;
	
	private int titleTextColor = Color.WHITE;
	private int buttonTextColor = Color.WHITE;
	private int textShadowColor = Color.BLACK;
	/**
	 * These start in sp, and init converts them to pixels once, so they must not be converted
	 * again.
	 */
	private float titleTextSize = 22;
	private float buttonTextSize = 14;
	/**
	 * 8 dp in pixels; onDraw uses it as the edge gap on a side that has a label but no icon.
	 */
	private int dip_8; 

	// 按钮区域（供触摸判断使用）
	private int leftImgWidth = 0;
	/**
	 * These are written by onDraw and read by onTouchEvent, so they keep their first values until
	 * the first draw.
	 */
	private int leftButtonBgWidth = 0;
	/**
	 * Stays past any x while no right background has been drawn, so the right range is then empty.
	 */
	private int rightButtonBgLeft = Integer.MAX_VALUE;
	
	public interface OnLeftButtonClickListener {
		public void onClick();
	}

	public interface OnRightButtonClickListener {
		public void onClick();
	}
	
	/**
	 * A null listener means a release on that side only restores the normal background.
	 */
	private OnLeftButtonClickListener onLeftButtonClickListener;
	private OnRightButtonClickListener onRightButtonClickListener;


	public BasicTitleBar(Context context) {
		super(context);
		init(context);
	}

	public BasicTitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BasicTitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// With no scroll, r.right is the view width and r.bottom its height, and every position
		// below is taken from them.
		Rect r = new Rect();
		this.getDrawingRect(r);
		
		// Zero here means "not computed yet", so the right label reuses the left label's baseline
		// instead of recomputing it.
		float buttonTextTop = 0;
		int rightImgWidth = 0;
		int leftButtonBgLeft = 0;
		int rightButtonBgWidth = 0;
		
		
		// 透明背景上左图标
		if (leftImageResId > 0) {
			Bitmap leftImg = BitmapFactory.decodeResource(getResources(),
					leftImageResId);
			leftImgWidth = leftImg.getWidth();
			canvas.drawBitmap(leftImg, 0, 0, null);
		}else if(leftTextResId > 0){
			leftImgWidth = dip_8;
		}else{
			leftImgWidth = 0;
		}

		// 透明背景上右图标
		if (rightImageResId > 0) {
			Bitmap rightImg = BitmapFactory.decodeResource(getResources(),
					rightImageResId);
			rightImgWidth = rightImg.getWidth();
			int rightImgLeftPx = r.right - rightImgWidth;
			canvas.drawBitmap(rightImg, rightImgLeftPx , 0, null);
		}else if(rightTextResId > 0){
			rightImgWidth = dip_8;
		}
		
		// 按钮背景(左)
		if (leftButtonBackground > 0) {
			Bitmap leftButtonBg = BitmapFactory.decodeResource(this
					.getResources(), leftButtonBackground);
			leftButtonBgWidth = leftButtonBg.getWidth();
			int leftButtonBgHeight = leftButtonBg.getHeight();
			leftButtonBgLeft = leftImgWidth;
			int leftButtonBgTop = (r.bottom - leftButtonBgHeight) / 2;
			
			canvas.drawBitmap(leftButtonBg, leftButtonBgLeft, leftButtonBgTop,
					null);
		}
		
		// 按钮文字(左)
		if (leftTextResId > 0) {
			String leftText = context.getString(leftTextResId);
			// bnTextPaint is center-aligned, so this x is the label's center; for example, padding
			// 4, left 24 and background width 80 give 4 + 24 + 40 = 68.
			int leftbuttonTextLeft = leftButtonLabelPaddingLeft 
					+ leftButtonBgLeft + leftButtonBgWidth / 2;
			buttonTextTop = getTextBaseline(r.bottom, bnTextPaint);
			bnTextPaint.setColor(buttonTextColor);
			canvas.drawText(leftText, leftbuttonTextLeft, buttonTextTop,
					bnTextPaint);
		}

		// 按钮背景（右）
		if (rightButtonBackground > 0) {
			Bitmap rightButtonBg = BitmapFactory.decodeResource(this
					.getResources(), rightButtonBackground);
			rightButtonBgWidth = rightButtonBg.getWidth();
			int rightButtonBgHeight = rightButtonBg.getHeight();
			rightButtonBgLeft = r.right - rightButtonBgWidth
					- rightImgWidth;
			int rightButtonBgTop = (r.bottom - rightButtonBgHeight) / 2;

			canvas.drawBitmap(rightButtonBg, rightButtonBgLeft,
					rightButtonBgTop, null);
		}

		// 按钮文字（右）
		if (rightTextResId > 0) {
			String rightText = context.getString(rightTextResId);
			// The label center is shifted left by the padding; for example, 616 + 40 - 4 gives
			// 652.
			int rightbuttonTextLeft = rightButtonBgLeft
					+ rightButtonBgWidth / 2 - rightButtonLabelPaddingRight;
			if (buttonTextTop == 0) {
				buttonTextTop = getTextBaseline(r.bottom, bnTextPaint);
			}
			bnTextPaint.setColor(buttonTextColor);
			canvas.drawText(rightText, rightbuttonTextLeft, buttonTextTop,
					bnTextPaint);
		}
		
		// 标题图片
		if (titleImageResId > 0) {
			Bitmap titleImg = BitmapFactory.decodeResource(getResources(),
					titleImageResId);
			int titleImgWidth = titleImg.getWidth();
			int titleImgHeight = titleImg.getHeight();
			int titleImgLeftPx = (r.right - titleImgWidth) / 2;
			int titleImgTopPx = (r.bottom - titleImgHeight) / 2;
			canvas.drawBitmap(titleImg, titleImgLeftPx, titleImgTopPx, null);
		}

		// 标题文字
		if (titleText != null && titleText.length() > 0) {
			int titleTextLeft = r.right / 2;
			float titleTextTop = getTextBaseline(r.bottom, titleTextPaint);
			int w;
			// The larger side's width is reserved on both sides so the centered title clears both;
			// for example, width 720 with sides of 104 and 90 leaves 720 - 208 = 512 for the text.
			int leftWidth = leftImgWidth + leftButtonBgWidth;
			int rightWidth = rightImgWidth + rightButtonBgWidth;
			if(leftWidth > rightWidth){
				w = leftWidth * 2;
			}else{
				w = rightWidth * 2;
			}
			float limitWidth = r.right - w;
			String limitText = FontUtil.autoLimitTextLength(titleText, titleTextPaint,
					limitWidth);
			canvas.drawText(limitText, titleTextLeft,
					titleTextTop, titleTextPaint);
		}
	}

	/**
	 * All three constructors call this, so the pixel conversion of the text sizes happens exactly
	 * once per instance.
	 */
	private void init(Context context){
		this.context = context;
		
		titleTextSize = DensityUtil.sp2px(context, titleTextSize);
		buttonTextSize = DensityUtil.sp2px(context, buttonTextSize);
		dip_8 = DensityUtil.dip2px(context, 8);
		
		titleTextPaint = new Paint();
		titleTextPaint.setColor(this.titleTextColor);
		titleTextPaint.setTextAlign(Paint.Align.CENTER);
		titleTextPaint.setTextSize(titleTextSize);
		titleTextPaint.setAntiAlias(true);
		// Gives a 1-pixel blur shadow offset one pixel upward.
		titleTextPaint.setShadowLayer(1, 0, -1, textShadowColor);

		bnTextPaint = new Paint();
		bnTextPaint.setTextAlign(Paint.Align.CENTER);
		bnTextPaint.setTextSize(buttonTextSize);
		bnTextPaint.setAntiAlias(true);
		bnTextPaint.setShadowLayer(1, 0, -1, textShadowColor);
		
		this.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Centers the font box from top to bottom within the height; for example, height 96, top -20
	 * and bottom 5 give a font height of 25 and a baseline of 96 - 35.5 - 5 = 55.5, so the box
	 * spans 35.5 to 60.5.
	 */
	private float getTextBaseline(int height, Paint paint) {
		FontMetrics fontMetrics = paint.getFontMetrics();
		float fontHeight = fontMetrics.bottom - fontMetrics.top;
		return height - (height - fontHeight) / 2
				- fontMetrics.bottom;
	}

	/**
	 * Makes the normal background current right away; the pressed id is used only while a touch is
	 * down on this side.
	 */
	public void setLeftButton(int labelTextResid, int labelTextPaddingLeft, int backgroundResid, int clickDownBackgroundResid) {
		this.leftTextResId = labelTextResid;
		this.leftButtonLabelPaddingLeft = labelTextPaddingLeft;
		this.leftButtonBackgroundResId = backgroundResid;
		this.leftButtonClickDownBackgroundResId = clickDownBackgroundResid;

		this.leftButtonBackground = leftButtonBackgroundResId;
	}

	public void setRightButton(int labelTextResid, int labelTextPaddingRight, int backgroundResid, int clickDownBackgroundResid) {
		this.rightTextResId = labelTextResid;
		this.rightButtonLabelPaddingRight = labelTextPaddingRight;
		this.rightButtonBackgroundResId = backgroundResid;
		this.rightButtonClickDownBackgroundResId = clickDownBackgroundResid;

		this.rightButtonBackground = rightButtonBackgroundResId;
	}
	
	public void setLeftImage(int resid) {
		this.leftImageResId = resid;
	}

	public void setRightImage(int resid) {
		this.rightImageResId = resid;
	}
	
	/**
	 * Setting an image clears the text, and the text setters clear the image, so onDraw shows at
	 * most one of them.
	 */
	public void setTitleImage(int resid) {
		this.titleImageResId = resid;
		this.titleText = null;
	}
	
	public void setTitleText(String text){
		this.titleImageResId = 0;
		this.titleText = text;
	}
	
	public void setTitleText(int resid){
		this.titleImageResId = 0;
		// The string is resolved once here, so a later change of resources does not affect it.
		this.titleText = context.getString(resid);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		Rect r = new Rect();
		this.getDrawingRect(r);
		float eventX = motionEvent.getX();
		float eventY = motionEvent.getY();
		
		int leftButtonXRange = this.leftImgWidth + this.leftButtonBgWidth;
		int rightButtonXRange = this.rightButtonBgLeft;

		// 按下
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			if (eventX <= leftButtonXRange) {
				Log.i("CustomView", "onLeftButtonClickDown");
				this.leftButtonBackground = this.leftButtonClickDownBackgroundResId;
			} else if (eventX >= rightButtonXRange) {
				Log.i("CustomView", "onRightButtonClickDown");
				this.rightButtonBackground = this.rightButtonClickDownBackgroundResId;
			}
		}

		// 松起
		if (motionEvent.getAction() == MotionEvent.ACTION_UP
				&& eventY < r.bottom) {
			if (eventX <= leftButtonXRange) {
				Log.i("CustomView", "onLeftButtonClickUp");
				this.leftButtonBackground = this.leftButtonBackgroundResId;
				if (this.onLeftButtonClickListener != null) {
					this.onLeftButtonClickListener.onClick();
				}
			} else if (eventX >= rightButtonXRange) {
				Log.i("CustomView", "onRightButtonClickUp");
				this.rightButtonBackground = this.rightButtonBackgroundResId;
				if (this.onRightButtonClickListener != null) {
					this.onRightButtonClickListener.onClick();
				}
			}
		}

		// 滑出按钮区域
		if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			if (eventX > leftButtonXRange || eventY > r.bottom) {
				Log.i("CustomView", "onLeftButtonClickCancel");
				this.leftButtonBackground = this.leftButtonBackgroundResId;
			}

			if (eventX < rightButtonXRange || eventY > r.bottom) {
				Log.i("CustomView", "onRightButtonClickUp");
				this.rightButtonBackground = this.rightButtonBackgroundResId;
			}
		}
		// Redraw after every event so background swaps show. The bar takes the whole gesture even
		// when not clickable, so the release reaches it.
		invalidate();
		// The superclass result is ignored, and returning true keeps this view as the receiver of
		// the gesture.
		super.onTouchEvent(motionEvent);
		return true;
	}

	

	public void setOnLeftButtonClickListener(OnLeftButtonClickListener listener) {
		onLeftButtonClickListener = listener;
	}


	public void setOnRightButtonClickListener(OnRightButtonClickListener listener) {
		onRightButtonClickListener = listener;
	}

}
