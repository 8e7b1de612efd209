package com.fenrivo.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.views.ReplyBar;
import com.fenrivo.views.ThreadBar;

/**
 * Plain holder for the views of one reply-viewer row. It has no logic, so whoever builds the row
 * must set every field before the row is bound.
 */
class ThreadHolder {
	/**
	 * These are the rows for the load-failure message and the page navigation label; their text
	 * views are lnMessage and piLabel.
	 */
	LinearLayout loadNullBody;
	LinearLayout pagesInfoBody;
	ReplyBar threadReplyBar;
	// 加载失败时显示提示信息的 TextView;
	TextView lnMessage;
	// 页面导航 Label;
	TextView piLabel;
	// 回复查看器 - 回复窗底部
	LinearLayout quoteFoot;
	//回复查看器 - 回复窗顶部
	LinearLayout quoteHead;
	TextView quoteHeadLabel;
	TextView quoteHeadComeFrom;
	//回复查看器 - 内容区，用于显示回复内容
	TextView threadContentText;
	//回复查看器 - 内容区，当回复中有附件图片时显示的ImageView，点击时切换到图片外链URL
	ImageView threadContentImg;
	//执行图片内容加载时显示的progressBar，当图片内容加载完毕时隐藏。
	ProgressBar threadContentImgLoadingProgressBar;
	//用于显示图片回复的"图片附件"切换按钮
	ImageView threadContentImgHand;
	//包含上述几个ImageView的布局。
	RelativeLayout threadContentImgBody;
	//主题回复查看器的头部
	LinearLayout threadHeadBody;
	//主题回复查看器的头部 - Bar
	ThreadBar threadHeadThreadBar;
	//主题回复查看器的头部 - 主题标题
	TextView threadHeadTitle;
}
