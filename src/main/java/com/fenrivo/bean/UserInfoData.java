/*
 * Holds one user's profile, login options and activity counters, and getMyInfo builds one from an
 * XML reply using an Android pull parser. Parsing creates the object at a result start tag, copies
 * the text of known child tags into it through the setters, and returns at a userInfo end tag or
 * at document end. Strings start empty, numbers at zero, flags false and the login type at
 * LOGIN_TYPE_91TOWN. The pending-message list and reminder ids stay null until set. PmData builds
 * the message list from the whole XML string, not from the current element.
 */
package com.fenrivo.bean;

import android.util.Log;
import android.util.Xml;

import com.fenrivo.common.Util;

import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class UserInfoData {

	/**登录类型：91TOWN**/
	public static final int LOGIN_TYPE_91TOWN = 1;
	
	/**登录类型：新浪微博**/
	public static final int LOGIN_TYPE_SINA = 2;
	
	/**登录类型：腾迅微博**/
	public static final int LOGIN_TYPE_QQ = 3;
	
	private String uid;
	
	private String username;
	
	private String email;
	
	private String password;
	
	/**
	 * Set either directly or from text through Util.string2boolean, and read back with isSavePwd.
	 */
	private boolean save;
	
	private boolean autoLogin;
	
	private String nickname;
	
	private String group;
	
	private String avatar;
	
	private long mi;
	
	/**多少朵花**/
	private int flowers;
	
	/**总发帖数**/
	private long posts;
	
	/**我的主题数**/
	private long myThreadCount;
	
	/**我的主题页**/
	private int myThreadPage;
	
	/**收藏帖数**/
	private long favoritesCount;
	
	/**主页我的收藏页**/
	private int myFavoritesPage;
	
	/**主页更多页数**/
	private int customHotForum;
	
	/**系统消息页数**/
	private int sysPmPage;
	
	/**收件箱页数**/
	private int inboxPmPage;
	
	/**新纳信息条数**/
	private int newpms;
	
	/**新提醒信息条数**/
	private int newremind;
	
	/**最后一次登录时间**/
	private String loginDate;

	/**
	 * Null until setNewPmList succeeds, since the constructor leaves it unset.
	 */
	private List<Object> newPmList;
	
	/**
	 * Null until setNewRemindIds runs; afterwards it holds the comma-separated parts of the id
	 * text.
	 */
	private String[] newRemindIds;
	
	/**登录类型：默认为91TOWN**/
	private int loginType;
	
	/**
	 * Gives every string a non-null empty value, so the getters can be used before parsing fills
	 * them.
	 */
	public UserInfoData() {
		uid = "";
		username = "";
		email = "";
		password = "";
		save = false;
		autoLogin = false;
		nickname = "";
		group = "";
		avatar = "";
		mi = 0;
		
		flowers = 0;
		posts = 0;
		myThreadCount = 0;
		favoritesCount = 0;
		customHotForum = 0;
		myThreadPage = 0;
		myFavoritesPage = 0;
		sysPmPage = 0;
		inboxPmPage = 0;
		
		newpms = 0;
		newremind = 0;
		
		loginDate = "";
		loginType = LOGIN_TYPE_91TOWN; 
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSavePwd() {
		return save;
	}

	public void setSavePwd(String save) {
		this.save = Util.string2boolean(save);
	}
	
	public void setSavePwd(boolean save) {
		this.save = save;
	}
	
	public boolean isAutoLogin() {
		return autoLogin;
	}

	/**
	 * Only a text overload exists here, unlike setSavePwd, so every value passes through
	 * Util.string2boolean.
	 */
	public void setAutoLogin(String autoLogin) {
		this.autoLogin = Util.string2boolean(autoLogin);
	}

	public int getFlowers() {
		return flowers;
	}

	/**花数**/
	public void setFlowers(int flowers) {
		this.flowers = flowers;
	}
	
	/**主页热点分类数**/
	public int getCustomHotForum() {
		return customHotForum;
	}

	public void setCustomHotForum(int customHotForum) {
		this.customHotForum = customHotForum;
	}

	public int getMyThreadPage() {
		return myThreadPage;
	}

	public void setMyThreadPage(int page) {
		this.myThreadPage = page;
	}
	
	public int getMyFavoritesPage() {
		return myFavoritesPage;
	}

	public void setMyFavoritesPage(int page) {
		this.myFavoritesPage = page;
	}
	
	public int getSysPmPage() {
		return sysPmPage;
	}

	public void setSysPmPage(int page) {
		this.sysPmPage = page;
	}

	public int getInboxPmPage() {
		return inboxPmPage;
	}

	public void setInboxPmPage(int page) {
		this.inboxPmPage = page;
	}
	
	public int getNewPmCount() {
		return newpms;
	}

	public void setNewPmCount(int newpms) {
		this.newpms = newpms;
	}
	
	public int getNewRemindCount() {
		return newremind;
	}

	
	public void setNewRemindCount(int newremind) {
		this.newremind = newremind;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public long getMi() {
		return mi;
	}

	public void setMi(long mi) {
		this.mi = mi;
	}

	public long getPostCount() {
		return posts;
	}

	public void setPostCount(long posts) {
		this.posts = posts;
	}

	public long getMyThreadCount() {
		return myThreadCount;
	}

	public void setMyThreadCount(long myThreadCount) {
		this.myThreadCount = myThreadCount;
	}

	public long getFavoriteCount() {
		return favoritesCount;
	}

	public void setFavoriteCount(long favoriteCount) {
		this.favoritesCount = favoriteCount;
	}

	public String getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(String loginDate) {
		this.loginDate = loginDate;
	}

	public List<Object> getNewPmList() {
		return newPmList;
	}

	/**
	 * Expects the whole XML document, which PmData.getNewPmList parses. If that throws, the stack
	 * trace is printed and the previous list stays in place, which is null by default.
	 */
	public void setNewPmList(String xmlStr) {
		try {
			this.newPmList = PmData.getNewPmList(xmlStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String[] getNewRemindIds() {
		return newRemindIds;
	}

	/**
	 * Splits on commas. "12,7,30" gives three ids, "5," gives just "5" because String.split drops
	 * trailing empty parts, and "" gives one empty id. A null argument throws
	 * NullPointerException.
	 */
	public void setNewRemindIds(String ids) {
		this.newRemindIds = ids.split(",");
	}

	/**
	 * Returns null when no result tag occurs. Malformed XML, or non-numeric text in the mi, posts,
	 * mythreads_count or favorites_count tags, throws out of this method.
	 */
	public static UserInfoData getMyInfo(String stringXml) throws Exception{
    	XmlPullParser xmlParser=Xml.newPullParser();
        xmlParser.setInput(new StringReader(stringXml));
        int evtType=xmlParser.getEventType();
        UserInfoData myInfo = null;
        String value = null;
        while(evtType != XmlPullParser.END_DOCUMENT){
        	switch (evtType) {
	            case XmlPullParser.START_TAG:
	            	// Tag names match case-insensitively. Each result tag starts a fresh object,
	            	// so fields read under an earlier result tag are dropped.
	            	if("result".equalsIgnoreCase(xmlParser.getName())){
	            		myInfo = new UserInfoData();
	            	} else if(myInfo != null) {
		                if("uid".equalsIgnoreCase(xmlParser.getName())){
		                	myInfo.setUid(xmlParser.nextText());
		                }else if("username".equalsIgnoreCase(xmlParser.getName())){
		                	myInfo.setUsername(xmlParser.nextText());
		                }else if("nickname".equalsIgnoreCase(xmlParser.getName())){
		                	myInfo.setNickname(xmlParser.nextText());
		                }else if("grouptitle".equalsIgnoreCase(xmlParser.getName())){
		                	myInfo.setGroup(xmlParser.nextText());
		                }else if("mi".equalsIgnoreCase(xmlParser.getName())){
		                	value = xmlParser.nextText();
		                	// Empty text becomes "0" so Long.parseLong yields 0 instead of
		                	// throwing; text such as "12a" still throws NumberFormatException.
		                	if(value == null || value.length()<1){
		                		value = "0";
		                	}
		                	myInfo.setMi(Long.parseLong(value));
		                }else if("flowers".equalsIgnoreCase(xmlParser.getName())){
		                	// Int counts use Util.string2Integer instead of the empty-to-"0" check
		                	// applied to the long counts.
		                	myInfo.setFlowers(Util.string2Integer(xmlParser.nextText()));
		                }else if("posts".equalsIgnoreCase(xmlParser.getName())){
		                	value = xmlParser.nextText();
		                	if(value == null || value.length()<1){
		                		value = "0";
		                	}
		                	myInfo.setPostCount(Long.parseLong(value));
		                }else if("mythreads_count".equalsIgnoreCase(xmlParser.getName())){
		                	value = xmlParser.nextText();
		                	if(value == null || value.length()<1){
		                		value = "0";
		                	}
		                	myInfo.setMyThreadCount(Long.parseLong(value));
		                }else if("favorites_count".equalsIgnoreCase(xmlParser.getName())){
		                	value = xmlParser.nextText();
		                	if(value == null || value.length()<1){
		                		value = "0";
		                	}
		                	myInfo.setFavoriteCount(Long.parseLong(value));
		                }else if("avatar".equalsIgnoreCase(xmlParser.getName())){
		                	myInfo.setAvatar(xmlParser.nextText());
		                }else if("newpms".equalsIgnoreCase(xmlParser.getName())){
		                	myInfo.setNewPmCount(Util.string2Integer(xmlParser.nextText()));
		                }else if("newpmlist".equalsIgnoreCase(xmlParser.getName())){
		                	// Hands over the full document string rather than this element. The
		                	// parser is not advanced here, so the loop next visits any child tags
		                	// of newpmlist.
		                	myInfo.setNewPmList(stringXml);
		                }else if("newremind".equalsIgnoreCase(xmlParser.getName())){
		                	myInfo.setNewRemindCount(Util.string2Integer(xmlParser.nextText()));
		                }else if("newremindid".equalsIgnoreCase(xmlParser.getName())){
		                	myInfo.setNewRemindIds(xmlParser.nextText());
		                }
	            	}
	                break;	
	            case XmlPullParser.END_TAG:
	            	// Returns at the first userInfo end tag, whatever content follows it.
	            	if("userInfo".equalsIgnoreCase(xmlParser.getName())){
	            		Log.d("xml", "userInfo END_TAG");
	            		return myInfo;
	            	}
	                break;
        	}
            // After nextText the parser already sits on that element's end tag, so this call moves
            // past it and the END_TAG case never sees it.
            evtType=xmlParser.next();
        }
        // Reached only when the document ends without a userInfo end tag.
        return myInfo;
	}

}
