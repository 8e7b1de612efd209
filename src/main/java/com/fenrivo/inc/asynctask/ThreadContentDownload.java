/*
 * Runs the GETDownload request, treats the first element of its list as the page XML and a null
 * list as a failed request, and builds the display rows for one page through ThreadData. The
 * listener set with setOnThreadDownloadListener receives the rows on the UI thread; with no
 * listener, the result is dropped. Every path returns a non-empty list.
 */
package com.fenrivo.inc.asynctask;

import android.content.Context;
import android.util.Log;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.db.DBHelper;
import com.fenrivo.db.DBUtil;
import com.fenrivo.xml.PullXmlService;

import java.util.ArrayList;
import java.util.List;

/**
 * 帖子内容异步下载：下载一页帖子，解析成显示用的行（与ThreadContent.getDataFromDB相同），
 * 第1页同时缓存帖子和回复。没有回应时第1页显示缓存的帖子；出错时返回一条type 50的行，内容为错误信息。
 */
public class ThreadContentDownload extends GETDownload {

	/* 下载解析完成接口 */
	public interface OnThreadDownloadListener {
		public void onComplete(List<Object> result);
	}

	private OnThreadDownloadListener onThreadDownloadListener;
	private Context context;
	private DBUtil dbUtil;
	private String uid;
	private int threadId;
	private int page;

	public ThreadContentDownload(Context context, DBUtil dbUtil, String uid, int threadId, int page) {
		super(context);
		this.context = context;
		this.dbUtil = dbUtil;
		this.uid = uid;
		this.threadId = threadId;
		this.page = page;
	}

	@Override
	protected List<Object> doInBackground(String... params) {
		List<Object> aList = super.doInBackground(params);
		String message = null;
		if (aList != null) {
			// Assumes the superclass list is non-empty whenever it is non-null.
			String xml = (String) aList.get(0);
			try {
				// 解析主题信息，同时设置总页数ThreadData.pages和收藏状态
				ThreadData td = ThreadData.getThreadInfo(xml, uid);
				if (td != null) {
					// 第1页的主题是1楼，回复从2楼开始；以后每页eachPageNumber条回复
					int floor = 1 + (page - 1) * AppController.getInstance().getEachPageNumber();
					List<Object> replys = ThreadData.getReplies(xml, floor);
					// The copy keeps the ThreadData inserted at index 0 out of the replys list
					// that is cached.
					List<Object> list = new ArrayList<Object>(replys);
					if (page == 1) {
						// 缓存浏览纪录和回复
						dbUtil.insertBrowsingHistory(td);
						dbUtil.insertReplys(replys, threadId);
						list.add(0, td);
					}
					return ThreadData.resolveThreadDataList(list, page);
				}
				// When no thread info parses, the XML is read as a result message so that the
				// server's own error text can be shown.
				ResultData rd = PullXmlService.getResultInfo(xml);
				if (rd != null) {
					message = rd.getMessage();
				}
			} catch (Exception e) {
				// An exception leaves message null, so the generic thread_load_err text is shown.
				e.printStackTrace();
				Log.e("AsyncTask", "帖子数据解析失败！");
			}
		} else if (page == 1) {
			// 没有网络或请求失败：显示缓存的帖子（与ThreadContent.getDataFromDB相同）
			DBHelper db = new DBHelper(context, AppController.getInstance().getDataName());
			ThreadData td = db.getThread(threadId);
			List<Object> replys = db.getReplys(threadId, AppController.getInstance().getEachPageNumber());
			db.close();
			// Without a cached thread, any cached replies are ignored and the error row is
			// returned.
			if (td != null) {
				List<Object> list = new ArrayList<Object>();
				list.add(td);
				if (replys != null) {
					list.addAll(replys);
				}
				return ThreadData.resolveThreadDataList(list, page);
			}
		}
		if (message == null || message.length() == 0) {
			message = context.getString(R.string.thread_load_err);
		}
		List<Object> result = new ArrayList<Object>();
		// Every failure path ends in this one-row list built with the page number.
		result.add(ThreadData.createLoadNullData(message, page));
		return result;
	}

	@Override
	protected void onPostExecute(List<Object> result) {
		Log.d("AsyncTask", "帖子下载完成");
		if (onThreadDownloadListener != null) {
			onThreadDownloadListener.onComplete(result);
		}
	}

	public void setOnThreadDownloadListener(OnThreadDownloadListener listener) {
		this.onThreadDownloadListener = listener;
	}
}
