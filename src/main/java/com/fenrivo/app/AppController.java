/*
 * Process-wide singleton that keeps settings and user state in one SharedPreferences file and in a
 * private properties file. Almost every put method opens an editor and commits synchronously.
 * Screen metrics, dip sizes and matchParent are cached in fields. Each set method loads its field
 * from preferences, using a default the caller supplies. Any getter that finds its field at zero
 * calls reInit, which reloads all cached fields from preferences with zero defaults. Storage paths
 * start from the external storage root, which initSdDefaultPath captures.
 */
package com.fenrivo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Environment;
import android.view.ViewGroup;

import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.Util;
import com.fenrivo.inc.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 应用状态管理类
 */
public final class AppController
{
	public static final String SP_NAME = "userInfo_91town";//shaerdpreferences name
	
	public static final String SP_KEY_USER_LOGGED = "logged";
	public static final String SP_KEY_APP_STATUS = "appStatus";
	public static final String CONF_APP_UNIQUEID = "APP_UNIQUEID";
	public static final String SP_KEY_COUNT = "count";
	public static final String SP_KEY_FORUMS_LOAD = "forumsLoad";
	public static final String SP_KEY_LAST_PM_LIST = "lastPmList";
	public static final String SP_KEY_LAST_REMIND_IDS = "lastRemindIds";
	public static final String SP_KEY_REMINDING_MESSAGE = "messageReminding";
	public static final String SP_KEY_REMIND_COUNT = "remindCount";
	
	
	private static final String APP_CONFIG = "config";
	/**
	 * Opened by getSP on first use, or replaced through setPreferences. The text-size getters read
	 * it directly and return their defaults while it is null.
	 */
	private SharedPreferences sp;
	private final String appDirName = "91town";
	private final String imgCacheDirName = "imageCache";
	private final String dataName = "91town.db";
	private final String upgradeFilePath = "upgrade/upgrade.apk";
	private final String cameraDirName = "DCIM/Camera";
	/**
	 * Set by initSdDefaultPath, which reInit also calls; the path getters below build on it.
	 */
	private String sdDefaultPath;
	
	/**
	 * Stays null until initImgUrlLoadFailList runs; add and remove do nothing while it is null.
	 */
	private List<String> imgUrlLoadFailList = null;
	
	/**
	 * Page size kept only in memory, not in preferences.
	 */
	private int eachPageNumber = 15; //每页显示条数
	
	private AppController()
	{}

	public static AppController getInstance()
	{
		// The holder class is loaded on the first call, so the instance is created lazily and
		// exactly once; JVM class initialisation guarantees this across threads.
		return ControllerHolder.INSTANCE;
	}
	
	public void reInit(Context context)
	{
		// Writes app status 1 on every call, and getters below call this whenever their cached
		// value is zero. A key never stored reads as 0 here, so its getter calls reInit again on
		// the next use.
		SharedPreferences sp = getSP(context);
		putAppStatus(context, 1);
		initSdDefaultPath();
		initMatchParent();
		newVersion = sp.getInt(SP_KEY_NEW_VERSION, 0);
		dip_5 = sp.getInt(SP_KEY_DIP_5, 0);
		dip_10 = sp.getInt(SP_KEY_DIP_10, 0);
		screenWidth = sp.getInt(SP_KEY_SCREEN_WIDTH, 0);
		screenHeight = sp.getInt(SP_KEY_SCREEN_HEIGHT, 0);
		screenDensity = sp.getFloat(SP_KEY_SCREEN_DENSITY, 0);
		screenDensityDPI = sp.getInt(SP_KEY_SCREEN_DENSITY_DPI, 0);
		statusBarHeight = sp.getInt(SP_KEY_STATUS_BAR_HEIGHT, 0);
	}
	
	public SharedPreferences getSP(Context context)
	{
		// Mode 0 is Context.MODE_PRIVATE. The first context passed opens the file, and later
		// contexts are ignored while sp is set.
		if(sp == null)
			sp = context.getSharedPreferences(SP_NAME, 0);
		return sp;
	}
	
	public void setPreferences(SharedPreferences p)
	{
		sp = p;
	}
	
	public static final String SP_KEY_NEW_VERSION = "newVersion";
	private int newVersion;
	public void initNewVersion(Context context, int versionCode){
		SharedPreferences sp = getSP(context);
		// The given code is used only when no version is stored, so a higher version saved by
		// putUpdateInfo wins.
		newVersion = sp.getInt(SP_KEY_NEW_VERSION, versionCode);
	}
	public int getNewVersion(){
		return newVersion;
	}
	
	public static final String SP_KEY_LIST_TITLE_TEXT_SIZE = "listThreadTitleTextSize";
    public static final String SP_KEY_LIST_SUMMARY_TEXT_SIZE = "listContentTextSize";
    public static final String SP_KEY_THREAD_HEAD_TITLE_TEXT_SIZE = "threadHeadTitleTextSize";
    public static final String SP_KEY_THREAD_CONTENT_TEXT_SIZE = "threadContentSize";
    /**
     * Writes all four sizes in one commit; the get*TextSize methods read them back.
     */
    public void PutTextSize(Context context,int listTitleTextSize, int listSummaryTextSize, int threadHeadTitleTextSize, int threadContentTextSize){
        SharedPreferences sp = getSP(context);
        Editor editor = sp.edit();
        editor.putInt(SP_KEY_LIST_TITLE_TEXT_SIZE, listTitleTextSize);
        editor.putInt(SP_KEY_LIST_SUMMARY_TEXT_SIZE, listSummaryTextSize);
        editor.putInt(SP_KEY_THREAD_HEAD_TITLE_TEXT_SIZE, threadHeadTitleTextSize);
        editor.putInt(SP_KEY_THREAD_CONTENT_TEXT_SIZE, threadContentTextSize);
        editor.commit();
    }
	//登陆成功后设置用户信息
	public static final String SP_KEY_USER_ID = "uid";
	public static final String SP_KEY_USER_NAME = "userName";
	public static final String SP_KEY_USER_EMAIL = "email";
	public static final String SP_KEY_USER_NICK_NAME = "nickName";
	public static final String SP_KEY_USER_PWD = "pwd";
	public static final String SP_KEY_USER_SAVE_PWD = "savePwd";
	public void putLoggedInfo(Context context,String uid,String name,String email,String nickName,String pwd,boolean savePwd)
	{
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		editor.putString(SP_KEY_USER_ID, uid);
		editor.putString(SP_KEY_USER_NAME, name);
		editor.putString(SP_KEY_USER_EMAIL, email);
		editor.putString(SP_KEY_USER_NICK_NAME, nickName);
		editor.putString(SP_KEY_USER_PWD, pwd);
		editor.putBoolean(SP_KEY_USER_SAVE_PWD, savePwd);
		// Also raises the logged flag that isLogged reads; putLogin(false) clears it.
		editor.putBoolean(SP_KEY_USER_LOGGED, true);
		editor.commit();
	}
	
	//登陆成功后设置用户信息
	public void putLoggedInfo(Context context,String email,String nickName)
	{
		// Updates only email and nickname; the logged flag and credentials keep their stored
		// values.
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		editor.putString(SP_KEY_USER_EMAIL, email);
		editor.putString(SP_KEY_USER_NICK_NAME, nickName);
		editor.commit();
	}
	
	//自动更新信息
	public static final String SP_KEY_UPDATE_MESSAGE = "updateMessage";
	public static final String SP_KEY_UPDATE_URL = "updateURL";
	public void putUpdateInfo(Context context,int newVersion,String updateMessage, String updateURL)
	{
		// Saves only when the offered version exceeds the cached field: with 5 cached, 6 is stored
		// and 5 is skipped. The field itself is not updated here. It changes only when reInit or
		// initNewVersion reloads it.
		if( newVersion > this.newVersion) {
			SharedPreferences sp = getSP(context);
			Editor editor = sp.edit();
			editor.putInt(SP_KEY_NEW_VERSION, newVersion);
			editor.putString(SP_KEY_UPDATE_MESSAGE, updateMessage);
			editor.putString(SP_KEY_UPDATE_URL, updateURL);
			editor.commit();
		}
	}
	
	//临时存储系统拍照照片
	public static final String SP_KEY_TEMP_PHOTO_PATH = "tempPhotoFullPath";
	public void putTempPhotoPath(Context context,String photoPath)
	{
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		editor.putString(SP_KEY_TEMP_PHOTO_PATH, photoPath);
		editor.commit();
	}
	
	public void putValue(Context context,String key,String value)
	{
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public void putValue(Context context,String key,int value)
	{
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void putValue(Context context,String key,boolean value)
	{
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	//是否是覆盖安装
	public static final String SP_KEY_BEFORE_UPGRADE_VERSION_CODE = "beforeUpgradeVersionCode";
	public int getBeforeUpgradeVersionCode(Context context)
	{
		// Returns 0 when no code has been stored.
		return getSP(context).getInt(SP_KEY_BEFORE_UPGRADE_VERSION_CODE, 0);
	}
	public void putBeforeUpgradeVersionCode(Context context,int versionCode)
	{
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		editor.putInt(SP_KEY_BEFORE_UPGRADE_VERSION_CODE, versionCode);
		editor.commit();
	}
	public static final String SP_KEY_CHECK_AUTO_UPDATE_DATE = "CheckForAutomaticUpdates";
	public boolean isCheckAutoUpdate(Context context){
		boolean isCheckAuto = true;
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		// Returns false only when the stored date equals today's, as formatted with
		// Constant.DATEFORMAT. Otherwise it stores today and returns true. So the first call on a
		// given date returns true, and later calls that day return false.
		String fromDate = sp.getString(SP_KEY_CHECK_AUTO_UPDATE_DATE, null);
		String toDate = Util.getFormatDate(Constant.DATEFORMAT);
		
		if (fromDate == null || fromDate.length() == 0) 
		{
			editor.putString(SP_KEY_CHECK_AUTO_UPDATE_DATE, toDate);
			editor.commit();
		}
		else if (fromDate.equals(toDate))
		{
			isCheckAuto = false;
		}
		else
		{
			editor.putString(SP_KEY_CHECK_AUTO_UPDATE_DATE, toDate);
			editor.commit();
		}
		
		return isCheckAuto;
	}
	
	public static final String SP_KEY_ZAOZHIDAO_TIMESTAMP = "zaozhidao";
	public static final String SP_KEY_BAOLIAO_TIMESTAMP = "baoliao";
	public void setRefreshTimestamp(Context context,String type,long timestamp)
	{
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		// The type string is itself the preference key, such as SP_KEY_ZAOZHIDAO_TIMESTAMP.
		// getRefreshTimestamp returns 0 for a type never stored.
		editor.putLong(type, timestamp);
		editor.commit();
	}
	public long getRefreshTimestamp(Context context,String type)
	{
		return getSP(context).getLong(type, 0);
	}
	
	//初始化默认路径
	public void initSdDefaultPath()
	{	 
		sdDefaultPath = Environment.getExternalStorageDirectory().toString();//获取sd卡路径
	}
	
	private int matchParent;
	public void initMatchParent()
	{
		// Both branches give -1, the platform's match-parent value. Being nonzero, it marks the
		// field as set, so getMatchParent calls reInit only before the first initialisation.
		if(Build.VERSION.SDK_INT > 7){
			matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		else{
			matchParent = -1;
		}
	}
	
	public int getMatchParent(Context context)
	{
		if(matchParent == 0)
			reInit(context);
		return matchParent;
	}
	
	//图片缓存目录
	public String getImgCacheDir()
	{
		// Joins the storage root, the app directory name and the cache directory name with "/"
		// separators.
		return sdDefaultPath+"/"+appDirName+"/"+imgCacheDirName;
	}
	
	//升级文件存储路径
	public String getUpgradeFilePath()
	{
		return sdDefaultPath+"/"+appDirName+"/"+upgradeFilePath;
	}
	
	//系统拍照目录
	public String getCameraDir()
	{
		return sdDefaultPath+"/"+cameraDirName;
	}

	//数据库存储文件名
	public String getDataName()
	{
		return dataName;
	}
	
	public String getTempPhotoPath(Context context)
	{
		return getSP(context).getString(SP_KEY_TEMP_PHOTO_PATH, "");
	}
	
	public void initImgUrlLoadFailList()
	{ 
		imgUrlLoadFailList = new ArrayList<String>();
	}
	
	public void imgUrlLoadFailListAddItem(String url)
	{
		if (imgUrlLoadFailList != null)
			imgUrlLoadFailList.add(url);
 	}
	
	public void imgUrlLoadFailListRemoveItem(String url)
	{
		if (imgUrlLoadFailList != null)
			imgUrlLoadFailList.remove(url);
	}
	
	public boolean isImgLoadSuccess(String url)
	{
		boolean isSuccess = false;
		// Matches by equals through indexOf: a URL counts as loaded unless it is on the failure
		// list.
		if (imgUrlLoadFailList.indexOf(url) < 0)
			isSuccess = true;
		
		return isSuccess;
	}
	
	public List<String> getImgUrlLoadFailList()
	{
		return imgUrlLoadFailList;
	}
		
	
	public boolean isLogged(Context context)
	{
		return getSP(context).getBoolean(SP_KEY_USER_LOGGED, false);
	}
	
	//设置登录状态（注销时为 false）
	public void putLogin(Context context, boolean state)
	{
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		editor.putBoolean(SP_KEY_USER_LOGGED, state);
		editor.commit();
	}
	
	//app包状态变化 
	public int getAppStatus(Context context)
	{
		// Defaults to 1 when never stored.
		return getSP(context).getInt(SP_KEY_APP_STATUS, 1);
	}
	
	public void putAppStatus(Context context, int status)
	{
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		editor.putInt(SP_KEY_APP_STATUS, status);
		editor.commit();
	}
	
	//更新地址
	public String getUpdateURL(Context context)
	{
		return getSP(context).getString(SP_KEY_UPDATE_URL, "");
	}
	
	
	public int getEachPageNumber()
	{
		return eachPageNumber;
	}
	
	public void setEachPageNumber(int pageNumber)
	{
		eachPageNumber = pageNumber;
	}
	
	public static final String SP_KEY_DIP_5 = "dip_5";
	public static final String SP_KEY_DIP_10 = "dip_10";
	private int dip_5;
	private int dip_10;
	/**
	 * A cached zero means unset, so reInit reloads from preferences. set5dip fills the field from
	 * the stored value, or computes 5dip when none is stored; it never writes preferences.
	 */
	public int get5dip(Context context){
		if(dip_5 == 0)
			reInit(context);
		return dip_5;
	}
	public void set5dip(Context context){
		SharedPreferences sp = getSP(context);
		dip_5 = sp.getInt(SP_KEY_DIP_5, DensityUtil.dip2px(context, 5f));
	}
	public int get10dip(Context context){
		if(dip_10 == 0)
			reInit(context);
		return dip_10;
	}
	public void set10dip(Context context){
		SharedPreferences sp = getSP(context);
		dip_10 = sp.getInt(SP_KEY_DIP_10, DensityUtil.dip2px(context, 10f));
	}
	
	/*****屏幕信息，从SharedPreferences读取*****/
	public static final String SP_KEY_SCREEN_WIDTH = "screenWidth";
	private int screenWidth;
	public static final String SP_KEY_SCREEN_DENSITY = "screenDensity";
	private float screenDensity;
	public static final String SP_KEY_SCREEN_DENSITY_DPI = "screenDensityDPI";
	private int screenDensityDPI;
	public static final String SP_KEY_SCREEN_HEIGHT = "screenHeight";
	private int screenHeight;
	public static final String SP_KEY_STATUS_BAR_HEIGHT = "statusBarHeight";   //状态栏(头部title的高度)
	private int statusBarHeight;
	
	public int getScreenWidth(Context context){
		// Same zero check as get5dip; reInit replaces every cached metric with its stored value,
		// or 0.
		if(screenWidth == 0)
			reInit(context);
		return screenWidth;
	}
	public void setScreenWidth(Context context, int defaultWidth){
		SharedPreferences sp = getSP(context);
		screenWidth = sp.getInt(SP_KEY_SCREEN_WIDTH, defaultWidth);
	}
	
	public int getScreenHeight(Context context){
		if(screenHeight == 0)
			reInit(context);
		return screenHeight;
	}
	public void setScreenHeight(Context context, int defaultHeight){
		SharedPreferences sp = getSP(context);
		screenHeight = sp.getInt(SP_KEY_SCREEN_HEIGHT, defaultHeight);
	}
	
	public float getScreenDensity(Context context){
		if(screenDensity == 0)
			reInit(context);
		return screenDensity;
	}
	public void setScreenDensity(Context context, float defaultDensity){
		SharedPreferences sp = getSP(context);
		screenDensity = sp.getFloat(SP_KEY_SCREEN_DENSITY, defaultDensity);
	}
	
	public int getScreenDensityDPI(Context context){
		if(screenDensityDPI == 0)
			reInit(context);
		return screenDensityDPI;
	}
	public void setScreenDensityDPI(Context context, int defaultDensityDpi){
		SharedPreferences sp = getSP(context);
		screenDensityDPI = sp.getInt(SP_KEY_SCREEN_DENSITY_DPI, defaultDensityDpi);
	}
	
	public int getStatusBarHeight(Context context){
		if(statusBarHeight == 0)
			reInit(context);
		return statusBarHeight;
	}
	public void setStatusBarHeight(Context context, int defaultHeight){
		SharedPreferences sp = getSP(context);
		statusBarHeight = sp.getInt(SP_KEY_STATUS_BAR_HEIGHT, defaultHeight);
	}
	
	//字号大小（PutTextSize 所存），未设置时为中号
	public int getListTitleTextSize(){
		// Defaults apply when no value is stored, or when sp has not been opened, since these
		// getters take no Context.
		return sp == null ? 18 : sp.getInt(SP_KEY_LIST_TITLE_TEXT_SIZE, 18);
	}
	public int getListSummaryTextSize(){
		return sp == null ? 15 : sp.getInt(SP_KEY_LIST_SUMMARY_TEXT_SIZE, 15);
	}
	public int getThreadHeadTitleTextSize(){
		return sp == null ? 22 : sp.getInt(SP_KEY_THREAD_HEAD_TITLE_TEXT_SIZE, 22);
	}
	public int getThreadContentSize(){
		return sp == null ? 19 : sp.getInt(SP_KEY_THREAD_CONTENT_TEXT_SIZE, 19);
	}
	
	//3G/2G环境下是否加载图片
	public static final String SP_KEY_2G3G_LOAD_IMG = "2G3GLoadImage";
	public void put2G3GLoadImage(Context context,boolean is2G3GLoadImage)
	{
		SharedPreferences sp = getSP(context);
		Editor editor = sp.edit();
		editor.putBoolean(SP_KEY_2G3G_LOAD_IMG, is2G3GLoadImage);
		editor.commit();
	}
	public boolean is2G3GLoadImage(Context context)
	{
		// Defaults to true, so images load on 2G/3G unless this was turned off.
		return getSP(context).getBoolean(SP_KEY_2G3G_LOAD_IMG, true);
	}
	
	

	/*----------------------------------------------------------------------------------------*/
	//配置文件
	public String get(Context mContext,String key)
	{
		Properties props = get(mContext);
		// Loads the whole config file on each call; returns null when the key is absent.
		return (props != null) ? props.getProperty(key) : null;
	}

	public Properties get(Context mContext)
	{
		Properties props = new Properties();
		FileInputStream fis = null;
		try
		{
			// The file is named config, inside the app's private config directory, the same
			// location setProps writes.
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			fis = new FileInputStream(dirConf.getPath() + File.separator
					+ APP_CONFIG);
			props.load(fis);
		}
		catch (Exception e)
		{
			
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch (Exception e)
			{}
		}
		return props;
	}

	public void set(Context mContext,String key, String value)
	{
		// Rewrites the whole file: it loads all properties, changes the one key and stores them
		// all again.
		Properties props = get(mContext);
		props.setProperty(key, value);
		setProps(mContext,props);
	}

	private void setProps(Context mContext,Properties p)
	{
		FileOutputStream fos = null;
		try
		{
			File dirConf = mContext.getDir(APP_CONFIG, Context.MODE_PRIVATE);
			File conf = new File(dirConf, APP_CONFIG);
			fos = new FileOutputStream(conf);
			// store writes every entry, replacing the file's previous content.
			p.store(fos, null);
			fos.flush();
		}
		catch (Exception e)
		{
			// Failures are only printed; the caller is not told the write was lost.
			e.printStackTrace();
		}
		finally
		{
			try { fos.close(); }
			catch (Exception e) { }
		}
	}
	
	/*----------------------------------------------------------------------------------------*/
	
	private static final class ControllerHolder
	{
		private static final AppController INSTANCE = new AppController();
	}
}
