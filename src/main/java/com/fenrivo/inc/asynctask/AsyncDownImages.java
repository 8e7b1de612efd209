/*
 * Fetches one bitmap off the UI thread by passing the first execute argument to
 * HttpManager.HttpGetImg, then hands whatever that call returns to the listener on the UI thread.
 * onPostExecute calls the listener with no null check, so it must be set before execute.
 */
package com.fenrivo.inc.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.fenrivo.net.HttpManager;

/**
 * 下载图片
 *
 */
public class AsyncDownImages extends AsyncTask<String, Integer, Bitmap> {

	/* 下载完成接口 */
	public interface OnDownImgCompleteListener {
		/* 下载完成接口 */
		public void onComplete(Bitmap result);
	}
	
	private OnDownImgCompleteListener onDownImgCompleteListener;
	
	public AsyncDownImages(Context context) {
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first argument is read; any further URLs are ignored.
		String httpUrl = params[0];
		
		return HttpManager.HttpGetImg(httpUrl);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		onDownImgCompleteListener.onComplete(result);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	public void setOnDownImgCompleteListener(OnDownImgCompleteListener onDownImgCompleteListener){
		this.onDownImgCompleteListener = onDownImgCompleteListener;
	}

}
