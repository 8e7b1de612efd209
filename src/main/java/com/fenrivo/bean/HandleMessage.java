package com.fenrivo.bean;

/**
 * UIHandler消息id
 * 
 */
public class HandleMessage
{
	//UI初始化
	public final static int UI_INIT = 0x01;
	//UI更新
	public final static int UI_CHANGE = 0x02;
}
