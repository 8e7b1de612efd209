package com.fenrivo.adapter;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivo.views.RoundedCornerImageView;

/**
 * Caches the row's views. One layout holds all three variants, and getView switches them with
 * visibility.
 */
class DialogHolder{
	LinearLayout rightDialogBox;//右边的对话框
	LinearLayout leftDialogBox;//左边的对话框
	LinearLayout loadNullBody; //加载和无内容的对话框
	TextView rdbMessage;//发出内容
	TextView rdbDate;//发出日期
	RoundedCornerImageView avatar;//头像
	TextView ldbMessage;//接收内容
	TextView ldbDate;//接收日期
	TextView lnMessage;//加载和无内容
}
