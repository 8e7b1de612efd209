/*
 * Sends one GET in the background and passes the response to an optional listener on the UI
 * thread. The listener gets null when the network check fails or HttpManager returns null.
 * Otherwise it gets a one-element list holding the raw response string. downLoadCancel calls the
 * static HttpManager.shutdown rather than cancelling this AsyncTask.
 */
package com.fenrivo.inc.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrivo.bean.ErrData;
import com.fenrivo.bean.XMLData;
import com.fenrivo.inc.NetworkProber;
import com.fenrivo.net.HttpManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 异步下载任务
 *
 */
public class GETDownload extends AsyncTask<String, Integer, List<Object>> {

	/* 下载完成接口 */
	public interface OnDownloadListener {
		/* 下载完成接口 */
		public void onComplete(List<Object> aList);
	}
	
	private OnDownloadListener onDownloadListener;
	private Context context;
	
	public GETDownload(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected List<Object> doInBackground(String... params) {
		/*params[0]为下载网址*/
		String downLoadUrl = params[0];
		String strResult = null;
		List<Object> aList = null;
		
		//开始下载数据
		boolean isNetworkAvailable = NetworkProber.isNetworkAvailable(context);
		if(!isNetworkAvailable){
			XMLData.getResultData(XMLData.RESULT_FAILURE, ErrData.NETWORK_NOT_LINKED);
			// Returning null is how the listener learns that no request was made.
			return null;
		}else{
			Log.d("AsyncTask", "使用 HttpClient 的 GET 方式请求 url:"+downLoadUrl);
        	strResult = HttpManager.HttpResponse(downLoadUrl);
        	//处理数据
			if (strResult != null) {
				Log.i("AsyncTask", strResult);
				aList = new ArrayList<Object>();
				// The only element is the response string, at index 0.
				aList.add(strResult);
			}
			return aList;
		}
	}
	
	@Override
	protected void onPostExecute(List<Object> aList) {
		Log.d("AsyncTask", "异步下载完成");
		// Because of this check the task can run without a listener, as AsyncNewPmRemindController
		// does for its read-state updates.
		if(onDownloadListener != null){
			onDownloadListener.onComplete(aList);
		}
	}
	
	public void downLoadCancel(){
		HttpManager.shutdown();
	}
	
	public void setOnDownloadListener(OnDownloadListener onDownloadListener){
		this.onDownloadListener = onDownloadListener;
	}

}
