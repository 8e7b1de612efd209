/*
 * Turns forum post markup into Android views. createContent splits a post at its image tags,
 * renders each text piece as a TextView through getHtmlStr and doResolve, and inflates a
 * placeholder for each image whose address lacks back.gif, recording it in a list that callers
 * read with getImageList. Quoted posts are wrapped in an inflated quote box whose header comes
 * from getComeFrom and createQuote. doResolve rebuilds a view's text so taps on links go to one
 * static OnClickLinksListener and emoticon codes become drawables from the table the constructor
 * loads. Long presses send message 2, carrying the post's author uid and quote Bundle, to the
 * Handler given at construction.
 */
package com.fenrivo.inc;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ImgData;
import com.fenrivo.bean.ThreadImgData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.URLs;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.db.DBUtil;
import com.fenrivo.image.ImageFileCache;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResolvePosts {
	/**
	 * Output of the latest doResolve call; setUrl and showExp both write into it, so doResolve
	 * must create it before either runs.
	 */
	private SpannableStringBuilder builder;

	/**
	 * Receives the address of a tapped link in text produced by doResolve.
	 */
	public interface OnClickLinksListener {
		public void onLinksClick(String url);

	}

	// Link span that forwards clicks to the registered listener
	private static class MyURLSpan extends ClickableSpan {

		private String mUrl;

		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			// 0xffffff has alpha 0, so the widget background becomes fully transparent; the
			// listener is read from the static field, so setOnClickLinksListener must have been
			// called before any link is tapped.
			widget.setBackgroundColor(0xffffff);
			onClickLinksListener.onLinksClick(mUrl);

		}
	}

	private LayoutInflater layoutInflater;
	private List<ThreadImgData> imgList;
	private Context context;
	private Handler handler;
	private int contentTextSize;

	/**
	 * Pixel sizes for 5dp and 10dp, computed once from the display density and used for padding
	 * and margins.
	 */
	private int dip_5, dip_10;

	public ResolvePosts(Context context, DBUtil dbUtil, Handler handler) {
		this.context = context;
		this.handler = handler;
		this.contentTextSize = AppController.getInstance().getThreadContentSize();
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.initList();

		// Emoticon table from the database; codeArr and resArr are filled in the same order so an
		// index into one matches the other, which showExp relies on.
		expArr = dbUtil.getExpression(0);

		codeArr = new ArrayList<String>();
		resArr = new ArrayList<Integer>();

		if (expArr.size() > 0) {
			for (ImgData e : expArr) {
				codeArr.add(e.getCode());
				resArr.add(e.getRes());
			}
		}

		dip_5 = DensityUtil.dip2px(context, 5);
		dip_10 = DensityUtil.dip2px(context, 10);

	}

	/**
	 * Starts a fresh image list; createContentImage only appends, so without this, images from
	 * earlier posts stay in the list.
	 */
	public void initList() {
		imgList = new ArrayList<ThreadImgData>();
	}

	/**
	 * Null gives null. The input is URL-decoded; if decoding throws IllegalArgumentException the
	 * undecoded string is kept, because result was set to s first. Then &amp; becomes & and any
	 * run in U+3010/U+3011 brackets whose text starts with four digits, the first 0-1 and the
	 * third 0-3, is removed.
	 */
	public static String getXmlString(String s) {
		String result = null;
		if (s == null)
			result = null;
		else {
			result = s;
			try {
				result = URLDecoder.decode(s);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			String regStr = "\\&amp\\;";
			result = result.replaceAll(regStr, "&");

			regStr = "\u3010[0-1]\\d[0-3]\\d[^\u3010]+\u3011";
			result = result.replaceAll(regStr, "");
		}
		return result;

	}

	/**
	 * Renders one post into linearLayout. For a quote, the source line found by getComeFrom is
	 * removed and rendering goes into the quote box's inner layout instead, which then also
	 * receives the Bundle tag and the long-click listener.
	 */
	public void createContent(LinearLayout linearLayout, boolean isQuote, String content, String uid, String quoteStr) {
		if (isQuote) {
			String comeFrom = this.getComeFrom(content);
			content = content.replace(comeFrom, "").replace("[quote]", "");
			linearLayout = this.createQuote(linearLayout, comeFrom);
		}

		// Text pieces between image tags; images are inserted between them
		String regStr = "(\\[url=[^\\[]+\\])?\\[img\\][^\\[]+\\[\\/img\\](\\[\\/url\\])?";
		// Text pieces and image tags alternate, so piece i is followed by match i. split drops
		// trailing empty pieces, so a post ending in images has fewer pieces than matches:
		// "a[img]x[/img][img]y[/img]" gives the single piece "a", the for loop places image x and
		// the while loop below places y.
		String imgArr[] = content.split(regStr);

		int count = imgArr.length;

		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(content);

		// Read back by onLongClickListener and copied to each text view, so a long press anywhere
		// in the post reports the same author uid and quote string.
		Bundle bundle = new Bundle();
		bundle.putString("authorUid", uid);
		bundle.putString("quote", quoteStr);
		linearLayout.setTag(bundle);

		for (int i = 0; i < count; i++) {

			this.createContentItem(imgArr[i], linearLayout, isQuote);

			if (matcher.find()) {
				resolveImg(matcher, linearLayout);
			}
		}

		while (matcher.find()) {
			resolveImg(matcher, linearLayout);
		}

		linearLayout.setOnLongClickListener(onLongClickListener);
	}

	/**
	 * Takes the piece before the last "[url=" (with any "[/color]" tags just before it), splits it
	 * on br tags, spaces and line breaks, and joins its last three words with spaces: a piece
	 * ending in "p q r" gives "p q r". Content needs at least one "[url=" and three words in that
	 * piece, or the array indexing throws; empty words from adjacent separators count as words.
	 */
	private String getComeFrom(String content) {
		String regStr = "(\\[\\/color\\])*\\[url=";
		String quoteArr[] = content.split(regStr);
		int length = quoteArr.length;
		String s = quoteArr[length - 2];
		regStr = "<br \\/>|<br>| |\\n|\\r";
		String words[] = s.split(regStr);

		// Last three words: author, date and time
		length = words.length - 1;
		String comeFrom = words[length--];
		comeFrom = String.valueOf(words[length--]) + " " + comeFrom;
		comeFrom = String.valueOf(words[length--]) + " " + comeFrom;

		return comeFrom;
	}

	/**
	 * Strips the optional opening url tag, the img tags and the optional closing url tag from the
	 * match, leaving only the image address, and takes the link from the url tag when there is
	 * one.
	 */
	private void resolveImg(Matcher matcher, LinearLayout linearLayout) {
		String regStr = "((\\[url=[^\\[]+\\])?\\[img\\]|\\[\\/img\\](\\[\\/url\\])?)";

		String group = matcher.group();

		String imgUrl = group.replaceAll(regStr, "");

		String linkUrl = getLinkUrl(group);

		createContentImage(imgUrl, linkUrl, linearLayout);
	}

	/**
	 * Builds a short preview of a quoted post: decodes it, removes its source line, flattens line
	 * breaks to spaces, drops every bracketed tag and hands the remaining text to
	 * createReplyQuote. A malformed percent escape throws IllegalArgumentException to the caller
	 * here, as this decode is not wrapped in a try.
	 */
	public void createQuoteContent(LinearLayout linearLayout, String content) {
		String str = URLDecoder.decode(content);

		String comeFrom = this.getComeFrom(str);
		str = str.replace(comeFrom, "").replace("[quote]", "");

		String regStr = "<br\\s\\/>|<br>|\\n|\\r";
		str = str.replaceAll(regStr, " ");

		linearLayout = this.createQuote(linearLayout, comeFrom);

		// Each tag goes on its own, an image with its address, so the text between tags stays:
		// "a [b] c [d] e" becomes "a " + " c " + " e".
		regStr = "(\\[img\\][^\\[]*\\[\\/img\\]|\\[.+?\\])+";
		String arr[] = str.split(regStr);

		int count = arr.length;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			sb.append(arr[i]);

		}

		this.createReplyQuote(sb.toString(), linearLayout);

	}

	/**
	 * Converts url tags to HTML anchors and newlines to br tags for Html.fromHtml. The patterns
	 * have no capture groups, so groupCount() is 0 and each inner loop runs once per match;
	 * replace swaps every copy of the matched tag text at once.
	 */
	public static String getHtmlStr(String s) {
		String content = s;
		String reg = "\\[url\\=[^\\[]+\\][^\\[]*\\[\\/url\\]";
		Pattern pattern = Pattern.compile(reg);
		Matcher matcher = pattern.matcher(content);
		String oldStr = null;
		String newStr = null;
		String url = null;
		String text = null;
		List<String> newStrArr = new ArrayList<String>();
		while (matcher.find()) {

			int n = matcher.groupCount();

			for (int i = 0; i <= n; i++) {

				oldStr = matcher.group();

				// For "[url=X]t[/url]", getUrl splits into "", "X", "t[/url" and takes X, and
				// getText splits into "[url=X", "t", "url" and takes t; for "[url=X][/url]" the
				// text is empty, so the address is shown instead.
				url = getUrl(oldStr);
				text = getText(oldStr);

				if (text == null || text.length() == 0) {
					text = url;
				}
				newStr = "<a href=\"" + url + "\">" + text + "</a>";

				newStrArr.add(newStr);

				content = content.replace(oldStr, newStr);
			}
		}

		reg = "\\[url\\][^\\[]+\\[\\/url\\]";
		pattern = Pattern.compile(reg);
		matcher = pattern.matcher(content);

		newStrArr = new ArrayList<String>();
		while (matcher.find()) {

			int n = matcher.groupCount();

			for (int i = 0; i <= n; i++) {

				oldStr = matcher.group();

				url = getPlainUrl(oldStr);

				newStr = "<a href=\"" + url + "\">" + url + "</a>";

				newStrArr.add(newStr);

				content = content.replace(oldStr, newStr);

			}
		}

		// Two or more line breaks become a paragraph break
		reg = "\\n{2,}";
		// Runs before the single-newline rule, so "a\n\n\nb" gives "a<br /><br />b" while "a\nb"
		// gives "a<br />b".
		content = content.replaceAll(reg, "<br /><br />");

		reg = "\\n";
		content = content.replaceAll(reg, "<br />");

		return content;
	}

	/**
	 * cs must be a Spannable, since setUrl casts it. clearSpans drops every span copied from cs,
	 * HTML styling included, so the result keeps only the link spans from setUrl and the emoticon
	 * images from showExp; setUrl must run first or it would clear the images.
	 */
	public SpannableStringBuilder doResolve(CharSequence cs) {

		builder = new SpannableStringBuilder(cs);

		setUrl(builder, cs);

		showExp(cs.toString());

		return builder;
	}

	/**
	 * Builds quote text for a reply form. Quote, End and image tags are stripped from the content
	 * first, so nested quotes and images are not carried into the new quote.
	 */
	public static String createQuoteContent(String author, String time, int threadId, int pid, String content) {
		String regular = "\\[quote\\]|\\[\\/quote\\]|\\[End\\]|\\[img\\][^\\[]+\\[\\/img\\]";
		content = content.replaceAll(regular, "");

		// Tags and content are URL-encoded, so an "&" or "=" in the quoted post does not split the
		// form; author and time are not. " \\n" appends a literal backslash and n, not a newline.
		String str = URLEncoder.encode("[quote]") + URLs.encode(content) + " \\n";
		str += URLEncoder.encode("[size=2][color=#999999]");
		str += author + " \u53d1\u8868\u4e8e" + time;
		// Links back to the quoted post by pid and thread id; the back.gif image added here is
		// skipped by createContentImage when the quote is rendered later.
		str += URLEncoder.encode("[/color][url=" + URLs.getBaseUrl() + "redirect.php?goto=findpost&pid=" + pid + "&ptid="
				+ threadId + "][img]" + URLs.getBaseUrl() + "images/common/back.gif[/img][/url][/size][/quote]");
		return str;
	}

	/**
	 * Returns the live list rather than a copy, so later createContent calls keep adding to what
	 * the caller holds until initList replaces it.
	 */
	public List<ThreadImgData> getImageList() {
		return this.imgList;
	}

	private List<ImgData> expArr;
	private List<String> codeArr;
	private List<Integer> resArr;

	// Replaces emoticon codes with their images
	private void showExp(String source) {

		// Matches "[m]", a letter, "_", one or two letters and "[/m]"; or "{:", two digits, "_",
		// three digits and ":}". Offsets in source equal offsets in builder because both hold the
		// same text.
		String regStr = "\\[m\\][a-z]\\_[a-z]{1,2}\\[\\/m\\]|\\{\\:[0-9]{2}\\_[0-9]{3}\\:\\}";
		Pattern pattern = Pattern.compile(regStr);
		Matcher matcher = pattern.matcher(source);

		while (matcher.find()) {

			String code = matcher.group();

			int index = codeArr.indexOf(code);

			// Codes missing from the table stay plain text; the size check guards the
			// parallel-list lookup.
			if (index > -1 && index < resArr.size()) {
				int res = resArr.get(index);

				ImageSpan imageSpan = this.imageSpan(res);
				try {
					// A failure to place one image is printed and skipped, leaving the other
					// emoticons in place.
					builder.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Static, so one listener serves every instance and every MyURLSpan; each
	 * setOnClickLinksListener call replaces it for all of them.
	 */
	private static OnClickLinksListener onClickLinksListener;

	public void setOnClickLinksListener(OnClickLinksListener listener) {
		onClickLinksListener = listener;
	}

	// Replaces the URL spans with spans handled by the listener
	private void setUrl(SpannableStringBuilder builder, CharSequence cs) {

		int end = cs.length();

		// Spans are read from cs rather than builder because builder.clearSpans below removes them
		// from builder.
		Spannable text = (Spannable) cs;

		URLSpan[] spans = text.getSpans(0, end, URLSpan.class);

		builder.clearSpans();

		for (URLSpan span : spans) {

			MyURLSpan myURLSpan = new MyURLSpan(span.getURL()

			);
			// Each link keeps its original start and end, but taps now go to the listener through
			// MyURLSpan.
			builder.setSpan(myURLSpan, text.getSpanStart(span), text.getSpanEnd(span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}

	}

	/**
	 * Drawable bounds start empty, so they are set to the intrinsic size before the span draws it
	 * on the text baseline.
	 */
	private ImageSpan imageSpan(int res) {

		Drawable drawable = context.getResources().getDrawable(res);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

		return new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE);
	}

	private static String getUrl(String str) {
		String regStr = "\\[url\\=|\\]";
		String urlStr = str.split(regStr)[1];
		return getXmlString(urlStr);
	}

	/**
	 * For "[url]X[/url]" both tags are removed, leaving X, which is then decoded like any other
	 * address.
	 */
	private static String getPlainUrl(String str) {
		String regStr = "\\[url\\]|\\[\\/url\\]";
		String urlStr = str.replaceAll(regStr, "");
		return getXmlString(urlStr);
	}

	private static String getText(String str) {
		String regStr = "\\[\\/|\\]";
		String textStr = str.split(regStr)[1];
		return ResolvePosts.getXmlString(textStr);
	}

	/**
	 * Addresses containing back.gif are skipped. Others get an inflated placeholder added to the
	 * layout, and the placeholder, its ImageView and the thumbnail address are stored in imgList
	 * for whoever reads getImageList.
	 */
	private void createContentImage(String url, String link, LinearLayout linearLayout) {
		if (url.indexOf("back.gif") > -1) {
			return;
		}

		url = ImageFileCache.getThumUrl(url);

		RelativeLayout imageBody = (RelativeLayout) layoutInflater.inflate(R.layout.inc_thread_img, null);
		linearLayout.addView(imageBody);

		ImageView iv = (ImageView) imageBody.findViewById(R.id.thread_img);

		ThreadImgData data = new ThreadImgData();
		data.setBody(imageBody);
		data.setImg(iv);
		data.setUrl(url);

		imgList.add(data);

	}

	/**
	 * Shows a quoted post as at most two lines ending in an ellipsis; if getHtmlStr leaves
	 * nothing, no view is added.
	 */
	private void createReplyQuote(String s, LinearLayout linearLayout) {
		String con = getHtmlStr(s.trim());

		if (con == null || con.length() == 0)
			return;

		TextView item = new TextView(context);

		item.setPadding(this.dip_10, this.dip_5, this.dip_10, this.dip_5);
		item.setText(Html.fromHtml(con));
		item.setMovementMethod(LinkMovementMethod.getInstance());
		item.setTextSize(contentTextSize);
		item.setTextColor(context.getResources().getColor(R.color.quote_text));
		item.setLineSpacing(10, 1);

		item.setMaxLines(2);
		item.setEllipsize(TextUtils.TruncateAt.END);

		linearLayout.addView(item);

		// doResolve needs the Spannable produced by setText(Html.fromHtml(...)), so the text is
		// set, read back and set again.
		SpannableStringBuilder builder = this.doResolve(item.getText());
		item.setText(builder);
	}

	/**
	 * Closing End and quote tags are dropped before conversion. A piece that is empty afterwards
	 * adds no view; split leaves such pieces, as in "[img]a[/img][img]b[/img]c", which gives "",
	 * "" and "c".
	 */
	private void createContentItem(String str, LinearLayout linearLayout, boolean isQuote) {
		str = str.trim();

		String regStr = "\\[\\/End\\]|\\[\\/quote\\]";

		String content = getHtmlStr(str.replaceAll(regStr, ""));

		if (content.length() > 0) {
			TextView item = new TextView(context);

			item.setPadding(this.dip_10, dip_5, this.dip_10, this.dip_5);
			item.setText(Html.fromHtml(content));
			item.setMovementMethod(LinkMovementMethod.getInstance());
			item.setTextSize(contentTextSize);

			item.setLineSpacing(10, 1);

			if (isQuote) {
				item.setTextColor(context.getResources().getColor(R.color.quote_text));
			} else {
				item.setTextColor(context.getResources().getColor(R.color.thread_content_text));
			}

			linearLayout.addView(item);

			SpannableStringBuilder builder = this.doResolve(item.getText());
			item.setText(builder);

			// A long press on the text reaches this view rather than the layout, so it gets the
			// layout's Bundle tag and the same listener.
			item.setTag(linearLayout.getTag());
			item.setOnLongClickListener(onLongClickListener);
		}

	}

	/**
	 * Sends message 2 with the view's Bundle tag to the Handler, so every view given this listener
	 * needs a Bundle tag. Returning false leaves the long press unconsumed.
	 */
	private OnLongClickListener onLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {

			Message msg = new Message();

			msg.what = 2;
			msg.setData((Bundle) v.getTag());

			handler.sendMessage(msg);

			return false;
		}
	};

	/**
	 * Inflates the quote box at full width with 10dp side margins and a 5dp top margin, adds it to
	 * body and returns its inner layout for the quoted text. The header keeps what comes before
	 * "[url", drops every occurrence of its last whitespace-separated word and strips the size and
	 * color tags: "p q r" shows as "p q".
	 */
	private LinearLayout createQuote(LinearLayout body, String comeFrom) {
		RelativeLayout quoteBody;

		quoteBody = (RelativeLayout) layoutInflater.inflate(R.layout.inc_quote, null);

		int size[] = { LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT };

		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(quoteBody, size, new int[] { dip_10, dip_5, dip_10, 0 });

		TextView cf = (TextView) quoteBody.findViewById(R.id.quote_come_from);

		LinearLayout main = (LinearLayout) quoteBody.findViewById(R.id.quote_main);

		String regStr = "\\[url";
		String arr[] = comeFrom.split(regStr);

		String dateStr = arr[0].trim();

		regStr = "\\s";

		String parts[] = dateStr.split(regStr);

		String str = parts[parts.length - 1];

		cf.setText(dateStr.replace(str, "").replace("[size=2]", "").replace("[color=#999999]", "").trim());

		body.addView(quoteBody);
		return main;
	}

	/**
	 * Returns null without a url tag. For "[url=L][img]I[/img][/url]" the split yields "", "L",
	 * ... and L is returned.
	 */
	private String getLinkUrl(String str) {
		String url = null;
		if (str.indexOf("[url") > -1) {
			String regStr = "\\[url\\=|\\]";
			url = str.split(regStr)[1];
		}
		return url;
	}
}
