/*
 * Deletes every file in a cache folder and clears the database's cached data off the UI thread,
 * then tells the listener. params[0] is the folder path and params[1] the database name. Whenever
 * doInBackground finishes, the result is true.
 */
package com.fenrivo.inc.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.fenrivo.db.DBHelper;
import com.fenrivo.inc.FileUtil;

/**
 * 清理缓存
 *
 */
public class CleanUpCache extends AsyncTask<String, Integer, Boolean> {
	
	/* 完成接口 */
	public interface OnCleanUpCacheListener {
		/* 清理完成接口 */
		public void onCleanUpCacheComplete(boolean result);
	}
	
	private OnCleanUpCacheListener onCleanUpCacheListener;
	private Context context;
	private DBHelper db;
	
	public CleanUpCache(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		/*params[0]缓存文件夹路径，params[1]数据库名*/
		String folderPath = params[0];
		String dataName = params[1];
		FileUtil.delAllFilesInFolder(folderPath);
		// A new DBHelper is opened on each run and closed before returning, so the field holds a
		// closed instance afterwards.
		db = new DBHelper(context, dataName);
		db.cleanUpDataCache();
		db.close();
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// The listener is called with no null check, so it must be set before execute.
		onCleanUpCacheListener.onCleanUpCacheComplete(result);
	}
	
	public void setOnCleanUpCacheListener(OnCleanUpCacheListener onCleanUpCacheListener){
		this.onCleanUpCacheListener = onCleanUpCacheListener;
	}

}
