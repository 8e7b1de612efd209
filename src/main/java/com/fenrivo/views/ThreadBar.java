/*
 * A one-row status bar for a thread, drawn entirely in onDraw. Author, date and client text run
 * left to right from a 6 dp margin, and the author is shortened to fit 90 dp. Reply count, reply
 * icon, hit count and hit icon run right to left from the right edge. onDraw stores the date's
 * left edge in dateTextLeft, and onTouchEvent reads it to send touches to its left to the author
 * listener.
 */
package com.fenrivo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.inc.FontUtil;

public class ThreadBar extends View {
	/** 作者 */
	private String authorText = null;
	/** 日期的左边界，在绘制时赋值，onTouch事件中根据该值判断是否点击了作者文本 */
	private float dateTextLeft;
	/** 日期 */
	private String date = null;
	/** 手机型号 */
	private String client = null;
	/** 点击数 */
	private String hit = null;
	/** 回复数 */
	private String reply = null;

	// 点击数的资源图标
	private int hitIconResid = R.drawable.icon_threads_hits;
	// 回复图标的资源图标
	private int replyIconResid = R.drawable.icon_threads_reply;

	// 作者文本的颜色
	private int authorTextColor = 0xffed9c37;
	// 日期的颜色
	private int dateTextColor = 0xffbbbbbb;
	// 手机型号的颜色
	private int clientTextColor = 0xffbbbbbb;
	// 点击数的颜色
	private int hitTextColor = 0xff444444;
	// 回复的颜色
	private int replyTextColor = 0xff444444;

	// 文本的大小，单位为sp
	private float textSize = 13;

	// 作者文本最大长度，单位是px。
	private int authorTextMaxWidth;

	/**
	 * A 6 dp gap in pixels, used at both edges and between elements.
	 */
	private int dip_6;

	private View.OnClickListener onClickListener;

	/** 绘图的笔 */
	private Paint textPaint;

	/**
	 * setId and getId below override View's versions and keep the value in this field only.
	 */
	private int id;

	public ThreadBar(Context context) {
		super(context);
		init(context);
	}

	public ThreadBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ThreadBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect r = new Rect();
		this.getDrawingRect(r);

		// A single baseline, vertically centred over r.bottom, is shared by all text.
		float textTextTop = getTextBaseline(r.bottom, textPaint);

		float authorTextLeft = dip_6;
		float authorTextWidth = 0;
		// Reset on every draw because the date step adds to it.
		dateTextLeft = dip_6;
		float dateTextWidth = 0;
		float replyTextLeft = r.right - dip_6;
		float hitTextWidth = 0;
		float hitTextLeft = 0;

		// 画作者文本
		if (authorText != null && authorText.length() > 0) {
			// 1. set text color
			textPaint.setColor(authorTextColor);
			// 2. adjust the string to limit the max text width
			authorText = FontUtil.autoLimitTextLength(authorText, textPaint,
					authorTextMaxWidth);
			// 3. draw the author text
			authorTextWidth = textPaint.measureText(authorText);
			// authorText itself was replaced by the shortened string, so the field keeps the
			// truncated value.
			canvas.drawText(authorText, authorTextLeft, textTextTop, textPaint);
		}

		// 画日期文本
		if (date != null && date.length() > 0) {
			textPaint.setColor(dateTextColor);
			// Still holding dip_6, dateTextLeft supplies the gap. Example: dip_6 12 and an author
			// width of 100 give 12 + 100 + 12 = 124. With no author the result is 24; with no date
			// it stays 12.
			dateTextLeft = authorTextLeft + authorTextWidth + dateTextLeft;
			dateTextWidth = textPaint.measureText(date);
			canvas.drawText(date, dateTextLeft, textTextTop, textPaint);
		}
		// 画设备型号文本
		if (client != null && client.length() > 0) {
			textPaint.setColor(clientTextColor);
			// With no date, dateTextWidth is 0, so the client text starts at dateTextLeft plus
			// dip_6.
			float clientTextLeft = dateTextLeft + dateTextWidth + dip_6;
			canvas.drawText(client, clientTextLeft, textTextTop, textPaint);
		}
		// 画回复数
		if (reply != null && reply.length() > 0) {
			textPaint.setColor(replyTextColor);
			float replyWidth = textPaint.measureText(reply);
			// Right-to-left: the reply text ends dip_6 from the right edge.
			replyTextLeft = replyTextLeft - replyWidth;
			canvas.drawText(reply, replyTextLeft, textTextTop, textPaint);
		}
		// 画回复图标
		Bitmap replyIcon = BitmapFactory.decodeResource(getResources(),
				replyIconResid);
		float replyIconWidth = replyIcon.getWidth();
		float replyIconHeight = replyIcon.getHeight();
		float replyIconLeft = replyTextLeft - replyIconWidth;
		// The hit text ends dip_6 left of the reply icon.
		hitTextLeft = replyIconLeft - dip_6;
		float replyIconTop = (r.bottom - replyIconHeight) / 2;

		canvas.drawBitmap(replyIcon, replyIconLeft, replyIconTop, null);

		// 画点击数
		if (hit != null && hit.length() > 0) {
			textPaint.setColor(hitTextColor);
			hitTextWidth = textPaint.measureText(hit);
			hitTextLeft = hitTextLeft - hitTextWidth;
			canvas.drawText(hit, hitTextLeft, textTextTop, textPaint);

		}
		// 画点击图标
		Bitmap hitIcon = BitmapFactory.decodeResource(getResources(),
				hitIconResid);
		float hitIconWidth = hitIcon.getWidth();
		float hitIconHeight = hitIcon.getHeight();
		// The hit icon sits directly left of the hit text, with no gap.
		float hitIconLeft = hitTextLeft - hitIconWidth;

		float hitIconTop = (r.bottom - hitIconHeight) / 2;

		canvas.drawBitmap(hitIcon, hitIconLeft, hitIconTop, null);
	}

	private void init(Context context) {
		// Converted in place, so from here on textSize holds pixels.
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
		// Example: height 40, top -12, bottom 3. The text height is 15, so the baseline is 40 -
		// 12.5 - 3 = 24.5, and the text spans 12.5 to 27.5, centred in 40.
		return height - (height - textHeight) / 2 - fm.bottom;
	}

	/**
	 * None of these setters invalidate; request a redraw after changing the text.
	 */
	public void setAuthorText(String authorText) {
		this.authorText = authorText;
	}

	public void setDateText(String date) {
		this.date = date;
	}

	public void setClientText(String client) {
		this.client = client;
	}

	public void setHitText(String hit) {
		this.hit = hit;
	}

	public void setReplyText(String reply) {
		this.reply = reply;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Fires on every touch event left of the date start, including each down, move and up.
		// Until the first onDraw, dateTextLeft is 0, so touches at non-negative x never match.
		if (onClickListener != null && event.getX() < dateTextLeft) {
			onClickListener.onClick(this);
		}
		// Normal View touch handling still runs after the author check.
		return super.onTouchEvent(event);
	}

	public void setOnAuthorClickListener(View.OnClickListener listener) {
		this.onClickListener = listener;
	}
}
