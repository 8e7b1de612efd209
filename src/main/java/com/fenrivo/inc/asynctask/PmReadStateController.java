/*
 * Fills the unread-count bubbles of private-message list items without blocking the UI. Callers
 * queue item/data pairs with addTask and start them with doTask. Each pair becomes a Callable on a
 * pool of ten threads that works out the count and posts it to a Handler bound to that item. The
 * Handler sets the bubble only when the count is positive and cancel has not been called. If a
 * stored row exists, the incoming count is positive and stored ids are present, those ids are sent
 * to the server again as read.
 */
package com.fenrivo.inc.asynctask;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenrivo.app.AppController;
import com.fenrivo.bean.PmData;
import com.fenrivo.common.URLs;
import com.fenrivo.db.DBHelper;
import com.fenrivo.views.PmListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PmReadStateController {

	private static final int ThreadPoolSize = 10;

	private Context context;
	private ExecutorService executorService;
	private List<PmReadStateHolder> taskList;
	private boolean isCancel;
	private URLs urls;
	private String uid;
	private String username;

	public PmReadStateController(Context context) {
		this.context = context;
		this.urls = new URLs(false);
		executorService = Executors.newFixedThreadPool(ThreadPoolSize);
		taskList = new ArrayList<PmReadStateHolder>();
		isCancel = false;
		uid = AppController.getInstance().getSP(context).getString("uid", "");
		username = AppController.getInstance().getSP(context).getString("userName", "");
	}

	public void addTask(PmListItem pmItem, PmData pmData) {
		synchronized (taskList) {
			PmReadStateHolder pmReadStateHolder = new PmReadStateHolder();
			pmReadStateHolder.pmItem = pmItem;
			pmReadStateHolder.data = pmData;
			taskList.add(pmReadStateHolder);
		}
	}

	public void doTask() {
		synchronized (taskList) {
			// The lock is held until the whole batch is submitted and cleared, so a concurrent
			// addTask waits and is never lost.
			for (PmReadStateHolder pmReadStateHolder : taskList) {
				checkReadState(pmReadStateHolder.pmItem, pmReadStateHolder.data);
			}
			taskList.clear();
		}
	}

	public void cancel() {
		Log.d("imageCahe", "X 取消阅读状态异步判断");
		// The flag stops new submissions in checkReadState and suppresses bubble updates still
		// waiting in a Handler. shutdown lets tasks already running finish.
		if (!isCancel) {
			isCancel = true;
		}
		executorService.shutdown();
	}

	private void checkReadState(PmListItem pmItem, PmData pmData) {
		if (isCancel) {
			return;
		}
		// The TaskHandler built here binds to the Looper of the thread that calls doTask. That
		// thread, normally the UI thread, must have a Looper for handleMessage to reach the view.
		executorService.submit(new TaskWithResult(
				new TaskHandler(pmItem), pmData));
	}

	class TaskWithResult implements Callable<String> {

		private Handler handler;
		private PmData data;

		public TaskWithResult(Handler handler, PmData pmData) {
			this.handler = handler;
			this.data = pmData;
		}
		
		@Override
		public String call() throws Exception {
			int newCount = getNewCount(data);
			Message msg = new Message();
			// The count travels as a boxed Integer in obj, which handleMessage unboxes.
			msg.obj = newCount;
			handler.sendMessage(msg);
			return "newCount:" + newCount;
		}
		
	}

	class TaskHandler extends Handler {

		PmListItem item;
		
		public TaskHandler(PmListItem item) {
			this.item = item;
		}
		
		@Override
		public void handleMessage(Message msg) {
			int newCount = (Integer) msg.obj;
			// A count of 0 leaves the item's existing bubble text unchanged.
			if (newCount > 0 && !isCancel) {
				item.setBubbleText(newCount);
			}
		}
		
	}

	/** 新短讯信息 **/
	private synchronized int getNewCount(PmData data) {
		int result = 0;
		
		if(data.isCache()){
			result = data.getNewCount();
		}else{
	        DBHelper db = new DBHelper(context, AppController.getInstance().getDataName());
	        PmData dbData = db.getPmNewCount(data.getComeFromId(), uid);
	    	db.close();
	    	if(dbData == null){
	    		result = data.getNewCount();
	    	}else{
	    		result = dbData.getNewCount();
	    		// 补发同步阅读状态
	    		updateReadState(data.getNewCount(), dbData.getNewPmIds());
	    	}
		}
		return result;
	}
    
    /**
     * Sends only when the incoming count is positive and ids exist. Each id in the '|'-separated
     * string becomes one GET in a new AsyncHttpGet batch.
     */
    private void updateReadState(int newCount, String newPmIds){
    	if(newCount > 0 && newPmIds != null){
			Log.d("AsyncTask", "补发同步阅读状态（"+newPmIds+"）");
    		String[] newPmIds_ = newPmIds.split("\\|");
        	AsyncHttpGet get = new AsyncHttpGet();
        	for(int j=0; j<newPmIds_.length; j++){
        		String url = urls.getUpdatePmIsReadUrl(newPmIds_[j], username);
                get.addTask(url);
        	}
        	get.doTask();
        	get.executorService.shutdown(); // its threads end when these requests are done
    	}
    }

}
