/*
 * Defines update-state codes 0 through 3 as int constants; the class has no fields or behavior
 * beyond them.
 */
package com.fenrivo.bean;

public class Upgrade {

	
	/**更新状态：无操作**/
	public final static int NULL = 0;
	/**更新状态：安装更新**/
	public final static int IS_NEW = 1;
	/**更新状态：下载中**/
	public final static int SERVICE_IS_START = 2;
	/**更新状态：已下载**/
	public final static int SETUP = 3;
	
	public Upgrade() {
	}

}
