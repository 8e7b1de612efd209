package com.fenrivo.adapter;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * fullScreen is set on every bind, from the item the row shows.
 */
class ThreadMenuHolder {
	//当前项是否按照全屏式样显示Menu
	boolean fullScreen;
	//核心Icon
	ImageView icon;
	//label文字，当fullScreen式样为false的时候一般显示。
	TextView labelText;
}
