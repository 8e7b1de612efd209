/*
 * Holds one forum thread or reply record and turns records into the flat rows a list displays.
 * getThreadInfo parses the first <thread> element of an XML string, and getReplies parses every
 * <reply> element, giving each a floor number. resolveThreadDataList then turns each record into a
 * head row followed by body rows, built along splitQuote → resolveQuote → splitImg → splitText,
 * and adds page-marker rows. pages and favoritesUid are static, so the setters on any instance
 * change one value shared by all. The parsers must therefore run before resolveThreadDataList and
 * createHead read those values.
 */
package com.fenrivo.bean;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.fenrivo.app.R;
import com.fenrivo.common.Util;
import com.fenrivo.image.ImageFileCache;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * 帖子列表数据
 *
 */
public class ThreadData {
	public final static int IS_NOT_FAVORITES = 0; // 未收藏
	public final static int IS_FAVORITES = 1; // 已收藏

	public final static int CLIENT_WEB = 1; // web
	public final static int CLIENT_ANDROID = 2; // Android
	public final static int CLIENT_IPHONE = 3; // iPhone

	/**
	 * Row kinds: the factory methods below set TYPE_HEAD through TYPE_QUOTE_END, TYPE_LOAD_NULL
	 * and TYPE_PAGE_INFO, and isQuote selects the _QUOTE variants of text and image rows.
	 */
	public final static int TYPE_DEFAULT = 1;
	public final static int TYPE_THREAD_TITLE = 100;
	public final static int TYPE_QUOTE = 101;
	public final static int TYPE_REPLY = 1001;
	public final static int TYPE_LOAD_NULL = 50;
	public final static int TYPE_PAGE_INFO = 51;
	public final static int TYPE_SEARCH_HEAD = 52;

	public final static int TYPE_HEAD = 10;
	public final static int TYPE_HEAD_REPLY = 11;
	public final static int TYPE_CONTENT_TEXT = 12;
	public final static int TYPE_CONTENT_TEXT_QUOTE = 13;
	public final static int TYPE_CONTENT_IMG = 14;
	public final static int TYPE_CONTENT_IMG_QUOTE = 15;
	public final static int TYPE_QUOTE_BEGIN = 16;
	public final static int TYPE_QUOTE_END = 17;

	public final static int LOAD_FIRST = 5;
	public final static int LOAD_AGAIN = 6;
	public final static int LOAD_REFRESH = 7;

	/**
	 * Shared by every instance. setFavoritesUid writes it, and createHead copies the current value
	 * into each head row.
	 */
	private static String favoritesUid = "";

	private boolean isResultSuccess = false;

	private int id = 0;
	private int threadId = 0; // 帖子id
	private int pid = 0;
	private String url = ""; // 帖子url
	private String threadUrl = "";
	private int type = 0;
	private String username = "";

	private String author = ""; // 帖子作者
	private String authorUid = ""; // 帖子作者id

	private String email = null;

	private String title = ""; // 帖子标题
	private String titleImgUrl = ""; // 帖子标题图片

	private int hits = 0; // 浏览量
	private int replies = 0; // 回复数
	private String time = ""; // 帖子或回复时间
	private String content = ""; // 内容
	private String images = ""; // 内容中的图片
	private String oldImages = null;
	private String imageCode = null;

	private int imgWidth = 0;
	private int imgHeight = 0;

	private int order = 0; // 查看顺序

	private int floor = 1;
	private String phonePost = "";
	private int page = 1;
	/**
	 * Static page count: setPages on any instance overwrites it, getThreadInfo fills it from
	 * <pages>, and resolveThreadDataList compares the requested page against it.
	 */
	private static int pages = 1;
	private String totalPages;
	private int forumId = 0;
	private int recommend = 0;

	/**
	 * Stays CLIENT_WEB until a parser passes a <client> value through setClient.
	 */
	private int client = CLIENT_WEB; // 客户端标识

	private int weiboSina = 0; // 新浪微博同步
	private int weiboT = 0; // 腾讯微博同步

	private int action = 0;

	private String quoteComeFrom = null; // 引用内容来源

	private String quoteStr = null;// 去除引用部分的内容

	public String getQuoteStr() {
		return quoteStr;
	}

	public void setQuoteStr(String quoteStr) {
		this.quoteStr = quoteStr;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public void setTongbuWeiboSina(int weiboSina) {
		this.weiboSina = weiboSina;
	}

	public void setTongbuWeiboSina(boolean weiboSina) {
		this.weiboSina = Util.boolean2Integer(weiboSina);
	}

	public void setTongbuWeiboT(int weiboT) {
		this.weiboT = weiboT;
	}

	public void setTongbuWeiboT(boolean weiboT) {
		this.weiboT = Util.boolean2Integer(weiboT);
	}

	public int getTongbuWeiboSina() {
		return weiboSina;
	}

	public int getTongbuWeiboT() {
		return weiboT;
	}

	public String getImageCode() {
		return this.imageCode;
	}

	public void setImageCode(String imageCode) {
		this.imageCode = imageCode;
	}

	public String getOldImages() {
		return oldImages;
	}

	public void setOldImages(String oldImages) {
		this.oldImages = oldImages;
	}

	public int getImgWidth() {
		return imgWidth;
	}

	public void setImgWidth(int imgWidth) {
		this.imgWidth = imgWidth;
	}

	public int getImgHeight() {
		return imgHeight;
	}

	public void setImgHeight(int imgHeight) {
		this.imgHeight = imgHeight;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getClient() {
		return client;
	}

	public void setClient(int client) {
		this.client = client;
	}

	/**
	 * The parsers pass the raw <client> text here, and Util.string2Integer turns it into the
	 * stored code.
	 */
	public void setClient(String strClient) {
		this.client = Util.string2Integer(strClient);
	}

	public int getRecommend() {
		return recommend;
	}

	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}

	public void setRecommend(String strRecommend) {
		this.recommend = Util.string2Integer(strRecommend);
	}

	/**
	 * Writes the shared static. Only favID equal to IS_FAVORITES (1) stores uid; any other value,
	 * such as 0 or an unparsed tag, clears it to "".
	 */
	public void setFavoritesUid(String uid, int favID) {
		if (favID == ThreadData.IS_FAVORITES) {
			favoritesUid = uid;
		} else {
			favoritesUid = "";
		}
	}

	/**
	 * An instance method that writes the class-wide value rather than a field of this object.
	 */
	public void setFavoritesUid(String favoritesUid) {
		ThreadData.favoritesUid = favoritesUid;
	}

	public static String getFavoritesUid() {
		return favoritesUid;
	}

	public boolean isResultSuccess() {
		return isResultSuccess;
	}

	public void setResultSuccess(boolean isResultSuccess) {
		this.isResultSuccess = isResultSuccess;
	}

	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public static int getPages() {
		return pages;
	}

	/**
	 * Writes the static count, so the value is visible through getPages() from every instance.
	 */
	public void setPages(int pages) {
		ThreadData.pages = pages;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getTotalPages() {
		return totalPages;
	}

	public void setTotalPages(String totalPages) {
		this.totalPages = totalPages;
	}

	public String getThreadUrl() {
		return threadUrl;
	}

	public void setThreadUrl(String threadUrl) {
		this.threadUrl = threadUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthorUid() {
		return authorUid;
	}

	public void setAuthorUid(String authorUid) {
		this.authorUid = authorUid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitleImgUrl() {
		return titleImgUrl;
	}

	public void setTitleImgUrl(String titleImgUrl) {
		this.titleImgUrl = titleImgUrl;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getForumId() {
		return forumId;
	}

	public void setForumId(int forumId) {
		this.forumId = forumId;
	}

	public int getHits() {
		return hits;
	}

	public void setHits(int hits) {
		this.hits = hits;
	}

	public int getReplies() {
		return replies;
	}

	public void setReplies(int replies) {
		this.replies = replies;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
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

	public String getPhonePostUid() {
		return phonePost;
	}

	public void setPhonePostUid(String phonePost) {
		this.phonePost = phonePost;
	}

	public int getFloor() {
		return floor;
	}

	public void setFloor(int floor) {
		this.floor = floor;
	}

	/**
	 * Floors 2, 3 and 4 get named labels; every other floor, including 1 and 5, gets "<floor>楼",
	 * e.g. 5 → "5楼".
	 */
	public String getFloorName() {
		String floorName = String.valueOf(floor) + "楼";
		switch (floor) {
		case 2:
			floorName = "沙发";
			break;
		case 3:
			floorName = "板凳";
			break;
		case 4:
			floorName = "地板";
			break;
		}

		return floorName;
	}

	public String getQuoteComeFrom() {
		return this.quoteComeFrom;
	}

	public void setQuoteComeFrom(String quoteComeFrom) {
		this.quoteComeFrom = quoteComeFrom;
	}

	// ---------------------------------------------------------------------------------------------

	public static String getClient(Context context, int client) {
		// An unknown client code leaves this null, and the concatenation below then appends the
		// text "null" to the thread_client prefix.
		String clientName = null;

		switch (client) {
		case CLIENT_ANDROID:
			clientName = context.getString(R.string.client_android);
			break;
		case CLIENT_IPHONE:
			clientName = context.getString(R.string.client_iphone);
			break;
		case CLIENT_WEB:
			clientName = context.getString(R.string.client_web);
			break;
		}
		return context.getString(R.string.thread_client) + clientName;
	}

	/**
	 * Returns when the first </thread> closes, or null if no <thread> start tag appears. Child
	 * tags met before <thread> are skipped because threadInfo is still null. When <fav> holds 1,
	 * uid becomes the shared favoritesUid. Parser errors propagate to the caller.
	 */
	public static ThreadData getThreadInfo(String xmlInfo, String uid)
			throws Exception {
		Log.d("xml", "开始解释帖子数据");

		ThreadData threadInfo = null;

		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(new StringReader(xmlInfo));

		int eventType = xmlPullParser.getEventType();

		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;

			case XmlPullParser.START_TAG:
				// Tag names are compared case-insensitively. The break leaves the switch, so the
				// <thread> tag itself is not tested against the field names.
				if ("thread".equalsIgnoreCase(xmlPullParser.getName())) {
					threadInfo = new ThreadData();
					break;
				}
				if (threadInfo != null) {
					if ("pages".equalsIgnoreCase(xmlPullParser.getName())) {
						// nextText returns the element's text and leaves the parser on its end
						// tag, so the next() at the loop bottom moves past it. The count goes into
						// the static pages.
						threadInfo.setPages(Util.string2Integer(xmlPullParser
								.nextText()));
					} else if ("threadId".equalsIgnoreCase(xmlPullParser
							.getName())) {
						threadInfo.setThreadId(Util
								.string2Integer(xmlPullParser.nextText()));
					} else if ("pid".equalsIgnoreCase(xmlPullParser.getName())) {
						threadInfo.setPid(Util.string2Integer(xmlPullParser
								.nextText()));
					} else if ("forumid".equalsIgnoreCase(xmlPullParser
							.getName())) {
						threadInfo.setForumId(Util.string2Integer(xmlPullParser.nextText()));
					} else if ("title".equalsIgnoreCase(xmlPullParser.getName())) {
						threadInfo.setTitle(xmlPullParser.nextText());
					} else if ("author".equalsIgnoreCase(xmlPullParser
							.getName())) {
						threadInfo.setAuthor(xmlPullParser.nextText());
					} else if ("authorid".equalsIgnoreCase(xmlPullParser
							.getName())) {
						threadInfo.setAuthorUid(xmlPullParser.nextText());
					} else if ("client".equalsIgnoreCase(xmlPullParser
							.getName())) {
						threadInfo.setClient(xmlPullParser.nextText());
					} else if ("replies".equalsIgnoreCase(xmlPullParser
							.getName())) {
						threadInfo.setReplies(Util
								.string2Integer(xmlPullParser.nextText()));
					} else if ("hits".equalsIgnoreCase(xmlPullParser.getName())) {
						threadInfo.setHits(Util.string2Integer(xmlPullParser
								.nextText()));
					} else if ("time".equalsIgnoreCase(xmlPullParser.getName())) {
						threadInfo.setTime(xmlPullParser.nextText());
					} else if ("username".equalsIgnoreCase(xmlPullParser
							.getName())) {
						threadInfo.setUsername(xmlPullParser.nextText());
					} else if ("content".equalsIgnoreCase(xmlPullParser
							.getName())) {
						threadInfo.setContent(xmlPullParser.nextText());
					} else if ("images".equalsIgnoreCase(xmlPullParser
							.getName())) {
						threadInfo.setImages(xmlPullParser.nextText());
					} else if ("fav".equalsIgnoreCase(xmlPullParser.getName())) {
						threadInfo.setFavoritesUid(uid, Util
								.string2Integer(xmlPullParser.nextText()));
						break;
					} else if ("link".equalsIgnoreCase(xmlPullParser.getName())) {
						threadInfo.setUrl(xmlPullParser.nextText());
						Log.d("xml", "url:" + threadInfo.getUrl());
					}
				}
				break;

			case XmlPullParser.END_TAG:
				if ("thread".equalsIgnoreCase(xmlPullParser.getName())) {
					Log.d("xml", "threadInfo END_TAG");
					// Only the first thread element is returned; anything after it in the XML is
					// not read.
					return threadInfo;
				}
				break;
			}

			eventType = xmlPullParser.next();
		}

		// Reached only when the document ends without </thread>: the result is null or a partly
		// filled record.
		return threadInfo;
	}

	/**
	 * Builds one ThreadData per <reply>, numbering floors upward from the given floor. With floor
	 * = 1, the replies get floors 2, 3, 4 and so on. Parser errors propagate to the caller.
	 */
	public static List<Object> getReplies(String xmlReply, int floor)
			throws Exception {
		List<Object> replies = null;
		ThreadData reply = null;

		XmlPullParser xmlPullParser = Xml.newPullParser();
		xmlPullParser.setInput(new StringReader(xmlReply));

		int eventType = xmlPullParser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:

				// A fresh parser first reports START_DOCUMENT, so the list exists before any reply
				// is added.
				replies = new ArrayList<Object>();
				break;

			case XmlPullParser.START_TAG:
				if ("reply".equalsIgnoreCase(xmlPullParser.getName())) {
					reply = new ThreadData();
					break;
				}
				if (reply != null) {
					if ("content".equalsIgnoreCase(xmlPullParser.getName())) {
						reply.setContent(xmlPullParser.nextText());
					} else if ("author".equalsIgnoreCase(xmlPullParser
							.getName())) {
						reply.setAuthor(xmlPullParser.nextText());
					} else if ("authorid".equalsIgnoreCase(xmlPullParser
							.getName())) {
						reply.setAuthorUid(xmlPullParser.nextText());
					} else if ("time".equalsIgnoreCase(xmlPullParser.getName())) {
						reply.setTime(xmlPullParser.nextText());
					} else if ("client".equalsIgnoreCase(xmlPullParser
							.getName())) {
						reply.setClient(xmlPullParser.nextText());
					} else if ("pid".equalsIgnoreCase(xmlPullParser.getName())) {
						reply.setPid(Util.string2Integer(xmlPullParser
								.nextText()));
					}
				}
				break;

			case XmlPullParser.END_TAG:
				if ("reply".equalsIgnoreCase(xmlPullParser.getName())) {
					// The increment comes before the set, so the first reply gets floor + 1 rather
					// than floor.
					floor++;
					reply.setFloor(floor);
					replies.add(reply);
				}
				break;
			}

			eventType = xmlPullParser.next();
		}

		return replies;
	}

	/**
	 * Every element of listObj must be a ThreadData, because createResolveDataList casts it. Page
	 * markers then follow the static page count. Page 1 of 1 adds marker 1 at the end. Page 3 of 5
	 * puts marker 2 first. Page 5 of 5 puts marker 4 first and marker 5 at the end. Page 1 of 3
	 * adds none.
	 */
	public static List<Object> resolveThreadDataList(List<Object> listObj,
			int page) {

		List<Object> resolveList = new ArrayList<Object>();

		for (Object obj : listObj) {
			resolveList.addAll(createResolveDataList(obj));
		}

		int totalPage = getPages();

		// resolveList is never null here, so only the isEmpty test matters. A list with no rows
		// gets no markers.
		if (resolveList != null && !resolveList.isEmpty()) {

			if (page == 1 && page == totalPage) {
				resolveList.add(createPageInfo(page));
			} else if (page > 1) {
				resolveList.add(0, createPageInfo(page - 1));
				if (page == totalPage) {
					resolveList.add(createPageInfo(page));
				}
			}
		}
		return resolveList;
	}

	/**
	 * A placeholder row flagged as unsuccessful; content carries the message to show and page
	 * records which page it stands for.
	 */
	public static ThreadData createLoadNullData(String content, int page) {
		ThreadData td = new ThreadData();
		td.setType(TYPE_LOAD_NULL);
		td.setResultSuccess(false);
		td.setContent(content);
		td.setPage(page);
		return td;
	}

	private static ThreadData createPageInfo(int page) {
		ThreadData td = new ThreadData();
		td.setType(TYPE_PAGE_INFO);
		td.setPage(page);
		return td;
	}

	/**
	 * setPages(getPages()) and setFavoritesUid(getFavoritesUid()) write the statics back to
	 * themselves. The head row therefore holds no copy of its own and always reads the current
	 * shared values.
	 */
	private static ThreadData createHead(ThreadData data) {
		ThreadData td = new ThreadData();
		td.setType(TYPE_HEAD);
		td.setClient(data.getClient());
		td.setTitle(data.getTitle());
		td.setAuthor(data.getAuthor());
		td.setAuthorUid(data.getAuthorUid());
		td.setTime(data.getTime());
		td.setPid(data.getPid());
		td.setReplies(data.getReplies());
		td.setHits(data.getHits());
		td.setPages(getPages());
		td.setFavoritesUid(getFavoritesUid());
		td.setForumId(data.getForumId());
		return td;
	}

	/**
	 * quoteStr holds the reply content with every quote block removed, using getQuoteStr.
	 */
	private static ThreadData createReplyHead(ThreadData data) {
		ThreadData td = new ThreadData();
		td.setType(TYPE_HEAD_REPLY);
		td.setClient(data.getClient());
		td.setAuthor(data.getAuthor());
		td.setAuthorUid(data.getAuthorUid());
		td.setTime(data.getTime());
		td.setPid(data.getPid());
		td.setFloor(data.getFloor());
		td.setQuoteStr(getQuoteStr(data.getContent()));
		return td;
	}

	/**
	 * The quoteStr passed in is the whole post text with its quotes removed, not the quoted text
	 * itself.
	 */
	private static ThreadData createQuoteBegin(String quoteComeFrom,
			String quoteStr, String author, String authorUid, String time,
			int pid, int floor) {
		ThreadData td = new ThreadData();
		td.setType(TYPE_QUOTE_BEGIN);
		td.setQuoteComeFrom(quoteComeFrom);
		td.setAuthor(author);
		td.setAuthorUid(authorUid);
		td.setTime(time);
		td.setPid(pid);
		td.setFloor(floor);
		td.setQuoteStr(quoteStr);
		return td;
	}

	private static ThreadData createQuoteEnd(String quoteStr, String author,
			String authorUid, String time, int pid, int floor) {
		ThreadData td = new ThreadData();
		td.setType(TYPE_QUOTE_END);
		td.setAuthor(author);
		td.setAuthorUid(authorUid);
		td.setTime(time);
		td.setPid(pid);
		td.setFloor(floor);
		td.setQuoteStr(quoteStr);
		return td;
	}

	/**
	 * Null, empty or blank content becomes a single space. The "[End]" marker added by splitQuote
	 * is removed first, e.g. "hello[End]" → "hello" and "[End]" → " ".
	 */
	private static ThreadData createTextData(String content, String quoteStr,
			String author, String authorUid, String time, int pid, int floor,
			boolean isQuote) {
		if (content == null) {
			content = " ";
		}

		// The $ anchor removes the marker only at the very end of the text, so a "[End]" in
		// mid-text stays.
		content = content.replaceAll("\\[End\\]$", "").trim();
		if (content.length() == 0) {
			content = " ";
		}

		ThreadData td = new ThreadData();
		td.setContent(content);
		td.setAuthor(author);
		td.setAuthorUid(authorUid);
		td.setTime(time);
		td.setPid(pid);
		td.setFloor(floor);
		td.setQuoteStr(quoteStr);
		if (isQuote) {
			td.setType(TYPE_CONTENT_TEXT_QUOTE);
		} else {
			td.setType(TYPE_CONTENT_TEXT);
		}
		return td;
	}

	/**
	 * content carries the image URL instead of text.
	 */
	private static ThreadData createImgData(String imgUrl, String quoteStr,
			String author, String authorUid, String time, int pid, int floor,
			boolean isQuote) {
		ThreadData td = new ThreadData();
		td.setContent(imgUrl);
		td.setAuthor(author);
		td.setAuthorUid(authorUid);
		td.setTime(time);
		td.setPid(pid);
		td.setFloor(floor);
		td.setQuoteStr(quoteStr);
		if (isQuote) {
			td.setType(TYPE_CONTENT_IMG_QUOTE);
		} else {
			td.setType(TYPE_CONTENT_IMG);
		}
		return td;
	}

	/**
	 * Floor 1 is the opening post, the default that getThreadInfo leaves in place, and gets a full
	 * thread head. Any other floor gets a reply head. Both are followed by the body rows.
	 */
	private static List<Object> createResolveDataList(Object o) {
		ThreadData data = (ThreadData) o;
		List<Object> list = new ArrayList<Object>();

		if (data.getFloor() == 1) {
			list.add(createHead(data));
		} else {
			list.add(createReplyHead(data));
		}

		list.addAll(splitQuote(data));

		return list;
	}

	/**
	 * Splits the post on [/quote]. For example, "a[quote]b[/quote]c" becomes the segments
	 * "a[quote]b" and "c[End]", and each segment goes through resolveQuote.
	 */
	private static List<Object> splitQuote(ThreadData data) {
		List<Object> list = new ArrayList<Object>();

		// The "[End]" marker keeps the text non-empty, so empty content still yields one text row
		// instead of a null from splitImg, which the addAll below would not accept.
		String content = data.getContent() + "[End]";

		String quoteString = "\\[\\/quote\\]";
		String str[] = content.split(quoteString);

		int len = str.length;

		if (len > 1) {
			for (int i = 0; i < len; i++) {
				// Each segment gets the whole content with its quote blocks removed, not just the
				// segment itself. Back-to-back closing tags leave an empty segment, which gives null.
				List<Object> listTmp = resolveQuote(str[i], getQuoteStr(content), data
						.getAuthor(), data.getAuthorUid(), data.getTime(), data
						.getPid(), data.getFloor());
				if (listTmp != null) {
					list.addAll(listTmp);
				}
			}
		} else {
			// With no closing quote tag, the whole text becomes plain rows, and the quote argument
			// is the full content, including the marker.
			list.addAll(splitImg(content, content, data.getAuthor(), data
					.getAuthorUid(), data.getTime(), data.getPid(), data
					.getFloor(), false));
		}

		return list;
	}

	/**
	 * For one segment, text before [quote] becomes ordinary rows, and text after it becomes a
	 * begin row, quote rows and an end row. An empty segment returns null, which splitQuote skips.
	 */
	private static List<Object> resolveQuote(String quoteStr,
			String quoteAllStr, String author, String authorUid, String time,
			int pid, int floor) {
		if (quoteStr.length() == 0) {
			return null;
		}

		String str[] = null;
		String quote = null;
		String imgStr = null;

		List<Object> list = new ArrayList<Object>();

		// The "[Begin]" prefix keeps the part before [quote] non-empty, so split keeps it at index
		// 0, and it is stripped again below. For example, "x[quote]y" gives imgStr "x" and quote
		// "y".
		quoteStr = "[Begin]" + quoteStr;
		String quoteString = "\\[quote\\]";
		str = quoteStr.split(quoteString);

		if (str.length > 1) {
			imgStr = str[0];
			quote = str[1].trim();
		} else {
			imgStr = quoteStr;
		}

		imgStr = imgStr.replaceAll("^\\[Begin\\]", "").trim();

		if (imgStr != null && imgStr.length() > 0) {
			list.addAll(splitImg(imgStr, quoteAllStr, author, authorUid, time,
					pid, floor, false));
		}

		if (quote != null && quote.length() > 0) {

			quoteString = "\\[url=";
			String quotes[] = quote.split(quoteString);

			int len = quotes.length;

			String quoteComeFrom = null;

			// The source comes from the text before the last "[url=" in the quote: its last three
			// tokens after splitting on line breaks and spaces. With fewer than three tokens there
			// is no source line, so the quote keeps no source and all its text.
			if (len > 1) {
				String url = quotes[len - 2];

				quoteString = "<br \\/>|<br>| |\\n|\\r";

				// 来源取分段后的最后三段
				String subUrl[] = url.split(quoteString);
				// len is the last index. With tokens w, x, y, z it is 3, and the source becomes "x
				// y z".
				len = subUrl.length - 1;
				if (len >= 2) {
					quoteComeFrom = subUrl[len];
					quoteComeFrom = subUrl[len - 1] + " " + quoteComeFrom;
					quoteComeFrom = subUrl[len - 2] + " " + quoteComeFrom;

					// The source is matched as plain text, not as a regex. The quote then keeps
					// only the text before the source.
					quote = quote.split(Pattern.quote(quoteComeFrom))[0];
				}
			}

			// The begin and end rows bracket the quoted body, so a list can draw the quote as one
			// framed block.
			list.add(createQuoteBegin(quoteComeFrom, quoteAllStr, author,
					authorUid, time, pid, floor));

			List<Object> listTmp = splitImg(quote, quoteAllStr, author,
					authorUid, time, pid, floor, true);
			if (listTmp != null) {
				list.addAll(listTmp);
			}
			list.add(createQuoteEnd(quoteAllStr, author, authorUid, time, pid,
					floor));
		}

		return list;
	}

	/**
	 * Interleaves text rows and image rows in the order they appear. The pattern matches
	 * [img]…[/img] with an optional [url=…]…[/url] around it. Null or empty input returns null.
	 */
	private static List<Object> splitImg(String imgStr, String quote,
			String author, String authorUid, String time, int pid, int floor,
			boolean isQuote) {

		if (imgStr == null || imgStr.length() == 0) {
			return null;
		}

		List<Object> list = new ArrayList<Object>();

		String regImg = "(\\[url=[^\\[]+\\])?\\[img\\][^\\[]+\\[\\/img\\](\\[\\/url\\])?";
		String textStr[] = imgStr.split(regImg);
		int lenText = textStr.length;

		Pattern p = Pattern.compile(regImg);
		Matcher m = p.matcher(imgStr);

		// Text part i is emitted, then the i-th image if one exists. A leading image yields an
		// empty first part, which becomes a " " row before the image.
		for (int i = 0; i < lenText; i++) {
			list.addAll(splitText(textStr[i], quote, author, authorUid, time,
					pid, floor, isQuote));

			if (m.find()) {
				// getImgUrl strips the tags, and the bare URL is passed through
				// ImageFileCache.getThumUrl before it is stored.
				String imgUrl = ImageFileCache.getThumUrl(getImgUrl(m.group()));
				list.add(createImgData(imgUrl, quote,
						author, authorUid, time, pid, floor, isQuote));
			}
		}

		// split drops trailing empty parts, so images at the very end can outnumber the text
		// parts. For "a[img]u1[/img][img]u2[/img]", the split leaves only "a": the loop emits a
		// and u1, and this loop adds u2.
		while (m.find()) {
			String imgUrl = ImageFileCache.getThumUrl(getImgUrl(m.group()));
			list.add(createImgData(imgUrl, quote,
					author, authorUid, time, pid, floor, isQuote));
		}

		return list;
	}

	/**
	 * Runs of two or more CR or LF characters become a single "\n", and each line then becomes one
	 * text row. For example, "a\r\n\r\nb" gives the rows "a" and "b". An empty string yields one "
	 * " row.
	 */
	private static List<Object> splitText(String textStr, String quoteStr,
			String author, String authorUid, String time, int pid, int floor,
			boolean isQuote) {
		List<Object> list = new ArrayList<Object>();

		String enterString = "(\\r|\\n){2,}";
		textStr = textStr.replaceAll(enterString, "\n");

		enterString = "\\n";
		String str[] = textStr.split(enterString);
		int len = str.length;

		for (int i = 0; i < len; i++) {
			list.add(createTextData(str[i], quoteStr, author, authorUid,
					time, pid, floor, isQuote));
		}

		return list;
	}

	/**
	 * Removes the wrapper tags and keeps the URL, e.g. "[url=x][img]u[/img][/url]" → "u".
	 */
	private static String getImgUrl(String str) {
		String regStr = "(\\[url=[^\\[]+\\])?\\[img\\]|\\[\\/img\\](\\[\\/url\\])?";
		return str.replaceAll(regStr, "");
	}

	/**
	 * (\s|\S)* is greedy, so the removal spans from the first [quote] to the last [/quote]. For
	 * example, "a[quote]x[/quote]b[quote]y[/quote]c" → "ac".
	 */
	private static String getQuoteStr(String content) {
		String regStr = "\\[quote\\](\\s|\\S)*\\[\\/quote\\]";
		return content.replaceAll(regStr, "");
	}

}
