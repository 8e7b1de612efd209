/*
 * Works out in the background whether a user's info holds unseen reminders and private messages,
 * by comparing the server's ids and message times with the local database. It then posts the two
 * flags to the caller's Handler in a Bundle under "newRemind" and "newPm". Items the database
 * already shows as read count as not new, and their read state is sent to the server again,
 * through GETDownload for reminders and AsyncHttpGet for messages. uid and username are read from
 * shared preferences once, when the task is built.
 */
package com.fenrivo.inc.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.fenrivo.app.AppController;
import com.fenrivo.bean.PmData;
import com.fenrivo.bean.UserInfoData;
import com.fenrivo.common.URLs;
import com.fenrivo.common.Util;
import com.fenrivo.db.DBHelper;

import java.util.Iterator;
import java.util.List;

/**
 * The result travels in newPmRemindHolder's two boolean fields, newRemind and newPm, which are set
 * in doInBackground and read in onPostExecute.
 */
public class AsyncNewPmRemindController extends AsyncTask<UserInfoData, Integer, newPmRemindHolder> {

	private Context context;
	private Handler handler;
	private URLs urls;
	private String uid;
	private String username;
	
	public AsyncNewPmRemindController(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
		this.urls = new URLs(false);
		// A missing preference gives an empty uid, and that empty uid is then used as-is in every
		// database lookup.
		this.uid = AppController.getInstance().getSP(context).getString("uid", "");
		this.username = AppController.getInstance().getSP(context).getString("userName", "");

	}

	@Override
	protected newPmRemindHolder doInBackground(UserInfoData... params) {
		newPmRemindHolder result = new newPmRemindHolder();
		UserInfoData userInfo = params[0];
		// 回应列表判断和处理
        if (userInfo.getNewRemindCount() > 0){
        	String[] newRemindIds = userInfo.getNewRemindIds();
        	if(newRemindIds == null || newRemindIds.length == 0){
        		result.newRemind = true;
        	}else{
        		result.newRemind = hasNewRemind(newRemindIds);
        	}
        }else{
        	result.newRemind = false;
        }
        // 私信列表判断和处理
        if (userInfo.getNewPmCount() > 0){
        	List<Object> list = userInfo.getNewPmList();
        	if(list == null || list.isEmpty()){
        		result.newPm = true;
        	}else{
        		result.newPm = hasNewPm(list);
        	}
        }else{
        	result.newPm = false;
        }
		return result;
	}
	
	@Override
    protected void onPostExecute(newPmRemindHolder result) {
		Log.d("AsyncTask", ">>> 异步对比完成");
		Bundle data = new Bundle();
		data.putBoolean("newRemind", result.newRemind);
		data.putBoolean("newPm", result.newPm);
		Message msg = new Message();
		msg.setData(data);
		// The message keeps what = 0, so the receiving Handler can tell the results apart only
		// through the Bundle keys.
		handler.sendMessage(msg);
    }
	
    @Override
    protected void onCancelled() {
    	super.onCancelled();
    }
	
	// 回应列表判断和处理
    private boolean hasNewRemind(String[] newRemindIds){
    	boolean result = false;
        int newRemindCount = 0;
        DBHelper db = new DBHelper(context, AppController.getInstance().getDataName());
        for(int i=0; i<newRemindIds.length; i++){
    	    int remindID = Util.string2Integer(newRemindIds[i]);
    	    int readState = db.getRemindReadState(remindID, uid);
    	    if(readState == 0){
    	    	// 已读：非新回应，补发同步阅读状态
    	    	updateRemindReadState(remindID);
    	    }else{
            	newRemindCount++;
            }
        }
    	db.close();
        if(newRemindCount > 0 ) result = true;
        return result;
    }
    
    // 检查提醒更新补发
    private void updateRemindReadState(int remindId){
		Log.d("AsyncTask", "补发同步提醒阅读状态");
    	String url = urls.getUpdateRemindIsReadUrl(String.valueOf(remindId), username);
    	GETDownload updateRemindIsRead = new GETDownload(context);
    	updateRemindIsRead.execute(url);
    }
    
    // 私信列表判断和处理
    private boolean hasNewPm(List<Object> list){
    	boolean result = false;
        int newPmCount = 0;
        DBHelper db = new DBHelper(context, AppController.getInstance().getDataName());
        Iterator<Object> pmIter = list.iterator();
    	while (pmIter.hasNext()) {
    		int readState = getPmReadState(db, pmIter.next());
            if(readState != 0) newPmCount++;
    	}
    	db.close();
        if(newPmCount > 0 ) result = true;
    	return result;
    }
    
    // 对比数据库读取判断对象是否新对象
    private int getPmReadState(DBHelper db, Object object){
    	int result = 1;
		PmData inData = (PmData)object;
		
		String comeFromId = inData.getComeFromId();
        long inTime = Long.parseLong(inData.getTime()); //对方发来的消息时间
        PmData dbData = db.getPmData(comeFromId, uid);  //查询数据库读信息
        if (dbData == null) {
        	result = 1; //表中无此记录
        } else {
            long dbTime = Long.parseLong(dbData.getTime()); //数据库
            int dbNewCount = dbData.getNewCount(); //数据库

            if (inTime > dbTime || dbNewCount > 0) {
                result = 1; //提取数据时提交信息时间晚于数据库，或数据库未读计数>0
            } else {
            	result = 0; //已读状态
            	updatePmReadState(dbData.getNewPmIds()); //补发同步阅读状态
            }
        }
    	return result;
    }
    
	// 短讯更新补发
    private void updatePmReadState(String newPmIds){
    	if(newPmIds != null){
			Log.d("AsyncTask", "补发同步站短阅读状态（"+newPmIds+"）");
    		// The pipe is escaped because split takes a regex, where a bare | means alternation.
    		// An unescaped pipe would split between every character.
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
