/*
 * Polls the server for new notices and shows them as a status-bar notification. onStart gives up
 * unless reminders are enabled and the network is up, then re-enters itself on a worker thread for
 * its blocking HTTP calls. It first compares the server's zhidao time with the stored one; if the
 * server's is newer, it notifies about that thread and returns. Otherwise, for a logged-in user,
 * it fetches new remind ids and messages, skips them if they match the last saved set, counts the
 * unread ones against the local database, stores the count and notifies. Showing either
 * notification also cancels the alarm that starts this service.
 */
package com.fenrivo.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.fenrivo.app.AppController;
import com.fenrivo.app.AppStart;
import com.fenrivo.app.R;
import com.fenrivo.bean.PmData;
import com.fenrivo.bean.ResultData;
import com.fenrivo.common.URLs;
import com.fenrivo.common.Util;
import com.fenrivo.db.DBHelper;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.NetworkProber;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.net.HttpManager;
import com.fenrivo.xml.PullXmlService;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 异步下载同步数据
 */
public class RefreshDataService extends Service{

	private URLs urls;
	/**
	 * Both values are read once in onCreate; the message-count request reads the user name from
	 * preferences again.
	 */
	private String uid, username;

	private Intent intent;
	/**
	 * A single Notification object is shared by both notification methods, and each overwrites its
	 * fields before posting.
	 */
	private Notification notification;
	private NotificationManager notificationManager;
	private PendingIntent pendingIntent;	
		
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		this.urls = new URLs(false);
		this.uid = AppController.getInstance().getSP(this).getString("uid", "");
		this.username = AppController.getInstance().getSP(this).getString("userName", "");
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		
	}

	@Override
	public void onStart(final Intent intent, final int startid) {
		
		if(!AppController.getInstance().getSP(this).getBoolean("messageReminding", false)){
			return;
		}
		if(!NetworkProber.isNetworkAvailable(this)){
			return;
		}
		// The rest waits on HTTP, so it runs again on a thread of its own.
		if(Looper.myLooper() == Looper.getMainLooper()){
			// The guard checks above run again on the new thread before any request is made.
			new Thread(){ public void run(){ onStart(intent, startid); } }.start();
			return;
		}
		
		String url = urls.getZZDTimeUrl();


		ResultData resultData = null;
		int newPmCount = 0;
		String[] newReminds = null;
		List<Object> newPmList = null;
		long zhidaoTime = 0;
		
		String htmlStr = null;
		
		//【第一步：检测早知道时间】
		Log.d("AsyncTask","使用HttpClient的GET方式请求:" + url);
		htmlStr = HttpManager.HttpResponse(url);
		if(htmlStr != null){
			try {
				resultData = PullXmlService.getResultInfo(htmlStr);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("niuuService", "解析消息提醒XML数据失败！");
			}
		}
   		
		if(resultData != null && resultData.isResultSuccess()){

			zhidaoTime = resultData.getZhidaoTime(); //最新的早知道时间			
		}
		
		
		// The stored time, cast to int, is compared with the new one. A newer time is saved and
		// the thread notice is shown, and the run ends there, so messages wait for a later start.
		if(resultData != null && (int)AppController.getInstance().getRefreshTimestamp(this, "zaozhidao") < zhidaoTime){
			//早知道通知
			AppController.getInstance().setRefreshTimestamp(this, "zaozhidao", zhidaoTime);
			addZaoZhiDaoNotification(resultData.getZhidaoTid(), resultData.getZhidaoTime());
			amCancel(); //关闭服务
			return;
		}

		
		//【第二步：查询最新的提醒和短信】
		
		if(!AppController.getInstance().isLogged(this)){
			return;
		}

		url = urls.getNewPmCountUrl(AppController.getInstance().getSP(this).getString("userName", ""));
		

		resultData = null;
		
		//GET同步请求		
		Log.d("AsyncTask","使用HttpClient的GET方式请求:" + url);
		htmlStr = HttpManager.HttpResponse(url);
		if(htmlStr != null){
			try {
				resultData = PullXmlService.getResultInfo(htmlStr);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("niuuService", "解析消息提醒XML数据失败！");
			}
		}
    		
		if(resultData == null || !resultData.isResultSuccess()){
			return;
		}

		// The message field carries the server count; zero or less ends the run before any state
		// is saved.
		newPmCount = Util.string2Integer(resultData.getMessage());
		newReminds = resultData.getNewRemindIds();
		newPmList = resultData.getNewPmList();
		zhidaoTime = resultData.getZhidaoTime();
		
		
		
		if(newPmCount <= 0){
			return;
		}
		
		/*
		 * 如果有新的【提醒ID】或者新的【短信列表】
		 * 就需要更新提醒存储状态，保证通知栏正确更新（自动过滤不会重复通知）
		 */
		String newRemindIdsStr = null;
		if(newReminds != null && newReminds.length > 0){
			// Arrays.toString gives a comparable text such as [12, 15].
			newRemindIdsStr = Arrays.toString(newReminds);			
		}
		
		
		String newPmsJSONStr = getPmsJSONStr(newPmList);
		

		String lastRemindIds = AppController.getInstance().getSP(this).getString("lastRemindIds", null);
		String lastPmList = AppController.getInstance().getSP(this).getString("lastPmList", null);
		
		Log.d("niuuService", "lastRemindIds:" + lastRemindIds);
		Log.d("niuuService", "lastPmList   :" + lastPmList);
	
		if(TextUtils.equals(newRemindIdsStr, lastRemindIds) && TextUtils.equals(newPmsJSONStr, lastPmList)){
			return;
		}
		
		// The new sets are saved before counting, so the same set will not notify again even if
		// the counts below come to 0.
		AppController.getInstance().putValue(this, "lastRemindIds", newRemindIdsStr);
		AppController.getInstance().putValue(this, "lastPmList", newPmsJSONStr);
		
		int newRemindCount = 0, newPmNumber = 0;
		if(newReminds != null && newReminds.length != 0){
			newRemindCount = getNewRemind(newReminds);
		}

		if(newPmList != null && !newPmList.isEmpty()){
			newPmNumber = getNewPm(newPmList);			
		}
		

		// The server count is replaced by the local one. For example, 3 remind ids with read
		// states 0, 1 and 1, plus 2 messages of which one is newer than the stored copy, give 2 +
		// 1 = 3.
		newPmCount = newRemindCount + newPmNumber;

		AppController.getInstance().putValue(this, "remindCount", newPmCount);
		
		
		
		
		
		if(newPmCount != 0){
			addNotification(newPmCount);
			amCancel(); //关闭服务
		}
		
		
	}
	

	@Override
	public void onDestroy() {
	}


	
	//关闭服务
	private void amCancel(){		
	    //AlarmManager不取消，则一直在后台定时执行，退出程序也是如此
	    Intent serviceIntent = new Intent(this, RefreshDataService.class);
	    // cancel removes only alarms whose PendingIntent matches this one: the same service intent
	    // and request code 0.
	    PendingIntent mAlarmSender = PendingIntent.getService(this, 0, serviceIntent, 0);
	    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);	    
	    am.cancel(mAlarmSender);
	}	
	

	//提醒通知
	private void addNotification(int newPmCount){
		intent = new Intent(this, AppStart.class);
		Bundle bundle = new Bundle();
		bundle.putString("activity", "MyPm");	
		bundle.putInt("newPmCount", newPmCount);
		intent.putExtras(bundle);		
		pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String contentStr = getString(R.string.service_message);
		contentStr = contentStr.replace("n", String.valueOf(newPmCount));
		
		notification.icon = R.drawable.icon_launcher; // 通知栏小图标
		notification.tickerText = getString(R.string.service_point);	
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.setLatestEventInfo(this, getString(R.string.service_title), contentStr, pendingIntent);
		// Both notification methods post with the same id, so a new notification replaces the one
		// showing.
		notificationManager.notify(91028, notification);	
	}
	
	
	//早知道通知
	private void addZaoZhiDaoNotification(String tid, long zhidaoTime){ 
		Bundle bundle = new Bundle();
		bundle.putString("activity", "Threads");
		bundle.putInt("threadId", Util.string2Integer(tid));
		intent = new Intent(this, AppStart.class);
		intent.putExtras(bundle);	
		pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		String contentStr = getString(R.string.zzd_message);
		// The content is the current date in Constant.DATEFORMAT_3, followed by the resource text.
		String timeStr = Util.getFormatDate(Constant.DATEFORMAT_3);
		contentStr = timeStr + contentStr;
		
		notification.icon = R.drawable.icon_launcher; // 通知栏小图标
		notification.tickerText = getString(R.string.zzd_ticker_text);	
		notification.defaults = Notification.DEFAULT_SOUND;
		notification.setLatestEventInfo(this, getString(R.string.zzd_ticker_text), contentStr, pendingIntent);
		notificationManager.notify(91028, notification);
	}
	
	
	
	//返回未读提醒的数量
	private int getNewRemind(String[] newReminds){
		int newRemindNumber = 0;
		DBHelper db = new DBHelper(this, AppController.getInstance().getDataName());
		for(int i = 0; i < newReminds.length; i++ ){
			int id = Util.string2Integer(newReminds[i]);
			int readState = db.getRemindReadState(id, uid);
			// A read state of 0 is not counted, and it sends a request marking that remind read on
			// the server; any other state counts as new.
			if(readState == 0){
				updateRemindReadState(id);
			}else{
				newRemindNumber++;
			}
		}
		db.close();
		
		return newRemindNumber;
	}
	

	//返回有新内容的短信用户的数量
	private int getNewPm(List<Object> newPmList){
		int newPmNumber = 0;
		DBHelper db = new DBHelper(this, AppController.getInstance().getDataName());
		for(Object item : newPmList){
			int readState = getPmReadState(db, item);
			if(readState != 0){
				newPmNumber++;
			}
		}
		db.close();

		return newPmNumber;
	}
	
	
	
	//判断是否有新消息
	private int getPmReadState(DBHelper db, Object obj){
		PmData pmInfo = (PmData)obj;
		String friendId = pmInfo.getComeFromId();
		long pmTime = Long.parseLong(pmInfo.getTime());
		PmData lastPmItem = db.getPmData(friendId, uid);
		// Returns 1 when nothing is stored for this sender or the time is newer. Otherwise it
		// resends the stored item's message ids as read and returns 0.
		if(lastPmItem == null){
			return 1;
		}
		
		long lastPmTime = Long.parseLong(lastPmItem.getTime());
		if(pmTime > lastPmTime){
			return 1;
		}else{
			updatePmReadState(lastPmItem.getNewPmIds());
			return 0;
		}
	}
	
	
	
	
	//【补发同步网站短信阅读状态】
	private void updatePmReadState(String pmIds){
		if(pmIds == null){
			return;
		}
		Log.d("AsyncTask", "补发同步站短阅读状态（"+pmIds+"）");
		
		String url = urls.getUpdatePmIsReadUrl(pmIds, username);
		//GET异步处理
		GETDownload asyncTask = new GETDownload(this);			
		// No listener is set, so the reply is ignored.
		asyncTask.execute(url);
	}
	
	
	
	private void updateRemindReadState(int id){
		Log.d("AsyncTask","补发同步提醒阅读状态");
		
		String url = urls.getUpdateRemindIsReadUrl(String.valueOf(id), username);
		//GET异步处理
		GETDownload asyncTask = new GETDownload(this);			
		asyncTask.execute(url);
	}
	


	//消息提醒短信列表转成JSON，用于新消息的判断，避免重复通知
	private String getPmsJSONStr(List<Object> newPmList){
		
		if(newPmList == null || newPmList.isEmpty()){
			// Returns null for no messages, so the result matches a null saved value.
			return null;
		}
		
		JSONArray jsonArray = new JSONArray();
		
		//短信体
		for(Object pmItem : newPmList){
			PmData pmData = (PmData)pmItem;
			JSONObject json = pmData.getJSON();
			// Items are added in list order, so the same messages in another order give a
			// different string and notify again.
			jsonArray.put(json);
		}

		return jsonArray.toString();
	}	

}
