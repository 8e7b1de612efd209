/*
 * Binds the rows of a thread list, where each row is a ThreadData whose integer type decides which
 * one of several sections in one shared layout is shown while the others are hidden. Text rows are
 * built from HTML. Their links are rewrapped so taps reach the screen's handler, and their
 * [emoji,...] tags become image spans, taken from the bitmap cache or fetched by a second
 * ImageLoader. Pending emoji fetches are tracked in two parallel lists that resolveExp appends to
 * and the download listener removes from at the same index. Clicks and long clicks are not acted
 * on here; they are sent as Messages carrying Bundles to the handler.
 */
package com.fenrivo.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ImgData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.common.Util;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.image.ImageController;
import com.fenrivo.image.ImageLoader;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.ResolvePosts;
import com.fenrivo.ui.ThreadContent;
import com.fenrivo.views.ReplyBar;
import com.fenrivo.views.ThreadBar;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every row reuses a single inflated layout whose sections are switched by visibility, so a
 * recycled view can show any row type.
 */
public class ThreadContentAdapter extends BaseAdapter{
	private Context context;
	/**
	 * This adapter's own screen's handler; MyURLSpan, an inner class, posts to it too.
	 */
	private Handler handler;
	/**
	 * The constructor stores the caller's list itself, not a copy, so later changes to it show up
	 * on the next bind; getCount treats a null list as empty.
	 */
	private List<Object> list = new ArrayList<Object>();
	/**
	 * Supplied by the caller and used for post images; loadExp below is created here and used only
	 * for emoji.
	 */
	private ImageLoader loadImg;
	private ImageLoader loadExp;
	/**
	 * URLs of emoji fetches still pending; entry i belongs with imgDatas entry i. A URL that
	 * occurs twice is entered twice, and each completion serves and removes only the first match.
	 */
	private List<String> expURLs;
	/**
	 * When true, an image whose earlier load was not recorded as failed is queued at once; when
	 * false, the user starts the load by tapping.
	 */
	private boolean isAutoLoadImg;
	private ImageController imgController;
	/**
	 * Pixel values for 5dp and 10dp, computed once from the context's density and used for text
	 * padding, margins and page-info padding.
	 */
	private int dip_5;
	private int dip_10;
	/**
	 * Where each pending emoji sits: its character range, the builder that holds it and the
	 * TextView that displayed that builder.
	 */
	private List<ImgData> imgDatas;
	
	public ThreadContentAdapter(Context context,ImageLoader loadImg,Handler handler,List<Object> list,
			boolean isAutoLoadImg){
		this.handler = handler;
		this.context = context;
		this.loadImg = loadImg;
		this.list = list;
		this.isAutoLoadImg = isAutoLoadImg;
		
		imgController = new ImageController();
		expURLs = new ArrayList<String>();
		imgDatas = new ArrayList<ImgData>();
		
		dip_5 = AppController.getInstance().get5dip(context);
    	dip_10 = AppController.getInstance().get10dip(context);
    	
    	loadExp = new ImageLoader();
    	// Runs once per finished emoji fetch and swaps the placeholder span for the downloaded
    	// bitmap.
    	loadExp.setOnImgDownloadListener(new ImageLoader.OnImgDownloadListener() {
			@Override
			public void onImgDownloadComplete(ImageView iv, Bitmap bitmap,
					String url) {
				// The entry is found by URL; a URL not in the list (index -1) is ignored.
				int index = expURLs.indexOf(url);
				if(index > -1 && index < imgDatas.size()){
					ImgData imgData = imgDatas.get(index);
					int start = imgData.getStart();
					int end = imgData.getEnd();
					SpannableStringBuilder builder = imgData.getBuilder();
					TextView tv = imgData.getTextView();
					// A view recycled for another post since then shows other text and is left alone.
					if(tv != null && builder.toString().equals(tv.getText().toString())){
						ImageSpan imageSpan = new ImageSpan(context, bitmap);
						try{
							// setSpan throws if the range no longer fits the builder; the error is
							// only logged, and the click span and text update still run.
							builder.setSpan(imageSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						}catch (Exception e) {
							e.printStackTrace();
							Log.e("main","表情插入失败:" + url);
						}
						// Replaces the click span set during resolveExp, because imageSpanAddClick
						// first removes every ClickableSpan over the range.
						imageSpanAddClick(builder,url,start,end);
						// setText with the changed builder is needed to make the TextView show the
						// new image.
						tv.setText(builder);
					}
					
					// The entry is dropped even when the view was recycled, so stale entries do
					// not pile up. Both lists are cut at the same index to keep them aligned.
					imgDatas.remove(index);
					expURLs.remove(index);
				}
			}
		});
	}
	@Override
	public int getCount() {
		return (list != null && !list.isEmpty()) ? list.size():0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		Object obj = list.get(position);
		if(obj != null){
			// Every non-null item must be a ThreadData; any other type fails here with a
			// ClassCastException.
			ThreadData td = (ThreadData)obj;
			int id = td.getThreadId();
			
			// A new Bundle per bind, carrying the row position. It is set as the tag on the
			// clickable views so the listeners can forward it to the handler.
			Bundle threadData = new Bundle();
        	threadData.putInt("position", position);

        	ThreadHolder _th;
        	// Holder pattern: view lookups are done once at inflation and kept in the view's tag
        	// for reuse.
        	if (convertView == null){
        		_th = new ThreadHolder();
    			
    			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			convertView = inflater.inflate(R.layout.adp_thread_content, null);
    			
    			_th.loadNullBody = (LinearLayout)convertView.findViewById(R.id.load_null_body);
    			_th.pagesInfoBody = (LinearLayout)convertView.findViewById(R.id.pages_info_body);
    			_th.lnMessage = (TextView)convertView.findViewById(R.id.load_null_message);
    			_th.piLabel = (TextView)convertView.findViewById(R.id.pages_info_label);
    			_th.threadHeadBody = (LinearLayout)convertView.findViewById(R.id.thread_head_body);
    			_th.threadHeadTitle = (TextView)convertView.findViewById(R.id.thread_head_title);
    			_th.threadHeadThreadBar = (ThreadBar)convertView.findViewById(R.id.thread_head_ThreadBar);
    			_th.threadReplyBar = (ReplyBar)convertView.findViewById(R.id.thread_ReplayBar);
    			_th.threadContentText = (TextView)convertView.findViewById(R.id.thread_content_text);
    			_th.threadContentImgBody = (RelativeLayout)convertView.findViewById(R.id.thread_img_body);
    			_th.threadContentImg = (ImageView)convertView.findViewById(R.id.thread_img);
    			_th.threadContentImgHand = (ImageView)convertView.findViewById(R.id.thread_img_click);
    			_th.threadContentImgLoadingProgressBar = (ProgressBar)convertView.findViewById(R.id.thread_img_ProgressBar);
    			_th.quoteHead = (LinearLayout)convertView.findViewById(R.id.thread_quote_head);
    			_th.quoteHeadLabel = (TextView)convertView.findViewById(R.id.quote_label);
    			_th.quoteHeadComeFrom = (TextView)convertView.findViewById(R.id.quote_come_from);
    			_th.quoteFoot = (LinearLayout)convertView.findViewById(R.id.thread_quote_foot);
        		convertView.setTag(_th);
        	}else{
        		_th = (ThreadHolder)convertView.getTag();
        	}
        	
        	// The row's view id is overwritten with the thread id on each bind.
        	convertView.setId(id);
        	
        	int type = td.getType();
        	// Each case sets all eight sections, because a recycled view keeps whatever its
        	// previous row showed. Type 14 does this inside setThreadImage, and unknown types hide
        	// everything.
        	switch (type) {
			case 50: // nothing loaded
				_th.quoteHead.setVisibility(View.GONE);
				_th.quoteFoot.setVisibility(View.GONE);
				_th.threadReplyBar.setVisibility(View.GONE);
				_th.threadContentText.setVisibility(View.GONE);
				_th.threadContentImgBody.setVisibility(View.GONE);
				_th.pagesInfoBody.setVisibility(View.GONE);
				_th.threadHeadBody.setVisibility(View.GONE);
				int currentPage = td.getPage();
				// The empty message appears only on page 1; on later pages this row collapses to
				// nothing.
				if(currentPage == 1){
					_th.loadNullBody.setVisibility(View.VISIBLE);
					// The parent height is 0 before the list has been laid out. The size is then
					// left as the layout defines it, and the message fills the list only on a
					// later bind.
					int parentHeight = parent.getHeight();
					_th.lnMessage.setText(context.getString(R.string.load_null));
					if(parentHeight > 0){
						ViewLayoutUtil.setLinearLayoutViewLayoutSize(_th.loadNullBody,
								AppController.getInstance().getMatchParent(context),
								parentHeight);
					}
				}else{
					_th.loadNullBody.setVisibility(View.GONE);
				}
				break;
			case 51: // page info
				_th.quoteHead.setVisibility(View.GONE);
				_th.quoteFoot.setVisibility(View.GONE);
				_th.threadReplyBar.setVisibility(View.GONE);
				_th.threadContentText.setVisibility(View.GONE);
				_th.threadContentImgBody.setVisibility(View.GONE);
				_th.loadNullBody.setVisibility(View.GONE);
				_th.pagesInfoBody.setVisibility(View.VISIBLE);
				_th.threadHeadBody.setVisibility(View.GONE);
				
				// The total is read from a static value shared by all ThreadData, not from this
				// row.
				int totalPages = ThreadData.getPages();
				int page = td.getPage();
				String label = "";
				
				// Example: totalPages 5 and page 2 fill {totalPages} with 5 and {page} with 2, and
				// since 5 != 2 the paging background is used. With totalPages 0 the hot-thread
				// label is used and only {page} is filled.
				if(totalPages == 0){
					label = (String)context.getText(R.string.hot_thread_page_info);
				}else{
					label = (String)context.getText(R.string.page_info);
					label = label.replace("{totalPages}", String.valueOf(totalPages));
				}
				
				label = label.replace("{page}", String.valueOf(page));
				_th.piLabel.setText(label);
				if(totalPages == page){
					_th.pagesInfoBody.setBackgroundResource(R.drawable.background_end_page);
				}else{
					_th.pagesInfoBody.setBackgroundResource(R.drawable.paging);
				}
				// Padding is reapplied after the background change, because setting a background
				// drawable can replace the view's padding with the drawable's own.
				_th.pagesInfoBody.setPadding(0, dip_10, 0, dip_10);
				break;
			case 10: // thread head
				_th.quoteHead.setVisibility(View.GONE);
				_th.quoteFoot.setVisibility(View.GONE);
				_th.threadReplyBar.setVisibility(View.GONE);
				_th.threadContentText.setVisibility(View.GONE);
				_th.threadContentImgBody.setVisibility(View.GONE);
				_th.loadNullBody.setVisibility(View.GONE);
				_th.pagesInfoBody.setVisibility(View.GONE);
				_th.threadHeadBody.setVisibility(View.VISIBLE);
				
				String client = ThreadData.getClient(context, td.getClient());
				
				_th.threadHeadTitle.setText(ResolvePosts.getXmlString(td.getTitle()));
				_th.threadHeadTitle.setTextSize(AppController.getInstance().getThreadHeadTitleTextSize());
				_th.threadHeadThreadBar.setAuthorText(td.getAuthor());
				_th.threadHeadThreadBar.setDateText(Util.getDate(td.getTime(),Constant.DATEFORMAT));
				_th.threadHeadThreadBar.setClientText(client);
				_th.threadHeadThreadBar.setReplyText(String.valueOf(td.getReplies()));
				_th.threadHeadThreadBar.setHitText(String.valueOf(td.getHits()));
				// The bar's view id is set to the author uid as an integer. The author click
				// listener reads only the bar's tag Bundle, which holds the position.
				_th.threadHeadThreadBar.setId(Util.string2Integer(td.getAuthorUid()));
				_th.threadHeadThreadBar.setTag(threadData);
				_th.threadHeadThreadBar.setOnAuthorClickListener(onAuthorClickListener);
				
				_th.threadHeadBody.setTag(threadData);
				_th.threadHeadBody.setOnLongClickListener(onLongClickListener);
				break;
			case 11: // reply bar
				_th.quoteHead.setVisibility(View.GONE);
				_th.quoteFoot.setVisibility(View.GONE);
				_th.threadReplyBar.setVisibility(View.VISIBLE);
				_th.threadContentText.setVisibility(View.GONE);
				_th.threadContentImgBody.setVisibility(View.GONE);
				_th.loadNullBody.setVisibility(View.GONE);
				_th.pagesInfoBody.setVisibility(View.GONE);
				_th.threadHeadBody.setVisibility(View.GONE);

				String _client = ThreadData.getClient(context, td.getClient());
				
				_th.threadReplyBar.setTag(threadData);
				_th.threadReplyBar.setAuthorText(td.getAuthor());
				_th.threadReplyBar.setDateText(Util.getDate(td.getTime(),Constant.DATEFORMAT));
				_th.threadReplyBar.setClientText(_client);
				_th.threadReplyBar.setFloorText(td.getFloorName());
				_th.threadReplyBar.setId(Util.string2Integer(td.getAuthorUid()));
				_th.threadReplyBar.setOnAuthorClickListener(onAuthorClickListener);
				_th.threadReplyBar.setOnLongClickListener(onLongClickListener);
				break;
			case 14: // content image
				setThreadImage(_th,td,threadData,position,false);
				break;
			case 12: // content text
				_th.quoteHead.setVisibility(View.GONE);
				_th.quoteFoot.setVisibility(View.GONE);
				_th.threadReplyBar.setVisibility(View.GONE);
				_th.threadContentText.setVisibility(View.VISIBLE);
				_th.threadContentImgBody.setVisibility(View.GONE);
				_th.loadNullBody.setVisibility(View.GONE);
				_th.pagesInfoBody.setVisibility(View.GONE);
				_th.threadHeadBody.setVisibility(View.GONE);
				
				// Colours, padding and margins are reset because the same TextView may have been
				// styled as a quote (type 13) in its last use.
				_th.threadContentText.setBackgroundColor(context.getResources().getColor(R.color.thread_background));
				// These reset values undo the quote styling of case 13; this case uses no side
				// margins.
				_th.threadContentText.setPadding(dip_10, dip_5, dip_10, dip_5);
				ViewLayoutUtil.setLinearLayoutViewLayoutMargins(_th.threadContentText, 
						new int[]{AppController.getInstance().getMatchParent(context),ViewGroup.LayoutParams.WRAP_CONTENT}, 
						new int[]{0, 0, 0, 0});
				_th.threadContentText.setTextColor(context.getResources().getColor(R.color.thread_content_text));
				
				String content = td.getContent();
				content = ResolvePosts.getHtmlStr(content);
				// This must come before doResolve, which reads the link spans back from the
				// TextView's current text.
				_th.threadContentText.setText(Html.fromHtml(content));
				// Needed for ClickableSpans to receive taps. Setting a movement method also makes
				// the TextView hold its text as a Spannable, which the cast in doResolve relies
				// on.
				_th.threadContentText.setMovementMethod(LinkMovementMethod.getInstance());
				_th.threadContentText.setTextSize(AppController.getInstance().getThreadContentSize());
				_th.threadContentText.setLineSpacing(10, 1F);
				
				// The resolved builder becomes the displayed text. It is also the builder kept in
				// ImgData, which is how the download listener later recognises that this view
				// still shows it.
				_th.threadContentText.setText(doResolve(_th.threadContentText));
				
				_th.threadContentText.setTag(threadData);
				_th.threadContentText.setOnLongClickListener(onLongClickListener);
				break;
			case 13: // quoted content text
				_th.quoteHead.setVisibility(View.GONE);
				_th.quoteFoot.setVisibility(View.GONE);
				_th.threadReplyBar.setVisibility(View.GONE);
				_th.threadContentText.setVisibility(View.VISIBLE);
				_th.threadContentImgBody.setVisibility(View.GONE);
				_th.loadNullBody.setVisibility(View.GONE);
				_th.pagesInfoBody.setVisibility(View.GONE);
				_th.threadHeadBody.setVisibility(View.GONE);
				
				// Quotes differ from case 12 only in background, text colour and dip_10 side
				// margins.
				_th.threadContentText.setBackgroundColor(context.getResources().getColor(R.color.quote_bg));
				_th.threadContentText.setPadding(dip_10, dip_5, dip_10, dip_5);
				ViewLayoutUtil.setLinearLayoutViewLayoutMargins(_th.threadContentText, 
						new int[]{AppController.getInstance().getMatchParent(context),ViewGroup.LayoutParams.WRAP_CONTENT}, 
						new int[]{dip_10, 0, dip_10, 0});
				_th.threadContentText.setTextColor(context.getResources().getColor(R.color.quote_text));
				
				String quoteContent = td.getContent();
				quoteContent = ResolvePosts.getHtmlStr(quoteContent);
				_th.threadContentText.setText(Html.fromHtml(quoteContent));
				_th.threadContentText.setMovementMethod(LinkMovementMethod.getInstance());
				_th.threadContentText.setTextSize(AppController.getInstance().getThreadContentSize());
				_th.threadContentText.setLineSpacing(10, 1F);
				
				_th.threadContentText.setText(doResolve(_th.threadContentText));
				
				_th.threadContentText.setTag(threadData);
				_th.threadContentText.setOnLongClickListener(onLongClickListener);
				break;
			case 16: // quote head
				_th.quoteHead.setVisibility(View.VISIBLE);
				_th.quoteFoot.setVisibility(View.GONE);
				_th.threadReplyBar.setVisibility(View.GONE);
				_th.threadContentText.setVisibility(View.GONE);
				_th.threadContentImgBody.setVisibility(View.GONE);
				_th.loadNullBody.setVisibility(View.GONE);
				_th.pagesInfoBody.setVisibility(View.GONE);
				_th.threadHeadBody.setVisibility(View.GONE);
				
				String comeFrom = td.getQuoteComeFrom();
				// A null or empty source selects the second label and hides the source field.
				if(comeFrom != null && comeFrom.length() != 0){
					_th.quoteHeadLabel.setText(context.getResources().getString(R.string.thread_quote_label));
					_th.quoteHeadComeFrom.setVisibility(View.VISIBLE);
					_th.quoteHeadComeFrom.setText(comeFrom);
				}else{
					_th.quoteHeadLabel.setText(context.getResources().getString(R.string.thread_quote_label_2));
					_th.quoteHeadComeFrom.setVisibility(View.GONE);
				}
				
				_th.quoteHead.setTag(threadData);
				_th.quoteHead.setOnLongClickListener(onLongClickListener);
				break;
			case 17: // quote foot
				_th.quoteHead.setVisibility(View.GONE);
				_th.quoteFoot.setVisibility(View.VISIBLE);
				_th.threadReplyBar.setVisibility(View.GONE);
				_th.threadContentText.setVisibility(View.GONE);
				_th.threadContentImgBody.setVisibility(View.GONE);
				_th.loadNullBody.setVisibility(View.GONE);
				_th.pagesInfoBody.setVisibility(View.GONE);
				_th.threadHeadBody.setVisibility(View.GONE);
				break;

			default:
				_th.quoteHead.setVisibility(View.GONE);
				_th.quoteFoot.setVisibility(View.GONE);
				_th.threadReplyBar.setVisibility(View.GONE);
				_th.threadContentText.setVisibility(View.GONE);
				_th.threadContentImgBody.setVisibility(View.GONE);
				_th.loadNullBody.setVisibility(View.GONE);
				_th.pagesInfoBody.setVisibility(View.GONE);
				_th.threadHeadBody.setVisibility(View.GONE);
				break;
			}
			view = convertView;
		}
		return view;
	}
	
	/**
	 * Copies the TextView's text, strips every span from the copy (including HTML styling such as
	 * bold), then puts back only the links as MyURLSpan over the same ranges. Emoji are resolved
	 * last. Example: HTML "<a href=x>site</a>" yields "site" with a MyURLSpan over 0..4.
	 */
	public SpannableStringBuilder doResolve(TextView tv) {
		CharSequence charSequence = tv.getText();
		SpannableStringBuilder spannableString = new SpannableStringBuilder(charSequence);
		int end = charSequence.length();
		// The text must already be a Spannable; in getView the movement method set beforehand
		// ensures this.
		Spannable sp = (Spannable)charSequence;  
		URLSpan[] urls = sp.getSpans(0, end,URLSpan.class);  
		
		spannableString.clearSpans();  
		for(URLSpan url : urls){  
			MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
			// EXCLUSIVE_INCLUSIVE makes text inserted at the end of a link join the link.
			spannableString.setSpan(myURLSpan, sp.getSpanStart(url),sp.getSpanEnd(url),Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}  
		resolveExp(spannableString,tv);
		return spannableString;
	}
	
	/**
	 * Matches are made on the plain string from the TextView. It has the same characters as the
	 * builder, so match offsets can be used on the builder directly.
	 */
	private void resolveExp(SpannableStringBuilder spannableString,TextView tv){
		String str = tv.getText().toString();
		// A tag with numeric w and h, then one or more characters other than '[', then the closing
		// tag. For example, "[emoji,w=20,h=20]smile.png[/emoji]" gives the URL "smile.png".
		String regEx = "(\\[emoji,w=[0-9]*,h=[0-9]*\\][^\\[]+\\[\\/emoji\\])";
		Pattern p = Pattern.compile(regEx);
		Matcher matcher = p.matcher(str);
		
		// strips the emoji tags, leaving the image url
		regEx = "\\[emoji,w=[0-9]*,h=[0-9]*\\]|\\[\\/emoji\\]";
		
		while (matcher.find()) {
			String url = matcher.group().replaceAll(regEx, "");
			Bitmap bitmap = imgController.getBitmapFromCache(url);
			ImageSpan imageSpan = null;
			// On a cache miss the position is recorded, a stock gallery icon stands in, and a
			// fetch is queued with a throwaway ImageView, because the listener locates its target
			// by URL.
			if(bitmap == null){
				expURLs.add(url);
				imgDatas.add(createImgData(tv,matcher,spannableString));
				
				imageSpan = new ImageSpan(context, android.R.drawable.ic_menu_gallery);
				loadExp.addTask(url, new ImageView(context));
			}else{
				imageSpan = new ImageSpan(context, bitmap);
			}
			try{
				// The span covers the whole tag, so the tag text is drawn as the image.
				spannableString.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			}catch (Exception e) {
				e.printStackTrace();
				Log.e("main","表情插入失败");
			}
			imageSpanAddClick(spannableString,url,matcher.start(),matcher.end());
	    }
		
		// Queued fetches start together, once, after all matches.
		loadExp.doTask();
	}
	
	/**
	 * getSpans returns every ClickableSpan that overlaps the range, including a MyURLSpan link
	 * there. Each one is removed whole, so a tap on the image only opens the larger image.
	 */
	private void imageSpanAddClick(SpannableStringBuilder spannableString,
			final String url,int start,int end){
		
		ClickableSpan click_span = new ClickableSpan() {  
			@Override  
			public void onClick(View widget) {  
				Bundle data = new Bundle();  
				data.putString("imgUrl", url);  
	        
				Message msg = new Message();  
				msg.setData(data);  
				msg.what = ThreadContent.ACTION_VIEW_LARGER_IMAGE;
				handler.sendMessage(msg);
			}  
		}; 
		ClickableSpan[] click_spans = spannableString.getSpans(start, end,  
				ClickableSpan.class);
		if (click_spans.length != 0) {  
			for (ClickableSpan c_span : click_spans) {  
				spannableString.removeSpan(c_span);
			}  
		}  
		spannableString.setSpan(click_span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
	}
	
	/**
	 * Positions are copied now because the matcher moves on with the next find.
	 */
	private ImgData createImgData(TextView tv,Matcher matcher,SpannableStringBuilder spannableString){
		ImgData imgData = new ImgData();
		imgData.setStart(matcher.start());
		imgData.setEnd(matcher.end());
		imgData.setBuilder(spannableString);
		imgData.setTextView(tv);
		return imgData;
	}
	
	/**
	 * Has three outcomes. A load not recorded as failed with auto-load on shows a placeholder and
	 * queues the load. Without auto-load it shows the cached bitmap with the enlarge action, or on
	 * a cache miss the placeholder with a hand icon and the load action. A recorded failure shows
	 * the fail image with a refresh icon, and tapping retries.
	 */
	private void setThreadImage(ThreadHolder _th,ThreadData td,Bundle threadData,int position,boolean isQuote){
		_th.quoteHead.setVisibility(View.GONE);
		_th.quoteFoot.setVisibility(View.GONE);
		_th.threadReplyBar.setVisibility(View.GONE);
		_th.threadContentText.setVisibility(View.GONE);
		_th.threadContentImgBody.setVisibility(View.VISIBLE);
		_th.loadNullBody.setVisibility(View.GONE);
		_th.pagesInfoBody.setVisibility(View.GONE);
		_th.threadHeadBody.setVisibility(View.GONE);

		
		String imgUrl = td.getContent();
		boolean isLoadSuccess = AppController.getInstance().isImgLoadSuccess(imgUrl);
		
		// The ImageView's tag carries the position and URL for the two image click listeners,
		// apart from the Bundle on the body.
		ContentValues cv = new ContentValues();
		cv.put("position", position);
		cv.put("imgUrl", imgUrl);
		_th.threadContentImg.setTag(cv);
		threadData.putString("imgUrl", imgUrl);
		
		Bitmap bmp;
		if(isAutoLoadImg && isLoadSuccess){
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.station_bit_img);
			_th.threadContentImgLoadingProgressBar.setVisibility(View.GONE);
			_th.threadContentImgHand.setVisibility(View.GONE);
			_th.threadContentImg.setImageBitmap(bmp);
			loadImg.addTask(imgUrl, _th.threadContentImg);
			loadImg.doTask();
		}else{
			if(isLoadSuccess){
				bmp = imgController.getBitmapFromCache(imgUrl);
				if(bmp == null){
					bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.station_bit_img);
					_th.threadContentImgHand.setImageResource(R.drawable.hand);
					_th.threadContentImgHand.setVisibility(View.VISIBLE);
					_th.threadContentImg.setOnClickListener(imageBeginLoadListener);
				}else{
					_th.threadContentImgHand.setVisibility(View.GONE);
                    _th.threadContentImg.setImageBitmap(bmp);
                    _th.threadContentImg.setOnClickListener(imageEnlargeListener);
				}
			}else{
				_th.threadContentImgHand.setImageResource(R.drawable.icon_refresh);
				_th.threadContentImgHand.setVisibility(View.VISIBLE);
				bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.station_bit_img_fail);
				_th.threadContentImg.setOnClickListener(imageBeginLoadListener);
			}
			_th.threadContentImgLoadingProgressBar.setVisibility(View.GONE);
			_th.threadContentImg.setImageBitmap(bmp);
		}
		
		int w = td.getImgWidth();
		// A declared size of 0 falls back to the shown bitmap. Example: width 0 and height 300
		// with a 120px-wide placeholder give 120x300.
		if(w == 0){
			w = bmp.getWidth();
		}
		int h = td.getImgHeight();
		if(h == 0){
			h = bmp.getHeight();
		}
		ViewLayoutUtil.setRelativeViewLayoutSize(_th.threadContentImg,w,h);
		_th.threadContentImgBody.setTag(threadData);
		_th.threadContentImgBody.setOnLongClickListener(onLongClickListener);
	}
	
	/**
	 * The tapped ImageView itself is passed, so the loader fills that view.
	 */
	private View.OnClickListener imageBeginLoadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	ContentValues data = (ContentValues) v.getTag();
			loadImg.addTask(data.getAsString("imgUrl"), (ImageView) v);
			loadImg.doTask();
        }
	};
	
	/**
	 * Relies on setThreadImage having put both keys into the ContentValues tag; the position is
	 * unboxed from it.
	 */
	private View.OnClickListener imageEnlargeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	ContentValues contentValues = (ContentValues)v.getTag();
        	Bundle data = new Bundle();
        	
        	data.putInt("position", contentValues.getAsInteger("position"));
			data.putString("imgUrl", contentValues.getAsString("imgUrl"));  
        								
			Message msg = new Message();  
			msg.setData(data);  
			msg.what = ThreadContent.ACTION_VIEW_LARGER_IMAGE;
			handler.sendMessage(msg);
        }
	};
	
	private View.OnClickListener onAuthorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Bundle data = (Bundle) v.getTag();  
        								
			Message msg = new Message();  
			msg.setData(data);  
			msg.what = ThreadContent.ACTION_OPEN_HIS_91TOWN;
			handler.sendMessage(msg);
        }
	};
	
	/**
	 * Forwards the view's tag Bundle. Returning false reports the long click as not consumed.
	 */
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			Bundle data = (Bundle) v.getTag();  
			Message msg = new Message();  
			msg.setData(data);  
			msg.what = ThreadContent.ACTION_ON_LONG_CLICK;
			handler.sendMessage(msg);
			return false;
		}
	};
	
	/**
	 * Stands in for each URLSpan, so a link tap sends its URL under "url" to the handler instead
	 * of opening it directly.
	 */
	private class  MyURLSpan extends ClickableSpan {  
		private String mUrl;  
		MyURLSpan(String url) {  
			mUrl = url;  
		}  
		
		@Override  
		public void onClick(View widget) {  
			// 0xFFFFFF has zero alpha, so this makes the background fully transparent.
			widget.setBackgroundColor(0xFFFFFF);
        
			Bundle data = new Bundle();  
			data.putString("url", mUrl);  
        
			Message msg = new Message();  
			msg.setData(data);  
			msg.what = ThreadContent.ACTION_ON_TEXT_URL_CLICK;
			handler.sendMessage(msg);
		}  
	}
	
}
