/*
 * Holds one parsed server reply. Most setters take strings and convert them: state also sets the
 * success flag through Util.string2boolean, ckid goes through Util.string2Integer, and zhidaoTime
 * becomes a long. The new-message list is built from XML by PmData.getNewPmList, and the remind
 * ids come from a comma-separated string.
 */
package com.fenrivo.bean;

import android.util.Log;

import com.fenrivo.common.Util;

import java.util.List;

/**
 * 服务器返回数据
 * 
 */
public class ResultData
{
	private boolean isResultSuccess;
	private String state;
	private String message;
	private int ckid;
	private List<Object> newPmList;
	private String[] newRemindIds;
	private String zhidaoTid;
	private long zhidaoTime;
	
	public String getZhidaoTid()
	{
		return zhidaoTid;
	}
	
	public void setZhidaoTid(String zhidaoTid)
	{
		this.zhidaoTid = zhidaoTid;
	}

	public long getZhidaoTime()
	{
		return zhidaoTime;
	}
	
	public void setZhidaoTime(String zhidaoTime)
	{
		long value = 0;
		// "123" gives 123, while null or text that Util.isNumber rejects gives 0.
		if (zhidaoTime != null && Util.isNumber(zhidaoTime))
			value = Long.parseLong(zhidaoTime);
		this.zhidaoTime = value;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
		// setState overwrites isResultSuccess, so a value from an earlier setResultSuccess call is
		// lost; call setResultSuccess after setState to override.
		isResultSuccess = Util.string2boolean(state);
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public int getCkid()
	{
		return ckid;
	}

	public void setCkid(String ckid)
	{
		this.ckid = Util.string2Integer(ckid);
	}
	
	public boolean isResultSuccess()
	{
		return isResultSuccess;
	}

	public void setResultSuccess(boolean isResultSuccess)
	{
		this.isResultSuccess = isResultSuccess;
	}
	
	public List<Object> getNewPmList()
	{
		return newPmList;
	}

	/**
	 * 解析新来信列表
	 */
	public void setNewPmList(String strPm)
	{
		try
		{
			// If parsing throws, the stack trace is printed and newPmList keeps its earlier value,
			// null if none was set.
			newPmList = PmData.getNewPmList(strPm);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public String[] getNewRemindIds()
	{
		return newRemindIds;
	}

	/**
	 * 解析新提醒ID列表(用,分开)
	 */
	public void setNewRemindIds(String strRemindIds)
	{
		// Null or empty input leaves newRemindIds as it was.
		if (strRemindIds != null && strRemindIds.length() != 0)
		{
			Log.d("xml", "setNewRemindIds:" + strRemindIds);
			// "3,7,9" splits into {"3","7","9"}, and trailing empty parts are dropped, so "3,7,"
			// gives {"3","7"}.
			this.newRemindIds = strRemindIds.split(",");
		}
	}
}
