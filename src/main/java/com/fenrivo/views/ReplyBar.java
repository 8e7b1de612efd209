/*
 * Draws a reply's header line straight onto the Canvas instead of using child views: author, date
 * and device model laid left to right with 6dp gaps, and the floor right-aligned. onDraw
 * recomputes every position from the current strings and records where the date starts, and
 * onTouchEvent uses that value to treat a release left of it as a tap on the author. The setters
 * only store strings, so a change shows on the next draw.
 */
package com.fenrivo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenrivo.common.DensityUtil;
import com.fenrivo.inc.FontUtil;

/**
 * 回复楼层的标题栏：左边作者、日期、手机型号，右边楼层
 */
public class ReplyBar extends View {
	/** 作者 */
	private String authorText = null;
	/** 日期的左边界，在绘制时赋值，onTouch事件中根据该值判断是否点击了作者文本 */
	private float dateTextLeft;
	/** 日期 */
	private String date = null;
	/** 手机型号 */
	private String client = null;
	/** 楼层 */
	private String floor = null;

	// 作者文本的颜色
	private int authorTextColor = 0xffed9c37;
	// 日期的颜色
	private int dateTextColor = 0xffbbbbbb;
	// 手机型号的颜色
	private int clientTextColor = 0xffbbbbbb;
	// 楼层的颜色
	private int floorTextColor = 0xff444444;

	// 文本的大小，单位为sp
	private float textSize = 13;

	// 作者文本最大长度，单位是px。
	private int authorTextMaxWidth;

	/**
	 * 6dp in px, used as the left inset, the gap between texts and the floor's right inset.
	 */
	private int dip_6;

	private View.OnClickListener onClickListener;

	/** 绘图的笔 */
	private Paint textPaint;

	private int id;

	public ReplyBar(Context context) {
		super(context);
		init(context);
	}

	public ReplyBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ReplyBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect r = new Rect();
		this.getDrawingRect(r);

		// All four texts share this baseline, which centres one line vertically within the drawing
		// rect's bottom edge.
		float textTextTop = getTextBaseline(r.bottom, textPaint);

		float authorTextLeft = dip_6;
		float authorTextWidth = 0;
		dateTextLeft = dip_6;
		float dateTextWidth = 0;

		// 画作者文本
		if (authorText != null && authorText.length() > 0) {
			textPaint.setColor(authorTextColor);
			// The result replaces authorText, so later draws measure and draw the shortened
			// string.
			authorText = FontUtil.autoLimitTextLength(authorText, textPaint,
					authorTextMaxWidth);
			authorTextWidth = textPaint.measureText(authorText);
			canvas.drawText(authorText, authorTextLeft, textTextTop, textPaint);
		}

		// 画日期文本
		if (date != null && date.length() > 0) {
			textPaint.setColor(dateTextColor);
			// dateTextLeft already holds dip_6, so the date starts one gap after the author's end;
			// with dip_6 = 12 and a 70 px author: 12 + 70 + 12 = 94. With no date it stays at
			// dip_6.
			dateTextLeft = authorTextLeft + authorTextWidth + dateTextLeft;
			dateTextWidth = textPaint.measureText(date);
			canvas.drawText(date, dateTextLeft, textTextTop, textPaint);
		}
		// 画设备型号文本
		if (client != null && client.length() > 0) {
			textPaint.setColor(clientTextColor);
			float clientTextLeft = dateTextLeft + dateTextWidth + dip_6;
			canvas.drawText(client, clientTextLeft, textTextTop, textPaint);
		}
		// 画楼层（右对齐）
		if (floor != null && floor.length() > 0) {
			textPaint.setColor(floorTextColor);
			// Right edge minus inset minus measured width gives the left x that right-aligns the
			// floor.
			float floorTextLeft = r.right - dip_6 - textPaint.measureText(floor);
			canvas.drawText(floor, floorTextLeft, textTextTop, textPaint);
		}
	}

	private void init(Context context) {
		// Converted in place, so after init textSize holds px, not sp.
		textSize = DensityUtil.sp2px(context, textSize);

		authorTextMaxWidth = DensityUtil.dip2px(context, 90);

		dip_6 = DensityUtil.dip2px(context, 6);

		textPaint = new Paint();
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
	}

	/**
	 * Returns the baseline y that centres the text in the given height.
	 */
	private float getTextBaseline(int height, Paint p) {
		Paint.FontMetrics fm = p.getFontMetrics();
		float textHeight = (fm.bottom - fm.top);
		// Example: height 40, top −12, bottom 3 gives textHeight 15 and baseline 40 − 12.5 − 3 =
		// 24.5, leaving 12.5 px above the text's top and below its bottom.
		return height - (height - textHeight) / 2 - fm.bottom;
	}

	public void setAuthorText(String authorText) {
		this.authorText = authorText;
	}

	public void setDateText(String date) {
		this.date = date;
	}

	public void setClientText(String client) {
		this.client = client;
	}

	public void setFloorText(String floor) {
		this.floor = floor;
	}

	/**
	 * Keeps its own id field (the author uid). setId here does not call View.setId.
	 */
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the release counts, and x is compared with dateTextLeft as set by the latest draw;
		// a draw must have happened for the area to be known.
		if (onClickListener != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() < dateTextLeft) {
			onClickListener.onClick(this);
		}
		// 设置了作者点击时要收到整个手势，才能在抬起时判断
		return super.onTouchEvent(event) || onClickListener != null;
	}

	public void setOnAuthorClickListener(View.OnClickListener listener) {
		this.onClickListener = listener;
	}
}
