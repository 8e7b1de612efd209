/*
 * Runs DBUtil.forumsHistoryMark and then DBUtil.manageSubForumsOrder for the id passed as the
 * first argument, off the UI thread. Nothing is reported back, and onPostExecute ignores the
 * result, which is always true.
 */
package com.fenrivo.inc.asynctask;

import android.os.AsyncTask;

import com.fenrivo.db.DBUtil;

/**
 * 分区增删完成处理
 *
 */
public class ManageSubForumsOrder extends AsyncTask<Integer, Integer, Boolean> {

	private DBUtil dbUtil;
	
	public ManageSubForumsOrder(DBUtil dbUtil) {
		this.dbUtil = dbUtil;
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected Boolean doInBackground(Integer... params) {
		/*params[0]对象id值*/
		int _id = params[0];
		dbUtil.forumsHistoryMark(_id);
		dbUtil.manageSubForumsOrder(_id);
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
	}

}
