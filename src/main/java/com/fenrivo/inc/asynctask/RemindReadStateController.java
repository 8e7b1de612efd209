/*
 * Queues reply rows (title view, icon view, PmData) with addTask; doTask then hands each row to a
 * fixed pool of ten threads and empties the queue. Each worker reads the local read state for that
 * item and the current uid, then posts the state to a Handler built for that row. The Handler
 * recolours the title and shows or hides the new-item icon. When the local record says read, the
 * worker also starts a GET that marks the item read on the server.
 */
package com.fenrivo.inc.asynctask;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivo.app.AppController;
import com.fenrivo.bean.PmData;
import com.fenrivo.common.URLs;
import com.fenrivo.db.DBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 回应列表的阅读状态异步判断：本地已读的回应显示为已读，并补发同步阅读状态
 */
public class RemindReadStateController {

	private static final int ThreadPoolSize = 10;

	private Context context;
	private ExecutorService executorService;
	private List<RemindReadStateHolder> taskList;
	private URLs urls;
	private String uid;
	private String username;

	public RemindReadStateController(Context context) {
		this.context = context;
		this.urls = new URLs(false);
		// uid and username are read once here, so a later change of login is not seen by this
		// instance.
		executorService = Executors.newFixedThreadPool(ThreadPoolSize);
		taskList = new ArrayList<RemindReadStateHolder>();
		uid = AppController.getInstance().getSP(context).getString("uid", "");
		username = AppController.getInstance().getSP(context).getString("userName", "");
	}

	public void addTask(TextView title, ImageView newIcon, PmData pmData) {
		// Both addTask and doTask lock taskList, so a row added while doTask runs is neither lost
		// nor cleared without being submitted.
		synchronized (taskList) {
			RemindReadStateHolder holder = new RemindReadStateHolder();
			holder.title = title;
			holder.newIcon = newIcon;
			holder.data = pmData;
			taskList.add(holder);
		}
	}

	public void doTask() {
		synchronized (taskList) {
			for (RemindReadStateHolder holder : taskList) {
				// The TaskHandler is created on the thread that calls doTask and binds to that
				// thread's Looper. Call doTask from the UI thread so that handleMessage may touch
				// the views.
				executorService.submit(new TaskWithResult(
						new TaskHandler(holder.title, holder.newIcon), holder.data));
			}
			// Clearing after submission means each queued row is processed once; a later doTask
			// sends only rows added since.
			taskList.clear();
		}
	}

	public void cancel() {
		Log.d("imageCahe", "X 取消提醒阅读状态异步判断");
		// shutdown lets checks that were already submitted finish and send their messages. Any
		// doTask after this would throw RejectedExecutionException.
		executorService.shutdown();
	}

	class RemindReadStateHolder {
		TextView title;
		ImageView newIcon;
		PmData data;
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
			int readState = getReadState(data);
			Message msg = new Message();
			// The state is sent as a boxed Integer, which handleMessage unboxes.
			msg.obj = readState;
			handler.sendMessage(msg);
			return "readState:" + readState;
		}
	}

	class TaskHandler extends Handler {

		TextView title;
		ImageView newIcon;

		public TaskHandler(TextView title, ImageView newIcon) {
			this.title = title;
			this.newIcon = newIcon;
		}

		@Override
		public void handleMessage(Message msg) {
			int readState = (Integer) msg.obj;
			// Only state 0 gets the read look; -1 (no record) and 1 both get the other colour and
			// a visible icon.
			if (readState == 0) {
				title.setTextColor(-8947849);
				newIcon.setVisibility(View.GONE);
			} else {
				title.setTextColor(-14540254);
				newIcon.setVisibility(View.VISIBLE);
			}
		}
	}

	/** 本地阅读状态：-1 无记录，0 已读，1 未读 **/
	private synchronized int getReadState(PmData data) {
		// The method is synchronized on the controller, so the ten workers run their lookups and
		// resyncs one after another rather than in parallel.
		DBHelper db = new DBHelper(context, AppController.getInstance().getDataName());
		int readState = db.getRemindReadState(data.getId(), uid);
		db.close();
		if (readState == 0) {
			// 本地已读而服务器仍为未读：补发同步阅读状态
			Log.d("AsyncTask", "补发同步提醒阅读状态");
			AsyncHttpGet get = new AsyncHttpGet();
			get.addTask(urls.getUpdateRemindIsReadUrl(String.valueOf(data.getId()), username));
			get.doTask();
			get.executorService.shutdown(); // its threads end when these requests are done
		}
		return readState;
	}
}
