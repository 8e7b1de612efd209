/*
 * Batches GET requests onto a pool of ten threads. Callers queue URLs with addTask, then doTask
 * submits each non-empty one and clears the queue, so each URL is sent once per doTask. The return
 * value of HttpManager.HttpResponse is discarded, so nothing is reported back. cancel stops the
 * pool, and on its first call only it also shuts down the static HttpManager.
 */
package com.fenrivo.inc.asynctask;

import android.util.Log;

import com.fenrivo.net.HttpManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步Http的Get方式请求
 * 
 */
public class AsyncHttpGet {

	protected ExecutorService executorService;
	protected List<String> taskURL;
	protected boolean isCancel;

	public AsyncHttpGet() {
		executorService = Executors.newFixedThreadPool(10);
		taskURL = new ArrayList<String>();
		this.isCancel = false;
	}

	public void addTask(String url) {
		Log.i("AsyncTask", "addTask >>> url:" + url);
		// addTask and doTask both lock the list itself. An add that arrives while a batch is being
		// submitted therefore waits, instead of changing the list during the iteration.
		synchronized (taskURL) {
			taskURL.add(url);
		}
	}

	public void doTask() {
		synchronized (taskURL) {
			for (String url : taskURL) {
				if (url != null && url.length() > 0) {
					load(url);
				}
			}
			taskURL.clear();
		}
	}

	public void cancel() {
		Log.d("AsyncTask", "X 取消异步下载");
		if (!isCancel) {
			this.isCancel = true;
			HttpManager.shutdown();
		}
		executorService.shutdown();
	}

	protected void load(String url) {
		executorService.submit(new TaskWithResult(url));
	}

	class TaskWithResult implements Runnable {
		private String url;

		public TaskWithResult(String url) {
			this.url = url;
		}

		@Override
		public void run() {
			HttpManager.HttpResponse(url);
		}
	}
}
