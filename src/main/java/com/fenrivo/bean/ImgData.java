/*
 * Holds one emoticon entry, with its text code, drawable resource and type, next to a
 * SpannableStringBuilder, a TextView and a start/end pair. All of these are plain fields that the
 * getters and setters store unchanged. The static getImgCode builds the bracketed tag from the
 * IMG_CODE template.
 */
package com.fenrivo.bean;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

/**
 * 论坛帖子图片表情
 * 
 */
public class ImgData
{
	/**
	 * getImgCode swaps the literal "code" in this template for the given text.
	 */
	public final static String IMG_CODE = "[img]code[/img]";
	/**
	 * These are the values for type; setType does not check them.
	 */
	public final static int EXP_TYPE_DADATU = 1;
	public final static int EXP_TYPE_XIAOYJ = 2;
	private String code;
	private int res;
	private int type;
	/**
	 * The builder and textView are kept as references to the caller's objects, so changes made
	 * through them show up here.
	 */
	private SpannableStringBuilder builder;
	private TextView textView;
	/**
	 * start and end are stored as given, with no check on their order or range.
	 */
	private int start;
	private int end;

	public TextView getTextView()
	{
		return textView;
	}

	public void setTextView(TextView v)
	{
		this.textView = v;
	}

	public SpannableStringBuilder getBuilder()
	{
		return builder;
	}

	public void setBuilder(SpannableStringBuilder builder)
	{
		this.builder = builder;
	}

	public int getStart()
	{
		return start;
	}

	public void setStart(int start)
	{
		this.start = start;
	}

	public int getEnd()
	{
		return end;
	}

	public void setEnd(int end)
	{
		this.end = end;
	}
	
	/**
	 * getImgCode("abc") returns "[img]abc[/img]". replace swaps every "code" in the template, and
	 * code goes in verbatim.
	 */
	public static String getImgCode(String code)
	{
		return IMG_CODE.replace("code", code);
	}
	
	public String getCode()
	{
		return code;
	}
	
	public void setCode(String code)
	{
		this.code = code;
	}
	
	public int getRes()
	{
		return res;
	}
	
	public void setRes(int res)
	{
		this.res = res;
	}
	
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
}
