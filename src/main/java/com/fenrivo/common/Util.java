/*
 * Static helpers used across screens: toasts, reading ids out of forum links, parsing numbers and
 * flags from server fields, showing dates from second-based timestamps, input checks, password
 * hashing, storage checks and splitting query text into form pairs. The link helpers read the host
 * from URLs.getBaseUrl() and fall back to ImageFileCache.isInternal; the other helpers keep no
 * state.
 */
package com.fenrivo.common;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.fenrivo.app.AppContext;
import com.fenrivo.app.R;
import com.fenrivo.image.ImageFileCache;
import com.fenrivo.inc.Constant;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 通用工具类（静态方法）
 * 时间戳统一以秒为单位，与服务器返回的 time 字段一致；毫秒时间见 getMillisecondDateString。
 */
public class Util {

	/** 链接规则（同 ScanResultsData，另允许端口号和不带点的主机名） */
	private static final String URL_REGEX = "http(s)?://([\\w-]+\\.)*[\\w-]+(:\\d+)?(/[\\w- ./?%&#=]*)?";
	/** 与 ScanResultsData 相同的邮箱规则 */
	private static final String EMAIL_REGEX = "([a-z0-9_\\.-]+)@([\\da-z\\.-]+)\\.([a-z\\.]{2,6})";
	/** 昵称只允许中文、字母、数字和下划线 */
	private static final String SPECIAL_CHAR_REGEX = "[^\\u4e00-\\u9fa5a-zA-Z0-9_]";

	public static void callToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void callToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 是否站内链接：与 URLs 基础地址同一主机，或符合站内域名规则（ImageFileCache.isInternal）
	 */
	public static boolean isInternalLinks(String url) {
		if (url == null || url.length() == 0) {
			return false;
		}
		// Only hosts are compared, case-insensitively, so the same host on a different port or
		// scheme still counts as internal.
		String host = Uri.parse(url).getHost();
		String baseHost = Uri.parse(URLs.getBaseUrl()).getHost();
		if (host != null && host.equalsIgnoreCase(baseHost)) {
			return true;
		}
		return ImageFileCache.isInternal(url);
	}

	/**
	 * 从用户链接中取用户ID：路径含 "space" 或 "user" 且带 uid=N 参数，例如 /user?uid=5；否则返回0
	 */
	public static int getUserIdFromUrl(String url) {
		if (url == null) {
			return 0;
		}
		String path = Uri.parse(url).getPath();
		// indexOf matches substrings, so any path containing "user" or "space" qualifies, e.g.
		// /users/list.
		if (path == null || (path.indexOf("space") < 0 && path.indexOf("user") < 0)) {
			return 0;
		}
		// The uid is searched for in the whole URL text, not only in its query part.
		return getQueryInt(url, "uid");
	}

	/**
	 * 从帖子链接中取帖子ID：带 tid=N 或 ptid=N 参数，例如 /thread?tid=3、
	 * redirect.php?goto=findpost&pid=..&ptid=3；否则返回0
	 */
	public static int getThreadId(String url) {
		int tid = getQueryInt(url, "tid");
		// tid wins when it is present and positive; ptid is only a fallback.
		if (tid <= 0) {
			tid = getQueryInt(url, "ptid");
		}
		return tid;
	}

	private static int getQueryInt(String url, String name) {
		if (url == null) {
			return 0;
		}
		// The [?&] prefix stops e.g. "ptid=3" from matching a search for tid, and only the first
		// occurrence is used; name goes into the regex unquoted, and the shown callers pass only
		// plain letters.
		Matcher m = Pattern.compile("[?&]" + name + "=(\\d+)").matcher(url);
		// Digits too large for an int turn into 0 through string2Integer.
		return m.find() ? string2Integer(m.group(1)) : 0;
	}

	public static boolean isUrl(String str) {
		// matches() requires the whole trimmed string to be a link, so text that only contains a
		// link is rejected.
		return str != null && Pattern.compile(URL_REGEX).matcher(str.trim()).matches();
	}

	/**
	 * 字符串转整数，null、空串或非数字返回0
	 */
	public static int string2Integer(String str) {
		if (str == null) {
			return 0;
		}
		try {
			// Trimming first lets " 42 " parse as 42; any parse failure, overflow included, yields
			// 0, which cannot be told apart from a real zero.
			return Integer.parseInt(str.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 成功状态 "100"（XMLData.RESULT_SUCCESS）、"1" 和 "true" 为真，其余为假
	 */
	public static boolean string2boolean(String str) {
		if (str == null) {
			return false;
		}
		str = str.trim();
		// Only these three forms are true; e.g. "2", "yes" and "" all give false.
		return str.equals("100") || str.equals("1") || str.equalsIgnoreCase("true");
	}

	public static boolean isNumber(String str) {
		return str != null && str.matches("\\d+");
	}

	public static int boolean2Integer(boolean b) {
		return b ? 1 : 0;
	}

	/**
	 * 按格式返回当前时间
	 */
	public static String getFormatDate(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * 列表用时间：当天的时间只显示 HH:mm，否则按格式显示。time 为秒级时间戳
	 */
	public static String getDate(String time, String pattern) {
		// Non-numeric input, such as an already formatted date, is returned unchanged, and null
		// becomes an empty string.
		if (!isNumber(time)) {
			return time == null ? "" : time;
		}
		// Seconds are scaled to milliseconds in long arithmetic, so the multiply cannot overflow
		// an int.
		Date date = new Date(Long.parseLong(time) * 1000);
		String today = getFormatDate("yyyy-MM-dd");
		// Both sides are formatted in the device's default time zone, so "today" follows local
		// midnight; e.g. a post from 09:05 today shows "09:05".
		if (today.equals(new SimpleDateFormat("yyyy-MM-dd").format(date))) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		return new SimpleDateFormat(pattern).format(date);
	}

	/**
	 * 按格式显示完整时间。time 为秒级时间戳
	 */
	public static String getFullFormatDate(String time, String pattern) {
		if (!isNumber(time)) {
			return time == null ? "" : time;
		}
		return new SimpleDateFormat(pattern).format(new Date(Long.parseLong(time) * 1000));
	}

	/**
	 * 当前时间戳（秒）
	 */
	public static long getTimestamp() {
		// Integer division truncates, e.g. 12345999 ms gives 12345.
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * 将 "DATEFORMAT_4 HH:mm:ss" 格式的时间转成时间戳（秒），解析失败返回0
	 */
	public static long getTimestamp(String dateTime) {
		try {
			// Input without the seconds part fails to parse and yields 0; the result is read in
			// the default time zone.
			return new SimpleDateFormat(Constant.DATEFORMAT_4 + " HH:mm:ss").parse(dateTime).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 当前时间（毫秒）
	 */
	public static String getMillisecondDateString() {
		return String.valueOf(System.currentTimeMillis());
	}

	public static String getAppVersionName(Context context) {
		return ((AppContext) context.getApplicationContext()).getPackageInfo().versionName;
	}

	public static boolean isEmail(String str) {
		return str != null && Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE).matcher(str).matches();
	}

	/**
	 * 昵称是否含有特殊字符（中文、字母、数字、下划线以外的字符）
	 */
	public static boolean isSpecialchar(String str) {
		return str != null && Pattern.compile(SPECIAL_CHAR_REGEX).matcher(str).find();
	}

	/**
	 * 密码加密：MD5，32位小写十六进制
	 */
	public static String app_encrypt(String str) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff maps negative bytes to 0–255, so each byte becomes exactly two
				// hex digits and the 16-byte digest gives 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure is rethrown unchecked; a null str also arrives here as a
			// NullPointerException and is wrapped.
			throw new RuntimeException(e);
		}
	}

	/**
	 * SD卡是否可用，不可用时可提示
	 */
	public static boolean isSdCardAvailable(Context context, boolean showToast) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		if (showToast) {
			// Storage shared over USB gets its own message; every other unmounted state gets the
			// no-card message.
			if (Environment.MEDIA_SHARED.equals(state)) {
				callToast(context, R.string.SDCardErrorSDUnavailable);
			} else {
				callToast(context, R.string.SDCardErrorNoSDMsg);
			}
		}
		return false;
	}

	public static void hideInputMethod(Context context, IBinder windowToken) {
		InputMethodManager inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves the keyboard up if it was shown with SHOW_FORCED.
		inputMethodManager.hideSoftInputFromWindow(windowToken,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 以逗号连接
	 */
	public static String list2string(List<String> list) {
		StringBuilder sb = new StringBuilder();
		if (list != null) {
			for (String s : list) {
				// The comma goes before every item except the first, so e.g. [a, b] gives "a,b",
				// and a null or empty list gives "".
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(s);
			}
		}
		return sb.toString();
	}

	/**
	 * 将 "k=v&k=v" 拆成表单参数；每项只按第一个分隔符拆分，值保持原样（由表单实体编码）
	 */
	public static List<NameValuePair> getNameValuePair(String data, String pairSeparator, String kvSeparator) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		if (data == null || data.length() == 0) {
			return list;
		}
		// The separator is quoted so that "|" or "." are taken literally; split drops trailing
		// empty pieces and the check below skips inner ones, so e.g. "a=1&&b=2&" gives two pairs.
		for (String pair : data.split(Pattern.quote(pairSeparator))) {
			if (pair.length() == 0) {
				continue;
			}
			int i = pair.indexOf(kvSeparator);
			// An item without the separator becomes a name with an empty value.
			if (i < 0) {
				list.add(new BasicNameValuePair(pair, ""));
			} else {
				// Only the first separator splits the item, so "q=a=b" gives the name q and the
				// value "a=b".
				list.add(new BasicNameValuePair(pair.substring(0, i), pair.substring(i + kvSeparator.length())));
			}
		}
		return list;
	}
}
