/*
 * Turns XML response strings into bean objects with Android's pull parser, one static method per
 * kind of response. Every method runs the same loop: it creates a parser over a StringReader and
 * walks events until END_DOCUMENT. It creates a bean when the container tag opens and fills fields
 * from child tags read with nextText; the list methods then append the bean when its container
 * closes. getListData picks one of four list parsers by a type code. The class holds only
 * constants, and each call builds its own parser, so calls need no particular order.
 */
package com.fenrivo.xml;

import android.util.Log;
import android.util.Xml;

import com.fenrivo.bean.DialogData;
import com.fenrivo.bean.ForumData;
import com.fenrivo.bean.PmData;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.bean.TimeStampData;
import com.fenrivo.bean.UserInfoData;
import com.fenrivo.common.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PullXmlService {

	/**
	 * Codes passed as the type argument of getListData; the first four each select one list parser
	 * there, and TYPE_LIST_REPLY selects none.
	 */
	public static final int TYPE_LIST_PM=1;		//私信
	public static final int TYPE_LIST_THREAD=2;	//帖子
	public static final int TYPE_LIST_DIALOG=3;	//对聊
	public static final int TYPE_LIST_SEARCH=4;//搜索
	public static final int TYPE_LIST_REPLY=5;	//回复
	
	/**
	 * 获得不同的列表数据
	 */
	public static List<Object> getListData(String str,int type)throws Exception{
		// Any type without a case here, TYPE_LIST_REPLY included, leaves arr null, so the method
		// returns null rather than an empty list.
		List<Object> arr=null;
		// PM and dialog lists both read pm elements but build different beans, while thread and
		// search lists both build ThreadData from thread elements, each reading a different set of
		// child tags.
		switch (type) {
		case TYPE_LIST_PM://私信
			arr=getPmList(str);
			break;
		case TYPE_LIST_THREAD://帖子
			arr=getThreadsInfo(str);
			break;
		case TYPE_LIST_DIALOG://对聊的对话
			arr=getDialogList(str);
			break;
		case TYPE_LIST_SEARCH://帖子搜索
			arr=getSearchList(str);
			break;
		}
		return arr;
	}

	/**
	 * 解析时间戳
	 * @param text	xml文档信息
	 * @throws Exception 
	 */
	public static TimeStampData getTimeStampInfos(String text) throws Exception{
		// Stays null when the document has no app element, and the caller receives that null.
		TimeStampData info = null;
		
		// A new parser per call keeps calls independent; reading from a StringReader means the
		// whole response must already be held as a String.
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(text)); //设置输入流 
		
		// Right after setInput the parser reports START_DOCUMENT, so the first pass through the
		// switch sees that event; here it does nothing.
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_DOCUMENT:                            
						break; 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// Child tags are only read once an app element has opened; a
						// forumTimeStamp or version met before that is skipped because info is
						// still null.
						if("app".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是app,则开始解析 	               				  
							info = new TimeStampData();
						}else if(info!=null){
							if ("forumTimeStamp".equalsIgnoreCase(parser.getName())){ 
								// Long.parseLong throws NumberFormatException on empty or
								// non-numeric text, so an empty forumTimeStamp element, for which
								// nextText returns "", aborts the whole parse through the declared
								// throws.
								info.setForumsTimeStamp(Long.parseLong(parser.nextText()));  //取得论坛时间戳的值 
							}else if ("version".equalsIgnoreCase(parser.getName())){ 
								info.setNewVersion(parser.nextText());
							}else if("download".equalsIgnoreCase(parser.getName())){
								info.setDownLoadUrl(parser.nextText());
							}else if("updateMessage".equalsIgnoreCase(parser.getName())){
								info.setUpdateMessage(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG: 
						// Returns as soon as app closes, so nothing after it in the document is
						// read.
						if("app".equalsIgnoreCase(parser.getName())){
							Log.d("xml", "app END_TAG");
							return info;
						}
						
						break; 
				} 
				// nextText leaves the parser on the child's END_TAG, so this next() steps past it
				// and the switch never sees the closing tag of a field element whose text was
				// read.
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		
		
		
		return info;
	}
	
	//获取新PM
	public static String getNewPmCount(String xmlStr)throws Exception{
		// Stays null when no newpms element exists, and is returned that way.
		String ret=null;
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(xmlStr)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_DOCUMENT: 
						break; 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// The first newpms element anywhere in the document wins, at any depth;
						// its text is returned unparsed, so an empty element gives an empty
						// string.
						if("newpms".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是newpms,则取得数量 	               				  
							ret=parser.nextText();
							return ret;
						}
						break;
					case XmlPullParser.END_TAG: 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		
		return ret;
	}
	
	
	//获取短信列表
	public static List<Object> getPmList(String xmlStr)throws Exception{
		List<Object> pmArr = null;
		PmData pm = null;
		
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(xmlStr)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_DOCUMENT: 
							// Created on the START_DOCUMENT event that the first loop pass
							// delivers, so the list exists before any closing pm tag adds to it.
							pmArr = new ArrayList<Object>();                              
						break; 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// Each opening pm starts a fresh PmData; once one exists, the child tags
						// below are matched by name alone, whatever their depth.
						if("pm".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是pm,则对应去完成解析 	               				  
							pm = new PmData();
						}else if(pm!=null){
							if ("id".equalsIgnoreCase(parser.getName())){ 
								pm.setId(Util.string2Integer(parser.nextText()));  //取得id 
							}else if ("msgfrom".equalsIgnoreCase(parser.getName())){ 
								pm.setComeFrom(parser.nextText());
							}else if ("msgfromid".equalsIgnoreCase(parser.getName())){
								pm.setComeFromId(parser.nextText());
							}else if ("title".equalsIgnoreCase(parser.getName())){
								pm.setTitle(parser.nextText());
							}else if ("isread".equalsIgnoreCase(parser.getName())){
								// The isread value is stored through setStatus as an integer via
								// Util.string2Integer, as are id and the two counts below.
								pm.setStatus(Util.string2Integer(parser.nextText()));
							}else if("time".equalsIgnoreCase(parser.getName())){
								pm.setTime(parser.nextText());
							}else if("content".equalsIgnoreCase(parser.getName())){
								pm.setContent(parser.nextText());
							}else if("newcount".equalsIgnoreCase(parser.getName())){
								pm.setNewCount(Util.string2Integer(parser.nextText()));
							}else if("msgcount".equalsIgnoreCase(parser.getName())){
								pm.setCount(Util.string2Integer(parser.nextText()));
							}else if("avatar".equalsIgnoreCase(parser.getName())){
								pm.setAvatar(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG: 
						// The bean is appended when its pm element closes, so list order follows
						// document order.
						if ("pm".equalsIgnoreCase(parser.getName())){  //封装好一个pm,放入集合 
							pmArr.add(pm); 
						} 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		
		// An empty list, not null, comes back when the document holds no pm elements.
		return pmArr;
	}
	
	
	//对话列表
	public static List<Object> getDialogList(String xmlStr)throws Exception{
		List<Object> ddArr = null;
		DialogData dd = null;
		
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(xmlStr)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_DOCUMENT: 
							ddArr = new ArrayList<Object>();                              
						break; 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// Dialog entries also arrive as pm elements but map to DialogData; isread
						// goes to setIsRead here, and newcount, msgcount and avatar are not
						// matched.
						if("pm".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是pm,则对应去完成解析 	               				  
							dd = new DialogData();
						}else if(dd!=null){
							if ("id".equalsIgnoreCase(parser.getName())){ 
								dd.setId(Util.string2Integer(parser.nextText()));  //取得id 
							}else if ("msgfrom".equalsIgnoreCase(parser.getName())){ 
								dd.setComeFrom(parser.nextText());
							}else if ("msgfromid".equalsIgnoreCase(parser.getName())){
								dd.setComeFromId(parser.nextText());
							}else if ("title".equalsIgnoreCase(parser.getName())){
								dd.setTitle(parser.nextText());
							}else if ("isread".equalsIgnoreCase(parser.getName())){
								dd.setIsRead(Util.string2Integer(parser.nextText()));
							}else if("time".equalsIgnoreCase(parser.getName())){
								dd.setTime(parser.nextText());
							}else if("content".equalsIgnoreCase(parser.getName())){
								dd.setContent(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG: 
						// Appended on the closing pm tag, so dialog order follows the document.
						if ("pm".equalsIgnoreCase(parser.getName())){  //封装好一个对话,放入集合 
							ddArr.add(dd); 
						} 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		
		return ddArr;
	}
	
	//搜索
	public static List<Object> getSearchList(String xmlStr)throws Exception{
		List<Object> tdArr = null;
		ThreadData td = null;
		
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(xmlStr)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_DOCUMENT: 
							tdArr = new ArrayList<Object>();                              
						break; 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// Search results read a subset of thread fields: recommend, client, order
						// and img, which getThreadsInfo reads, are not matched here.
						if("thread".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是thread,则对应去完成解析 	               				  
							td = new ThreadData();
						}else if(td!=null){
							if ("title".equalsIgnoreCase(parser.getName())){ 
								td.setTitle(parser.nextText());
							}else if ("id".equalsIgnoreCase(parser.getName())){
								// The id tag fills setThreadId, the same mapping getThreadsInfo
								// uses.
								td.setThreadId(Util.string2Integer(parser.nextText()));
							}else if ("url".equalsIgnoreCase(parser.getName())){
								td.setThreadUrl(parser.nextText());
							}else if ("author".equalsIgnoreCase(parser.getName())){
								td.setAuthor(parser.nextText());
							}else if ("authorid".equalsIgnoreCase(parser.getName())){
								td.setAuthorUid(parser.nextText());
							}else if("time".equalsIgnoreCase(parser.getName())){
								td.setTime(parser.nextText());
							}else if("hits".equalsIgnoreCase(parser.getName())){
								td.setHits(Util.string2Integer(parser.nextText()));
							}else if("replies".equalsIgnoreCase(parser.getName())){
								td.setReplies(Util.string2Integer(parser.nextText()));
							}
						}
						break;
					case XmlPullParser.END_TAG: 
						// There is no early return on a closing list tag here, so the whole
						// document is scanned before the list is returned.
						if ("thread".equalsIgnoreCase(parser.getName())){  //封装好一个帖子,放入集合 
							tdArr.add(td); 
						} 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		
		return tdArr;
	}
	
	
	/**
	 * 解析用户信息
	 * @param text	xml文档信息
	 * @throws Exception 
	 */
	public static UserInfoData getUserInfos(String text) throws Exception{
		// Stays null when there is no userInfo element.
		UserInfoData info = null;
		
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(text)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// Fields are only read after userInfo opens, because info is null until
						// then.
						if("userInfo".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是userInfo,则对应去完成解析 	               				  
							info = new UserInfoData();
						}else if(info!=null){
							if ("username".equalsIgnoreCase(parser.getName())){ 
								info.setUsername(parser.nextText());    //取得username的值 
							}else if ("uid".equalsIgnoreCase(parser.getName())){ 
								info.setUid(parser.nextText());  //取得uid的值 
							}else if ("nickname".equalsIgnoreCase(parser.getName())){ 
								info.setNickname(parser.nextText());
							}else if("email".equalsIgnoreCase(parser.getName())){
								info.setEmail(parser.nextText());
							}else if("mi".equalsIgnoreCase(parser.getName())){
								// An empty mi element yields "" from nextText; it is replaced by
								// "0", so Long.parseLong gives 0 instead of throwing, while
								// non-numeric text still throws.
								String value=parser.nextText();
								if(value==null||value.length()<1)
									value="0";
								info.setMi(Long.parseLong(value));
							}else if("flowers".equalsIgnoreCase(parser.getName())){
								info.setFlowers(Util.string2Integer(parser.nextText()));
							}else if("myThreadCount".equalsIgnoreCase(parser.getName())){
								// Same empty-to-"0" guard as mi, so an empty myThreadCount element
								// stores 0.
								String value=parser.nextText();
								if(value==null||value.length()<1)
									value="0";
								info.setMyThreadCount(Long.parseLong(value));
							}else if("avatar".equalsIgnoreCase(parser.getName())){
								info.setAvatar(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG: 
						// Returns at the close of userInfo, leaving the rest of the document
						// unread.
						if("userInfo".equalsIgnoreCase(parser.getName())){
							Log.d("xml", "userInfo END_TAG");
							return info;
						}
						
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		
		
		
		return info;
	}
	
	
	
	/**
	 * 得到总的帖子或论坛数量
	 * @param text	xml文档信息
	 * @throws Exception 
	 */
	public static String getTotal(String text) throws Exception{
		// Returns the raw text of the first count element, or null when there is none; no numeric
		// check is made.
		String ret=null;
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(text)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						if("count".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是count,则取得数量 	               				  
							ret=parser.nextText();
							return ret;
						}
						break;
					case XmlPullParser.END_TAG: 
						if ( "count".equalsIgnoreCase(parser.getName())){
							Log.d("xml", "count END_TAG");   
							return ret;
						} 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		return ret;
	}
	/**
	 * 解析是否有新爆料（根据时间）
	 * @return 返回0表示没有新爆料
	 * @throws Exception
	 */
	public static long getBaoliaoLastTime(String text) throws Exception{
		// Default used when no newbaoliaotime element exists, so the method then returns 0.
		String ret="0";
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(text)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						if("newbaoliaotime".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是newbaoliaotime,则取得时间 	               				  
							// A present element is parsed directly, so an empty newbaoliaotime
							// gives "" and throws NumberFormatException rather than falling back
							// to 0.
							return Long.parseLong(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG: 
						if ( "newbaoliaotime".equalsIgnoreCase(parser.getName())){
							return Long.parseLong(ret);
						} 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		 return Long.parseLong(ret);
	}
	
	/**
	 * 解析xml中的总页号
	 * @param text	xml文档信息
	 * @throws Exception 
	 */
	public static String getTotalPages(String text) throws Exception{
		// Returned unchanged when no pages element exists.
		String ret="0";
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(text)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						if("pages".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是pages,则取得页数 	               				  
							ret=parser.nextText();
							// A page count of "0" becomes "1": a pages element holding 0 returns
							// "1", while a document without pages returns "0"; any other text,
							// including "", passes through unchanged.
							if(ret.equals("0"))
								ret="1";
							return ret;
						}
						break;
					case XmlPullParser.END_TAG: 
						if ( "pages".equalsIgnoreCase(parser.getName())){
							Log.d("xml", "pages END_TAG");   
							return ret;
						} 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		return ret;
	}
	
	/**
	 * 解析xml中帖子信息
	 * @param text	xml文档信息
	 * @return		ThreadsArray 帖子数组
	 * @throws Exception
	 */
	public static List<Object> getThreadsInfo(String text) throws Exception{
		List<Object> threads = null;
		ThreadData td = null;
		
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(text)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_DOCUMENT: 
							// The list exists from the first event, so a document without thread
							// elements yields an empty list.
							threads = new ArrayList<Object>();                              
						break; 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// Each thread element starts a new ThreadData, and child tags are matched
						// by name at any depth after that.
						if("thread".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是thread,则对应去完成解析 	               				  
							td = new ThreadData();
						}else if(td!=null){
							if ("id".equalsIgnoreCase(parser.getName())){ 
								td.setThreadId(Util.string2Integer(parser.nextText()));  //取得帖子id 
							}else if ("url".equalsIgnoreCase(parser.getName())){ 
								td.setThreadUrl(parser.nextText());
							}else if ("title".equalsIgnoreCase(parser.getName())){
								td.setTitle(parser.nextText());
							}else if ("recommend".equalsIgnoreCase(parser.getName())){
								td.setRecommend(parser.nextText());
							}else if ("author".equalsIgnoreCase(parser.getName())){
								td.setAuthor(parser.nextText());
							}else if ("authorid".equalsIgnoreCase(parser.getName())){
								td.setAuthorUid(parser.nextText());
							}else if("client".equalsIgnoreCase(parser.getName())){
								td.setClient(parser.nextText());
							}else if("replies".equalsIgnoreCase(parser.getName())){
								td.setReplies(Util.string2Integer(parser.nextText()));
							}else if("hits".equalsIgnoreCase(parser.getName())){
								td.setHits(Util.string2Integer(parser.nextText()));
							}else if("time".equalsIgnoreCase(parser.getName())){
								td.setTime(parser.nextText());
							}else if("url".equalsIgnoreCase(parser.getName())){
								td.setThreadUrl(parser.nextText());
							}else if("order".equalsIgnoreCase(parser.getName())){
								// order goes through Util.string2Integer, and img is stored as the
								// title image URL.
								td.setOrder(Util.string2Integer(parser.nextText()));
							}else if("img".equalsIgnoreCase(parser.getName())){
								td.setTitleImgUrl(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG: 
						if ("thread".equalsIgnoreCase(parser.getName())){  //封装好一个帖子,放入集合 
							threads.add(td); 
						} 
						// Closing threads ends parsing and returns what has been collected;
						// without that tag the scan continues to END_DOCUMENT and returns the same
						// list.
						if ( "threads".equalsIgnoreCase(parser.getName())){  //帖子列表结束 
							Log.d("xml", "threads END_TAG:"+threads.size());   
							return threads;
						} 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		
		return threads;
	}
	
	/**
	 * 解析xml中热门帖子信息
	 * @param text	xml文档信息
	 * @return		热门帖子数组
	 * @throws Exception
	 */
	public static List<Object> getHotThreadInfos(String text)throws Exception{
		List<Object> threadArr = null;
		ThreadData thread = null;
		
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(text)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_DOCUMENT: 
						threadArr = new ArrayList<Object>();                              
						break; 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// hotThread elements carry h-prefixed child tags, distinct from the tags
						// read by getThreadsInfo.
						if("hotThread".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是hotThread,则对应去完成解析 	               				  
							thread = new ThreadData();
						}else if(thread!=null){
							if ("hTID".equalsIgnoreCase(parser.getName())){ 
								thread.setThreadId(Util.string2Integer(parser.nextText()));  //取得帖子id 
							}else if ("hFID".equalsIgnoreCase(parser.getName())){ 
								// hFID stores the forum id alongside the thread id, and its raw
								// text is logged.
								String forumId=parser.nextText();
								thread.setForumId(Util.string2Integer(forumId));
								Log.d("xml", "hFID:"+forumId);   
							}else if ("hTTitle".equalsIgnoreCase(parser.getName())){
								thread.setTitle(parser.nextText());
							}else if ("hTType".equalsIgnoreCase(parser.getName())){
								// hTType fills the thread type as an integer through
								// Util.string2Integer.
								thread.setType(Util.string2Integer(parser.nextText()));
							}else if ("hTImgUrl".equalsIgnoreCase(parser.getName())){
								thread.setTitleImgUrl(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG: 
						if ("hotThread".equalsIgnoreCase(parser.getName())){  //封装好一个热门帖子,放入集合 
							threadArr.add(thread); 
							Log.d("xml", "hotThread END_TAG:"+threadArr.size());   
						} 
						// Closing hotThreads returns the collected list immediately.
						if ( "hotThreads".equalsIgnoreCase(parser.getName())){  //热门帖子列表结束 
							Log.d("xml", "hotThreads END_TAG:"+threadArr.size());   
							return threadArr;
						} 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		return threadArr;
	}
	
	/**
	 * 解析xml中热门论坛信息
	 * @param text	xml文档信息
	 * @return		HotForumsArray 热门论坛数组
	 * @throws Exception
	 */
	public static List<ForumData> getHotForums(String text)throws Exception{
		// Returns a ForumData-typed list, unlike the List<Object> parsers that getListData
		// selects.
		ArrayList<ForumData> forumArr = null;
		ForumData forum = null;
		
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(text)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_DOCUMENT: 
						forumArr = new ArrayList<ForumData>();                              
						break; 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// Hot forums use h-prefixed tags; names such as hFUlr are matched as
						// spelled, ignoring case.
						if("hForum".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是hForum,则对应去完成解析 	               				  
							forum = new ForumData();
						}else if(forum!=null){
							if ("hFID".equalsIgnoreCase(parser.getName())){ 
								forum.setForumId(Util.string2Integer(parser.nextText()));  //取得论坛id 
							}else if ("hFTitle".equalsIgnoreCase(parser.getName())){ 
								forum.setTitle(parser.nextText());
							}else if ("hFOrder".equalsIgnoreCase(parser.getName())){
								forum.setOrder(parser.nextText());
							}else if ("hFUlr".equalsIgnoreCase(parser.getName())){
								forum.setUrl(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG: 
						if ("hForum".equalsIgnoreCase(parser.getName())){  //封装好一个论坛,放入集合 
							// Appended on the closing hForum tag, so forum order follows the
							// document.
							forumArr.add(forum); 
						} 
						if ( "hotForums".equalsIgnoreCase(parser.getName())){  //热门论坛列表结束 
							Log.d("xml", "hotForums END_TAG:"+forumArr.size());   
							return forumArr;
						} 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		
		return forumArr;
	}
	
	/**
	 * 解析xml中论坛信息
	 * @param text	xml文档信息
	 * @return		ForumsArray 论坛数组
	 * @throws Exception
	 */
	public static List<ForumData> getForumsInfos(String text)throws Exception{
		ArrayList<ForumData> forumArr = null;
		ForumData forum = null;
		
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(text)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_DOCUMENT: 
						forumArr = new ArrayList<ForumData>();                              
						break; 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// The full forum list uses unprefixed tags plus parentID, which the
						// hot-forum parser does not read.
						if("forum".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是forum,则对应去完成解析 	               				  
							forum = new ForumData();
						}else if(forum!=null){
							if ("fid".equalsIgnoreCase(parser.getName())){ 
								forum.setForumId(Util.string2Integer(parser.nextText()));  //取得论坛id 
							}else if ("title".equalsIgnoreCase(parser.getName())){ 
								forum.setTitle(parser.nextText());
							}else if ("order".equalsIgnoreCase(parser.getName())){
								forum.setOrder(parser.nextText());
							}else if ("parentID".equalsIgnoreCase(parser.getName())){
								forum.setParentId(Util.string2Integer(parser.nextText()));
							}else if ("fUlr".equalsIgnoreCase(parser.getName())){
								forum.setUrl(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG: 
						if ("forum".equalsIgnoreCase(parser.getName())){  //封装好一个论坛,放入集合 
							forumArr.add(forum); 
						} 
						// Closing forums returns the list; otherwise the scan runs to the end of
						// the document.
						if ( "forums".equalsIgnoreCase(parser.getName())){  //论坛列表结束 
							Log.d("xml", "forums END_TAG:"+forumArr.size());   
							return forumArr;
						} 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		
		return forumArr;
	}
	
	/**
	 * 解析操作结果信息
	 * @throws Exception
	 */
	public static ResultData getResultInfo(String text) throws Exception{
		// Stays null when the document has neither a result nor a searchData element.
		ResultData rd = null;
		
		XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(new StringReader(text)); //设置输入流 
		
		int eventType = parser.getEventType();  //产生第一个事件 
			while(eventType!=XmlPullParser.END_DOCUMENT){ 
				switch (eventType) { 
					case XmlPullParser.START_TAG: //判断当前事件是否是标签元素 
						// A result or a searchData element each starts a new ResultData, so if
						// both appear, the later one replaces the earlier bean and fields read
						// before it are lost.
						if("result".equalsIgnoreCase(parser.getName())){    //得到标签的名字，如果是result,则对应去完成解析 	               				  
							rd = new ResultData();
						}else if("searchData".equalsIgnoreCase(parser.getName())){
							rd = new ResultData();
						}else if(rd!=null){
							if ("state".equalsIgnoreCase(parser.getName())){ 
								rd.setState(parser.nextText());    //取得state的值 
							}else if ("ckid".equalsIgnoreCase(parser.getName())){ 
								rd.setCkid(parser.nextText());  //取得ckid的值 
							}else if ("message".equalsIgnoreCase(parser.getName())){ 
								rd.setMessage(parser.nextText());
							}else if ("newpmlist".equalsIgnoreCase(parser.getName())){ 
								// Stores the entire input document, not this element's text, and
								// does not advance the parser, so tags nested inside newpmlist are
								// visited next and can set other fields by name.
								rd.setNewPmList(text);
							}else if ("newremindid".equalsIgnoreCase(parser.getName())){
								rd.setNewRemindIds(parser.nextText());
							}else if ("zhidao_tid".equalsIgnoreCase(parser.getName())){
								rd.setZhidaoTid(parser.nextText());
							}else if ("zhidao_time".equalsIgnoreCase(parser.getName())){
								rd.setZhidaoTime(parser.nextText());
							}
						}
						break;
					// No closing tag ends the loop, so the whole document is read, and a later tag
					// with the same name overwrites an earlier value.
					case XmlPullParser.END_TAG: 
						break; 
				} 
				eventType = parser.next();  //如果xml没有结束，则导航到下一个节点 
			}  
		
		return rd;
	}
}
