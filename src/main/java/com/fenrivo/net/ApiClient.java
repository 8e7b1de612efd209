/*
 * Fetches a URL over HTTP GET with the Apache Commons HttpClient and returns the response body as
 * a UTF-8 string. http_get drives the flow: it builds the User-Agent once, then on each attempt
 * creates a fresh client and GET method, executes it, and releases the connection. The User-Agent
 * is cached in a static field that every call shares.
 */
package com.fenrivo.net;

import android.os.Build;
import android.util.Log;

import com.fenrivo.app.AppContext;
import com.fenrivo.app.AppException;

import java.io.IOException;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class ApiClient {
	
	public static final String UTF_8 = "UTF-8";
	
	/**
	 * Counts total attempts including the first, so a request is tried at most three times.
	 */
	private static final int RETRY_TIME = 3;	
	/**
	 * Both timeouts are in milliseconds, so 20 seconds each.
	 */
	private static final int TIMEOUT_SOCKET = 20 * 1000;
	private static final int TIMEOUT_CONNECTION = 20 * 1000;
	
	private static String appUserAgent;
	
	/**
	 * A new client is built for every attempt, so no cookies or connections carry over between
	 * attempts or calls.
	 */
	private static HttpClient getHttpClient(){
		HttpClient httpclient = new HttpClient();
		//设置 HttpClient 接收 Cookie,用与浏览器一样的策略
		httpclient.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		//设置 默认的超时重试处理策略
		httpclient.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,new DefaultHttpMethodRetryHandler());
		//设置 连接超时时间
		httpclient.getHttpConnectionManager().getParams().setConnectionTimeout(TIMEOUT_CONNECTION);
		//设置 读数据超时时间
		httpclient.getHttpConnectionManager().getParams().setSoTimeout(TIMEOUT_SOCKET);
		//设置 字符集
		httpclient.getParams().setContentCharset(UTF_8);
        return httpclient;
	}
 
	private static GetMethod getHttpGet(String url,String userAgent){
    	GetMethod httpGet = new GetMethod(url);
    	//设置 请求超时时间
    	httpGet.getParams().setSoTimeout(TIMEOUT_SOCKET);
		httpGet.setRequestHeader("Host", "api.app.example");
		httpGet.setRequestHeader("Connection","Keep-Alive");
		httpGet.setRequestHeader("User-Agent", userAgent);
    	return httpGet;
    }
	
	/**
	 * GET 请求，失败时最多重试 RETRY_TIME 次，每次请求后释放连接
	 * @throws AppException 
	 */
	public static String http_get(AppContext appContext, String url) throws AppException {
		String userAgent = getUserAgent(appContext);
		int time = 0;
		GetMethod httpGet = null;
		String responseBody = "";
		// Trace: failures on attempts one and two raise time to 1 and 2, sleep, and retry; the
		// third failure makes time 3 and rethrows. The loop ends only by break or throw, so the
		// return value is always a body that was read.
		do{
			try {
				HttpClient httpClient = getHttpClient();
				httpGet = getHttpGet(url, userAgent);
				int statusCode = httpClient.executeMethod(httpGet);
				if (statusCode != HttpStatus.SC_OK) {
					// Any status other than 200 is turned into an AppException before the body is
					// read.
					throw AppException.http(statusCode);
				}
				responseBody = httpGet.getResponseBodyAsString();
				Log.i("Debug", ">>> responseBody:"+responseBody);
				break;
			} catch (HttpException e) {
				time++;
				if(time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) { }
					continue;
				}	
				// 发生致命的异常，可能是协议不对或者返回的内容有问题
				e.printStackTrace();
				throw AppException.http(e);
			} catch (IOException e) {
				time++;
				if(time < RETRY_TIME) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) { }
					continue;
				}
				// 发生网络异常
				e.printStackTrace();
				throw AppException.network(e);
			} finally {
				// 释放连接
				httpGet.releaseConnection();
			}
		} while(time < RETRY_TIME);
	
		Log.i("HttpConnection", ">>> result:"+responseBody);
		return responseBody;
	}
	
	private static String getUserAgent(AppContext appContext) {
		// Built on the first call from the package version name and code, OS release, device model
		// and app id, then reused.
		if(appUserAgent == null || appUserAgent == "") {
			StringBuilder ua = new StringBuilder("app.example");
			ua.append('/'+appContext.getPackageInfo().versionName+'_'+appContext.getPackageInfo().versionCode);
			ua.append("/Android");
			ua.append("/" + Build.VERSION.RELEASE);//手机系统版本
			ua.append("/" + Build.MODEL); //手机型号
			ua.append("/" + appContext.getAppId());
			appUserAgent = ua.toString();
		}
		return appUserAgent;
	}
 
   
}
