/*
 * Holds an image's list position, the layout and ImageView that show it, and its URL. The class
 * has only getters and setters.
 */
package com.fenrivo.bean;

import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * 帖子列表图片数据
 */
public class ThreadImgData {
	private int position;
	private RelativeLayout body;
	private ImageView img;
	private String url;
	
	public int getPosition() {
		return position;
	}
	public void setPosition(int position) {
		this.position = position;
	}
	public RelativeLayout getBody() {
		return body;
	}
	public void setBody(RelativeLayout body) {
		this.body = body;
	}
	public ImageView getImg() {
		return img;
	}
	public void setImg(ImageView img) {
		this.img = img;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	
}
