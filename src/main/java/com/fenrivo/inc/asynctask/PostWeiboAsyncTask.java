/*
 * Background task that reads the stored weibo tokens for the thread's author and, for each service
 * flagged on the ThreadData, posts the thread's title and content to the share URL. Each attempt
 * adds a success or failure string resource id to the result list. onPostExecute then shows those
 * ids as toasts on the UI thread, in the order the attempts were made.
 */
package com.fenrivo.inc.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenrivo.app.R;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.bean.WeiboData;
import com.fenrivo.common.URLs;
import com.fenrivo.common.Util;
import com.fenrivo.db.DBUtil;
import com.fenrivo.net.HttpManager;
import com.fenrivo.xml.PullXmlService;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * 发帖成功后同步到已绑定的新浪微博和腾讯微博。
 * 参数为第一张图片（可为null）；结果以提示显示。
 */
public class PostWeiboAsyncTask extends AsyncTask<String, Integer, List<Integer>> {

	private Context context;
	private DBUtil dbUtil;
	private ThreadData wtd;

	public PostWeiboAsyncTask(Context context, DBUtil dbUtil, ThreadData wtd) {
		this.context = context;
		this.dbUtil = dbUtil;
		this.wtd = wtd;
	}

	@Override
	protected List<Integer> doInBackground(String... params) {
		List<Integer> results = new ArrayList<Integer>();
		// Only the first parameter is used; with no parameters the post goes out without a
		// picture.
		String pic = params.length > 0 ? params[0] : null;
		WeiboData wd = dbUtil.getWeiboInfo(wtd.getAuthorUid());
		// When the author has no stored token record, nothing is posted and no toast appears.
		if (wd == null) {
			return results;
		}
		// A service is tried only when its flag equals 1 and its token is non-null. Sina goes
		// first, so its toast shows before the Tencent one.
		if (wtd.getTongbuWeiboSina() == 1 && wd.getAccessToken_weibo() != null) {
			boolean ok = share(WeiboData.TYPE_SINA_WEIBO, wd.getAccessToken_weibo(), null, pic);
			results.add(ok ? R.string.post_weibo_success : R.string.post_weibo_failure);
		}
		if (wtd.getTongbuWeiboT() == 1 && wd.getAccessToken_t() != null) {
			boolean ok = share(WeiboData.TYPE_TENCENT_WEIBO, wd.getAccessToken_t(), wd.getOpenId_t(), pic);
			results.add(ok ? R.string.post_t_weibo_success : R.string.post_t_weibo_failure);
		}
		return results;
	}

	/** 发送到微博分享地址，返回是否成功 */
	private boolean share(int type, String accessToken, String openId, String pic) {
		// Builds the form fields type, access_token, an optional openid, status and an optional
		// pic. For example, title "Hi" with content "there" gives status "Hi there".
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("type", String.valueOf(type)));
		pairs.add(new BasicNameValuePair("access_token", accessToken));
		if (openId != null) {
			pairs.add(new BasicNameValuePair("openid", openId));
		}
		pairs.add(new BasicNameValuePair("status", wtd.getTitle() + " " + wtd.getContent()));
		if (pic != null && pic.length() > 0) {
			pairs.add(new BasicNameValuePair("pic", pic));
		}
		String re = HttpManager.HttpResponse(URLs.getWeiboShareUrl(), pairs);
		// A null reply covers a non-200 status, a missing body and network errors alike, and all
		// of them count as failure.
		if (re == null) {
			return false;
		}
		try {
			ResultData rd = PullXmlService.getResultInfo(re);
			// Success needs both a parsed result and a success flag on it; a null parse counts as
			// failure.
			return rd != null && rd.isResultSuccess();
		} catch (Exception e) {
			Log.e("AsyncTask", "微博同步结果解析失败");
			return false;
		}
	}

	@Override
	protected void onPostExecute(List<Integer> results) {
		for (int resId : results) {
			Util.callToast(context, resId);
		}
	}
}
