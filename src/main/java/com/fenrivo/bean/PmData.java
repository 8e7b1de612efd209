/*
 * Holds a message or reminder entry with all its values in one JSONObject, not in Java fields, so
 * getJSON and getJsonStr expose the whole state. Each setter puts a key, and each getter reads it
 * back, catching JSONException for a missing key and returning a fallback. The constructor seeds
 * status, newCount, count, isCache and pages, so those getters work on a fresh object. The static
 * getNewPmList builds PmData objects from an XML string of item elements.
 */
package com.fenrivo.bean;

import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class PmData
{
	/**
	 * IS_READ and ISNOT_READ are status values, and REMIND, PM and DIALOG are type values;
	 * ISNOT_READ and REMIND are both 1, so the key decides the meaning.
	 */
	public static final int IS_READ = 0;
	public static final int ISNOT_READ = 1;
	public static final int REMIND = 1;
	public static final int PM = 2;
	public static final int DIALOG = 3;
	
	private final String NAME_ID = "id";
	private final String NAME_AVATAR = "avatar";
	private final String NAME_TITLE = "title";
	private final String NAME_TIME = "time";
	private final String NAME_CONTENT = "content";
	private final String NAME_COME_FROM = "comeFrom";
	private final String NAME_COME_FROM_ID = "comeFromId";
	private final String NAME_STATUS = "status";
	private final String NAME_TYPE = "type";
	private final String NAME_NEW_COUNT = "newCount";
	private final String NAME_NEW_PMIDS = "newPmIds";
	private final String NAME_COUNT = "count";
	private final String NAME_ISCACHE = "isCache";
	private final String NAME_PAGES = "pages";
	private final String NAME_TOTAL_PAGES = "totalPages";
	
	/**
	 * getJSON returns this same object, so edits made through it are seen by every getter here.
	 */
	private JSONObject json;
	
	public PmData()
	{
		json = new JSONObject();
		try
		{
			// Fresh entries start unread, with newCount 0, count 1, isCache false and pages 1; id,
			// type, totalPages and the string keys stay absent until set.
			json.put(NAME_STATUS, ISNOT_READ);
			json.put(NAME_NEW_COUNT, 0);
			json.put(NAME_COUNT, 1);
			json.put(NAME_ISCACHE, false);
			json.put(NAME_PAGES, 1);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public JSONObject getJSON()
	{
		return json;
	}
	
	public String getJsonStr()
	{
		return json.toString();
	}
	
	public int getPages()
	{
		int value;
		try
		{
			// On a missing key the fallback is 1, the same as the constructor's seed.
			value = json.getInt(NAME_PAGES);
		} 
		catch (JSONException e)
		{
			value = 1;
			e.printStackTrace();
		}
		
		return value;
	}
	
	public void setPages(int pages)
	{
		try
		{
			json.put(NAME_PAGES, pages);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * totalPages is not seeded, so this returns null and prints a stack trace until setTotalPages
	 * has run.
	 */
	public String getTotalPages()
	{
		String str = null;
		try
		{
			str = json.getString(NAME_TOTAL_PAGES);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return str;
	}

	public void setTotalPages(String totalPages)
	{
		try
		{
			// Android's JSONObject.put with a null value removes the key, so setTotalPages(null)
			// brings back the null result; the same holds for the other String setters.
			json.put(NAME_TOTAL_PAGES, totalPages);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public int getId()
	{
		// A missing id gives 0.
		int id = 0;
		try
		{
			id = json.getInt(NAME_ID);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return id;
	}
	
	public void setId(int id)
	{
		try
		{
			json.put(NAME_ID, id);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public int getType()
	{
		// A missing type gives 0, which matches none of REMIND, PM or DIALOG.
		int type = 0;
		try
		{
			type = json.getInt(NAME_TYPE);
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return type;
	}
	
	public void setType(int type)
	{
		try
		{
			json.put(NAME_TYPE, type);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getAvatar()
	{
		String str = null;
		try
		{
			// Android's getString also returns non-string values as text, for example 5 as "5".
			str = json.getString(NAME_AVATAR);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return str;
	}

	public void setAvatar(String avatar)
	{
		try
		{
			json.put(NAME_AVATAR, avatar);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getTitle()
	{
		String str = null;
		try
		{
			str = json.getString(NAME_TITLE);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return str;
	}

	public void setTitle(String title)
	{
		try
		{
			json.put(NAME_TITLE, title);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getTime()
	{
		String str = null;
		try
		{
			str = json.getString(NAME_TIME);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return str;
	}

	public void setTime(String time)
	{
		try
		{
			json.put(NAME_TIME, time);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getContent()
	{
		String str = null;
		try
		{
			str = json.getString(NAME_CONTENT);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return str;
	}

	public void setContent(String content)
	{
		try
		{
			json.put(NAME_CONTENT, content);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getComeFrom()
	{
		String str = null;
		try
		{
			str = json.getString(NAME_COME_FROM);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return str;
	}

	public void setComeFrom(String comeFrom)
	{
		try
		{
			json.put(NAME_COME_FROM, comeFrom);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public String getComeFromId()
	{
		String str = null;
		try
		{
			str = json.getString(NAME_COME_FROM_ID);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return str;
	}

	public void setComeFromId(String comeFromId)
	{
		try
		{
			json.put(NAME_COME_FROM_ID, comeFromId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public int getStatus()
	{
		int status = 0;
		try
		{
			status = json.getInt(NAME_STATUS);
		} catch (JSONException e)
		{
			// A missing status counts as unread, as the constructor's seed does.
			status = ISNOT_READ;
			e.printStackTrace();
		}
		return status;
	}

	public void setStatus(int status)
	{
		try
		{
			json.put(NAME_STATUS, status);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public int getCount()
	{
		int count = 0;
		try
		{
			count = json.getInt(NAME_COUNT);
		} catch (JSONException e)
		{
			// A missing count gives 1, the constructor's seed.
			count = 1;
			e.printStackTrace();
		}
		return count;
	}

	public void setCount(int count)
	{
		try
		{
			json.put(NAME_COUNT, count);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public int getNewCount()
	{
		int count = 0;
		try
		{
			count = json.getInt(NAME_NEW_COUNT);
		} catch (JSONException e)
		{
			count = 0;
			e.printStackTrace();
		}
		return count;
	}

	public void setNewCount(int count)
	{
		try
		{
			json.put(NAME_NEW_COUNT, count);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public boolean isCache()
	{
		boolean b = false;
		try
		{
			// Android's getBoolean also accepts the strings "true" and "false"; a missing key
			// gives false.
			b = json.getBoolean(NAME_ISCACHE);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return b;
	}

	public void setCache(boolean b)
	{
		try
		{
			json.put(NAME_ISCACHE, b);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 记录新提醒或公共广播的ID,用,分开
	 */
	public String getNewPmIds()
	{
		String str = null;
		try
		{
			str = json.getString(NAME_NEW_PMIDS);
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return str;
	}
	
	public void setNewPmIds(String newPmIds)
	{
		try
		{
			json.put(NAME_NEW_PMIDS, newPmIds);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the pull-parser events of str. START_DOCUMENT creates the list, each item start tag
	 * creates a new PmData, and the item end tag appends it. For example,
	 * "<r><item><msgfromid>5</msgfromid><lasttimestamp>100</lasttimestamp></item></r>" yields one
	 * entry with comeFromId "5" and time "100". Parser errors reach the caller through throws
	 * Exception.
	 */
	public static List<Object> getNewPmList(String str) throws Exception
	{
		XmlPullParser xpp = Xml.newPullParser();
		xpp.setInput(new StringReader(str));
		int evtType = xpp.getEventType();
		List<Object> list = null;
		PmData msg = null;
		while (evtType != XmlPullParser.END_DOCUMENT)
		{
			switch (evtType)
			{
				case XmlPullParser.START_DOCUMENT:
					list = new ArrayList<Object>();
					break;
				case XmlPullParser.START_TAG:
					// Tag names are matched ignoring case, so ITEM and Item count too.
					if ("item".equalsIgnoreCase(xpp.getName()))
					{
						msg = new PmData();
					}
					else if (msg != null)
					{
						if ("msgfromid".equalsIgnoreCase(xpp.getName()))
						{
							// nextText reads the element's text and leaves the parser on its end
							// tag, so the next() at the bottom of the loop moves past it.
							msg.setComeFromId(xpp.nextText());
						}
						else if ("lasttimestamp".equalsIgnoreCase(xpp.getName()))
						{
							msg.setTime(xpp.nextText());
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("item".equalsIgnoreCase(xpp.getName()))
					{
						// An item with neither child is still added, carrying only the
						// constructor's defaults.
						list.add(msg);
					}
					break;
				default:
					break;
			}
			evtType = xpp.next();
		}
		return list;
	}
}
