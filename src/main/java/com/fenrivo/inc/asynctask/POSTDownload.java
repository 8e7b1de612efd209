/*
 * Sends form data by POST in the background and passes the response to a listener on the UI
 * thread. The body arrives as one query-style string, which is turned into name/value pairs for
 * HttpManager.HttpResponse. The listener gets null when there is no network or no response.
 * Otherwise it gets a one-element list holding the response string. Unlike GETDownload, the
 * listener is called with no null check, so it must be set before execute.
 */
package com.fenrivo.inc.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrivo.bean.ErrData;
import com.fenrivo.bean.XMLData;
import com.fenrivo.common.Util;
import com.fenrivo.inc.NetworkProber;
import com.fenrivo.net.HttpManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 异步下载任务
 *
 */
public class POSTDownload extends AsyncTask<String, Integer, List<Object>> {

	/* 下载完成接口 */
	public interface OnCompleteListener {
		/* 下载完成接口 */
		public void onComplete(List<Object> aList);
	}
	
	private OnCompleteListener onCompleteListener;
	
	private Context context;
	
	public POSTDownload(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected List<Object> doInBackground(String... params) {
		/*params[0]为网址，params[1]为提交数据*/
		String httpUrl = params[0];
		String postData = params[1];
		String strResult = null;
		List<Object> aList = null;
		
		//开始提交数据
		if(!NetworkProber.isNetworkAvailable(context)){
			XMLData.getResultData(XMLData.RESULT_FAILURE, ErrData.NETWORK_NOT_LINKED);
			// Returning null is how the listener learns that no request was made.
			return null;
		}else{
			Log.d("AsyncTask", "使用 HttpURLConnection 的 POST 方式请求"+"url:"+httpUrl+"?"+postData);
			// The post string, such as "a=1&b=2", is passed with "&" as the pair separator and "="
			// as the name/value separator.
			List<NameValuePair> nameValuePairs = Util.getNameValuePair(postData, "&", "=");
        	strResult = HttpManager.HttpResponse(httpUrl, nameValuePairs);
			Log.d("AsyncTask", "反馈数据:"+strResult);
			if (strResult != null) {
				aList = new ArrayList<Object>();
				aList.add(strResult);
			}
			return aList;
		}
	}
	
	@Override
	protected void onPostExecute(List<Object> aList) {
		onCompleteListener.onComplete(aList);
	}
	
	public void downLoadCancel(){
		HttpManager.shutdown();
	}
	
	public void setOnCompleteListener(OnCompleteListener onCompleteListener){
		this.onCompleteListener = onCompleteListener;
	}
}
