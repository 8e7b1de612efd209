/*
 * Describes one item of the bottom menu: an id, a label given as a resource id or as text, an icon
 * resource and whether the label is shown.
 */
package com.fenrivo.bean;

/**
 * 底端menu
 *
 */
public class MenuData
{
	/**
	 * The ids a menu item can carry; none is 0.
	 */
	public static final int REFRESH = 1;
	public static final int REPLY = 2;
	public static final int FAVORITE = 3;
	
	/**
	 * Defaults are id 0, no label resource, null text, no icon and a hidden label, so a fresh item
	 * matches none of the id constants.
	 */
	private int id = 0;
	private int labelResid = 0;
	private String labelText = null;
	private int iconResid = 0;
	private boolean isLabelShow = false;
	
	public int getId()
	{
		return id;
	}
	public void setId(int id)
	{
		this.id = id;
	}
	public int getLabelResid()
	{
		return labelResid;
	}
	public void setLabelResid(int labelResid)
	{
		this.labelResid = labelResid;
	}
	public String getLabelText()
	{
		return labelText;
	}
	public void setLabelText(String labelText)
	{
		this.labelText = labelText;
	}
	public int getIconResid()
	{
		return iconResid;
	}
	public void setIconResid(int iconResid)
	{
		this.iconResid = iconResid;
	}
	public boolean isLabelShow()
	{
		return isLabelShow;
	}
	public void setLabelShow(boolean isLabelShow)
	{
		this.isLabelShow = isLabelShow;
	}
}
