/*
 * Carries one post or reply being composed: author fields, thread, reply and forum ids, title,
 * content, image strings, time, quote text and int flags. The constructor starts every id and flag
 * at 0 and every string at null, so getters return null until the value is set. Each sync flag is
 * an int field with both an int setter and a boolean setter.
 */
package com.fenrivo.bean;

import com.fenrivo.common.Util;

public class writeThreadData {
	
	private int id ;
	
	private String uid;
	
	private String username;
	
	private String nickname;
	
	private String email;
	
	/**主题ID**/
	private int threadId;
	
	/**回复ID**/
	private int pid;
	
	/**涂区名ID**/
	private int forumId;
	
	private String title;
	
	private String content;
	
	/**图片内容**/
	private String images;
	
	/**旧图片内容**/
	private String oldImages;
	
	/**是否同时发送到新浪微博**/
	private int weiboSina;
	
	/**是否同时发送到腾迅微博**/
	private int weiboT;
	
	/**发布类型：1=手机发帖，2=手机回复**/
	private int type;
	
	/**action :normalreply-主题回复|attachlist-论坛图|savereply-主题回复|newthread-新主题|savenewthread-新主题|supportpost-顶贴|josspost-删帖**/
	private int action;
	
	/**
	 * Stored as text; no format is checked here.
	 */
	private String time;
	
	/**引用的方式：如：回复
	 * 需要引用TID和PID：如果0表示引用帖子、1表示引用回复
	 * */
	private String quoteStr;
	
	public writeThreadData() {
		id=0;
		uid=null;
		username=null;
		nickname=null;
		email=null;
		threadId=0;
		pid=0;
		forumId=0;
		title=null;
		content=null;
		images=null;
		oldImages = null;
		weiboSina = 0;
		weiboT = 0;
		type = 0;
		action = 0;
		time = null;
		quoteStr = null;
	}

	public String getQuoteStr() {
		return quoteStr;
	}

	/**
	 * Stored as given; the quote form is not parsed here.
	 */
	public void setQuoteStr(String quoteStr) {
		this.quoteStr = quoteStr;
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * Returns the int flag; it starts at 0, and the boolean overload writes
	 * the same field through Util.boolean2Integer.
	 */
	public int getTongbuWeiboSina() {
		return weiboSina;
	}

	/**
	 * Stores any int as is, with no range check.
	 */
	public void setTongbuWeiboSina(int weiboSina) {
		this.weiboSina = weiboSina;
	}
	
	/**
	 * Java picks this overload for a boolean argument and the int one for an int, so
	 * setTongbuWeiboSina(1) and setTongbuWeiboSina(true) take different paths to the same field.
	 */
	public void setTongbuWeiboSina(boolean weiboSina) {
		this.weiboSina = Util.boolean2Integer(weiboSina);
	}

	public int getTongbuWeiboT() {
		return weiboT;
	}

	public void setTongbuWeiboT(int weiboT) {
		this.weiboT = weiboT;
	}
	
	/**
	 * Works like the boolean setTongbuWeiboSina, but writes weiboT instead.
	 */
	public void setTongbuWeiboT(boolean weiboT) {
		this.weiboT = Util.boolean2Integer(weiboT);
	}
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getForumId() {
		return forumId;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	/**
	 * The PId accessors read and write the pid field.
	 */
	public int getPId() {
		return pid;
	}

	public void setPId(int pId) {
		this.pid = pId;
	}
	
	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	/**
	 * Kept apart from images so both image strings travel together; neither is parsed or checked
	 * here.
	 */
	public String getOldImages() {
		return oldImages;
	}

	public void setOldImages(String oldImages) {
		this.oldImages = oldImages;
	}
	
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
	
}
