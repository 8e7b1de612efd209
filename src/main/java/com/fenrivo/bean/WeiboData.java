/*
 * Holds login credentials as plain strings, grouped by field suffix: _weibo has a token and an
 * expiry, _t adds an open id and an open key, and _qq adds an open id. Int type codes 0 to 3 are
 * declared alongside them.
 */
package com.fenrivo.bean;

public class WeiboData {
	/** 微博默认（取设置值） **/
	public static final int TYPE_ALL = 0;
	/** 新浪微博 **/
	public static final int TYPE_SINA_WEIBO = 1;
	/** 腾迅微博 **/
	public static final int TYPE_TENCENT_WEIBO = 2;
	/** QQ登陆 **/
	public static final int TYPE_QQ = 3;

	/**
	 * Leaves every field null, so each getter returns null until its setter has run.
	 */
	public WeiboData() {
	}

	/**
	 * 新浪微博 accessToken
	 */
	private String accessToken_weibo;

	public String getAccessToken_weibo() {
		return accessToken_weibo;
	}

	public void setAccessToken_weibo(String accessToken_weibo) {
		this.accessToken_weibo = accessToken_weibo;
	}

	/**
	 * 新浪微博 expiresIn
	 */
	private String expiresIn_weibo;

	/**
	 * The expiry stays as the raw text it was given; nothing here parses it or converts units.
	 */
	public String getExpiresIn_weibo() {
		return expiresIn_weibo;
	}

	public void setExpiresIn_weibo(String expiresIn_weibo) {
		this.expiresIn_weibo = expiresIn_weibo;
	}

	/**
	 * 腾迅微博 accessToken
	 */
	private String accessToken_t;

	public String getAccessToken_t() {
		return accessToken_t;
	}

	public void setAccessToken_t(String accessToken_t) {
		this.accessToken_t = accessToken_t;
	}

	/**
	 * 腾迅微博 expiresIn
	 */
	private String expiresIn_t;

	public String getExpiresIn_t() {
		return expiresIn_t;
	}

	public void setExpiresIn_t(String expiresIn_t) {
		this.expiresIn_t = expiresIn_t;
	}

	/**
	 * 腾迅微博 openId
	 */
	private String openId_t;

	public String getOpenId_t() {
		return openId_t;
	}

	public void setOpenId_t(String openId_t) {
		this.openId_t = openId_t;
	}

	/**
	 * 腾迅微博 openKey
	 */
	private String openKey_t;

	/**
	 * Only the _t group carries an open key; the _qq group has an open id but no key.
	 */
	public String getOpenKey_t() {
		return openKey_t;
	}

	public void setOpenKey_t(String openKey_t) {
		this.openKey_t = openKey_t;
	}

	/**
	 * 腾迅QQ accessToken
	 */
	private String accessToken_qq;

	public String getAccessToken_qq() {
		return accessToken_qq;
	}

	public void setAccessToken_qq(String accessToken_qq) {
		this.accessToken_qq = accessToken_qq;
	}

	/**
	 * 腾迅QQ openId
	 */
	private String openId_qq;

	public String getOpenId_qq() {
		return openId_qq;
	}

	public void setOpenId_qq(String openId_qq) {
		this.openId_qq = openId_qq;
	}

	/**
	 * 腾迅QQ expiresIn
	 */
	private String expiresIn_qq;

	public String getExpiresIn_qq() {
		return expiresIn_qq;
	}

	public void setExpiresIn_qq(String expiresIn_qq) {
		this.expiresIn_qq = expiresIn_qq;
	}

}
