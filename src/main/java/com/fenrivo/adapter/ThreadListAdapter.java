/*
 * Turns a list of ThreadData items into rows of one recycled layout, showing per row a
 * load-failure notice, a page-info bar, a search total, a recommend-3 card, a card with the
 * ad_baoliao background, or an ordinary thread entry. Clicks and the long-press dialog reach the
 * caller as Messages on the handler carrying the row position, with what 1 for browsing and 2 for
 * the author. The browsingHistory list is shared with the caller: getView and setItemStyle read it
 * to grey read titles, and setAlreadyClicked appends to it. The alternating background flag and
 * the once-only recommend-3 time check are adapter state that lasts across binds.
 */
package com.fenrivo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ForumData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.Util;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.ResolvePosts;

import java.util.ArrayList;
import java.util.List;

/**
 * One row layout holds six bodies, and each bind shows exactly one of them: type 50, type 51, type
 * 52, recommend 3, forumId -1 with no title, or else an ordinary thread. Rows are recycled, so
 * every branch must set all six visibilities and its own listeners.
 */
public class ThreadListAdapter extends BaseAdapter {
	
	/**
	 * Every element must be a ThreadData, since getView and setAlreadyClicked cast each one.
	 */
	private List<Object> list = new ArrayList<Object>(); 
	private Context context = null;
	private Handler handler;
	/**
	 * Thread ids already read, owned by the caller and appended to here; when null, titles keep
	 * the unread colour.
	 */
	private List<Integer> browsingHistory;
	/**
	 * Read once at construction; setIconListStyle pads titles only for the sizes 12, 18 and 24.
	 */
	private int titleTextSize;
	/**
	 * Flips on each bind of an ordinary row, so the shade follows the order of binds; starting
	 * true makes the first ordinary row background_list.
	 */
	private boolean bgParameter;
	private int listPaddingPx;
	private int iconTop_l;
	private int iconTop_m;
	private int iconTop_s;
	private int iconTextLeft;
	/**
	 * Set by the first recommend-3 row bound, so the stored time is compared at most once per
	 * adapter.
	 */
	private boolean isZhidaoTimeChecked;
	
	public ThreadListAdapter(Context context, Handler handler, List<Object> list, List<Integer> browsingHistory) {
		this.context = context;
		this.handler = handler;
		this.list = list;
		this.browsingHistory = browsingHistory;
		this.titleTextSize = AppController.getInstance().getListTitleTextSize();
		this.bgParameter = true;
		// Pixel sizes are converted from dp once here rather than on every bind.
		this.listPaddingPx = DensityUtil.dip2px(context, 10);
		this.iconTop_l = DensityUtil.dip2px(context, 10);
		this.iconTop_m = DensityUtil.dip2px(context, 6);
		this.iconTop_s = DensityUtil.dip2px(context, 2);
		this.iconTextLeft = DensityUtil.dip2px(context, 2);
		this.isZhidaoTimeChecked = false;
	}

	@Override
	public int getCount() {
		// A null or empty list gives 0 rows, so getView is never called for it.
		if (list != null && !list.isEmpty()) {
			return list.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ThreadData td = (ThreadData) list.get(position);
		final int id = td.getThreadId();
		ThreadsHolder holder;
		//如果列表中的成员页面中还未初始化，则根据layout列表获取setid字段进行UI追加
		if (convertView == null) {
			holder = new ThreadsHolder();
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.list_thread, null);
			holder.itemBody = (LinearLayout) convertView.findViewById(R.id.thread_item_body);
			holder.zaozhidaoBody = (LinearLayout) convertView.findViewById(R.id.zaozhidao_body);
			holder.baoliaoBody = (LinearLayout) convertView.findViewById(R.id.baoliao_body);
			holder.loadNullBody = (LinearLayout) convertView.findViewById(R.id.load_null_body);
			holder.pagesInfoBody = (LinearLayout) convertView.findViewById(R.id.pages_info_body);
			holder.searchHeadBody = (LinearLayout) convertView.findViewById(R.id.list_total_body);
			holder.icon = (TextView) convertView.findViewById(R.id.list_thread_item_recommend);
			holder.title  = (TextView) convertView.findViewById(R.id.list_thread_item_title);
			holder.bottom = (RelativeLayout) convertView.findViewById(R.id.list_thread_item_bottom);
			holder.hits = (TextView) convertView.findViewById(R.id.list_thread_item_hits);
			holder.replies = (TextView) convertView.findViewById(R.id.list_thread_item_replies);
			holder.date = (TextView) convertView.findViewById(R.id.list_thread_item_date);
			holder.zzdTitle = (TextView) convertView.findViewById(R.id.zzd_title);
			holder.zzdDate = (TextView) convertView.findViewById(R.id.zzd_date);
			holder.lnMessage = (TextView) convertView.findViewById(R.id.load_null_message);
			holder.piLabel = (TextView) convertView.findViewById(R.id.pages_info_label);
			holder.shLabel = (TextView) convertView.findViewById(R.id.list_total_text);
			convertView.setTag(holder);
		} else {
			holder = (ThreadsHolder)convertView.getTag();
		}

		// The row id is the thread id; setItemStyle reads it back on release to check
		// browsingHistory.
		convertView.setId(id);
		
		//加载失败时的提示项
		if (td.getType() == 50) {
			holder.itemBody.setVisibility(View.GONE);
			holder.zaozhidaoBody.setVisibility(View.GONE);
			holder.baoliaoBody.setVisibility(View.GONE);
			holder.loadNullBody.setVisibility(View.VISIBLE);
			holder.pagesInfoBody.setVisibility(View.GONE);
			holder.searchHeadBody.setVisibility(View.GONE);
			
			// Before the list is laid out its height is 0, and the body keeps its layout size;
			// otherwise the message body is stretched to the list's full height.
			int height = parent.getHeight();
			final String text = td.getTitle();
			if (text != null) {
				holder.lnMessage.setText(text);
			}
	        if (height > 0) {
	        	ViewLayoutUtil.setLinearLayoutViewLayoutSize(holder.loadNullBody, AppController.getInstance().getMatchParent(context), height);
	        }
			
	        // A recycled view may still hold an ordinary row's listeners, so all three are
	        // cleared.
	        convertView.setPadding(0, 0, 0, 0);
	        convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			convertView.setOnTouchListener(null);
			
		} else if (td.getType() == 51) {
			holder.itemBody.setVisibility(View.GONE);
			holder.zaozhidaoBody.setVisibility(View.GONE);
			holder.baoliaoBody.setVisibility(View.GONE);
			holder.loadNullBody.setVisibility(View.GONE);
			holder.pagesInfoBody.setVisibility(View.VISIBLE);
			holder.searchHeadBody.setVisibility(View.GONE);
			
			String totalPages = td.getTotalPages();
			String page = String.valueOf(td.getPage());
			final String text;
			// A total of "0" selects the hot-thread text; otherwise {totalPages} is filled first,
			// and {page} is filled in either. Example: totalPages "5", page 2 yields the page_info
			// text with 5 and 2 put in.
			if (totalPages.equals("0")) {
				text = (String) context.getText(R.string.hot_thread_page_info);
			} else {
				text = ((String) context.getText(R.string.page_info)).replace("{totalPages}", totalPages);
			}
			holder.piLabel.setText(text.replace("{page}", page));
			
			// totalPages is parsed as an int, so a non-numeric value throws NumberFormatException;
			// equal to ThreadData.getPages() selects the end-page background.
			if (Integer.valueOf(td.getTotalPages()).intValue() == ThreadData.getPages()) {
				convertView.setBackgroundResource(R.drawable.background_end_page);
			} else {
				convertView.setBackgroundResource(R.drawable.paging);
			}
			
			convertView.setPadding(0, 0, 0, 0);
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			convertView.setOnTouchListener(null);
			
		} else {
			// The search-total row shows ThreadData.getPages() as {total}; the click listener
			// assigned after this if-chain then replaces the null set below.
			if (td.getType() == 52) {
				holder.itemBody.setVisibility(View.GONE);
				holder.zaozhidaoBody.setVisibility(View.GONE);
				holder.baoliaoBody.setVisibility(View.GONE);
				holder.loadNullBody.setVisibility(View.GONE);
				holder.pagesInfoBody.setVisibility(View.GONE);
				holder.searchHeadBody.setVisibility(View.VISIBLE);
				
				String text = context.getString(R.string.search_total);
				holder.shLabel.setText(text.replace("{total}", String.valueOf(ThreadData.getPages())));
				
				convertView.setPadding(0, 0, 0, 0);
				convertView.setOnClickListener(null);
				convertView.setOnLongClickListener(null);
				convertView.setOnTouchListener(null);
				
			} else if (td.getRecommend() == 3) {
				holder.itemBody.setVisibility(View.GONE);
				holder.zaozhidaoBody.setVisibility(View.VISIBLE);
				holder.baoliaoBody.setVisibility(View.GONE);
				holder.loadNullBody.setVisibility(View.GONE);
				holder.pagesInfoBody.setVisibility(View.GONE);
				holder.searchHeadBody.setVisibility(View.GONE);
				
				long t_now = Util.getTimestamp();
				//18点之前显示上午背景，否则显示下午背景
				long t_evening = Util.getTimestamp(Util.getFormatDate(Constant.DATEFORMAT_4) + " 18:00:00");
				// Example: a row bound at 17:59 gets zzd_am, and at 18:00 or later gets zzd_pm,
				// with today's date formatted by DATEFORMAT_4.
				if (t_now < t_evening) {
					convertView.setBackgroundResource(R.drawable.zzd_am);
				} else {
					convertView.setBackgroundResource(R.drawable.zzd_pm);
				}
				convertView.setPadding(0, 0, 0, 0);
				convertView.setId(id);
				
				holder.zzdTitle.setText(ResolvePosts.getXmlString(td.getTitle()));
				holder.zzdDate.setText(Util.getFullFormatDate(td.getTime(), Constant.DATEFORMAT_3));
				
				//未检查爆料最新发布时间，则开展检测
				if (!isZhidaoTimeChecked) {
					// The largest time seen is kept under "zaozhidao" in userInfo_91town; it is only
					// raised, never lowered. The parsed int is widened to long for the comparison.
					isZhidaoTimeChecked = true;
					int zhidaoTime = Util.string2Integer(td.getTime());
					SharedPreferences sp = context.getSharedPreferences("userInfo_91town", Context.MODE_PRIVATE);
					long savedZhidaoTime = sp.getLong("zaozhidao", 0);
					if (savedZhidaoTime < zhidaoTime) {
						SharedPreferences.Editor editor = sp.edit();
						editor.putLong("zaozhidao", zhidaoTime);
						editor.commit();
					}
				}
				
				// The click listener is left alone here because the one assigned after this
				// if-chain replaces it.
				convertView.setOnLongClickListener(null);
				convertView.setOnTouchListener(null);
				
			} else if (td.getForumId() == ForumData.BAO_LIAO_FORUM_ID && (td.getTitle() == null || td.getTitle().length() == 0)) {
				holder.itemBody.setVisibility(View.GONE);
				holder.zaozhidaoBody.setVisibility(View.GONE);
				holder.baoliaoBody.setVisibility(View.VISIBLE);
				holder.loadNullBody.setVisibility(View.GONE);
				holder.pagesInfoBody.setVisibility(View.GONE);
				holder.searchHeadBody.setVisibility(View.GONE);
				
				holder.baoliaoBody.setBackgroundResource(R.drawable.ad_baoliao);
				convertView.setPadding(0, 0, 0, 0);
				convertView.setOnLongClickListener(null);
				convertView.setOnTouchListener(null);
			} else {
				holder.itemBody.setVisibility(View.VISIBLE);
				holder.zaozhidaoBody.setVisibility(View.GONE);
				holder.baoliaoBody.setVisibility(View.GONE);
				holder.loadNullBody.setVisibility(View.GONE);
				holder.pagesInfoBody.setVisibility(View.GONE);
				holder.searchHeadBody.setVisibility(View.GONE);
				
				// Example: three ordinary rows bound in a row get background_list,
				// background_list_02, background_list.
				if (bgParameter) {
					bgParameter = false;
					convertView.setBackgroundResource(R.drawable.background_list);
				} else {
					bgParameter = true;
					convertView.setBackgroundResource(R.drawable.background_list_02);
				}
				// Padding is set after the background because setBackgroundResource can replace it
				// with the drawable's own padding.
				convertView.setPadding(0, listPaddingPx, listPaddingPx, listPaddingPx);
				
				//recommend字段的值：1为推荐主题，3为早知道，10为专题。
				int recommend = td.getRecommend();
				// Recommend 1 gets the icon drawable, recommend 10 gets a text label and hides the
				// bottom bar, and any other value hides the icon and clears the title; recommend 3
				// never reaches here.
				switch (recommend) {
					case 1: holder.icon.setText(null);
							holder.icon.setBackgroundResource(R.drawable.icon_recommend);
							holder.icon.setPadding(0, 0, 0, 0);
							holder.bottom.setVisibility(View.VISIBLE);
							setIconListStyle(holder, listPaddingPx);
							break;
					case 10: holder.icon.setText("专题");
					   		 holder.icon.setTextColor(Color.WHITE);
					   		 holder.icon.setBackgroundResource(R.drawable.icon_topic);
					   		 holder.icon.setPadding(iconTextLeft, 0, 0, 0);
					   		 holder.bottom.setVisibility(View.GONE);
					   		 setIconListStyle(holder, 0);
					   		 break;
					default: holder.title.setText(null);
					   		 holder.icon.setVisibility(View.GONE);
					   		 holder.bottom.setVisibility(View.VISIBLE);
					   		 break;
				}
				// Appending keeps the spaces written by setIconListStyle, so the title text starts
				// to the right of the icon.
				holder.title.append(ResolvePosts.getXmlString(td.getTitle()));
				holder.title.setTextSize(titleTextSize);
				
				/**
				 * 主题列表成员字体颜色的优先级顺序：
				 * 1. 已读色;
				 * 2. 初始色;
				 */
				final boolean bgPar = bgParameter;
				// id is boxed, so indexOf compares by value.
				if (browsingHistory != null && browsingHistory.indexOf(id) >= 0) {
					holder.title.setTextColor(0xFF999999);
				} else {
					holder.title.setTextColor(0xFF222222);
				}
				
				holder.hits.setText(String.valueOf(td.getHits()));
				holder.replies.setText(String.valueOf(td.getReplies()));
				holder.date.setText(Util.getDate(td.getTime(), Constant.DATEFORMAT));
				
				// Recolours the row while pressed and restores it on release or cancel.
				convertView.setOnTouchListener(new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()){
							case MotionEvent.ACTION_DOWN: setItemStyle(v, true, bgPar); break;
							case MotionEvent.ACTION_UP: setItemStyle(v, false, bgPar); break;
							case MotionEvent.ACTION_CANCEL: setItemStyle(v, false, bgPar); break;
						}
				        // Returning false leaves the event unconsumed, so click and long click
				        // still fire; a handled long press stops the click.
				        return false;
					}
				});
				
				// Returning true consumes the long press, so no click follows it.
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(final View view) {
						new AlertDialog.Builder(context)
					    .setTitle(R.string.alert_dialog_title_2)
					    .setItems(R.array.manage_forum, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	Bundle data = new Bundle();
					        	Message msg = new Message();
					            // Choice 0 browses and marks the row read, passing bgParameter
					            // along; choice 1 asks for the author; the position is added in
					            // both cases.
					            switch (which) {
					                case 0: msg.what = 1; //BROWSER -- 浏览主题
					                		data.putBoolean("bgParameter", bgPar);
					                		setAlreadyClicked(view, position); 
					                		break;
					                case 1: msg.what = 2; //AUTHOR -- 查看作者
					                		break;
					            }
					            data.putInt("position", position);
					        	msg.setData(data);
					        	handler.sendMessage(msg);
					        }
					    }).show();
						return true;
					}
				});
			}

			// Every row outside types 50 and 51 gets this listener, the search-total, recommend-3
			// and card rows included.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle data = new Bundle();
		        	data.putInt("position", position);
		        	Message msg = new Message();
		        	msg.setData(data);
		        	msg.what = 1; //BROWSER -- 浏览主题
		        	handler.sendMessage(msg);
		        	// The message goes out first, then the row is greyed and recorded in the
		        	// history.
		        	setAlreadyClicked(v, position); 
				}
			});
		}
		
		return convertView;
	}
	
	/**
	 * 
	 * 设置列表成员的已阅读样式
	 * 
	 */
	protected void setAlreadyClicked(View view, int position) {
		// The position is the one captured when the listener was made, and the item is read again
		// from the list.
		ThreadData td = (ThreadData) list.get(position);
    	final int id = td.getThreadId();
    	// The title is looked up inside the clicked view, and rows without one are skipped.
    	TextView tv = (TextView) view.findViewById(R.id.list_thread_item_title);
    	if (tv != null) {
    		tv.setTextColor(0xFF999999);
		}
    	// Only absent ids are added, so clicking the same thread twice leaves one entry.
    	if (browsingHistory != null && browsingHistory.indexOf(id) < 0) {
    		browsingHistory.add(id);
    	}
	}
	
	/**
	 * The title is padded with spaces to leave room for the icon: 7, 5 and 4 spaces for sizes 12,
	 * 18 and 24, since larger text needs fewer. Any other size leaves title and margins untouched.
	 */
	private void setIconListStyle(ThreadsHolder holder, int left) {
		holder.icon.setVisibility(View.VISIBLE);
		//按字号在标题前填充空格为图标留出位置，并设置图标的边距。
		switch (titleTextSize) {
			// The left margin comes from the caller (listPaddingPx for recommend 1, 0 for 10); the
			// top margin grows with the text size: iconTop_s, iconTop_m, iconTop_l.
			case 12: holder.title.setText("       ");
					 ViewLayoutUtil.setRelativeViewLayoutMargins(holder.icon, new int[]{ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT}, new int[]{left,iconTop_s,0,0});
					 break;
			case 18: holder.title.setText("     ");
					 ViewLayoutUtil.setRelativeViewLayoutMargins(holder.icon, new int[]{ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT}, new int[]{left,iconTop_m,0,0});
					 break;
			case 24: holder.title.setText("    ");
					 ViewLayoutUtil.setRelativeViewLayoutMargins(holder.icon, new int[]{ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT}, new int[]{left,iconTop_l,0,0});
					 break;
		}
	}
	
	/**
	 * 设置/重置单独List成员的按下样式。
	 */
	private void setItemStyle(View v, boolean isDown, boolean bgParameter) {
		// This id was set from the thread id in getView.
		int id = v.getId();
		LinearLayout item = (LinearLayout) v.findViewById(R.id.thread_item_body);
		TextView title = (TextView) v.findViewById(R.id.list_thread_item_title);
		// The row layout must keep child 1 of thread_item_body as a RelativeLayout whose children,
		// in order, are hits icon, hits, replies icon, replies, author and date.
		RelativeLayout attributes = (RelativeLayout) item.getChildAt(1);
		ImageView hitsIcon = (ImageView) attributes.getChildAt(0);
		TextView hits = (TextView) attributes.getChildAt(1);
		ImageView repliesIcon = (ImageView) attributes.getChildAt(2);
		TextView replies = (TextView) attributes.getChildAt(3);
		TextView author = (TextView) attributes.getChildAt(4);
		TextView date = (TextView) attributes.getChildAt(5);
		
		if (isDown) {
			title.setTextColor(0xFFFFFFFF);
			hits.setTextColor(0xFFFFFFFF);
			replies.setTextColor(0xFFFFFFFF);
			author.setTextColor(0xFFFFFFFF);
			date.setTextColor(0xFFFFFFFF);
			
			hitsIcon.setImageResource(R.drawable.icon_threads_hits_down);
			repliesIcon.setImageResource(R.drawable.icon_threads_reply_down);
			
			// The pressed state uses one background whatever the row's shade.
			v.setBackgroundResource(R.drawable.background_list_down);
		} else {
			hits.setTextColor(0xFF444444);
			replies.setTextColor(0xFF444444);
			author.setTextColor(0xFFED9C37);
			date.setTextColor(0xFFBBBBBB);
			
			hitsIcon.setImageResource(R.drawable.icon_threads_hits);
			repliesIcon.setImageResource(R.drawable.icon_threads_reply);
			
			/**
			 * 字体颜色的优先级顺序：
			 * 1. 已读色;
			 * 2. 初始色;
			 */
			if (browsingHistory != null && browsingHistory.indexOf(id) >= 0) {
				title.setTextColor(0xFF999999);
			} else {
				title.setTextColor(0xFF222222);
			}
			
			// bgParameter here is the value captured at bind: false means the row was given
			// background_list, so it is restored to that.
			if (bgParameter) {
				v.setBackgroundResource(R.drawable.background_list_02);
			} else {
				v.setBackgroundResource(R.drawable.background_list);
			}
		}
		// Reapplied because the background just set may have replaced the padding.
		v.setPadding(0, listPaddingPx, listPaddingPx, listPaddingPx);
	}
}
