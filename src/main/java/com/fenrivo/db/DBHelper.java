/*
 * Stores the forum app's local data in one SQLite file: it creates and migrates the tables, and
 * provides a read or write method for each kind of cached data, draft and account record. Every
 * public method opens the database through getWritableDatabase and builds its where clause by
 * joining strings, with text values passed through quote. Readers map cursor columns by position,
 * so the column order in each CREATE statement must match the indexes its reader uses. During an
 * upgrade, the sub=1 forum rows are read into subForumsList before the tables are dropped and are
 * inserted back after the tables are rebuilt. insertThread calls manageThreadsCache before caching
 * a new thread, which keeps threadsCache below its row limit.
 */
package com.fenrivo.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ParseException;
import android.util.Log;

import com.fenrivo.app.R;
import com.fenrivo.bean.ForumData;
import com.fenrivo.bean.ImgData;
import com.fenrivo.bean.PmData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.bean.UserInfoData;
import com.fenrivo.bean.WeiboData;
import com.fenrivo.common.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * One helper instance serves all callers, and each method below opens the database on its own. Any
 * method that returns a List returns null when no row matches, except getHotForums and
 * getExpression, which return an empty list.
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Kept only so that insertSubForums can reach SharedPreferences after an upgrade.
	 */
	private Context mContext;
	/**
	 * SQLiteOpenHelper compares this value with the version stored in the file, and runs onUpgrade
	 * when the stored version is lower. getForumData also reads it to decide which columns to map.
	 */
	private static int DATABASE_VERSION = 8;
	/**
	 * Used only during an upgrade: getSubForums(db, oldVersion) fills it before the forums table
	 * is dropped, and insertSubForums writes it back. It stays null when the old version is below
	 * 5 or when no sub=1 rows existed.
	 */
	private List<Object> subForumsList;

	/**
	 * A null cursor factory gives the platform's default cursors. databaseName selects the file,
	 * so two helpers with different names keep separate data.
	 */
	public DBHelper(Context context, String databaseName) {
		super(context, databaseName, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * The synchronized keyword makes threads that share this instance open the database one at a
	 * time. Every data method in the class comes through here.
	 */
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	// 转义字符串值，用于拼接SQL条件
	private static String quote(String value) {
		// sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so
		// O'Brien becomes 'O''Brien'. String.valueOf turns a null argument into the text "null",
		// so a null uid matches the literal 'null' and not SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * A null where clause deletes every row, so these seven cache tables are emptied completely.
	 * Accounts, forums, drafts, page counts, history, expressions and weibo tokens are left
	 * untouched.
	 */
	public void cleanUpDataCache() {
		deleteData("forumThreadListCache", null, null);
		deleteData("hotForums", null, null);
		deleteData("threadsCache", null, null);
		deleteData("replysCache", null, null);
		deleteData("myThreadListCache", null, null);
		deleteData("myFavoritesListCache", null, null);
		deleteData("myPmListCache", null, null);
	}

	/**
	 * 创建表
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLiteOpenHelper calls this only when the file has no schema yet. Every statement uses
		// "if not exists", so running it against an existing table does nothing.
		String sql = null;
		// 用户信息表
		createAccount(db);

		// 频道贴子总页数表
		createForumPages(db);

		// 消息提醒、我的贴子、我的收藏贴子总页数表
		createPages(db);

		// 频道表
		createForums(db);

		// 创建频道访问历史表
		createForumsHistory(db);

		// 频道帖子列表缓存表
		createForumThreadsCache(db);

		// 热门频道表
		sql = "CREATE TABLE if not exists hotForums (_id INTEGER PRIMARY KEY autoincrement, forumid INTEGER, "
				+ "title TEXT, custom INTEGER, url TEXT, _order INTEGER)";
		// hotForums has no create helper and onUpgrade does not touch it, so after an upgrade it
		// keeps both its old structure and its rows.
		db.execSQL(sql);

		// 写贴草稿表
		createWriteThreads(db);

		// 浏览缓存历史帖子表
		createThreadsCache(db);

		// 帖子楼层缓存表
		createReplysCache(db);

		// 我的帖子传入表
		sql = "CREATE TABLE if not exists myThreadListCache (_id INTEGER PRIMARY KEY autoincrement, "
				+ "threadid INTEGER, title TEXT, hits INTEGER, replies INTEGER, "
				+ "time TEXT, uid TEXT)";
		// Like hotForums, this table and myFavoritesListCache are created only here and are kept
		// as they are across upgrades. Reads use column indexes 1 to 5 in the order threadid,
		// title, hits, replies, time.
		db.execSQL(sql);

		// 我的收藏传入表
		sql = "CREATE TABLE if not exists myFavoritesListCache (_id INTEGER PRIMARY KEY autoincrement, "
				+ "threadid INTEGER, title TEXT, hits INTEGER, replies INTEGER, "
				+ "time TEXT, uid TEXT, author TEXT)";
		// author is at index 7, after uid at index 6, which is why getMyFavorites skips index 6.
		db.execSQL(sql);

		// 消息提醒传入表
		createPmListCache(db);

		// 表情表
		sql = "CREATE TABLE if not exists expression (_id INTEGER PRIMARY KEY autoincrement, "
				+ "code TEXT, res INTEGER, type INTEGER)";
		// The table starts empty. Its rows come only from insertExp().
		db.execSQL(sql);

		// 微博同步信息表
		createWeibo(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The saved forums must be read before forums is dropped, so getSubForums runs first.
		// Everything is done on the db handed in, because SQLiteOpenHelper throws if
		// getWritableDatabase is called again while it is still opening.
		String sql = null;

		// 重建表前先取出已有的子版块
		subForumsList = getSubForums(db, oldVersion);

		// The dropped tables lose all their rows. forumsHistory, forumPages, pages, writeThreads
		// and weibo are not dropped, so their create calls below do nothing when those tables
		// exist, and a column added to their CREATE text does not reach an installed database.
		sql = "DROP TABLE IF EXISTS threadsCache";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS replysCache";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS forumThreadListCache";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS account";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS hotThreadListCache";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS myPmListCache";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS forums";
		db.execSQL(sql);
		sql = "DROP TABLE IF EXISTS forumIcon";
		db.execSQL(sql);

		// These calls rebuild the dropped tables with the current column layout, and they also
		// create any of the other tables that did not exist before the upgrade.
		createAccount(db);
		createForums(db);
		createForumThreadsCache(db);
		createForumsHistory(db);
		createForumPages(db);
		createPages(db);
		createThreadsCache(db);
		createReplysCache(db);
		createWriteThreads(db);
		createPmListCache(db);
		createWeibo(db);

		// insert saved sub forums
		insertSubForums(db);
	}

	private void createForumThreadsCache(SQLiteDatabase db) {
		String sql;
		// The readers depend on these positions: threadid 1, forumid 2, title 3, hits 4, replies
		// 5, type 6, url 7, _order 8, recommend 9, author 10, authoruid 11, time 12.
		sql = "CREATE TABLE if not exists forumThreadListCache (_id INTEGER PRIMARY KEY autoincrement, "
				+ "threadid INTEGER, forumid INTEGER, title TEXT, hits INTEGER, replies INTEGER, "
				+ "type INTEGER, url TEXT, _order INTEGER, recommend INTEGER, author TEXT, authoruid TEXT, time TEXT)";
		db.execSQL(sql);
	}

	private void createForums(SQLiteDatabase db) {
		String sql;
		// getForumData reads sub at index 6, resid at 7 and subresid at 8. sub selects the
		// listing: getSubForums uses 1 and getForums() uses 2.
		sql = "CREATE TABLE if not exists forums (_id INTEGER PRIMARY KEY autoincrement, "
				+ "forumid INTEGER, title TEXT, parentid INTEGER, url TEXT, _order INTEGER, sub INTEGER, resid INTEGER, subresid INTEGER)";
		db.execSQL(sql);
	}

	private void createForumsHistory(SQLiteDatabase db) {
		String sql;
		// No method in this class reads or writes forumsHistory. It is only created here.
		sql = "CREATE TABLE if not exists forumsHistory (_id INTEGER PRIMARY KEY autoincrement, "
				+ "forumid INTEGER, date INTEGER)";
		db.execSQL(sql);
	}

	private void createAccount(SQLiteDatabase db) {
		String sql;
		// The 17 columns map one to one onto indexes 1 to 16 in getUserInfofromRs. logindate is
		// TEXT, so getUsers sorts it as text, not as a number.
		sql = "CREATE TABLE if not exists account (_id INTEGER PRIMARY KEY autoincrement, "
				+ "uid TEXT, username TEXT, email TEXT, password TEXT, issave TEXT, autologin TEXT, "
				+ "nickname TEXT, avatar TEXT, mi INTEGER, flowers INTEGER, postcount INTEGER, "
				+ "grouptitle TEXT, mythreadcount INTEGER, favoritecount INTEGER, logindate TEXT, logintype INTEGER)";
		db.execSQL(sql);
	}

	private void createForumPages(SQLiteDatabase db) {
		String sql;
		// Holds one page total per forumid. updateOrInsertForumPages keeps a single row per forum
		// by trying an update before it inserts.
		sql = "CREATE TABLE if not exists forumPages (_id INTEGER PRIMARY KEY autoincrement, "
				+ "forumid INTEGER, pages INTEGER)";
		db.execSQL(sql);
	}

	private void createPages(SQLiteDatabase db) {
		String sql;
		// Holds one row per uid with a column per list. getMyPages and updateOrInsertMyPages pick
		// the column by the field name the caller passes.
		sql = "CREATE TABLE if not exists pages "
				+ "(_id INTEGER PRIMARY KEY autoincrement, uid TEXT, mythreadpage INTEGER, "
				+ "myfavoritespage INTEGER, pmpage INTEGER, remindpage INTEGER)";
		db.execSQL(sql);
	}

	private void createWriteThreads(SQLiteDatabase db) {
		String sql;
		// getWriteThreadDataItem reads indexes 0 to 18 in this order. type tells the row kinds
		// apart (7, 8 and 9 are queried), and action narrows the type 7 and type 8 lookups.
		sql = "CREATE TABLE if not exists writeThreads (_id INTEGER PRIMARY KEY autoincrement, uid TEXT, "
				+ "username TEXT, nickname TEXT, email TEXT, "
				+ "threadid INTEGER, pid INTEGER, forumid INTEGER, title TEXT,  content TEXT, "
				+ "images TEXT, oldimages TEXT, weibosina INTEGER, weibot INTEGER, type INTEGER, "
				+ "action INTEGER, time TEXT, quoteStr TEXT, imagesCode TEXT)";
		db.execSQL(sql);
	}

	private void createThreadsCache(SQLiteDatabase db) {
		String sql;
		// updatetime at index 13 is used only for ordering in manageThreadsCache and getThread
		// skips it. favoritesuid at 15 is what updateThreadAddFav sets.
		sql = "CREATE TABLE if not exists threadsCache "
				+ "(_id INTEGER PRIMARY KEY autoincrement, threadid INTEGER, username TEXT, "
				+ "author TEXT, title TEXT, forumid INTEGER, hits INTEGER, replies INTEGER, "
				+ "time TEXT, content TEXT, images TEXT, phonepost TEXT, "
				+ "pages INTEGER, updatetime INTEGER, authoruid TEXT, favoritesuid TEXT, pid INTEGER, "
				+ "url TEXT, client INTEGER)";
		db.execSQL(sql);
	}

	private void createReplysCache(SQLiteDatabase db) {
		String sql;
		// getReplys reads images at index 6 and skips phonepost at index 7. insertReplys writes
		// neither of them.
		sql = "CREATE TABLE if not exists replysCache (_id INTEGER PRIMARY KEY autoincrement, "
				+ "threadid INTEGER, author TEXT, time TEXT, content TEXT, "
				+ "floor INTEGER, images TEXT, phonepost TEXT, authoruid TEXT, client INTEGER)";
		db.execSQL(sql);
	}

	private void createPmListCache(SQLiteDatabase db) {
		String sql;
		// type 1 rows come from insertNewRemind and type 2 rows from updateOrInsertPms. uid at
		// index 8 is the owning account, and getPmData skips it.
		sql = "CREATE TABLE if not exists myPmListCache (_id INTEGER PRIMARY KEY autoincrement, "
				+ "pmid INTEGER, title TEXT, content TEXT, time TEXT, "
				+ "comefrom TEXT, status INTEGER, type INTEGER, uid TEXT, "
				+ "comefromUid TEXT, avatar TEXT, count INTEGER, newcount INTEGER, newpmids TEXT)";
		db.execSQL(sql);
	}

	private void createWeibo(SQLiteDatabase db) {
		String sql;
		// The uid at index 1 is followed by nine token fields at indexes 2 to 10. getWeiboInfo
		// reads them in exactly this order.
		sql = "CREATE TABLE if not exists weibo (_id INTEGER PRIMARY KEY autoincrement, "
				+ "uid TEXT, " + "accesstoken_weibo TEXT, "
				+ "expiresin_weibo TEXT, " + "accesstoken_t TEXT, "
				+ "expiresin_t TEXT, " + "openid_t TEXT, " + "openkey_t TEXT, "
				+ "accesstoken_qq TEXT, " + "openid_qq TEXT, "
				+ "expiresin_qq TEXT)";
		db.execSQL(sql);
	}

	/**
	 * 帖子浏览历史缓存管理 记录达到200条时按updateTime删除最早的30%
	 */
	public void manageThreadsCache() {
		// delCount is floor(200 × 0.3) = 60, so a full cache of 200 rows drops to 140.
		final int limit = 200; // 200条
		final double pro = 0.3; // 30%
		final int delCount = (int) Math.floor(limit * pro);
		final String orderBy = "updatetime";
		final SQLiteDatabase db = getWritableDatabase();
		Cursor rs = null;
		try {
			// Sorting by updatetime in ascending order puts the oldest cached threads first, so
			// the loop below removes the 60 oldest.
			rs = db.query("threadsCache", null, null, null, null, null, orderBy);
			if (rs != null && rs.moveToFirst()) {
				// Trimming happens only at 200 or more rows: 199 rows trigger nothing. With 250
				// rows, the first 60 by updatetime are still the only ones removed, which leaves
				// 190.
				if (rs.getCount() >= limit) {
					for (int i = 0; i < delCount; i++) {
						// Column 1 of threadsCache is threadid. Deleting by threadid also clears
						// that thread's replies from replysCache.
						final int threadId = rs.getInt(1);
						String where = "threadid=" + threadId;
						deleteData("threadsCache", where, null);
						deleteData("replysCache", where, null);
						rs.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public WeiboData getWeiboInfo(String uid) {
		WeiboData wd = null;
		// Only the first matching row is used. If no row exists for the uid, null is returned.
		String where = "uid=" + quote(uid);
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("weibo", null, where, null, null, null, null);
		if (rs.moveToFirst()) {
			wd = new WeiboData();
			wd.setAccessToken_weibo(rs.getString(2));
			wd.setExpiresIn_weibo(rs.getString(3));
			wd.setAccessToken_t(rs.getString(4));
			wd.setExpiresIn_t(rs.getString(5));
			wd.setOpenId_t(rs.getString(6));
			wd.setOpenKey_t(rs.getString(7));
			wd.setAccessToken_qq(rs.getString(8));
			wd.setOpenId_qq(rs.getString(9));
			wd.setExpiresIn_qq(rs.getString(10));
		}
		rs.close();
		return wd;
	}

	public String getPhonePost(int threadId) {
		// The result is null both when the thread is not cached and when its phonepost column is
		// empty.
		String phonePost = null;
		SQLiteDatabase db = getWritableDatabase();
		final String where = "threadid=" + threadId;
		final String[] columns = {"phonepost"};
		Cursor rs = db.query("threadsCache", columns, where, null, null, null,
				null);
		if (rs.moveToFirst()) {
			phonePost = rs.getString(0);
		}
		rs.close();
		return phonePost;
	}

	/**
	 * 通过uid、action类型，获取草稿
	 * 
	 * @param uid
	 * @param action
	 * @return
	 */
	public ThreadData getWriteThreadCache(String uid, int action) {
		ThreadData wtd = null;
		SQLiteDatabase db = getWritableDatabase();
		// type 7 rows filtered by uid and action. If several match, the first row the query
		// returns wins.
		String where = "uid=" + quote(uid) + " and action=" + action
				+ " and type=7"; // 草稿
		Cursor rs = db.query("writeThreads", null, where, null, null, null,
				null);

		List<ThreadData> list = getWriteThreadData(rs);
		if (list != null && !list.isEmpty()) {
			wtd = list.get(0);
		}

		rs.close();
		return wtd;
	}

	/**
	 * 通过uid、action类型获取发帖草稿
	 * 
	 * @param uid
	 * @param action
	 * @return
	 */
	public ThreadData getWriteThreadDraft(String uid, int action) {
		ThreadData wtd = null;
		SQLiteDatabase db = getWritableDatabase();
		// Same lookup as getWriteThreadCache, but for type 8 rows.
		String where = "uid=" + quote(uid) + " and action=" + action
				+ " and type=8"; // 发帖草稿
		Cursor rs = db.query("writeThreads", null, where, null, null, null,
				null);

		List<ThreadData> list = getWriteThreadData(rs);
		if (list != null && !list.isEmpty()) {
			wtd = list.get(0);
		}

		rs.close();
		return wtd;
	}

	/**
	 * 通过_id获取草稿
	 * 
	 * @param wid
	 * @return
	 */
	public ThreadData getWriteThread(int wid) {
		ThreadData wtd = null;
		SQLiteDatabase db = getWritableDatabase();
		// Looks up by the autoincrement _id, so at most one row can match. Returns null when none
		// does.
		String where = "_id=" + wid;
		Cursor rs = db.query("writeThreads", null, where, null, null, null,
				null);
		if (rs.moveToFirst()) {
			wtd = getWriteThreadDataItem(rs);
		}
		rs.close();
		return wtd;
	}

	/**
	 * 获取发送完成的贴子
	 * 
	 * @return
	 */
	public List<ThreadData> getWriteThreadDone() {
		SQLiteDatabase db = getWritableDatabase();
		// Returns every type 9 row for all accounts, newest _id first, or null when there are
		// none.
		String where = "type=9";
		String orderBy = "_id desc";
		Cursor rs = db.query("writeThreads", null, where, null, null, null,
				orderBy);
		List<ThreadData> list = getWriteThreadData(rs);
		rs.close();
		return list;
	}

	private List<ThreadData> getWriteThreadData(Cursor rs) {
		List<ThreadData> list = null;
		// Returns null, not an empty list, when the cursor has no rows. Otherwise it keeps the
		// cursor's order and advances the cursor once per row.
		if (rs.moveToFirst()) {
			list = new ArrayList<ThreadData>();
			for (int i = 0; i < rs.getCount(); i++) {
				list.add(getWriteThreadDataItem(rs));
				rs.moveToNext();
			}
		}
		return list;
	}

	private ThreadData getWriteThreadDataItem(Cursor rs) {
		// The uid at index 1 goes to authorUid and the nickname at index 3 goes to author, so
		// callers read these fields under those names.
		ThreadData wtd = new ThreadData();
		wtd.setId(rs.getInt(0));
		wtd.setAuthorUid(rs.getString(1));
		wtd.setUsername(rs.getString(2));
		wtd.setAuthor(rs.getString(3));
		wtd.setEmail(rs.getString(4));
		wtd.setThreadId(rs.getInt(5));
		wtd.setPid(rs.getInt(6));
		wtd.setForumId(rs.getInt(7));
		wtd.setTitle(rs.getString(8));
		wtd.setContent(rs.getString(9));
		wtd.setImages(rs.getString(10));
		wtd.setOldImages(rs.getString(11));
		wtd.setTongbuWeiboSina(rs.getInt(12));
		wtd.setTongbuWeiboT(rs.getInt(13));
		wtd.setType(rs.getInt(14));
		wtd.setAction(rs.getInt(15));
		wtd.setTime(rs.getString(16));
		wtd.setQuoteStr(rs.getString(17));
		wtd.setImageCode(rs.getString(18));
		return wtd;
	}

	/**
	 * Get top-level forums of the given sub type
	 * 
	 * @param subType
	 * @return
	 */
	public List<Object> getSubForums(int subType) {
		List<Object> list = null;
		// Only top-level forums (parentid=0) of the given sub value. Each element is a ForumData,
		// typed as Object.
		String where = "sub=" + subType + " and parentid=0";
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("forums", null, where, null, null, null, null);
		if (rs.moveToFirst()) {
			list = new ArrayList<Object>();
			for (int i = 0; i < rs.getCount(); i++) {
				ForumData data = getForumData(rs);
				list.add(data);
				rs.moveToNext();
			}
		}
		rs.close();
		return list;
	}

	private List<Object> getSubForums(SQLiteDatabase db, int oldVersion) {
		List<Object> list = null;
		// For versions below 5, nothing is read and null is returned, so no sub forums are
		// restored.
		if (oldVersion >= 5) {
			String where = "sub=1";
			// With sub fixed at 1, the order is simply _order descending.
			String orderBy = "sub,_order desc";
			Cursor rs = db.query("forums", null, where, null, null, null,
					orderBy);
			if (rs.moveToFirst()) {
				list = new ArrayList<Object>();
				for (int i = 0; i < rs.getCount(); i++) {
					ForumData data = new ForumData();
					data.setForumId(rs.getInt(1));
					data.setTitle(rs.getString(2));
					data.setParentId(rs.getInt(3));
					data.setUrl(rs.getString(4));
					data.setSubType(rs.getInt(6));
					// The icon columns are read only when the old version is above 5. At exactly 5
					// the icon ids keep their ForumData defaults.
					if (oldVersion > 5) {
						data.setIconResid(rs.getInt(7));
						data.setIconSubResid(rs.getInt(8));
					}
					list.add(data);
					rs.moveToNext();
				}
			}
			rs.close();
		}
		return list;
	}

	/**
	 * Get sub forums (sub=1)
	 * 
	 * @return
	 */
	public List<Object> getSubForums() {
		List<Object> list = null;
		// Unlike getSubForums(int), this returns sub=1 rows at every level, including children.
		String where = "sub=1";
		String orderBy = "sub,_order desc";
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("forums", null, where, null, null, null, orderBy);
		if (rs.moveToFirst()) {
			list = new ArrayList<Object>();
			for (int i = 0; i < rs.getCount(); i++) {
				ForumData data = getForumData(rs);
				list.add(data);
				rs.moveToNext();
			}
		}
		rs.close();
		return list;
	}

	private void insertSubForums(SQLiteDatabase db) {
		// This step is skipped when nothing was saved, so the forumsLoad flag is set only when at
		// least one forum row was written back.
		if (subForumsList != null && subForumsList.size() > 0) {
			for (Object obj : subForumsList) {
				ForumData forum = (ForumData) obj;
				ContentValues cv = new ContentValues();
				cv.put("forumid", forum.getForumId());
				cv.put("title", forum.getTitle());
				cv.put("parentid", forum.getParentId());
				cv.put("url", forum.getUrl());
				cv
						.put("_order", Util.string2Integer(forum.getOrder()));
				// The rows came from a sub=1 query, so sub is written back as a constant 1.
				cv.put("sub", 1);
				cv.put("resid", forum.getIconResid());
				cv.put("subresid", forum.getIconSubResid());
				db.insert("forums", null, cv);
			}

			// 标记子版块已载入
			SharedPreferences sp = mContext.getSharedPreferences("userInfo_91town", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
	        editor.putBoolean("forumsLoad", true);
	        editor.commit();
		}
	}

	/**
	 * 获取帖子图片缓存
	 * 
	 * @param uid
	 * @return
	 */
	public String getWriteThreadImagesCache(String uid) {
		String images = null;
		SQLiteDatabase db = getWritableDatabase();
		final String[] columns = {"images"};
		// Looks only at uid and type 7, not at action, so any type 7 draft of the user can supply
		// the images.
		final String where = "uid=" + quote(uid) + " and type =7";
		Cursor rs = db.query("writeThreads", columns, where, null, null, null,
				null);
		if (rs.moveToFirst()) {
			images = rs.getString(0);
		}
		rs.close();
		return images;
	}

	/**
	 * 获取草稿所在板块
	 * 
	 * @param uid
	 * @return
	 */
	public int getWriteThreadForumCache(String uid) {
		// Returns 0 when the user has no type 7 draft or when the stored forumid is 0.
		int forumid = 0;
		SQLiteDatabase db = getWritableDatabase();
		final String[] columns = {"forumid"};
		final String where = "uid=" + quote(uid) + " and type =7";
		Cursor rs = db.query("writeThreads", columns, where, null, null, null,
				null);
		if (rs.moveToFirst()) {
			forumid = rs.getInt(0);
		}
		rs.close();
		return forumid;
	}

	/**
	 * 通过_id获取草稿图片数据
	 * 
	 * @param id
	 * @return
	 */
	public String getWriteThreadImages(int id) {
		String images = null;
		// Returns the images of a single draft by _id, or null.
		SQLiteDatabase db = getWritableDatabase();
		final String[] columns = {"images"};
		final String where = "_id=" + id;
		Cursor rs = db.query("writeThreads", columns, where, null, null, null,
				null);
		if (rs.moveToFirst()) {
			images = rs.getString(0);
		}
		rs.close();
		return images;
	}

	/**
	 * 获取用缓存的帖子数据
	 * 
	 * @param threadId
	 * @return
	 */
	public ThreadData getThread(int threadId) {
		// Returns null when the thread is not cached. Index 13 (updatetime) is skipped.
		ThreadData td;
		SQLiteDatabase db = getWritableDatabase();
		String where = "threadid=" + threadId;
		Cursor rs = db.query("threadsCache", null, where, null, null, null,
				null);
		if (rs.moveToFirst()) {
			td = new ThreadData();
			td.setThreadId(rs.getInt(1));
			td.setUsername(rs.getString(2)); // 通过论坛手机发帖用户名
			td.setAuthor(rs.getString(3));
			td.setTitle(rs.getString(4));
			td.setForumId(rs.getInt(5));
			td.setHits(rs.getInt(6));
			td.setReplies(rs.getInt(7));
			td.setTime(rs.getString(8));
			td.setContent(rs.getString(9));
			td.setImages(rs.getString(10));
			// The phonepost column ends up in phonePostUid.
			td.setPhonePostUid(rs.getString(11));
			td.setPages(rs.getInt(12));
			td.setAuthorUid(rs.getString(14));
			td.setFavoritesUid(rs.getString(15));
			td.setPid(rs.getInt(16));
			td.setUrl(rs.getString(17)); // 地址
			td.setClient(rs.getInt(18)); // 发帖本地利用客户端

		} else {
			td = null;
		}
		rs.close();
		return td;
	}

	/**
	 * 检测自动登录或登录用户数据是否已经存在
	 * 
	 * @return
	 */
	public UserInfoData getUserInfo(String uid) {
		// Returns the first account row for this uid, or null.
		UserInfoData userInfo = null;
		String where = "uid=" + quote(uid);
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("account", null, where, null, null, null, null);
		if (rs.moveToFirst()) {
			userInfo = getUserInfofromRs(rs);
		}
		// The cursor is closed only if it is still open. The other readers close it without this
		// check.
		if (!rs.isClosed()) {
			rs.close();
		}
		return userInfo;
	}

	/**
	 * 获取登录过的用户
	 * 
	 * @param is91town
	 *            是否只取论坛用户
	 * @return
	 */
	public List<UserInfoData> getUsers(boolean is91town) {
		List<UserInfoData> users = null;
		String where = null;
		// Without the flag, every login type is included. With it, only logintype 1 rows are
		// returned.
		if (is91town)
			where = "logintype=1";
		String orderBy = "logindate desc";
		// The limit of "4" and the descending logindate order return at most the four most recent
		// logins, compared as text.
		String limit = "4"; // 最多4个用户
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("account", null, where, null, null, null, orderBy, limit);
		if (rs.moveToFirst()) {
			users = new ArrayList<UserInfoData>();
			for (int i = 0; i < rs.getCount(); i++) {
				UserInfoData userInfo = getUserInfofromRs(rs);
				users.add(userInfo);
				rs.moveToNext();
			}
		}
		if (!rs.isClosed()) {
			rs.close();
		}
		return users;
	}

	/**
	 * This mapping covers every column except _id, and any change to createAccount must keep these
	 * indexes in step.
	 */
	private UserInfoData getUserInfofromRs(Cursor rs) {
		UserInfoData userInfo = new UserInfoData();
		userInfo.setUid(rs.getString(1));
		userInfo.setUsername(rs.getString(2));
		userInfo.setEmail(rs.getString(3));
		userInfo.setPassword(rs.getString(4));
		userInfo.setSavePwd(rs.getString(5));
		userInfo.setAutoLogin(rs.getString(6));
		userInfo.setNickname(rs.getString(7));
		userInfo.setAvatar(rs.getString(8));
		userInfo.setMi(rs.getLong(9));
		userInfo.setFlowers(rs.getInt(10));
		userInfo.setPostCount(rs.getLong(11));
		userInfo.setGroup(rs.getString(12));
		userInfo.setMyThreadCount(rs.getLong(13));
		userInfo.setFavoriteCount(rs.getLong(14));
		userInfo.setLoginDate(rs.getString(15));
		userInfo.setLoginType(rs.getInt(16));
		return userInfo;
	}

	/**
	 * 取消息提醒、我的贴子、我的收藏贴子总页数
	 * 
	 * @return int
	 */
	public int getMyPages(String uid, String field) {
		int pages = 0;
		String where = "uid=" + quote(uid);
		// field is passed straight in as the column name, so it must be one of the columns of
		// pages. Returns 0 when the uid has no row.
		String[] columns = {field};
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("pages", columns, where, null, null, null, null);
		if (rs.moveToFirst()) {
			pages = rs.getInt(0);
		}
		rs.close();
		return pages;
	}

	/**
	 * 取缓存历史总数
	 * 
	 * @return long
	 */
	public long getHistoryCount() {
		// Counts by loading every row of threadsCache. An empty table gives 0.
		long count = 0;
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("threadsCache", null, null, null, null, null, null);
		if (rs.moveToFirst()) {
			count = rs.getCount();
		}
		rs.close();
		return count;
	}

	/**
	 * 根据forumid取该频道目录
	 * 
	 * @param forumId
	 * @return ForumData
	 */
	public ForumData getForumInfo(int forumId) {
		ForumData forum = null;
		// When several rows share the same forumid, the first one returned is used.
		String where = "forumid=" + forumId;
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("forums", null, where, null, null, null, null);
		if (rs.moveToFirst()) {
			forum = getForumData(rs);
		}
		rs.close();
		return forum;
	}

	/**
	 * 取所有论坛目录
	 * 
	 * @return List<ForumData>
	 */
	public List<ForumData> getForums() {
		List<ForumData> forums = null;
		// Returns all sub=2 rows, whatever their parentid.
		String where = "sub=2";
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("forums", null, where, null, null, null, null);
		if (rs.moveToFirst()) {
			forums = new ArrayList<ForumData>();
			for (int i = 0; i < rs.getCount(); i++) {
				ForumData forum = getForumData(rs);
				forums.add(forum);
				rs.moveToNext();
			}
		}
		rs.close();
		return forums;
	}

	/**
	 * 根据parentId获取子频道目录
	 * 
	 * @param parentId
	 * @return List<ForumData>
	 */
	public List<ForumData> getForums(int parentId) {
		List<ForumData> forums = null;
		// Children of one parent, with no sort order. Passing 0 returns every top-level forum,
		// whatever its sub value.
		String where = "parentid=" + parentId;
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("forums", null, where, null, null, null, null);
		if (rs.moveToFirst()) {
			forums = new ArrayList<ForumData>();
			for (int i = 0; i < rs.getCount(); i++) {
				ForumData forum = getForumData(rs);
				forums.add(forum);
				rs.moveToNext();
			}
		}
		rs.close();
		return forums;
	}

	private ForumData getForumData(Cursor rs) {
		ForumData data = new ForumData();
		data.setForumId(rs.getInt(1));
		data.setTitle(rs.getString(2));
		data.setParentId(rs.getInt(3));
		data.setUrl(rs.getString(4));
		// The check uses the helper's constant, not the schema of the row, so with the value 8
		// both branches always run and read indexes 6 to 8.
		if (DATABASE_VERSION >= 5) {
			data.setSubType(rs.getInt(6));
		}
		if (DATABASE_VERSION > 5) {
			data.setIconResid(rs.getInt(7));
			data.setIconSubResid(rs.getInt(8));
		}
		return data;
	}

	/**
	 * 根据uid、type取短讯数据
	 * 
	 * @param type
	 * @param count
	 * @param uid
	 * @return List<Object>
	 */
	public List<Object> getPms(int type, int count, String uid) {
		List<Object> pms = null;
		String where = "type=" + type + " and uid=" + quote(uid);
		SQLiteDatabase db = getWritableDatabase();
		// count is used as the SQL LIMIT. A count of 0 returns no rows and therefore null, and in
		// SQLite a negative limit means no limit at all.
		Cursor rs = db.query("myPmListCache", null, where, null, null, null, null, String.valueOf(count));
		if (rs.moveToFirst()) {
			pms = new ArrayList<Object>();
			for (int i = 0; i < rs.getCount(); i++) {
				pms.add(getPmData(rs));
				rs.moveToNext();
			}
		}
		rs.close();
		return pms;
	}

	private PmData getPmData(Cursor rs) {
		PmData pm;
		pm = new PmData();
		// uid at index 8 is skipped. setCache(true) marks the object as one read back from this
		// table.
		pm.setId(rs.getInt(1));
		pm.setTitle(rs.getString(2));
		pm.setContent(rs.getString(3));
		pm.setTime(rs.getString(4));
		pm.setComeFrom(rs.getString(5));
		pm.setStatus(rs.getInt(6));
		pm.setType(rs.getInt(7));
		pm.setComeFromId(rs.getString(9));
		pm.setAvatar(rs.getString(10));
		pm.setCount(rs.getInt(11));
		pm.setNewCount(rs.getInt(12));
		pm.setNewPmIds(rs.getString(13));
		pm.setCache(true);
		return pm;
	}

	/**
	 * 取提醒、短讯新短讯数字及提醒数据
	 * 
	 * @param comeFromUid
	 * @return
	 */
	public PmData getPmNewCount(String comeFromUid, String uid) {
		PmData data = null;
		// A conversation is identified by the pair (comefromUid, uid). Returns null when it is not
		// cached.
		String where = "comefromUid=" + quote(comeFromUid) + " and uid=" + quote(uid);
		String[] columns = {"newcount", "newpmids"};
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("myPmListCache", columns, where, null, null, null, null);
		if (rs.moveToFirst()) {
			data = new PmData();
			data.setNewCount(rs.getInt(0));
			data.setNewPmIds(rs.getString(1));
		}
		rs.close();
		return data;
	}

	/**
	 * 获取提醒缓存状态，无缓存时返回-1
	 * 
	 * @return
	 */
	public int getRemindReadState(int pmid, String uid) {
		int state = -1;
		// Only type 1 rows are checked. -1 means the pmid has no cached row for this user, and any
		// other value is the stored status.
		String where = "pmid=" + pmid + " and uid=" + quote(uid) + " and type=1";
		String[] columns = {"status"};
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("myPmListCache", columns, where, null, null, null, null);
		if (rs.moveToFirst()) {
			state = rs.getInt(0);
		}
		rs.close();
		return state;
	}

	/**
	 * 取短讯对像数据
	 * 
	 * @param comeFromUid
	 *            唯一id
	 * @return PmData
	 */
	public PmData getPmData(String comeFromUid, String uid) {
		PmData pm = null;
		// Builds a full PmData through the cursor overload of getPmData, using the same pair
		// lookup as getPmNewCount.
		String where = "comefromUid=" + quote(comeFromUid) + " and uid=" + quote(uid);
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("myPmListCache", null, where, null, null, null, null);
		if (rs.moveToFirst()) {
			pm = getPmData(rs);
		}
		rs.close();
		return pm;
	}

	/**
	 * 取我的贴子
	 * 
	 * @param count
	 *            取多少记录
	 * @param uid
	 *            用户id
	 * @return List<Object> 返回列表
	 */
	public List<Object> getMyThreads(int count, String uid) {
		List<Object> threads = null;
		// count is the row limit. The rows come back without an ORDER BY, so their order is
		// whatever SQLite returns.
		String where = "uid=" + quote(uid);
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("myThreadListCache", null, where, null, null, null,
				null, String.valueOf(count));
		if (rs.moveToFirst()) {
			threads = new ArrayList<Object>();
			for (int i = 0; i < rs.getCount(); i++) {
				ThreadData td = new ThreadData();
				td.setThreadId(rs.getInt(1));
				td.setTitle(rs.getString(2));
				td.setHits(rs.getInt(3));
				td.setReplies(rs.getInt(4));
				td.setTime(rs.getString(5));
				threads.add(td);
				rs.moveToNext();
			}
		}
		rs.close();
		return threads;
	}

	/**
	 * 取我的收藏
	 * 
	 * @param count
	 *            取多少记录
	 * @param uid
	 *            用户id
	 * @return ThreadData列表
	 */
	public List<Object> getMyFavorites(int count, String uid) {
		List<Object> threads = null;
		// Same as getMyThreads, plus author from index 7.
		String where = "uid=" + quote(uid);
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("myFavoritesListCache", null, where, null, null,
				null, null, String.valueOf(count));
		if (rs.moveToFirst()) {
			threads = new ArrayList<Object>();
			for (int i = 0; i < rs.getCount(); i++) {
				ThreadData td = new ThreadData();
				td.setThreadId(rs.getInt(1));
				td.setTitle(rs.getString(2));
				td.setHits(rs.getInt(3));
				td.setReplies(rs.getInt(4));
				td.setTime(rs.getString(5));
				td.setAuthor(rs.getString(7));
				threads.add(td);
				rs.moveToNext();
			}
		}
		rs.close();
		return threads;
	}

	/**
	 * 根据版块id获取帖子数据
	 * 
	 * @param forumId
	 *            版块id
	 * @param count
	 *            取多少记录
	 * @param threadType
	 *            列表类型
	 * @return ThreadData的对像列表
	 */
	public List<Object> getForumThreads(int forumId, int count, int threadType) {
		List<Object> threads = null;
		// A cached list is keyed by the pair of forum and list type, the same key insertThreads
		// deletes and rewrites.
		String where = "forumid=" + forumId + " AND type=" + threadType;
		SQLiteDatabase db = getWritableDatabase();
		// Rows come back in ascending _order, capped at count.
		Cursor rs = db.query("forumThreadListCache", null, where, null, null, null, "_order", String
				.valueOf(count));
		if (rs.moveToFirst()) {
			threads = new ArrayList<Object>();
			for (int i = 0; i < rs.getCount(); i++) {
				ThreadData td = new ThreadData();
				td.setThreadId(rs.getInt(1));
				td.setForumId(rs.getInt(2));
				td.setTitle(rs.getString(3));
				td.setHits(rs.getInt(4));
				td.setReplies(rs.getInt(5));
				td.setType(rs.getInt(6));
				td.setThreadUrl(rs.getString(7));
				td.setRecommend(rs.getInt(9));
				td.setAuthor(rs.getString(10));
				td.setAuthorUid(rs.getString(11));
				td.setTime(rs.getString(12));
				threads.add(td);
				rs.moveToNext();
			}
		}
		rs.close();
		return threads;
	}

	/**
	 * 取频道贴子总页数
	 * 
	 * @param id
	 *            forumid
	 * @return 总页数
	 */
	public int getForumPages(int id) {
		int pages = 0;
		// Returns 0 when the forum has no stored page total.
		String where = "forumid=" + id;
		String[] columns = {"pages"};
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("forumPages", columns, where, null, null, null,
				null);
		if (rs.moveToFirst()) {
			pages = rs.getInt(0);
		}
		rs.close();
		return pages;
	}

	/**
	 * 根据threadid和count取帖子楼层缓存数据
	 * 
	 * @param threadId
	 * @param count
	 *            数据条数
	 * @return List<Object>
	 */
	public List<Object> getReplys(int threadId, int count) {
		List<Object> rds = null;
		String where = "threadid=" + threadId;
		SQLiteDatabase db = getWritableDatabase();
		// There is no ORDER BY, so the order of replies is whatever SQLite returns. count caps the
		// number of rows.
		Cursor rs = db.query("replysCache", null, where, null, null, null, null,
				String.valueOf(count));
		if (rs.moveToFirst()) {
			rds = new ArrayList<Object>();
			for (int i = 0; i < rs.getCount(); i++) {
				ThreadData rd = new ThreadData();
				rd.setThreadId(rs.getInt(1));
				rd.setAuthor(rs.getString(2));
				rd.setTime(rs.getString(3));
				rd.setContent(rs.getString(4));
				rd.setFloor(rs.getInt(5));
				// insertReplys never writes images, so this is null for the rows it stores.
				rd.setImages(rs.getString(6));
				rd.setAuthorUid(rs.getString(8));
				rd.setClient(rs.getInt(9));
				rds.add(rd);
				rs.moveToNext();
			}
		}
		rs.close();
		return rds;
	}

	/**
	 * 取首页热门频道
	 * 
	 * @return List<ForumData>
	 */
	public List<ForumData> getHotForums() {
		// The list is built before the query, so an empty table gives an empty list and not null.
		List<ForumData> forumArr = new ArrayList<ForumData>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("hotForums", null, null, null, null, null,
				"_order, custom DESC", "3");
		if (rs.moveToFirst()) {
			for (int i = 0; i < rs.getCount(); i++) {
				ForumData forum = new ForumData();
				forum.setForumId(rs.getInt(1));
				forum.setTitle(rs.getString(2));
				forum.setUrl(rs.getString(4));
				forumArr.add(forum);
				rs.moveToNext();
			}
		}
		rs.close();
		return forumArr;
	}

	/**
	 * 取表情定义数据
	 * 
	 * @param expType
	 * @return List<ImgData>
	 */
	public List<ImgData> getExpression(int expType) {
		List<ImgData> expArr = new ArrayList<ImgData>();
		String where = null;
		// An expType of 0 or less leaves the filter off and returns both type 1 and type 2 rows.
		if (expType > 0) {
			where = "type=" + expType;
		}
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("expression", null, where, null, null, null, null);
		if (rs.moveToFirst()) {
			for (int i = 0; i < rs.getCount(); i++) {
				ImgData exp = new ImgData();
				exp.setCode(rs.getString(1));
				exp.setRes(rs.getInt(2));
				exp.setType(rs.getInt(3));
				expArr.add(exp);
				rs.moveToNext();
			}
		}
		rs.close();
		return expArr;
	}

	/**
	 * 根据forumId获取频道名称
	 * 
	 * @param forumId
	 * @return
	 */
	public String getForumTitle(int forumId) {
		String title = null;
		String[] columns = {"title"};
		// The forumid is bound through a ? placeholder, the one query here that does not join the
		// value into the SQL string.
		String selection = "forumid=?";
		String[] selectionArgs = {String.valueOf(forumId)};
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("forums", columns, selection, selectionArgs, null,
				null, null);
		if (rs.moveToFirst()) {
			title = rs.getString(0);
		}
		rs.close();
		return title;
	}

	public int getForumParentId(int forumId) {
		// 0 is returned both for an unknown forum and for a top-level one, since top-level rows
		// have parentid=0.
		int id = 0;
		String[] columns = {"parentid"};
		String where = "forumid=" + forumId;
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("forums", columns, where, null, null,
				null, null);
		if (rs.moveToFirst()) {
			id = rs.getInt(0);
		}
		rs.close();
		return id;
	}

	public int getForumFirstChildId(int forumId) {
		int id = 0;
		String[] columns = {"forumid"};
		String where = "parentid=" + forumId;
		SQLiteDatabase db = getWritableDatabase();
		Cursor rs = db.query("forums", columns, where, null, null,
				null, null, "1");
		if (rs.moveToFirst()) {
			id = rs.getInt(0);
		}
		rs.close();
		return id;
	}

	/**
	 * 插入我的贴子记录
	 * 
	 * @param list
	 * @param uid
	 * @return 插入数
	 */
	public long insertMyThreads(List<Object> list, String uid) {
		long i = 0;
		String where = "uid=" + quote(uid);
		// The user's rows are replaced only when the new list is not empty, so an empty or null
		// list keeps the old cache and returns 0.
		if (list != null && list.size() > 0) {
			deleteData("myThreadListCache", where, null);
			for (Object obj : list) {
				ThreadData thread = (ThreadData) obj;
				ContentValues cv = new ContentValues();
				cv.put("threadid", thread.getThreadId());
				cv.put("title", thread.getTitle());
				cv.put("hits", thread.getHits());
				cv.put("replies", thread.getReplies());
				cv.put("time", thread.getTime());
				cv.put("uid", uid);
				// insert returns -1 on failure, so a result below 1 counts as failed. Failed rows
				// are only logged.
				if (insertData("myThreadListCache", cv) < 1) {
					Log.e("DBLog", "数据插入失败");
				} else {
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * 插入我的收藏记录
	 * 
	 * @param list
	 * @param uid
	 * @return 插入数
	 */
	public long insertMyFavorites(List<Object> list, String uid) {
		long i = 0;
		String where = "uid=" + quote(uid);
		// Same replace-all rule as insertMyThreads, for myFavoritesListCache.
		if (list != null && list.size() > 0) {
			deleteData("myFavoritesListCache", where, null);
			for (Object obj : list) {
				ThreadData thread = (ThreadData) obj;
				ContentValues cv = new ContentValues();
				cv.put("threadid", thread.getThreadId());
				cv.put("title", thread.getTitle());
				cv.put("hits", thread.getHits());
				cv.put("replies", thread.getReplies());
				cv.put("author", thread.getAuthor());
				cv.put("time", thread.getTime());
				cv.put("uid", uid);
				if (insertData("myFavoritesListCache", cv) < 1) {
					Log.e("DBLog", "数据插入失败");
				} else {
					i++;
				}
			}
		}
		return i;
	}

	/**
	 * 插入频道贴子
	 * 
	 * @param threads
	 *            列表
	 * @param forumId
	 * @param threadsType
	 *            帖子类型
	 */
	public long insertThreads(List<Object> threads, int forumId,
			int threadsType) {
		long i = 0;
		if (threads != null) {
			if (threads.size() > 0) {
				// Only the slice for this forum and list type is cleared before the new rows go
				// in.
				String where = "forumid=" + forumId + " AND type="
						+ threadsType;
				deleteData("forumThreadListCache", where, null);
				for (Object obj : threads) {
					ThreadData thread = (ThreadData) obj;
					ContentValues cv = new ContentValues();
					cv.put("threadid", thread.getThreadId());
					cv.put("forumid", forumId);
					cv.put("title", thread.getTitle());
					cv.put("url", thread.getThreadUrl());
					cv.put("type", threadsType);
					cv.put("_order", thread.getOrder());
					cv.put("recommend", thread.getRecommend());
					cv.put("author", thread.getAuthor());
					cv.put("authoruid", thread.getAuthorUid());
					cv.put("time", thread.getTime());
					cv.put("hits", thread.getHits());
					cv.put("replies", thread.getReplies());
					if (insertData("forumThreadListCache", cv) < 1) {
						Log.e("DBLog", "数据插入失败");
					} else {
						i++;
					}
				}
			}
		}
		return i;
	}

	/**
	 * 插入帖子楼层缓存
	 * 
	 * @param listData
	 * @return 插入楼层总数
	 */
	public long insertReplys(List<Object> listData, int threadId) {
		long i = 0;
		// threadId must be positive and the list must not be empty. Otherwise nothing is deleted
		// and 0 is returned.
		if (listData != null && !listData.isEmpty() && threadId > 0) {
			if (listData.size() > 0) {
				final String where = "threadid=" + threadId;
				deleteData("replysCache", where, null);
				// Inserts go straight through db.insert, not insertData.
				SQLiteDatabase db = getWritableDatabase();
				for (Object obj : listData) {
					ThreadData rd = (ThreadData) obj;
					ContentValues cv = new ContentValues();
					cv.put("threadid", threadId);
					cv.put("author", rd.getAuthor());
					cv.put("time", rd.getTime());
					cv.put("content", rd.getContent());
					cv.put("floor", rd.getFloor());
					cv.put("authoruid", rd.getAuthorUid());
					cv.put("client", rd.getClient());
					if (db.insert("replysCache", null, cv) < 1) {
						Log.e("DBLog", "数据插入失败");
					} else {
						i++;
					}
				}
			}
		}
		return i;
	}

	/**
	 * 插入新的提醒帖子
	 * 
	 * @param list
	 * @param uid
	 * @return 返回插入数
	 */
	public int insertNewRemind(List<Object> list, String uid) {
		final String tableName = "myPmListCache";
		if (list != null && !list.isEmpty()) {
			int i = 0;
			for (Object obj : list) {
				PmData pm = (PmData) obj;
				// Only items of type 0 are stored, and they are saved with type 1.
				if (pm.getType() == 0) {
					if (pm.getId() == 0) {
						// For a pmid of 0, every pmid=0 row whose time differs is deleted first,
						// with no uid filter, so only rows with the new time are left.
						final String where = "pmid=0 and time<>" + quote(pm.getTime());
						deleteData(tableName, where, null);
					}
					final String where = "pmid=" + pm.getId() + " and uid=" + quote(uid);
					// An item whose pmid already has a row for this user is skipped. Example: the
					// pmids 5, 5, 7 with nothing cached give two inserts and a return of 2.
					if (getCount(tableName, where) == 0) {
						ContentValues cv = new ContentValues();
						cv.put("pmid", pm.getId());
						cv.put("title", pm.getTitle());
						cv.put("time", pm.getTime());
						cv.put("content", pm.getContent());
						cv.put("status", pm.getStatus());
						cv.put("type", 1);
						cv.put("uid", uid);
						if (insertData(tableName, cv) < 1) {
							Log.e("DBLog", "提醒数据插入失败");
						} else {
							i++;
						}
					}
				}
			}
			// Only a log of the user's total type 1 rows. It does not change the return value.
			Log.i("DBLog", "count: " + getCount(tableName, "uid=" + quote(uid) + " and type=1"));
			return i;
		}
		return 0;
	}

	/**
	 * 插入或更新短讯数据
	 * 
	 * @param list
	 * @param uid
	 * @return 返回插入或更新数
	 */
	public int updateOrInsertPms(List<Object> list, String uid) {
		final String tableName = "myPmListCache";
		if (list != null && !list.isEmpty()) {
			int i = 0;
			for (Object obj : list) {
				PmData pm = (PmData) obj;
				// Only type 0 items are handled, and they are saved with type 2. newpmids is never
				// written here.
				if (pm.getType() == 0) {
					ContentValues cv = new ContentValues();
					cv.put("pmid", pm.getId());
					cv.put("title", pm.getTitle());
					cv.put("content", pm.getContent());
					cv.put("comefrom", pm.getComeFrom());
					cv.put("type", 2);
					cv.put("uid", uid);
					cv.put("comefromUid", pm.getComeFromId());
					cv.put("avatar", pm.getAvatar());
					cv.put("count", pm.getCount());
					cv.put("time", pm.getTime());
					cv.put("status", pm.getStatus());
					cv.put("newcount", pm.getNewCount());

					String where = "comefromUid=" + quote(pm.getComeFromId()) + " and uid=" + quote(uid);
					String[] columns = {"time"};
					SQLiteDatabase db = getWritableDatabase();
					Cursor rs = db.query(tableName, columns, where, null, null, null, null);
					try {
						if (rs.moveToFirst()) {
							// Both times are parsed with Long.parseLong, so a time that is not a
							// number throws NumberFormatException out of the method. The finally
							// block still closes the cursor.
							long cacheTime = Long.parseLong(rs.getString(0));
							long newTime = Long.parseLong(pm.getTime());
							// The row is updated only when the new time is later. Cached "1000"
							// and new "1200" update and count; a new "1000" is skipped and not
							// counted.
							if (newTime > cacheTime && update(tableName, cv, where) > 0) { // 新的时间大于原来的时间
								i++;
							}
						} else {
							// The pair (comefromUid, uid) is new, so a row is inserted.
							if (insertData(tableName, cv) > 0) {
								i++;
							} else {
								Log.e("DBLog", "站短数据插入失败");
							}
						}
					} finally {
						rs.close();
					}
				}
			}
			Log.i("DBLog", "pm count: " + getCount(tableName, "uid=" + quote(uid) + " and type=2"));
			return i;
		}
		return 0;
	}

	/**
	 * 插入或更新帖子数据
	 * 
	 * @return 1 - 缓存成功
	 */
	public long insertThread(ThreadData thread, boolean phonePost) {
		long result = 0;
		if (thread != null) {
			final int id = thread.getThreadId();
			// A thread id below 1 is ignored, and the method returns 0.
			if (id >= 1) {
				ContentValues cv = new ContentValues();
				cv.put("threadid", thread.getThreadId());
				cv.put("username", thread.getUsername()); // 通过论坛手机发帖用户名
				cv.put("author", thread.getAuthor());
				cv.put("forumid", thread.getForumId());
				cv.put("title", thread.getTitle());
				cv.put("hits", thread.getHits());
				cv.put("replies", thread.getReplies());
				cv.put("time", thread.getTime());
				cv.put("content", thread.getContent());
				// When phonePost is false these three columns are left out, so an update keeps
				// their stored values and an insert leaves them null.
				if (phonePost) {
					cv.put("images", thread.getImages());
					cv.put("phonepost", thread.getPhonePostUid());
					cv.put("pid", thread.getPid());
				}
				// pages and favoritesuid come from static getters on ThreadData, not from the
				// thread passed in.
				cv.put("pages", ThreadData.getPages());
				cv.put("authoruid", thread.getAuthorUid());
				cv.put("favoritesuid", ThreadData.getFavoritesUid());
				cv.put("url", thread.getUrl());
				cv.put("client", thread.getClient());
				// If getTimestamp throws, the error is printed and updatetime is simply left out
				// of the values.
				try {
					cv.put("updatetime", Util.getTimestamp());
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String where = "threadid=" + id;
				// Update first, and only when no row matched, trim the cache and then insert.
				// Either success returns 1.
				if (update("threadsCache", cv, where) > 0) {
					result = 1;
				} else {
					// 不存在则表中则先进行缓存管理
					manageThreadsCache();
					if (insertData("threadsCache", cv) < 1) {
						Log.e("DBLog", "数据插入失败");
					} else {
						result = 1;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 编辑帖子后更新帖子缓存
	 * 
	 * @param td
	 * @param threadId
	 * @return
	 */
	public long updateThreadCache(ThreadData td, int threadId) {
		String where = "threadid=" + threadId;
		ContentValues cv = new ContentValues();
		cv.put("title", td.getTitle());
		cv.put("content", td.getContent());
		cv.put("images", td.getImages());
		// Every edited thread has its client field set to 2.
		cv.put("client", 2);
		return update("threadsCache", cv, where);
	}

	/**
	 * 从缓存帖子更新收藏帖子UID
	 * 
	 * @param threadId
	 * @param uid
	 * @return
	 */
	public long updateThreadAddFav(int threadId, String uid) {
		String where = "threadid=" + threadId;
		ContentValues cv = new ContentValues();
		// Writes the uid into favoritesuid on every cached row of the thread. Returns the number
		// of rows changed.
		cv.put("favoritesuid", uid);
		return update("threadsCache", cv, where);
	}

	/**
	 * 数据表更新
	 * 
	 * @param tableName
	 * @param cv
	 * @param whereClause
	 * @return
	 */
	public long update(String tableName, ContentValues cv, String whereClause) {
		SQLiteDatabase db = getWritableDatabase();
		// Returns the number of rows changed. A null whereClause updates every row.
		return db.update(tableName, cv, whereClause, null);
	}

	/**
	 * 数据插入
	 * 
	 * @param tableName
	 * @param cv
	 * @return
	 */
	public long insertData(String tableName, ContentValues cv) {
		SQLiteDatabase db = getWritableDatabase();
		// Returns the new rowid, or -1 when the insert fails.
		return db.insert(tableName, null, cv);
	}

	public int getCount(String tableName, String where) {
		SQLiteDatabase db = getWritableDatabase();
		int count = 0;
		String[] columns = {"_id"};
		// Counts by loading the _id of every matching row. No match gives 0.
		Cursor rs = db.query(tableName, columns, where, null, null, null,  null);
		if (rs.moveToFirst()) {
			count = rs.getCount();
		}
		rs.close();
		return count;
	}

	/**
	 * 插入或更新频道贴子总页数
	 * 
	 * @param id
	 * @param pages
	 * @return
	 */
	public long updateOrInsertForumPages(final int id, final int pages) {
		long count = 0;
		String tableName = "forumPages";
		String where = "forumid=" + id;
		ContentValues cv = new ContentValues();
		cv.put("pages", pages);
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Try the update first. Only when no row changed is forumid added and a row inserted.
			count = db.update(tableName, cv, where, null); // 更新
			if (count < 1) { // 未更新
				cv.put("forumid", id);
				count = db.insert(tableName, null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("DBLog", "( X ) 更新频道帖子分页总数失败!");
		}
		// The result is the number of rows updated, the new rowid, -1 for a failed insert, or 0 if
		// an exception was caught.
		return count;
	}

	/**
	 * 插入或更新消息提醒、我的贴子、我的收藏贴子总页数
	 * 
	 * @param uid
	 * @param field
	 * @param pages
	 * @return
	 */
	public long updateOrInsertMyPages(String uid, String field, int pages) {
		SQLiteDatabase db = getWritableDatabase();
		String tableName = "pages";
		String where = "uid=" + quote(uid);
		ContentValues cv = new ContentValues();
		cv.put(field, pages);
		// Same update-then-insert order as updateOrInsertForumPages, but without a try block. A
		// new row sets only uid and the given field.
		long re = db.update(tableName, cv, where, null);
		if (re < 1) {
			cv.put("uid", uid);
			re = db.insert(tableName, null, cv);
		}
		return re;
	}

	public int deleteData(String tableName, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		// A null whereClause deletes every row. Returns the number of rows deleted.
		return db.delete(tableName, whereClause, whereArgs);
	}

	/**
	 * 取帖子浏览历史
	 * 
	 * @return List<Integer>
	 */
	public List<Integer> getBrowsingHistoryList() {
		List<Integer> list = null;
		String[] columns = {"threadid"};
		SQLiteDatabase db = getWritableDatabase();
		// Returns thread ids in no set order, or null when the cache is empty.
		Cursor rs = db.query("threadsCache", columns, null, null, null, null,
				null);
		if (rs.moveToFirst()) {
			list = new ArrayList<Integer>();
			final int count = rs.getCount();
			for (int i = 0; i < count; i++) {
				list.add(rs.getInt(0));
				rs.moveToNext();
			}
		}
		rs.close();
		return list;
	}

	/**
	 * 插入表情定义数据
	 * 
	 * @param code
	 * @param res
	 */
	private void insertExp(String code, int res, int type) {
		// Takes a fresh handle for each row.
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("code", code);
		cv.put("res", res);
		cv.put("type", type);
		db.insert("expression", null, cv);
	}

	public void insertExp() {
		// Clearing the table first means that calling this twice does not duplicate rows.
		deleteData("expression", null, null);
		// The 14 rows from here are type 1. getExpression(1) returns exactly these.
		insertExp("[m]b_h[/m]", R.drawable.b_h, 1);
		insertExp("[m]b_c[/m]", R.drawable.b_c, 1);
		insertExp("[m]b_g[/m]", R.drawable.b_g, 1);
		insertExp("[m]b_j[/m]", R.drawable.b_j, 1);
		insertExp("[m]b_bb[/m]", R.drawable.b_bb, 1);
		insertExp("[m]b_d[/m]", R.drawable.b_d, 1);
		insertExp("[m]b_i[/m]", R.drawable.b_i, 1);
		insertExp("[m]b_f[/m]", R.drawable.b_f, 1);
		insertExp("[m]b_a[/m]", R.drawable.b_a, 1);
		insertExp("[m]b_e[/m]", R.drawable.b_e, 1);
		insertExp("[m]b_cc[/m]", R.drawable.b_cc, 1);
		insertExp("[m]b_aa[/m]", R.drawable.b_aa, 1);
		insertExp("[m]b_b[/m]", R.drawable.b_b, 1);
		insertExp("[m]b_k[/m]", R.drawable.b_k, 1);
		// Every row from here on, 60 of them, is type 2. Each code points to a drawable of
		// matching name.
		insertExp("{:16_850:}", R.drawable.j_850, 2);
		insertExp("{:16_835:}", R.drawable.j_835, 2);
		insertExp("{:16_834:}", R.drawable.j_834, 2);
		insertExp("{:16_833:}", R.drawable.j_833, 2);
		insertExp("{:16_832:}", R.drawable.j_832, 2);
		insertExp("{:16_831:}", R.drawable.j_831, 2);
		insertExp("{:16_830:}", R.drawable.j_830, 2);
		insertExp("{:16_829:}", R.drawable.j_829, 2);
		insertExp("{:16_828:}", R.drawable.j_828, 2);
		insertExp("{:16_827:}", R.drawable.j_827, 2);
		insertExp("{:16_826:}", R.drawable.j_826, 2);
		insertExp("{:16_825:}", R.drawable.j_825, 2);
		insertExp("{:16_836:}", R.drawable.j_836, 2);
		insertExp("{:16_837:}", R.drawable.j_837, 2);
		insertExp("{:16_838:}", R.drawable.j_838, 2);
		insertExp("{:16_849:}", R.drawable.j_849, 2);
		insertExp("{:16_848:}", R.drawable.j_848, 2);
		insertExp("{:16_847:}", R.drawable.j_847, 2);
		insertExp("{:16_846:}", R.drawable.j_846, 2);
		insertExp("{:16_845:}", R.drawable.j_845, 2);
		insertExp("{:16_844:}", R.drawable.j_844, 2);
		insertExp("{:16_843:}", R.drawable.j_843, 2);
		insertExp("{:16_842:}", R.drawable.j_842, 2);
		insertExp("{:16_841:}", R.drawable.j_841, 2);
		insertExp("{:16_840:}", R.drawable.j_840, 2);
		insertExp("{:16_839:}", R.drawable.j_839, 2);
		insertExp("{:16_824:}", R.drawable.j_824, 2);
		insertExp("{:16_823:}", R.drawable.j_823, 2);
		insertExp("{:16_808:}", R.drawable.j_808, 2);
		insertExp("{:16_807:}", R.drawable.j_807, 2);
		insertExp("{:16_806:}", R.drawable.j_806, 2);
		insertExp("{:16_805:}", R.drawable.j_805, 2);
		insertExp("{:16_804:}", R.drawable.j_804, 2);
		insertExp("{:16_803:}", R.drawable.j_803, 2);
		insertExp("{:16_802:}", R.drawable.j_802, 2);
		insertExp("{:16_801:}", R.drawable.j_801, 2);
		insertExp("{:16_800:}", R.drawable.j_800, 2);
		insertExp("{:16_799:}", R.drawable.j_799, 2);
		insertExp("{:16_798:}", R.drawable.j_798, 2);
		insertExp("{:16_809:}", R.drawable.j_809, 2);
		insertExp("{:16_810:}", R.drawable.j_810, 2);
		insertExp("{:16_811:}", R.drawable.j_811, 2);
		insertExp("{:16_822:}", R.drawable.j_822, 2);
		insertExp("{:16_821:}", R.drawable.j_821, 2);
		insertExp("{:16_820:}", R.drawable.j_820, 2);
		insertExp("{:16_819:}", R.drawable.j_819, 2);
		insertExp("{:16_818:}", R.drawable.j_818, 2);
		insertExp("{:16_817:}", R.drawable.j_817, 2);
		insertExp("{:16_816:}", R.drawable.j_816, 2);
		insertExp("{:16_815:}", R.drawable.j_815, 2);
		insertExp("{:16_814:}", R.drawable.j_814, 2);
		insertExp("{:16_813:}", R.drawable.j_813, 2);
		insertExp("{:16_812:}", R.drawable.j_812, 2);
		insertExp("{:16_797:}", R.drawable.j_797, 2);
		insertExp("{:16_851:}", R.drawable.j_851, 2);
		insertExp("{:16_905:}", R.drawable.j_905, 2);
		insertExp("{:16_890:}", R.drawable.j_890, 2);
		insertExp("{:16_889:}", R.drawable.j_889, 2);
		insertExp("{:16_888:}", R.drawable.j_888, 2);
		insertExp("{:16_887:}", R.drawable.j_887, 2);
	}
}
