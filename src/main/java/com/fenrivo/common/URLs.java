/*
 * Builds every request address for the forum server as text: each instance method joins
 * getBaseUrl(), the "api/" segment and an endpoint name with its query, passing every string
 * argument through encode. The base address lives in static state, so setBaseUrl affects all
 * instances and all later calls, while instances hold no state of their own. Callers then fetch or
 * post to these strings, some splitting them at '?' or appending more query text.
 */
package com.fenrivo.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 论坛服务器的全部接口地址。所有地址都由一个基地址拼出，基地址是一个设置：
 * 先取 setBaseUrl 设的值，其次是系统属性 fenrivo.server，最后是 http://localhost:8080/。
 * 参数值都经过百分号编码，因为调用者会传入 "[12, 34]"、"12|15|19" 或用户输入的文字。
 */
public class URLs {

	/** 系统属性名，运行和测试时用它把客户端指向服务器 */
	public static final String PROPERTY_SERVER = "fenrivo.server";

	private static final String DEFAULT_BASE_URL = "http://localhost:8080/";

	/** 所有 POST 都带上的校验串，服务器会核对它 */
	private static final String PASS_KEY = "passkey=fenrivo2013";

	/**
	 * Static and unsynchronized; null or empty means the system property is used, then the
	 * default.
	 */
	private static String baseUrl = null;

	/**
	 * @param test 调用者都传 false；地址只由 getBaseUrl() 决定
	 */
	public URLs(boolean test) {
	}

	/**
	 * 服务器基地址，形如 "http://host:port/"，总以 '/' 结尾
	 */
	public static String getBaseUrl() {
		String url = baseUrl;
		if (url == null || url.length() == 0) {
			url = System.getProperty(PROPERTY_SERVER, DEFAULT_BASE_URL);
		}
		if (!url.endsWith("/")) {
			url += "/";
		}
		return url;
	}

	/**
	 * 设置服务器基地址；null 恢复默认
	 */
	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	/** 把参数值编码成 UTF-8 百分号形式，空格编成 %20 */
	public static String encode(String value) {
		// null becomes an empty value, so e.g. a missing uid yields "uid=" rather than "uid=null".
		if (value == null) {
			return "";
		}
		try {
			// URLEncoder uses form encoding, in which a space becomes '+'; swapping that for %20
			// is harmless, because a literal plus was already encoded as %2B. E.g. "[12, 34]"
			// becomes "%5B12%2C%2034%5D".
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// The platform always supports UTF-8, so this fallback, which returns the raw value,
			// is not expected to run.
			return value;
		}
	}

	private static String api(String name) {
		// Re-reads the base address on every call, so a changed setting applies to URLs built
		// afterwards but not to strings already built.
		return getBaseUrl() + "api/" + name;
	}

	/** POST 数据里用的校验串 k=v，前后都不带 & 或 ? */
	public String getPassKey() {
		// Returned as a whole name=value pair so that callers can join it into POST data with
		// their own separators.
		return PASS_KEY;
	}

	/** 全部版块 */
	public String getForumsUrl() {
		return api("forums");
	}

	/** 版块帖子列表，filter: 1 最新, 2 精华, 3 热门 */
	public String getForumThreadsUrl(int page, int forumId, int pageSize, int filter) {
		// Integers are appended directly because digits need no encoding; e.g. page 2, forum 7,
		// size 20, filter 1 gives api/threads?fid=7&page=2&size=20&filter=1.
		return api("threads?fid=" + forumId + "&page=" + page + "&size=" + pageSize + "&filter=" + filter);
	}

	/** 首页热门帖子，subForumIds 是订阅版块的列表文字，如 "[12, 34]" */
	public String getHotThreadsUrl(int page, String subForumIds) {
		return api("hot?page=" + page + "&fids=" + encode(subForumIds));
	}

	/** 爆料帖子列表 */
	public String getBaoLiaoUrl(int page) {
		return api("baoliao?page=" + page);
	}

	/** 某用户发表的帖子 */
	public String getMyThreadsUrl(String uid, int page) {
		return api("userthreads?uid=" + encode(uid) + "&page=" + page);
	}

	/** 某用户的收藏 */
	public String getMyFavorites(String uid, int page) {
		return api("favorites?uid=" + encode(uid) + "&page=" + page);
	}

	/** 搜索；调用者在 ? 处拆开，把后半部分 POST 出去，所以只含一个 ? */
	public String getSearchUrl(String keyword, int page) {
		// The keyword is encoded, so a '?' or '&' the user types becomes %3F or %26, and the one
		// literal '?' remains the split point.
		return api("search?keyword=" + encode(keyword) + "&page=" + page);
	}

	/** 收藏操作，mode 0 取消收藏，1 添加收藏 */
	public String getAddFavUrl(int mode, String uid, int threadId) {
		return api("fav?mode=" + mode + "&uid=" + encode(uid) + "&tid=" + threadId);
	}

	/** 图片上传（multipart，字段 Filedata） */
	public String getPostUploadUrl() {
		return api("upload");
	}

	/** 发帖、回复、编辑 */
	public String getPostUrl() {
		return api("post");
	}

	/** 帖子内容，uid 是查看者，用来判断是否已收藏 */
	public String getThreadUrl(int threadId, int page, String uid) {
		return api("thread?tid=" + threadId + "&page=" + page + "&uid=" + encode(uid));
	}

	/** 只看楼主 */
	public String getThreadLouzhuUrl(int threadId, int page, String authorUid) {
		return api("thread?tid=" + threadId + "&page=" + page + "&authorid=" + encode(authorUid));
	}

	/** 注册（POST）；调用者再加 "?action=verify&..." 做验证，所以不带 ? */
	public String getPostRegUrl() {
		// There is no query here, so the caller's appended "?action=verify..." forms the only
		// query.
		return api("register");
	}

	/** 登录（POST username、password、校验串） */
	public String getLoginUrl() {
		return api("login");
	}

	/** 用户资料，self 为 true 时带上新站短和新提醒 */
	public String getMyInfoUrl(String uid, boolean self) {
		return api("userinfo?uid=" + encode(uid) + "&self=" + (self ? 1 : 0));
	}

	/** 站短列表（filter 2）或提醒列表（filter 1）；调用者会追加 "&isnew=1" */
	public String getMyPmUrl(int filter, int page, String username) {
		// The string ends with an encoded value, so an appended "&isnew=1" forms a separate
		// parameter.
		return api("pm?filter=" + filter + "&page=" + page + "&username=" + encode(username));
	}

	/** 与某用户的对话；调用者会追加 "&isnew=1" */
	public String getMyPmDialogUrl(int page, String username, String andUid) {
		return api("pmdialog?page=" + page + "&username=" + encode(username) + "&touid=" + encode(andUid));
	}

	/** 发送站短（POST） */
	public String getPostDialogUrl() {
		return api("pmsend");
	}

	/** 删除与某用户的全部对话 */
	public String getDelPmUrl(String andUid, String username) {
		return api("pmdel?username=" + encode(username) + "&touid=" + encode(andUid));
	}

	/** 删除全部站短 */
	public String getDelAllPmUrl(String username) {
		// Same endpoint as getDelPmUrl, with all=1 in place of touid.
		return api("pmdel?username=" + encode(username) + "&all=1");
	}

	/** 删除一条提醒 */
	public String getDelRemindUrl(int id, String username) {
		return api("reminddel?username=" + encode(username) + "&id=" + id);
	}

	/** 删除全部提醒 */
	public String getDelAllRemindUrl(String username) {
		return api("reminddel?username=" + encode(username) + "&all=1");
	}

	/** 标记站短已读，pmIds 形如 "12|15|19" */
	public String getUpdatePmIsReadUrl(String pmIds, String username) {
		return api("pmread?username=" + encode(username) + "&ids=" + encode(pmIds));
	}

	/** 标记提醒已读 */
	public String getUpdateRemindIsReadUrl(String id, String username) {
		return api("remindread?username=" + encode(username) + "&id=" + encode(id));
	}

	/** 最新早知道的帖子和时间 */
	public String getZZDTimeUrl() {
		return api("zzdtime");
	}

	/** 新站短、新提醒数 */
	public String getNewPmCountUrl(String username) {
		return api("newpm?username=" + encode(username));
	}

	/** 意见反馈 */
	public String getFeedback(String username, String uid, String nickname, String content) {
		return api("feedback?username=" + encode(username) + "&uid=" + encode(uid)
				+ "&nickname=" + encode(nickname) + "&content=" + encode(content));
	}

	/** 版本更新信息 */
	public String getUpdateUrl() {
		return api("update");
	}

	/** 微博分享的接收地址 */
	public static String getWeiboShareUrl() {
		// Static, and outside the api/ segment, unlike the other endpoints.
		return getBaseUrl() + "weibo/share";
	}
}
