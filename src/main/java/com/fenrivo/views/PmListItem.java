/*
 * Builds one private-message row in code: a rounded avatar on the left, nickname and date on the
 * top line, the latest message below them, and an unread-count bubble over the avatar's corner.
 * init creates and places every child once, and the setters only change text or visibility, so an
 * adapter can reuse the row for another conversation. setTouchDown paints the texts white for the
 * pressed look, and setTouchUp restores the colours stored in the fields.
 */
package com.fenrivo.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;

/**
 * 私信列表项：头像、昵称、日期、最新消息和未读气泡。
 * 子控件用代码生成，只用边距定位，因为头像的id会被设成对方的uid。
 */
public class PmListItem extends RelativeLayout {

	private RoundedCornerImageView avatarView;
	private TextView nicknameTextView;
	private TextView dateTextView;
	private TextView messageTextView;
	private TextView bubbleTextView;

	/**
	 * Kept in fields rather than inlined so setTouchUp can restore them after setTouchDown has
	 * painted the texts white.
	 */
	private int nicknameTextColor = 0xFF222222;
	private int dateTextColor = 0xFFBBBBBB;
	private int messageTextColor = 0xFF777777;

	public PmListItem(Context context) {
		super(context);
		init(context);
	}

	public PmListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PmListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		int dip_4 = DensityUtil.dip2px(context, 4);
		int dip_8 = DensityUtil.dip2px(context, 8);
		int dip_10 = DensityUtil.dip2px(context, 10);
		int avatarSize = DensityUtil.dip2px(context, 45);
		// Text starts right of the avatar: a 10dp margin, the 45dp avatar, then a 10dp gap; at
		// density 2 that is 20 + 90 + 20 = 130 px.
		int textLeft = avatarSize + dip_10 * 2;

		avatarView = new RoundedCornerImageView(context);
		avatarView.setImageResource(R.drawable.noavatar);
		LayoutParams lp = new LayoutParams(avatarSize, avatarSize);
		lp.addRule(ALIGN_PARENT_LEFT);
		lp.addRule(ALIGN_PARENT_TOP);
		lp.setMargins(dip_10, dip_10, 0, dip_10);
		addView(avatarView, lp);

		nicknameTextView = createTextView(context, 16, nicknameTextColor);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		// The 100dp right margin keeps a long nickname clear of the right-aligned date, so it is
		// ellipsized instead of overlapping it.
		lp.setMargins(textLeft, dip_10, DensityUtil.dip2px(context, 100), 0);
		addView(nicknameTextView, lp);

		dateTextView = createTextView(context, 12, dateTextColor);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		lp.addRule(ALIGN_PARENT_RIGHT);
		lp.setMargins(0, dip_10 + dip_4, dip_10, 0);
		addView(dateTextView, lp);

		messageTextView = createTextView(context, 14, messageTextColor);
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		// The message line starts half an avatar plus 14dp below the top; at density 2 that is 45
		// + 28 = 73 px, below the nickname.
		lp.setMargins(textLeft, avatarSize / 2 + dip_10 + dip_4, dip_10, 0);
		addView(messageTextView, lp);

		bubbleTextView = createTextView(context, 10, Color.WHITE);
		bubbleTextView.setBackgroundResource(R.drawable.bubble);
		bubbleTextView.setPadding(dip_8, dip_4, dip_8, dip_4);
		bubbleTextView.setVisibility(GONE);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP);
		// A left margin of one avatar width puts the bubble over the avatar's top-right corner,
		// since the avatar spans 10dp to 55dp; being added last, it is drawn above the avatar.
		lp.setMargins(avatarSize, dip_4, 0, 0);
		addView(bubbleTextView, lp);
	}

	/**
	 * setTextSize with a plain number is read as sp; single line with an end ellipsis keeps every
	 * text to one row.
	 */
	private TextView createTextView(Context context, int textSize, int textColor) {
		TextView tv = new TextView(context);
		tv.setTextSize(textSize);
		tv.setTextColor(textColor);
		tv.setSingleLine(true);
		tv.setEllipsize(TextUtils.TruncateAt.END);
		return tv;
	}

	public void setNicknameText(String text) {
		nicknameTextView.setText(text);
	}

	public void setDateText(String text) {
		dateTextView.setText(text);
	}

	public void setMessageTop(String text) {
		messageTextView.setText(text);
	}

	public RoundedCornerImageView getAvatarView() {
		return avatarView;
	}

	/**
	 * 未读数，0则隐藏气泡
	 */
	public void setBubbleText(int count) {
		// A zero or negative count hides the bubble; its old text stays but is not shown.
		if (count > 0) {
			bubbleTextView.setText(String.valueOf(count));
			bubbleTextView.setVisibility(VISIBLE);
		} else {
			bubbleTextView.setVisibility(GONE);
		}
	}

	/** 按下样式 */
	public void setTouchDown() {
		setBackgroundResource(R.drawable.background_list_down);
		nicknameTextView.setTextColor(Color.WHITE);
		dateTextView.setTextColor(Color.WHITE);
		messageTextView.setTextColor(Color.WHITE);
	}

	/** 恢复样式，背景由调用者重设 */
	public void setTouchUp() {
		nicknameTextView.setTextColor(nicknameTextColor);
		dateTextView.setTextColor(dateTextColor);
		messageTextView.setTextColor(messageTextColor);
	}
}
