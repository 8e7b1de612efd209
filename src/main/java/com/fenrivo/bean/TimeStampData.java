/*
 * Holds a forums timestamp together with the newest version number, its download URL and update
 * message, as plain getters and setters.
 */
package com.fenrivo.bean;

/**
 *
 * 时间版本号数据
 */
public class TimeStampData {

	private long forumsTimeStamp;
	
	private int version;
	private String downLoadUrl;
	private String updateMessage;
	
	public long getForumsTimeStamp() {
		return forumsTimeStamp;
	}

	public void setForumsTimeStamp(long forumsTimeStamp) {
		this.forumsTimeStamp = forumsTimeStamp;
	}

	public int getNewVersion() {
		return version;
	}
	/**
	 * Any parse failure, including null, stores version 1 and prints the stack trace instead of
	 * throwing.
	 */
	public void setNewVersion(String stringVersion) {
		try {
			version = Integer.parseInt(stringVersion);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			version = 1;
		} catch (Exception e) {
			e.printStackTrace();
			version = 1;
		}
	}
	public String getDownLoadUrl() {
		return downLoadUrl;
	}
	public void setDownLoadUrl(String downLoadUrl) {
		this.downLoadUrl = downLoadUrl;
	}
	public String getUpdateMessage() {
		return updateMessage;
	}
	public void setUpdateMessage(String updateMessage) {
		this.updateMessage = updateMessage;
	}
	
	
}
