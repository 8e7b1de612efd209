/*
 * Plain holder for two flags, newRemind and newPm, with no behaviour.
 */
package com.fenrivo.inc.asynctask;

/**
 * 新回应和新私信的对比结果
 */
class newPmRemindHolder {
	boolean newRemind;
	boolean newPm;
}
