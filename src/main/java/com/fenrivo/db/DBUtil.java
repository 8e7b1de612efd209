/*
 * Wraps a local SQLite store behind one call per app action: accounts, forum lists and
 * subscriptions, thread and reply caches, post drafts, private messages and reminders, and weibo
 * tokens. Every public method builds a fresh DBHelper from the stored Context and database name,
 * runs its reads or writes, and closes the helper before returning, so no connection outlives a
 * call. Writes mostly follow an update-then-insert pattern: an update by a where clause, then an
 * insert only when zero rows matched. Text values placed in where clauses go through sqlQuote,
 * while numeric ids are concatenated directly. insertThreads and updateOrInsertMyFavThreads do
 * their work on a new background thread and return before it finishes.
 */
package com.fenrivo.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.util.Log;

import com.fenrivo.app.R;
import com.fenrivo.bean.ForumData;
import com.fenrivo.bean.ImgData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.bean.TreeNode;
import com.fenrivo.bean.UserInfoData;
import com.fenrivo.bean.WeiboData;
import com.fenrivo.common.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {

	/**
	 * Used only to build each DBHelper and, in insertForums, to read a string resource and open
	 * SharedPreferences.
	 */
	private Context context;
	/**
	 * Database name handed to every DBHelper this class creates, so all methods work on the same
	 * store.
	 */
	private String dataName;
	
	public DBUtil(Context context,String dataName) {
		this.context =context;
		this.dataName=dataName;
	}
	
	/**
	 * 将字符串转义为SQL字符串常量(含两侧单引号)
	 * @param value
	 * @return
	 */
	private static String sqlQuote(String value){
		// Doubles each single quote and wraps the result in quotes, so O'Neil becomes 'O''Neil'
		// and cannot end the literal early. String.valueOf turns a null argument into the four
		// letters null, so a null uid matches the text 'null' rather than SQL NULL.
		return "'"+String.valueOf(value).replace("'", "''")+"'";
	}
	
	/**
	 * 获得一个用户的具体信息 
	 * @param uid
	 * @return
	 */
	public UserInfoData getUserInfo(String uid){
		DBHelper dbHelper = new DBHelper(context,dataName);
		UserInfoData data = dbHelper.getUserInfo(uid);
		dbHelper.close();
		return data;
	}
	
	/**
	 * 获取用户列表
	 * @param is91town 是否只取论坛用户
	 */
	public List<UserInfoData> getUsers(boolean is91town)
	{
		DBHelper dbHelper = new DBHelper(context,dataName);
		List<UserInfoData> userList = dbHelper.getUsers(is91town);
		dbHelper.close();
		return userList;
	}
	
	/**
	 * 更新用户最新登录时间
	 * @param uid
	 * @return
	 */
	public boolean updateLoginTime(String uid){
		// Returns false if the timestamp cannot be produced or if no account row has this uid;
		// true once at least one row was updated.
		boolean result = false;
		String loginDate = null;
		try {
			// The timestamp is stored as text in logindate, in the same unit Util.getTimestamp
			// returns elsewhere in this class.
			loginDate = String.valueOf(Util.getTimestamp());
		}catch (ParseException e) {
			e.printStackTrace();
			return result;
		}catch (Exception e) {
			e.printStackTrace();
			return result;
		}
		String whereClause = "uid="+sqlQuote(uid);
		ContentValues initialValues = new ContentValues();
		initialValues.put("logindate", loginDate);//更新登录时间
		DBHelper dbHelper = new DBHelper(context,dataName);
		// Only updates; a missing account is never created here, which is why a zero count maps to
		// false.
		long num = dbHelper.update("account", initialValues, whereClause);
		if(num==0){//帐号不存在
			dbHelper.close();
		}else{//更新成功
			dbHelper.close();
			result = true;
		}
		return result;
	}
	
	/**
	 * 更新账号信息
	 * @param userInfoData
	 * @return
	 */
	public boolean updateOrInsertAccount(UserInfoData userInfoData)
	{
		boolean result = true;
		// Because && binds tighter than ||, this rejects a null object, or an object whose
		// username and email are both null; one of the two is enough to go on.
		if(userInfoData ==null || userInfoData.getUsername()==null && userInfoData.getEmail()==null){
			result = false;
			return result;
		}
		String whereClause = null;

		ContentValues initialValues = new ContentValues();
		initialValues.put("uid", userInfoData.getUid());
		initialValues.put("username", userInfoData.getUsername());
		initialValues.put("email", userInfoData.getEmail());
		initialValues.put("password", userInfoData.getPassword());
		initialValues.put("issave", userInfoData.isSavePwd());
		initialValues.put("autologin", userInfoData.isAutoLogin());
		initialValues.put("nickname", userInfoData.getNickname());
		initialValues.put("avatar", userInfoData.getAvatar());
		initialValues.put("mi", userInfoData.getMi());
		initialValues.put("flowers", userInfoData.getFlowers());
		initialValues.put("postcount",userInfoData.getPostCount());
		initialValues.put("grouptitle",userInfoData.getGroup());
		initialValues.put("mythreadcount", userInfoData.getMyThreadCount());
		initialValues.put("favoritecount", userInfoData.getFavoriteCount());
		initialValues.put("logindate", userInfoData.getLoginDate());
		initialValues.put("logintype", userInfoData.getLoginType());
		DBHelper dbHelper = new DBHelper(context,dataName);
		String email = initialValues.getAsString("email");
		// Picks the match key: a non-empty, well-formed email matches on email, otherwise on
		// username. For example, email "abc" fails Util.isEmail, so the row is looked up by
		// username instead.
		if(email==null || email.length()<1 || !Util.isEmail(email) ){
			whereClause = "username="+sqlQuote(userInfoData.getUsername());
		}else{
			whereClause = "email="+sqlQuote(email);
		}
		// The full set of columns, uid included, overwrites whatever row matched; when none
		// matched, the same values are inserted as a new row.
		long num = dbHelper.update("account", initialValues, whereClause);
		if(num==0){//帐号不存在则插入
			// Result turns false only when the insert fails; a successful update or insert both
			// leave it true.
			if(dbHelper.insertData("account", initialValues)>0){
				dbHelper.close();
			}else{
				dbHelper.close();
				result = false;
			}
		}else{//帐号存在则更新
			dbHelper.close();
		}
		return result;
	}
	
	/**
	 * 删除账号
	 * @param uid
	 * @return
	 */
	public boolean delOneAccount(String uid){
		String tableName = "account";
		String whereClause = "uid="+sqlQuote(uid);
		DBHelper dbHelper = new DBHelper(context,dataName);
		// True when at least one account row with this uid was removed, false when none matched.
		if(dbHelper.deleteData(tableName, whereClause, null) > 0){
			dbHelper.close();
			return true;
		}else{
			dbHelper.close();
			return false;
		}		
	}
	
	/**
	 * 获取频道标题
	 * @param forumId
	 * @return
	 */
	public String getForumTitle(int forumId)
	{
		DBHelper dbHelper = new DBHelper(context,dataName);
		String title = dbHelper.getForumTitle(forumId);
		dbHelper.close();
		return title;
	}
	
	/**
	 * 获得频道信息
	 * @param forumId
	 * @return
	 */
	public ForumData getForumInfo(int forumId)
	{
		DBHelper dbHelper = new DBHelper(context,dataName);
		ForumData data = dbHelper.getForumInfo(forumId);
		dbHelper.close();
		return data;
	}
	
	/**
	 * 获得子频道列表
	 * @param type 子频道类型 0=普通，1=订阅 ，2=浏览
	 * @return 子频道列表
	 */
	public List<Object> getSubForums(int type){
		DBHelper dbHelper = new DBHelper(context,dataName);
		List<Object> list = dbHelper.getSubForums(type);
		dbHelper.close();
		return list;
	}
	
	/**
	 * 获得订阅频道列表
	 * @return 
	 */
	public List<Object> getSubForums(){
		DBHelper dbHelper = new DBHelper(context,dataName);
		List<Object> list = dbHelper.getSubForums();
		dbHelper.close();
		return list;
	}

	/**
	 * 为频道设置订阅状态  1订阅  0普通
	 * @param fid 频道id
	 * @param sub 订阅状态  1订阅  0普通
	 */
	public void setForumSub(int fid,int sub){
		DBHelper dbHelper = new DBHelper(context,dataName);
		// The id is numeric and concatenated without quotes; per the method comment, 1 marks
		// subscribed and 0 plain, and the return count is ignored.
		String whereClause = "forumid="+fid;
		ContentValues initialValues = new ContentValues();
		initialValues.put("sub", sub);
		dbHelper.update("forums", initialValues, whereClause);
		dbHelper.close();
	}
	
	/**
	 * 重新排序订阅版块
	 * @param forumId 版块ID
	 */
	public void manageSubForumsOrder(int forumId){
		DBHelper dbHelper = new DBHelper(context,dataName);
		//1.从数据库中删除forumHistory中30天以前的数据
		long day_30 = 60*60*24*30;//30天的秒数
		// The cutoff compares against "date" values written by forumsHistoryMark, so both are in
		// the unit Util.getTimestamp returns (seconds).
		long nowDate = Util.getTimestamp();
		long date = nowDate-day_30;
		String whereClause = "date<"+date;
		// Prunes old visits before counting, so the count below only covers the last 30 days. For
		// example, with 7 visits of which 2 are older than 30 days, the forum's _order becomes 5.
		dbHelper.deleteData("forumsHistory", whereClause, null);
		//2.统计该频道的浏览记录数
		whereClause = "forumid="+forumId;
		long count = dbHelper.getCount("forumsHistory", whereClause);
		//3.更新forums表中的order
		ContentValues initialValues = new ContentValues();
		initialValues.put("_order", count);
		// Reuses the forumid clause from the count, which works because both forums and
		// forumsHistory key the forum by a column named forumid.
		long num = dbHelper.update("forums", initialValues, whereClause);
		if(num<=0){
			Log.e("DBLog", "更新频道("+forumId+")排序失败");
		}
		dbHelper.close();
	}
	
	/**
	 * 为频道浏览历史纪录做标记
	 * @param fid 频道id
	 */
	public void forumsHistoryMark(int fid){
		DBHelper dbHelper = new DBHelper(context,dataName);
		// Only a forum currently at sub 0 becomes 2, so a subscribed forum (sub 1) keeps its
		// state; per getSubForums's comment, 2 means browsed.
		String whereClause = "forumid="+fid+" and sub=0";
		ContentValues initialValues = new ContentValues();
		initialValues.put("sub", 2);
		dbHelper.update("forums", initialValues, whereClause);
		long date = Util.getTimestamp();
		//为新表forumsHistory插入浏览纪录
		initialValues = new ContentValues();
		initialValues.put("forumid", fid);
		initialValues.put("date", date);
		// Each call adds one timestamped row; manageSubForumsOrder later counts these rows per
		// forum to set the forum's order.
		long n = dbHelper.insertData("forumsHistory", initialValues);
		if(n<=0){
			Log.e("DBLog", "频道("+fid+")浏览记录添加失败");
		}
		dbHelper.close();
	}
	/**
	 * 插入或更新版块列表
	 * @param forumDatas 版块列表
	 * @return 插入或更新的记录条数
	 */
	public long insertForums(List<ForumData> forumDatas){
		DBHelper dbHelper = new DBHelper(context,dataName);
		long fnum = 0l;
		// Null or empty input skips everything and returns 0 without touching the table.
		if(forumDatas!=null && forumDatas.size()>0){
			boolean forumsLoad = false;//频道列表是否加载成功
			//为已订阅的频道保留数据
			List<Object> subForumsList = dbHelper.getSubForums();
			//清空旧的频道列表数据
			dbHelper.deleteData("forums", null, null);
			//频道图标
			ContentValues forumIconResIds = createForumIconData();
			//订阅频道图标
			ContentValues subForumIconResIds = createForumSubIconData();
			//单独插入爆料频道
			forumDatas.add(0,createForumData(-1,context.getString(R.string.forums_sub_baoliao), 0));
			//把所有频道插入forums表
			long f = 0l;
			ContentValues initialValues;
			ForumData forum;
        	Iterator<ForumData> forumIter= forumDatas.iterator(); 
        	while(forumIter.hasNext()){ 
        		forum = forumIter.next();
        		initialValues = new ContentValues();
				initialValues.put("forumid", forum.getForumId());
				initialValues.put("title", forum.getTitle());
				initialValues.put("parentid", forum.getParentId());
				initialValues.put("url", forum.getUrl());
				// Each forum is rebuilt with sub 0; subscription is restored only afterwards from
				// the snapshot.
				initialValues.put("_order", Util.string2Integer(forum.getOrder()));
				initialValues.put("sub",0);
				// ContentValues.getAsInteger returns null for an absent key, so a forum id missing
				// from the icon table gets a null resid; the selected-icon table has no "-1"
				// entry, so the id -1 forum always gets a null subresid.
				initialValues.put("resid",forumIconResIds.getAsInteger(String.valueOf(forum.getForumId())));
				initialValues.put("subresid",subForumIconResIds.getAsInteger(String.valueOf(forum.getForumId())));
				f = dbHelper.insertData("forums", initialValues);
				if(f<1l){
					Log.e("DBLog", "forums 数据插入失败");
				}else{
					// Counts only successful inserts, and the id -1 forum counts too, so a list of
					// 10 fully inserted gives 11.
					fnum++;
				}
				// Set on every pass, so it is true whenever the loop runs, which the prepended
				// entry guarantees.
				forumsLoad = true;
			 }
			//为sharedPreferences更新频道列表加载标记
        	if(forumsLoad){
        		//加载成功 
        		SharedPreferences sp = context.getSharedPreferences("userInfo_91town", Context.MODE_PRIVATE);
	    		SharedPreferences.Editor edit = sp.edit();
	    		// Writes false under "forumsLoad" in the "userInfo_91town" preferences after the
	    		// table has been rebuilt.
	    		edit.putBoolean("forumsLoad", false);
	    		edit.commit();
        	}
			//为已订阅的频道恢复订阅状态
			if(subForumsList!=null && subForumsList.size()>0){
				Object tempObj;
				ForumData fd;
				String whereClause;
				for(Iterator<Object> iter= subForumsList.iterator(); iter.hasNext();) { 
				  tempObj = iter.next();
					// Each snapshot element is cast to ForumData; a subscribed forum whose id no
					// longer exists in the new list updates no row and is dropped silently.
					fd = (ForumData)tempObj;
					whereClause = "forumid="+fd.getForumId();
					initialValues = new ContentValues();
					initialValues.put("sub", 1);
					dbHelper.update("forums", initialValues, whereClause);
				} 
			}
		}
		dbHelper.close();
		return fnum;
	}
	
	/**
	 * 创建一个频道数据
	 * @param forumId
	 * @param title
	 * @param parentId
	 * @return
	 */
	private ForumData createForumData(int forumId,String title,int parentId){
		// Only id, title and parent are set; order and url stay at whatever ForumData defaults to.
		ForumData f = new ForumData();
		f.setForumId(forumId);
		f.setTitle(title);
		f.setParentId(parentId);
		return f;
	}
	
	/**
	 * 创建频道图标资源id数据
	 * @return
	 */
	private ContentValues createForumIconData(){
		// Maps forum id, as a string key, to the drawable used for that forum's normal icon;
		// insertForums looks values up by String.valueOf(forumId).
		ContentValues initialValues = new ContentValues();
		initialValues.put("3513",R.drawable.icon_forum_7);
		initialValues.put("92", R.drawable.icon_forum_12);
		initialValues.put("2950", R.drawable.icon_forum_5);
		initialValues.put("35783", R.drawable.icon_forum_9);
		initialValues.put("35769",R.drawable.icon_forum_11);
		initialValues.put("3543",R.drawable.icon_forum_10);
		initialValues.put("35791",R.drawable.icon_forum_1);
		initialValues.put("36162",R.drawable.icon_forum_6);
		initialValues.put("1", R.drawable.icon_forum_8);
		initialValues.put("2940", R.drawable.icon_forum_13);
		initialValues.put("3497", R.drawable.icon_forum_2);
		initialValues.put("36187", R.drawable.icon_forum_4);
		initialValues.put("13", R.drawable.icon_forum_3);
		initialValues.put("36199", R.drawable.icon_forum_15);
		initialValues.put("36200", R.drawable.icon_forum_14);
		initialValues.put("-1", R.drawable.icon_forum_16);//爆料


		return initialValues;
	}
	
	/**
	 * 创建频道图标(选中状态)资源id数据
	 * @return
	 */
	private ContentValues createForumSubIconData(){
		// Same keys as createForumIconData but for the selected icon, without the "-1" entry.
		ContentValues initialValues = new ContentValues();
		initialValues.put("3513",R.drawable.icon_forum_7_2);
		initialValues.put("92", R.drawable.icon_forum_12_2);
		initialValues.put("2950", R.drawable.icon_forum_5_2);
		initialValues.put("35783", R.drawable.icon_forum_9_2);
		initialValues.put("35769",R.drawable.icon_forum_11_2);
		initialValues.put("3543",R.drawable.icon_forum_10_2);
		initialValues.put("35791",R.drawable.icon_forum_1_2);
		initialValues.put("36162",R.drawable.icon_forum_6_2);
		initialValues.put("1", R.drawable.icon_forum_8_2);
		initialValues.put("2940", R.drawable.icon_forum_13_2);
		initialValues.put("3497", R.drawable.icon_forum_2_2);
		initialValues.put("36187", R.drawable.icon_forum_4_2);
		initialValues.put("13", R.drawable.icon_forum_3_2);
		initialValues.put("36199", R.drawable.icon_forum_15_2);
		initialValues.put("36200", R.drawable.icon_forum_14_2);
		return initialValues;
	}
	
	/**
	 * 插入热门频道数据
	 * @param objs
	 */
	public void insertHotForums(List<ForumData> objs){
		DBHelper dbHelper = new DBHelper(context,dataName);
		if(objs!=null && objs.size()>0){
			//清除hotForums中custom=0的数据
			dbHelper.deleteData("hotForums", "custom=?", new String[]{"0"});
			long s = 0l;
			ContentValues initialValues;
			ForumData f;
        	Iterator<ForumData> iter= objs.iterator(); 
        	while(iter.hasNext()){ 
        		f = iter.next();
        		initialValues = new ContentValues();
				initialValues.put("forumid", f.getForumId());
				initialValues.put("title", f.getTitle());
				initialValues.put("custom", 0);
				initialValues.put("url", f.getUrl());
				// Util.string2Integer turns the text order into the integer _order column.
				initialValues.put("_order", Util.string2Integer(f.getOrder()));
				//插入数据
				s = dbHelper.insertData("hotForums", initialValues);
				if(s<1l){
					Log.e("DBLog", "hotForum数据插入库失败");
				}
			 }
        	
		}
		dbHelper.close();
	}
	
	
	/**
	 * 获得分类频道列表
	 * @param parentId
	 * @return
	 */
	public List<ForumData> getForums(int parentId){
		DBHelper dbHelper = new DBHelper(context,dataName);
		List<ForumData> list = dbHelper.getForums(parentId);
		dbHelper.close();
		return list;
	}
	
	/**
	 * 获得频道树列表
	 * @return
	 */
	public List<TreeNode> getForumsTreeNode(){
		DBHelper dbHelper = new DBHelper(context,dataName);
		List<TreeNode> treeNodes = new ArrayList<TreeNode>() ;
		List<ForumData> parentNodes = dbHelper.getForums(0);
		// Top-level forums are those with parent id 0; with none, the method returns null rather
		// than an empty list.
		if(parentNodes!=null && !parentNodes.isEmpty()){
			int len = parentNodes.size();
			ForumData p;TreeNode tn;List<ForumData> cNodes;ForumData c;
			for(int i=0;i<len; i++){
				tn = new TreeNode();
				p = parentNodes.get(i);//父节点
				tn.parent = p;
				// One extra query per parent, so a tree with N parents costs N+1 reads on the same
				// helper.
				cNodes = dbHelper.getForums(p.getForumId());//所有子节点
				if(cNodes!=null ){
					for(int j=0;j<cNodes.size(); j++){
						c = cNodes.get(j);
						tn.children.add(c);
					}
				}
				treeNodes.add(tn);
			}
		}else{
			treeNodes = null;
		}
		dbHelper.close();
		return treeNodes;
	}
	
	/**
	 * 通过帖子id获取帖子
	 * @param threadId 帖子id
	 * @return 帖子具体信息
	 */
	public ThreadData getThread(int threadId)
	{
		DBHelper dbHelper = new DBHelper(context,dataName);
		ThreadData td = dbHelper.getThread(threadId);
		dbHelper.close();
		return td;
	}
	
	/**
	 * 根据频道Id获得帖子列表
	 * @param forumId 频道Id
	 * @param page
	 * @param type 帖子类型
	 * @return
	 */
	public List<Object> getForumThreads(int forumId,int page , int type){
		DBHelper dbHelper = new DBHelper(context,dataName);
		List<Object> list = dbHelper.getForumThreads(forumId, page, type);
		dbHelper.close();
		return list;
	}
	
	/**
	 * 获得浏览纪录表中的帖子id列表
	 * @return
	 */
	public List<Integer> getBrowsingHistoryList(){
		DBHelper dbHelper = new DBHelper(context,dataName);
		List<Integer> list = dbHelper.getBrowsingHistoryList();
		dbHelper.close();
		return list;
	}
	
	/**
	 * 插入热帖数据
	 * @param objs
	 */
	public void insertHotThreads(List<Object> objs){
		DBHelper dbHelper = new DBHelper(context,dataName);
		if(objs!=null && objs.size()>0){
			// Clears the whole hot-thread cache before refilling, but only when the new list is
			// non-empty, so a null or empty list keeps the old cache.
			dbHelper.deleteData("hotThreadListCache", null, null);

			long s = 0l;
			ContentValues initialValues;
			ThreadData thread;
        	Iterator<Object> iter= objs.iterator(); 
        	Object obj;
        	while(iter.hasNext()){ 
        		obj = iter.next();
        		// Every element must be a ThreadData; any other type throws ClassCastException
        		// partway through, after the table was already cleared.
        		thread = (ThreadData)obj;
        		initialValues = new ContentValues();
				initialValues.put("threadid", thread.getThreadId());
				initialValues.put("forumid", thread.getForumId());
				initialValues.put("title", thread.getTitle());
				initialValues.put("url", thread.getThreadUrl());
				initialValues.put("_order", thread.getOrder());
				initialValues.put("type", thread.getType());
				initialValues.put("imgurl", thread.getTitleImgUrl());
				//插入数据
				s = dbHelper.insertData("hotThreadListCache", initialValues);
				if(s<1l){
					Log.e("DBLog", "hotThread 数据插入失败");
				}
			 }
        	
		}
		dbHelper.close();
	}
	/**
	 * 插入帖子列表缓存 
	 * @param objs
	 * @param forumId
	 * @param type
	 * @param totalPages
	 */
	public void insertThreads(final List<Object> objs,final int forumId,final int type,final int totalPages){
		// Runs on a new thread and returns at once, so callers cannot assume the cache is written
		// when this method returns; objs is read later on that thread.
		new Thread() {
			@Override
			public void run() {
				DBHelper dbHelper = new DBHelper(context,dataName);
				//更新频道总页数
				long t = dbHelper.updateOrInsertForumPages(forumId, totalPages);
				if(t<=0){
					Log.e("DBLog", "频道（"+forumId+"）"+totalPages+"页更新失败");
				}
				//插入帖子缓存数据
				dbHelper.insertThreads(objs,forumId,type);
				dbHelper.close();
			}
		}.start();
	}
	
	/**
	 * 插入浏览纪录
	 * @param td
	 */
	public long insertBrowsingHistory(ThreadData td){
		long j = 0l;
		DBHelper dbHelper = new DBHelper(context,dataName);
		// The false flag is passed to DBHelper.insertThread; updateOrInsertThread's insert case
		// passes true instead.
		j = dbHelper.insertThread(td,false);
		dbHelper.close();
		return j;
	}
	
	/**
	 * 插入浏览纪录
	 * @param td
	 * @param listData
	 * @param mark
	 */
	public long insertBrowsingHistory(ThreadData td,List<Object> listData,int mark){
		long j = 0l;
		DBHelper dbHelper = new DBHelper(context,dataName);
		j = dbHelper.insertThread(td,false);
		dbHelper.close();
		return j;
	}
	
	
	
	/**
	 * 插入回复数据
	 * @param listData
	 * @param threadId  要为哪个浏览纪录插入回复数据
	 */
	public long insertReplys(List<Object> listData,int threadId){
		long j = 0l;
		DBHelper dbHelper = new DBHelper(context,dataName);
		j = dbHelper.insertReplys(listData,threadId);
		dbHelper.close();
		return j;
	}
	
	
	/**
	 * 获取草稿中的发布好的帖子数据
	 * @return
	 */
	public List<ThreadData> getWriteThreadDone(){
		DBHelper dbHelper = new DBHelper(context,dataName);
		// Per the method comment, returns drafts already published; the query itself lives in
		// DBHelper.
		List<ThreadData> list = dbHelper.getWriteThreadDone();
		dbHelper.close();
		return list;
	}
	
	/**
	 * 获取发帖缓存的图片路径
	 * @param uid用户Id
	 * @return 图片路径
	 */
	public String getWriteThreadImagesCache(String uid){
		String images = null;
		DBHelper dbHelper = new DBHelper(context,dataName);
		images = dbHelper.getWriteThreadImagesCache(uid);
		dbHelper.close();
		return images;
	}
	
	/**
	 * 获取发帖缓存的频道Id
	 * @param uid用户Id
	 * @return 频道Id
	 */
	public int getWriteThreadForumCache(String uid){
		int forumId;
		DBHelper dbHelper = new DBHelper(context,dataName);
		forumId = dbHelper.getWriteThreadForumCache(uid);
		dbHelper.close();
		return forumId;
	}
	
	
	/**
	 * 从数据库中根据id获取一个帖子中的 图片路径集合
	 * @param id
	 * @return
	 */
	public String getWriteThreadImages(int id){
		String imagesCode = null;
		DBHelper dbHelper = new DBHelper(context,dataName);
		imagesCode = dbHelper.getWriteThreadImages(id);
		dbHelper.close();
		return imagesCode;
	}
	
	/**
	 * 更新或者插入写帖缓存
	 * 自动保存发帖缓存
	 * @param uid
	 * @param wtd
	 * @return
	 */
	public boolean updateOrInsertWriteThreadCache(String uid,ThreadData wtd){
		// Targets the single auto-saved row (type 7) of this uid: update if it exists, else
		// insert.
		boolean result = false;
		DBHelper dbHelper = new DBHelper(context,dataName);
		long s = 0l;
		String whereClause;
		ContentValues initialValues = new ContentValues();
		initialValues.put("uid", wtd.getAuthorUid());
		initialValues.put("username", wtd.getUsername());
		initialValues.put("nickname", wtd.getAuthor());
		initialValues.put("email", wtd.getEmail());
		initialValues.put("threadid", wtd.getThreadId());
		initialValues.put("pid", wtd.getPid());
		initialValues.put("forumid", wtd.getForumId());
		initialValues.put("title", wtd.getTitle());
		initialValues.put("content", wtd.getContent());
		initialValues.put("images",wtd.getImages());
		initialValues.put("oldimages",wtd.getOldImages());
		initialValues.put("weibosina", wtd.getTongbuWeiboSina());
		initialValues.put("weibot", wtd.getTongbuWeiboT());
		initialValues.put("type", wtd.getType());
		initialValues.put("action", wtd.getAction());
		initialValues.put("time", wtd.getTime());
		initialValues.put("quoteStr", wtd.getQuoteStr());
		// The where clause matches the uid argument and type 7, so a row inserted below is found
		// by later calls only if wtd.getAuthorUid() equals uid and wtd.getType() is 7.
		whereClause = "uid="+sqlQuote(uid)+" and type =7";//自动保存的数据
		s = dbHelper.update("writeThreads", initialValues, whereClause);
		if(s>0){//更新成功
			result = true;
			Log.i("DBLog", "updateWriteThreadCache:"+result);
		}else{
			s = dbHelper.insertData("writeThreads", initialValues);
			if(s>0){//插入成功
				result = true;
			}
			Log.i("DBLog", "insertWriteThreadCache:"+result);
		}
		dbHelper.close();
		return result;
	}
	
	/**
	 * 更新发帖缓存的图片路径
	 * @param uid
	 * @param images 图片路径列表
	 * @return
	 */
	public boolean updateWriteThreadImagesCache(String uid, List<String> images) {
		boolean result = false;
		String imgPath = null;
		if(images!=null && !images.isEmpty()){
			// A null or empty list leaves imgPath null, so the images column is cleared; only an
			// existing auto-save row is updated, none is inserted.
			imgPath = Util.list2string(images);
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put("images", imgPath);
		String whereClause = "uid="+sqlQuote(uid)+" and type =7";//自动保存的数据
		DBHelper dbHelper = new DBHelper(context,dataName);
		long s = dbHelper.update("writeThreads", initialValues, whereClause);
		if(s>0){//更新成功
			result = true;
		}
		dbHelper.close();
		return result;
	}
	
	/**
	 * 为一个帖子id保存发帖的图片路径和贴图代码
	 * @param id
	 * @param images
	 * @param codes
	 */
	public void updateWriteThreadImages(int id,List<String> images,String codes){
		String imgPath=null;
		if(images!=null &&!images.isEmpty()){
			imgPath = Util.list2string(images);
		}
		// Unlike updateWriteThreadImagesCache, empty input is written as an empty string, not
		// null.
		if(imgPath==null || imgPath.length()==0) {
			imgPath="";
		}
		if(codes==null || codes.length()==0){
			codes="";
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put("images", imgPath);
		initialValues.put("imagesCode", codes);
		String whereClause = "_id="+id;
		DBHelper dbHelper = new DBHelper(context,dataName);
		dbHelper.update("writeThreads", initialValues, whereClause);
		dbHelper.close();
	}
	
	/**
	 * 删除写帖缓存
	 * @param uid
	 * @return
	 */
	public boolean delWriteThreadCache(String uid){
		boolean result = false;
		String whereClause = "uid="+sqlQuote(uid)+" and type =7";//自动保存的数据
		DBHelper dbHelper = new DBHelper(context,dataName);
		// True only when the auto-saved row for this uid existed and was removed.
		if(dbHelper.deleteData("writeThreads", whereClause, null)>0){
			result = true;
		}
		dbHelper.close();
		return result;
	}
	
	/**
	 * 删除指定草稿
	 * @param uid
	 * @param action
	 * @return
	 */
	public boolean delWriteThreadDraft(String uid,int action){
		boolean result = false;
		// Draft rows are type 8 and are narrowed by action, so one uid may have separate drafts
		// for different actions.
		String whereClause = "uid="+sqlQuote(uid)+" and action="+action+" and type=8";//草稿
		DBHelper dbHelper = new DBHelper(context,dataName);
		if(dbHelper.deleteData("writeThreads", whereClause, null)>0){
			result = true;
		}
		dbHelper.close();
		return result;
	}
	
	/**
	 * 删除发帖成功的缓存数据
	 * @param id
	 * @return
	 */
	public boolean delWriteThreadDone(int id){
		boolean result = false;
		// Deletes by primary key but only when that row is type 9, so passing the _id of a draft
		// or auto-save row removes nothing and returns false.
		String whereClause = "_id="+id+" and type =9";//发送成功
		DBHelper dbHelper = new DBHelper(context,dataName);
		if(dbHelper.deleteData("writeThreads", whereClause, null)>0){
			result = true;
		}
		dbHelper.close();
		return result;
	}
	/**
	 * 插入或更新一个帖子数据到数据库
	 * @param type 1：插入帖子  3：更新帖子编辑缓存
	 * @param td 帖子信息
	 * @param tid 编辑帖子缓存的Id，type!=3 的时候不用
	 */
	public void updateOrInsertThread(int type, ThreadData td,int tid)
	{
		DBHelper dbHelper = new DBHelper(context,dataName);
		long s = 0l;
		// Type 1 inserts the thread; type 3 updates the edit cache row tid; any other type opens
		// and closes the helper without writing.
		switch (type) {
		case 1:
			s =  dbHelper.insertThread(td,true);
			break;
		case 3:
				s = dbHelper.updateThreadCache(td,tid);
				if(s<1l){
					Log.e("DBLog", "编辑帖子缓存更新失败");
					}
			break;
		default:
			break;
		}
		dbHelper.close();
	}
	/**
	 * 更新我的帖子（先更新发帖列表的总页数，然后插入数据缓存）
	 * @param listData
	 * @param totalPages
	 * @param uid
	 */
	public void updateOrInsertMyThreads(List<Object> listData,int totalPages,String uid){
				DBHelper dbHelper = new DBHelper(context,dataName);
				//更新我的帖子总页数
				long t = dbHelper.updateOrInsertMyPages(uid,"mythreadpage", totalPages);
				if(t<1){
					Log.e("DBLog", "我的帖子总页数更新失败");
				}
				//更新我的帖子缓存数据
				dbHelper.insertMyThreads(listData,uid);
				dbHelper.close();
	}
	
	/**
	 * 更新我的收藏(先更新收藏列表的总页数，然后插入数据缓存)
	 * @param listData
	 * @param totalPages
	 * @param uid
	 */
	public void updateOrInsertMyFavThreads(final List<Object> listData,final int totalPages,final String uid){
		// Background thread, so the method returns before the favorites cache and page count are
		// written.
		new Thread(){
			@Override
			public void run() {
				DBHelper dbHelper = new DBHelper(context,dataName);
				//更新我的收藏总页数
				long t = dbHelper.updateOrInsertMyPages(uid,"myfavoritespage", totalPages);
				if(t<1){
					Log.e("DBLog", "我的帖子总页数更新失败");
				}
				//更新我的收藏缓存数据
				dbHelper.insertMyFavorites(listData,uid);
				dbHelper.close();
			}
		}.start();

	}
	
	
	/**
	 * 修改帖子信息（添加收藏）
	 * @param uid 
	 * @param tid 帖子id
	 */
	public void updateThreadAddFav(String uid,int tid)
	{
		DBHelper dbHelper = new DBHelper(context,dataName);
		dbHelper.updateThreadAddFav(tid,uid);
		dbHelper.close();
	}
	
	/**
	 * 插入短信和提醒的列表缓存数据
	 * @param listData
	 * @param uid
	 * @param type 1=提醒 2=短信
	 * @param totalPages
	 */
	public void insertPmListDataIntoDB(List<Object> listData,String uid,int type,int totalPages){
		DBHelper dbHelper = new DBHelper(context,dataName);
		// Type 1 stores reminders, type 2 private messages; other values store nothing but may
		// still update a page count below.
		switch (type) {
		case 1:
			dbHelper.insertNewRemind(listData,uid);
			break;
		case 2:
			dbHelper.updateOrInsertPms(listData,uid);
			break;
		default:
			break;
		}
		
		if(totalPages>0){//更新总页数
			String field = null;
			// Any type other than 2, including values outside 1 and 2, writes the count to
			// remindpage; totalPages of 0 or less skips this step.
			if(type==2){//短信
				field = "pmpage";
			}else{//提醒
				field = "remindpage";
			}
			dbHelper.updateOrInsertMyPages(uid, field, totalPages);
		}
		dbHelper.close();
	}
	
	/**
	 * 更新一条提醒纪录的阅读状态
	 * @param pmId
	 * @param uid
	 */
	public void updateRemindReadStatus(int pmId, String uid) {
		String whereClause = null;
		ContentValues initialValues = new ContentValues();
		// Status 0 marks a reminder read; the row is matched by pmid and owning uid.
		initialValues.put("status", 0);
		whereClause = "pmid="+pmId+" and uid="+sqlQuote(uid);
		DBHelper dbHelper = new DBHelper(context,dataName);
		dbHelper.update("myPmListCache", initialValues, whereClause);
		dbHelper.close();
	}
	/**
	 * 更新一条私信阅读状态
	 * @param comefromuid
	 * @param uid
	 * @param newPmids
	 */
	public void updatePmReadStatus(String comefromuid, String uid,String newPmids) {
		String whereClause = null;
		ContentValues initialValues = new ContentValues();
		initialValues.put("newcount", 0);//新短信数量清零
		initialValues.put("status", 0);//阅读状态更新为0
		initialValues.put("newpmids", newPmids);
		// Matches every cached message row from one sender to this user, so a whole conversation
		// is marked read at once.
		whereClause = "comefromUid="+sqlQuote(comefromuid)+" and uid="+sqlQuote(uid);
		DBHelper dbHelper = new DBHelper(context,dataName);
		long count = dbHelper.update("myPmListCache", initialValues, whereClause);
		Log.d("DBLog", "更新记录："+count);
		dbHelper.close();
	}
	
	/**
	 * 删除提醒列表的某一项或全部
	 * @param uid
	 * @param pmId
	 * @param clearAllFlag 是否清空全部
	 */
	public void delRemindListItem(String uid,int pmId,boolean clearAllFlag)
	{
		DBHelper dbHelper = new DBHelper(context,dataName);
		if(clearAllFlag)//清空全部
		{
			// Clearing all removes only type 1 rows for this uid, leaving private messages (type
			// 2) in the same table.
			String delWhereClause = "uid="+sqlQuote(uid)+" and type=1";
			dbHelper.deleteData("myPmListCache", delWhereClause, null);
		}else{
			String delWhereClause = "pmid="+pmId+" and uid="+sqlQuote(uid);
			dbHelper.deleteData("myPmListCache", delWhereClause, null);
		}
		dbHelper.close();
	}
	
	/**
	 * 删除私信列表的某一项或全部
	 * @param uid
	 * @param comefromuid
	 * @param clearAllFlag 是否清空全部
	 */
	public void delPmListItem(String uid,String comefromuid,boolean clearAllFlag)
	{
		DBHelper dbHelper = new DBHelper(context,dataName);
		if(clearAllFlag){//清空全部
			String delWhereClause = "uid="+sqlQuote(uid)+" and type=2";
			dbHelper.deleteData("myPmListCache", delWhereClause, null);
		}else{
			// A single-item delete removes every row from that sender for this uid, not one
			// message.
			String delWhereClause = "comefromUid="+sqlQuote(comefromuid)+" and uid="+sqlQuote(uid);
			dbHelper.deleteData("myPmListCache", delWhereClause, null);
		}
		dbHelper.close();
	}
	
	/**
	 * 获取微博数据
	 * @param uid
	 * @return
	 */
	public WeiboData getWeiboInfo(String uid){
		DBHelper dbHelper = new DBHelper(context,dataName);
		WeiboData wd = dbHelper.getWeiboInfo(uid);
		dbHelper.close();
		return wd;
	}
	
	/**
	 * 
	 * @param weiboData 微博帐号数据
	 * @param uid 用户Id
	 * @param type 0全部 1新浪微博 2腾讯t微博 3腾讯QQ微博
	 * @return
	 */
	public boolean updateOrInsertWeiboData(WeiboData weiboData,String uid,int type) 
	{
		boolean result = true;
		ContentValues initialValues = new ContentValues();
		// Type 0 writes all three account groups; 1, 2 or 3 writes just one; any other value puts
		// no token columns.
		if(type==0 || type==1){//1新浪微博
		initialValues.put("accesstoken_weibo", weiboData.getAccessToken_weibo());
		initialValues.put("expiresin_weibo", weiboData.getExpiresIn_weibo());
		}
		if(type==0 || type==2){//2腾讯t微博
		initialValues.put("accesstoken_t", weiboData.getAccessToken_t());
		initialValues.put("expiresin_t", weiboData.getExpiresIn_t());
		initialValues.put("openid_t", weiboData.getOpenId_t());
		initialValues.put("openkey_t", weiboData.getOpenKey_t());
		}
		if(type==0 || type==3){//3腾讯QQ微博
		initialValues.put("accesstoken_qq", weiboData.getAccessToken_qq());
		initialValues.put("openid_qq", weiboData.getOpenId_qq());
		initialValues.put("expiresin_qq", weiboData.getExpiresIn_qq());
		}
		DBHelper dbHelper = new DBHelper(context,dataName);
		String whereClause = "uid="+sqlQuote(uid);

		// uid is added only before the insert, since the update already matches rows by uid.
		if(dbHelper.update("weibo", initialValues, whereClause)<1){
			initialValues.put("uid", uid);
			long s = dbHelper.insertData("weibo", initialValues);
			if(s>0){//插入成功
				dbHelper.close();
			}else{//插入失败
				dbHelper.close();
				// False only when no row matched and the insert also failed.
				result = false;
			}
		}else{//更新成功
			dbHelper.close();
		}
		return result;
	}
	
	/**
	 * 获取表情
	 * @param type 表情分类
	 */
	public List<ImgData> getExpression(int type){
		List<ImgData> datas = new ArrayList<ImgData>();
		DBHelper dbHelper = new DBHelper(context,dataName);
		// The list created above is replaced by whatever DBHelper returns, so the result may be
		// null if DBHelper returns null.
		datas = dbHelper.getExpression(type);
		dbHelper.close();
		return datas;
	}
	
	/**
	 * 初始化或更新默认数据
	 */
	public void initData()
	{
		DBHelper dbHelper = new DBHelper(context,dataName);
		// Delegates default expression data to DBHelper.insertExp; per the method comment this
		// both seeds and refreshes it.
		dbHelper.insertExp();
		dbHelper.close();
	}
	
}
