/*
 * Adds a per-message read flag to the fields inherited from PmData; it stays 0 until set.
 */
package com.fenrivo.bean;

/**
 * 对聊中的一条消息。字段同PmData，另有isread：1为未读（PmData.ISNOT_READ），默认0。
 */
public class DialogData extends PmData {

	private int isRead = 0;

	public int getIsRead() {
		return isRead;
	}

	public void setIsRead(int isRead) {
		this.isRead = isRead;
	}
}
