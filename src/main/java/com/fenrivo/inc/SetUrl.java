/*
 * Static helpers for url tags: showUrl marks each [url=...]text[/url] run in a builder with a
 * clickable span, and getUrl extracts the address.
 */
package com.fenrivo.inc;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SetUrl {

	public static SpannableStringBuilder showUrl(SpannableStringBuilder sb,String s){

		Pattern pattern = Pattern.compile("\\[url\\=[^\\[]+\\][^\\[]+\\[\\/url\\]");

		Matcher matcher = pattern.matcher(s);

		while(matcher.find()){
			// onClick is empty, so a tap does nothing. Each span covers the whole tag, brackets
			// included, at offsets taken from s, so s must match sb's text.
			ClickableSpan clickableSpan   = new ClickableSpan() {
				public void onClick(View widget) {
				}
			};
			sb.setSpan(clickableSpan    , matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return sb;
	}

	public static String getUrl(String str){
		String reg = "\\[url\\=|\\]";
		str = str.split(reg)[1];
		return str;
	}
}
