/*
 * Runs as the app exits. It downloads update information, keeps the parsed version, message and
 * download link in fields, and stops itself once a reply has been handled. onDestroy then writes
 * those fields, and a false forumsLoad flag, through AppController. Three seconds after each start
 * it also sets the app status to 1.
 */
package com.fenrivo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.fenrivo.app.AppController;
import com.fenrivo.bean.TimeStampData;
import com.fenrivo.common.URLs;
import com.fenrivo.inc.asynctask.GETDownload;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

/**
 * 系统退出时，后台加载一些内容
 */
public class EndService extends Service{

	private URLs urls;
	/**
	 * These three fields are set only by a successful parse in onComplete; otherwise onDestroy
	 * saves 0 and null.
	 */
	private int newVersion;
	private String updateMessage, updateURL;
		
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		init();
	}
	

	@Override
	public void onStart(Intent intent, int startid) {
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				AppController.getInstance().putAppStatus(EndService.this, 1);
			}		
		}, 3000);
		
		downloadUpdateInfo();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppController.getInstance().putValue(this, "forumsLoad", false);
		AppController.getInstance().putUpdateInfo(this, newVersion, updateMessage, updateURL);
	}
	
	
	private void init(){
		this.urls = new URLs(false);
	}
	
	//停止后台服务
	private void stopService(){
		this.stopSelf();
	}
	
	
	/*下载更新数据*/
	private void downloadUpdateInfo(){

		//GET异步处理
		GETDownload asyncTask = new GETDownload(this);			
		asyncTask.execute(urls.getUpdateUrl());		
		asyncTask.setOnDownloadListener(new GETDownload.OnDownloadListener(){
			@Override
			public void onComplete(List<Object> listObject) {
				// A null result returns without calling stopService.
				if(listObject == null){
					return;
				}
				String xmlStr = (String)listObject.get(0);
				try {
					TimeStampData dataObject = PullXmlService.getTimeStampInfos(xmlStr);
					newVersion = dataObject.getNewVersion();
					updateMessage = dataObject.getUpdateMessage();
					updateURL = dataObject.getDownLoadUrl();
				} catch (Exception e){
					e.printStackTrace();
					Log.e("niuuService", "退出后加载操作失败");
				}
				// This is reached after a parse failure as well as after success, so onDestroy
				// persists whatever the fields hold at that point.
				stopService();				
			}			
		});
	}
	
	
}
