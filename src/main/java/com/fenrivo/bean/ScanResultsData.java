/*
 * Turns text decoded from a scanned two-dimensional code into named string values kept in one
 * JSONObject, which getJsonStr serializes. isVCard, isEmail and isPhoneNumber test raw text
 * against fixed patterns. getVCardData, getEmailData and getTextData each create an instance,
 * store the input untouched under rawData, then fill whatever fields their regular expressions
 * find. Every getter and setter reads or writes a single key of that JSONObject, so a field that
 * was never set reads back as null and is absent from the JSON text.
 */
package com.fenrivo.bean;

import com.fenrivo.common.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码扫描结果，序列化为JSON格式
 * 
 */
public class ScanResultsData {
	/**
	 * With the multi-line and dot-all flags and used through matches(), the whole input must start
	 * with a BEGIN:VCARD line and end with an END:VCARD line; anything after that line, even a
	 * line break, makes isVCard false.
	 */
	private static Pattern patternVCard = Pattern.compile("(?ms)^BEGIN:VCARD$.+?^END:VCARD$");

	private static Pattern patternFullName = Pattern.compile("(?m)^FN:([^;\\r\\n]*)$");
	/**
	 * Group 1 is the text before the first semicolon and becomes lastName; group 2 keeps the last
	 * field of the unbroken run of non-empty fields after it, so N:Smith;John;;; gives lastName
	 * Smith and firstName John, while N:Smith alone leaves group 2 null.
	 */
	private static Pattern patternName = Pattern.compile("(?m)^N:([^;\\r\\n]*)(?:;([^;\\r\\n]+))*.*$");
	/**
	 * Only a property written exactly as TEL: matches; a line such as TEL;TYPE=CELL:123 has
	 * parameters before the colon and is skipped.
	 */
	private static Pattern patternCell = Pattern.compile("(?m)^TEL:([\\(\\)\\d-_\\+]{1,20})$");
	/**
	 * The value must reach the end of its line within 100 characters, otherwise that EMAIL line is
	 * not matched at all.
	 */
	private static Pattern patternEmail = Pattern.compile("(?m)^EMAIL:(.{1,100})$");
	private static Pattern patternAddress = Pattern.compile("(?m)^ADR:(.+)$");
	private static Pattern patternOrg = Pattern.compile("(?m)^ORG:(.+)$");
	private static Pattern patternTitle = Pattern.compile("(?m)^TITLE:(.+)$");
	private static Pattern patternUrl = Pattern.compile("(?m)^URL:(.+)$");
	/**
	 * Unlike the other patterns this one spans lines: it captures everything after NOTE: up to the
	 * start of the END:VCARD line, including any later properties and the final line break.
	 */
	private static Pattern patternNote = Pattern.compile("(?m)^NOTE:([\\s\\S]+)^END:VCARD$");

	/**
	 * Keys under which each value is stored in json; these exact names appear in the getJsonStr
	 * output.
	 */
	private String NAME_FIRST_NAME = "firstName";// 名
	private String NAME_LAST_NAME = "lastName";// 姓
	private String NAME_FULL_NAME = "fullName";// 全名（姓名）
	private String NAME_MOBILE = "mobile";// 移动电话
	private String NAME_OFFICE_PHONE = "officePhone";// 办公电话
	private String NAME_HOME_PHONE = "homePhone";// 家庭电话
	private String NAME_FAX = "fax";// 传真
	private String NAME_ORG = "org";// 组织
	private String NAME_TITLE = "title";// 职务
	private String NAME_EMAIL = "email";// 电子邮件
	private String NAME_SUB = "sub";// 邮件主题
	private String NAME_BODY = "body";// 邮件内容
	private String NAME_BIRTHDAY = "birthday";// 生日
	private String NAME_ADDRESS = "address";// 地址
	private String NAME_URL = "url";// 网址
	private String NAME_NOTE = "note";// 备注
	private String NAME_RAWDATA = "rawData";// 原文

	/**
	 * Sole state of the object: every setter writes one key here and every getter reads it back,
	 * so it is both the store and the serialized form.
	 */
	private JSONObject json;

	public ScanResultsData() {
		json = new JSONObject();
	}

	/**
	 * Keys never set, or set to null, are left out of the returned text, since JSONObject.put with
	 * a null value removes the key.
	 */
	public String getJsonStr() {
		return json.toString();
	}

	/**
	 * 判断字符串是否是vCard标准定义的格式
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isVCard(String str) {
		return patternVCard.matcher(str).matches();
	}

	/**
	 * 判断字符串是否是手机号码或固定电话号码
	 * 
	 * @param num
	 * @return
	 */
	public static boolean isPhoneNumber(String num) {
		String checkStr = "\\d{11}|\\d{7,8}|\\d{3,4}-\\d{7,8}-\\d{1,4}|\\d{3,4}-\\d{7,8}|\\d{7,8}-\\d{1,4}";
		// An optional TEL: or tel: prefix is followed by one or more numbers, each optionally
		// ended by a semicolon, and matches() needs the whole string to fit;
		// TEL:13800000000;010-12345678 passes, while a number written with spaces does not.
		Pattern pattern = Pattern.compile("((TEL|tel):)?((" + checkStr + ");?)+$");
		return pattern.matcher(num).matches();
	}

	/**
	 * 判断字符串是否是Email格式
	 * 
	 * @param email
	 * @return
	 */
	public static boolean isEmail(String email) {
		// Whitespace is stripped first, so a code with spaces or line breaks between its fields
		// still matches.
		String tmp = email.replaceAll("\\s", "");// 过滤空格
		// The MAIL:TO:, MATMSG:TO: or SMTP: prefix may appear anywhere, the address after it must
		// be lowercase because no case-insensitive flag is set, and anything may follow the
		// address.
		String checkStr = "^.*(MAIL:TO:|MATMSG:TO:|SMTP:)([a-z0-9_\\.-]+)@([\\da-z\\.-]+)\\.([a-z\\.]{2,6}).*$";
		Pattern pattern = Pattern.compile(checkStr);
		return pattern.matcher(tmp).matches();
	}

	/**
	 * 格式化邮箱二维码
	 * 
	 * @param email
	 * @return
	 */
	public static ScanResultsData getEmailData(String email) {
		ScanResultsData data = new ScanResultsData();
		data.setRawData(email);
		// When Util.isEmail accepts the text, the whole string is stored as the address and no
		// subject or body is extracted.
		if (Util.isEmail(email)) {
			data.setEmail(email);
		} else if (email.indexOf("SMTP:") == 0) {
			String[] emailArr = email.split(":");
			data.setEmail(emailArr[1]);
			// 主题和内容可能缺省
			if (emailArr.length > 2) {
				data.setEmailSub(emailArr[2]);
			}
			if (emailArr.length > 3) {
				data.setEmailBody(emailArr[3]);
			}
		} else if (email.indexOf("MATMSG:TO:") == 0 || email.indexOf("MAIL:TO:") >= 0) {
			String[] emailArr = email.split(";");
			data.setEmail(emailArr[0].replaceAll("MATMSG:TO:|MAIL:TO:", ""));
			if (emailArr.length > 1) {
				data.setEmailSub(emailArr[1].replace("SUB:", ""));
			}
			if (emailArr.length > 2) {
				data.setEmailBody(emailArr[2].replace("BODY:", ""));
			}
		}
		// Text matching none of the forms comes back with only rawData set.
		return data;
	}

	/**
	 * 格式化名片二维码
	 * 
	 * @param vCard
	 * @return
	 */
	public static ScanResultsData getVCardData(String vCard) {
		ScanResultsData contact = new ScanResultsData();
		contact.setRawData(vCard);
		Matcher matcher = patternFullName.matcher(vCard);
		if (matcher.find()) {
			contact.setFullName(matcher.group(1));
		}
		// Both name parts come from the N property; FN is kept separately as fullName.
		matcher = patternName.matcher(vCard);
		if (matcher.find()) {
			String firstName = matcher.group(2);
			String lastName = matcher.group(1);
			if (lastName == null) {
				lastName = "";
			}
			// A null firstName, as when N has no semicolon, removes the key instead of storing a
			// value.
			contact.setFirstName(firstName);
			contact.setLastName(lastName);
		}
		// Only the first matching TEL: line is read, so a card with several numbers yields one
		// mobile value.
		matcher = patternCell.matcher(vCard);
		if (matcher.find()) {
			// TODO 防止多个电话号码
			contact.setMobile(matcher.group(1));
		}
		matcher = patternOrg.matcher(vCard);
		if (matcher.find()) {
			contact.setOrg(matcher.group(1));
		}
		matcher = patternTitle.matcher(vCard);
		if (matcher.find()) {
			contact.setTitle(matcher.group(1));
		}

		matcher = patternEmail.matcher(vCard);
		if (matcher.find()) {
			contact.setEmail(matcher.group(1));
		}

		matcher = patternAddress.matcher(vCard);
		if (matcher.find()) {
			// Semicolons between address parts become spaces and outer blanks are trimmed:
			// ADR:;;Main St;City;; gives Main St City.
			contact.setAddress(matcher.group(1).replaceAll(";", " ").trim());
		}

		matcher = patternUrl.matcher(vCard);
		if (matcher.find()) {
			contact.setUrl(matcher.group(1));
		}

		matcher = patternNote.matcher(vCard);
		if (matcher.find()) {
			contact.setNote(matcher.group(1));
		}

		return contact;
	}

	/**
	 * 格式化文本二维码
	 * 
	 * @param text
	 * @return
	 */
	public static ScanResultsData getTextData(String text) {
		String tmp = null;
		ScanResultsData data = new ScanResultsData();
		data.setRawData(text);
		// Matched URLs are appended to url, each followed by a semicolon, and cut out of tmp so
		// their digits are not later taken for phone numbers; the path character set includes the
		// space, so a match continues through following words until it meets a character outside
		// that set.
		String regStr = "http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w- ./?%&#=]*)?";
		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(text);
		String url = "";
		while (matcher.find()) {
			url += matcher.group() + ";";
			if (tmp == null) {
				tmp = text.replace(matcher.group(), "");
			} else {
				tmp = tmp.replace(matcher.group(), "");
			}
		}
		if (url != null && url.length() > 0) {
			data.setUrl(url);
		}
		Pattern patternEmail = Pattern.compile("([a-z0-9_\\.-]+)@([\\da-z\\.-]+)\\.([a-z\\.]{2,6})");
		// Emails are searched in the original text rather than in tmp, and each match is also
		// removed from tmp.
		matcher = patternEmail.matcher(text);
		String email = "";
		while (matcher.find()) {
			email += matcher.group() + ";";
			if (tmp == null) {
				tmp = text.replace(matcher.group(), "");
			} else {
				tmp = tmp.replace(matcher.group(), "");
			}
		}
		if (email != null && email.length() > 0) {
			data.setEmail(email);
		}

		// tmp is still null only when no URL and no email was found, so the phone search then runs
		// on the full text.
		if (tmp == null) {
			tmp = text;
		}
		Pattern patternPN = Pattern.compile("\\d{11}|\\d{3,4}-\\d{7,8}-\\d{1,4}|\\d{3,4}-\\d{7,8}|\\d{7,8}-\\d{1,4}|\\d{7,8}");
		matcher = patternPN.matcher(tmp);
		String phoneNumber = "";
		while (matcher.find()) {
			phoneNumber += matcher.group() + ";";
		}
		if (phoneNumber != null && phoneNumber.length() > 0) {
			data.setMobile(phoneNumber);
		}

		return data;
	}

	/**
	 * As in every getter here, a missing key makes getString throw; the exception is printed and
	 * null is returned.
	 */
	public String getEmailSub() {
		String result = null;
		try {
			result = json.getString(NAME_SUB);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setEmailBody(String emailBody) {
		try {
			json.put(NAME_BODY, emailBody);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getEmailBody() {
		String result = null;
		try {
			result = json.getString(NAME_BODY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setEmailSub(String emailSub) {
		try {
			json.put(NAME_SUB, emailSub);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getFullName() {
		String result = null;
		try {
			result = json.getString(NAME_FULL_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setFullName(String fullName) {
		try {
			json.put(NAME_FULL_NAME, fullName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getFirstName() {
		String result = null;
		try {
			result = json.getString(NAME_FIRST_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setFirstName(String firstName) {
		try {
			json.put(NAME_FIRST_NAME, firstName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getLastName() {
		String result = null;
		try {
			result = json.getString(NAME_LAST_NAME);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setLastName(String lastName) {
		try {
			json.put(NAME_LAST_NAME, lastName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getMobile() {
		String result = null;
		try {
			result = json.getString(NAME_MOBILE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setMobile(String mobile) {
		try {
			json.put(NAME_MOBILE, mobile);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getOfficePhone() {
		String result = null;
		try {
			result = json.getString(NAME_OFFICE_PHONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setOfficePhone(String officePhone) {
		try {
			json.put(NAME_OFFICE_PHONE, officePhone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getHomePhone() {
		String result = null;
		try {
			result = json.getString(NAME_HOME_PHONE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setHomePhone(String homePhone) {
		try {
			json.put(NAME_HOME_PHONE, homePhone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getFax() {
		String result = null;
		try {
			result = json.getString(NAME_FAX);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setFax(String fax) {
		try {
			json.put(NAME_FAX, fax);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getOrg() {
		String result = null;
		try {
			result = json.getString(NAME_ORG);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setOrg(String org) {
		try {
			json.put(NAME_ORG, org);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getTitle() {
		String result = null;
		try {
			result = json.getString(NAME_TITLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setTitle(String title) {
		try {
			json.put(NAME_TITLE, title);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getEmail() {
		String result = null;
		try {
			result = json.getString(NAME_EMAIL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setEmail(String email) {
		try {
			json.put(NAME_EMAIL, email);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getBirthday() {
		String result = null;
		try {
			result = json.getString(NAME_BIRTHDAY);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setBirthday(String birthday) {
		try {
			json.put(NAME_BIRTHDAY, birthday);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getAddress() {
		String result = null;
		try {
			result = json.getString(NAME_ADDRESS);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setAddress(String address) {
		try {
			json.put(NAME_ADDRESS, address);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getUrl() {
		String result = null;
		try {
			result = json.getString(NAME_URL);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setUrl(String url) {
		try {
			json.put(NAME_URL, url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getNote() {
		String result = null;
		try {
			result = json.getString(NAME_NOTE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void setNote(String note) {
		try {
			json.put(NAME_NOTE, note);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getRawData() {
		String result = null;
		try {
			result = json.getString(NAME_RAWDATA);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Each factory calls this first, so rawData is present even when nothing else is recognized.
	 */
	public void setRawData(String rawData) {
		try {
			json.put(NAME_RAWDATA, rawData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
