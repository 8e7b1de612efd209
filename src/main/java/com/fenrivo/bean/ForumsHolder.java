package com.fenrivo.bean;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 览论坛的子项视图
 * 
 */
public class ForumsHolder
{
	/**
	 * forumsName and id are package-private, so only com.fenrivo.bean can reach them. The view
	 * fields are public.
	 */
	String forumsName;
	int id;
	public LinearLayout button;
	public TextView title;
	public ImageView icon;
	public ImageView rightImage;
}
