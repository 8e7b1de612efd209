/*
 * Downloads an upgrade file in a started service while a custom notification shows its progress,
 * then announces the result. onCreate builds the notification views and a main-thread Handler.
 * onStart posts a runnable that repeats every 300 ms, copying the downloadProgress field (written
 * by UpdateAsyncTask on its worker thread) into the notification and the AppContext, and then
 * starts the download. onPostExecute draws 100%, posts an install notification on success,
 * broadcasts the outcome either way and stops the service. onDestroy then removes the runnable and
 * the download notification.
 */
package com.fenrivo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.fenrivo.app.AppContext;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.inc.Constant;
import com.fenrivo.ui.Install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UpgradeService extends Service {
	private AppContext appContext;
	private NotificationManager notificationManager;
	private Notification notification;
	private RemoteViews remoteviews;
    /**
     * Percentage from 0 to 100, written by doInBackground and read by progressUpdater on the main
     * thread.
     */
    private int downloadProgress;
	private Handler handler;
	private Runnable progressUpdater;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		appContext=(AppContext)getApplication();
		// Reset so that readers of the AppContext progress see 0 until the first tick.
		appContext.setUpgradeProgress(0);
		notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Must run before onStart, because progressUpdater draws into remoteviews and posts this
		// notification.
		downloadNotification();
		
		// Created on the main thread, so progressUpdater and everything it touches run there.
		handler=new Handler();
	}
	
	@Override
	public void onDestroy() {
		// Stop progress updates so the download notification is not posted again
		handler.removeCallbacks(progressUpdater);
		cancelDownloadNotification();
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startid) {
		// Stays true until stopService clears it after the task has finished.
		AppContext.IS_UPGRADE_BEGIN=true;
		progressUpdater=new Runnable(){
			@Override
			public void run() {
				// The runnable reposts itself only while progress is 99 or less; once the task
				// writes 100 the loop stops, and onPostExecute draws the final 100%.
				if(downloadProgress<=99){
					remoteviews.setProgressBar(R.id.upgrade_ProgressBar, 100, downloadProgress, false);
					remoteviews.setTextViewText(R.id.upgrade_TextView, new StringBuilder(String.valueOf(downloadProgress)).append("%").toString());
					appContext.setUpgradeProgress(downloadProgress);
					Log.d("niuuService", "升级："+downloadProgress+"%");
					// Id 8888 is shared with onPostExecute and cancelDownloadNotification, so all
					// three act on the same notification.
					notificationManager.notify(8888,notification);
					handler.postDelayed(progressUpdater, 300);
				}
			}
		};
		handler.postDelayed(progressUpdater,300);
		 UpdateAsyncTask updateAsyncTask=new UpdateAsyncTask();
		 try {
				// The URL comes from AppController; on a malformed URL only the stack trace is
				// printed and no download task runs.
				updateAsyncTask.execute(new URL(AppController.getInstance().getUpdateURL(this)));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
	}
	
	class UpdateAsyncTask extends AsyncTask<URL,Integer,Boolean>{
		private HttpURLConnection conn=null;
		private InputStream inputStream=null;
		private FileOutputStream out=null;
		
		@Override
		protected Boolean doInBackground(URL... params) {
			try {
				URL url=params[0];
				conn = (HttpURLConnection)url.openConnection();
				conn.setConnectTimeout(Constant.CONNECT_TIMEOUT);
				// getResponseCode opens the connection; any status other than 200 ends the task
				// with false before any file is touched.
				int statusCode = conn.getResponseCode(); 
				if(200!=statusCode){
					Log.e("niuuService", "网络链接错误");
					return false;
				}
				inputStream=conn.getInputStream();
				// getContentLength returns -1 when the server sends no length, which the progress
				// step below handles.
				int length=conn.getContentLength();
				File file=new File(AppController.getInstance().getUpgradeFilePath());
				// On the first download the parent directories are created; an existing file is
				// truncated by FileOutputStream and rewritten.
				if(!file.exists()){
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				out=new FileOutputStream(file);
				byte[] buffer=new byte[1024];
				int current;
				int downloaded=0;
				while((current=inputStream.read(buffer))!=-1){
					out.write(buffer, 0, current);
					downloaded+=current;
					// The multiplication is done in long so large files don't overflow int:
					// 30,000,000 bytes times 100 is more than Integer.MAX_VALUE; for 512,000 of
					// 2,048,000 bytes the result is 25.
					downloadProgress=length>0 ? (int)(downloaded*100L/length) : 0; // no length sent: no progress
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}finally{
				if(inputStream!=null){
					try {
						inputStream.close();
						inputStream=null;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(out!=null){
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(conn!=null){
					conn.disconnect();
					conn=null;
				}
			}	
			// True only when the read loop reached end of stream without an exception.
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Closes the stream and disconnects if either is still held, before the UI is updated.
			cancel();
			// Only on success: shows 100% and adds the separate install notification 8889.
			if(result){
				remoteviews.setProgressBar(R.id.upgrade_ProgressBar, 100, 100, false);
				remoteviews.setTextViewText(R.id.upgrade_TextView, "100"+"%");
				notificationManager.notify(8888,notification);
				appContext.setUpgradeProgress(100);
				Log.d("niuuService", "升级："+"100%");
				setupNotification();
			}
			// Sent for both outcomes; receivers tell this broadcast apart by broadcastId 11000 and
			// read the result from upgradeState.
			Intent broadcast=new Intent("com.pms.broadcast");
			Bundle data=new Bundle();
			data.putInt("broadcastId", 11000);
			data.putBoolean("upgradeState", result);
			broadcast.putExtras(data);
			sendBroadcast(broadcast);
			// Stopping leads to onDestroy, which cancels notification 8888 while the install
			// notification 8889 stays.
			stopService();
		}
		
		@Override
		protected void onCancelled() {
			cancel();
			super.onCancelled();
		}
		
		public void cancel(){
			if(inputStream!=null){
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(conn!=null){
				conn.disconnect();
			}
		}
	}
	
	private void stopService(){
		 stopSelf();
		 AppContext.IS_UPGRADE_BEGIN=false;
	 }
	
	private void downloadNotification(){
		notification=new Notification(
				android.R.drawable.stat_sys_download,
				getString(R.string.service_upgrade_text),
				System.currentTimeMillis());
		remoteviews=new RemoteViews(getPackageName(),R.layout.upgrade);
		remoteviews.setImageViewResource(R.id.upgrade_icon, R.drawable.download);
		notification.contentView=remoteviews;
		
		Intent intent = new Intent();
		PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, intent, 0);
		notification.contentIntent=pendingIntent;
	}
	
	/**
	 * The local notification shadows the field; tapping it opens the Install activity, and its id
	 * 8889 keeps it out of cancelDownloadNotification's reach.
	 */
	private void setupNotification(){
		Notification notification=new Notification(
				R.drawable.download, 
				getString(R.string.service_upgrade_setup_text), 
				System.currentTimeMillis()); 
		Intent intent=new Intent(this,Install.class); 
		PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, intent, 0); 
		String contentText=getString(R.string.setup_upgrade_setup_text);
		notification.setLatestEventInfo(this, getString(R.string.setup_upgrade_setup_title),contentText, pendingIntent); 
		notificationManager.notify(8889, notification);
	}
	
	private void cancelDownloadNotification(){
		notificationManager.cancel(8888);
	}

}
