/*
 * Mutable bean for one forum section entry: title, url, order, icon resources, ids and a sub type,
 * with plain getters and setters that store values unchanged.
 */
package com.fenrivo.bean;

/**
 * 论坛版块信息数据结构
 * 
 */
public class ForumData
{
	/**特殊论坛ID**/
	public static final int HOT_FORUM_ID = 0;
	/**
	 * The special IDs are 0, -1 and -2; forumId is a plain int and setForumId accepts any of them.
	 */
	public static final int BAO_LIAO_FORUM_ID = -1;
	public static final int ZAO_ZHI_DAO_FORUM_ID = -2;
	
	/**论坛子类型**/
	public static final int SUB_TYPE_NULL = 0;
	/**
	 * subType is meant to hold one of these three values; setSubType does not check, so any int is
	 * stored.
	 */
	public static final int SUB_TYPE_SUB = 1;
	public static final int SUB_TYPE_CUSTOM = 2;
	
	private int action;
	/**
	 * order is kept as a String, not a number, and is null until set.
	 */
	private String order;
	private String title;
	private String url;
	private int iconResid;
	private int iconSubResid;
	private int forumId;
	/**
	 * Reached through getParentId and setParentId; it is 0 until set.
	 */
	private int parentID;
	private int subType;
	
	public ForumData()
	{
		// New instances start with action 4 and SUB_TYPE_NULL; every other field keeps Java's
		// default, so the Strings are null and the ints 0.
		action = 4;
		subType = SUB_TYPE_NULL;
	}
	
	public int getSubType()
	{
		return subType;
	}

	public void setSubType(int subType)
	{
		this.subType = subType;
	}

	public int getAction()
	{
		return action;
	}

	public void setAction(int action)
	{
		this.action = action;
	}

	public int getForumId()
	{
		return forumId;
	}

	public void setForumId(int forumId)
	{
		this.forumId = forumId;
	}

	public int getIconResid()
	{
		return iconResid;
	}

	public void setIconResid(int iconResid)
	{
		this.iconResid = iconResid;
	}
	
	public int getIconSubResid()
	{
		return iconSubResid;
	}

	public void setIconSubResid(int iconSubResid)
	{
		this.iconSubResid = iconSubResid;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public String getOrder()
	{
		return order;
	}

	public void setOrder(String order)
	{
		this.order = order;
	}

	public int getParentId()
	{
		return parentID;
	}

	public void setParentId(int pid)
	{
		this.parentID = pid;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}
	
}
