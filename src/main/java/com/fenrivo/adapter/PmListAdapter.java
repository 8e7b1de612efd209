/*
 * Binds PmData entries to rows of one shared layout, list_pm, and shows exactly one of five
 * sections per row: a load_null message, a page-info row, a search-total row, a private-message
 * item or a reminder item. Types 50, 51 and 52 pick the first three. For any other type, the
 * filter given at construction picks the message or the reminder section. Taps, long-press menu
 * choices and avatar taps are not handled here: each is packed into a Bundle and posted to the
 * caller's Handler as a Message, while touch listeners only restyle the row. Unread rows go to the
 * read-state controllers and avatar URLs to the ImageLoader as rows are bound.
 */
package com.fenrivo.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.PmData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.Util;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.image.ImageLoader;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.Decimal;
import com.fenrivo.inc.asynctask.PmReadStateController;
import com.fenrivo.inc.asynctask.RemindReadStateController;
import com.fenrivo.views.PmListItem;
import com.fenrivo.views.RoundedCornerImageView;

import java.util.ArrayList;
import java.util.List;

public class PmListAdapter extends BaseAdapter {

	private List<Object> list = new ArrayList<Object>();
	private Context context = null;
	private Handler handler;
	/**
	 * Compared with PmData.PM in getView: if equal, ordinary rows are drawn as private messages,
	 * otherwise as reminders.
	 */
	private int filter;
	/**
	 * Read once from AppController at construction and applied to every reminder title, so a later
	 * change to the setting only shows in a new adapter.
	 */
	private int titleTextSize;
	private RemindReadStateController remindReadStateController;
	private PmReadStateController pmReadStateController;
	private ImageLoader loadAvatar;
	
	public PmListAdapter(Context context, Handler handler,int filter,List<Object> list) {
		this.context = context;
		this.handler = handler;
		this.filter = filter;
		// The caller's list is kept by reference, so changes the caller makes to it are what the
		// adapter shows; it may be null, which getCount treats as empty.
		this.list = list;
		this.titleTextSize = AppController.getInstance().getListTitleTextSize();
		this.remindReadStateController = new RemindReadStateController(context);
		this.pmReadStateController = new PmReadStateController(context);
		// 45 is run through DensityUtil.dip2px and used for both sides of the avatar output size.
		int noavatarSize = DensityUtil.dip2px(context,45); 
		this.loadAvatar = new ImageLoader();
		this.loadAvatar.setImgOutSize(noavatarSize, noavatarSize);
		this.loadAvatar.setNeedToCut(true);
	}
	
	public int getCount() {
		// A null or empty list gives 0, so the list asks for no rows; getItem and getView have no
		// null check and rely on this.
		return (list != null && !list.isEmpty()) ? list.size() : 0;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Every item must be a PmData or this cast throws.
		final PmData pm = (PmData) list.get(position);
		final int id = pm.getId();
		final PmListHolder holder;
		
		// Children are found once and cached in a PmListHolder on the view's tag. A recycled view
		// may have shown any section before, so every branch below sets the visibility of all five
		// sections.
		if (convertView == null) {
			holder = new PmListHolder();
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.list_pm, null);
			holder.pmItem = (PmListItem) convertView.findViewById(R.id.list_pm_item);
			holder.remindItemBody = (RelativeLayout) convertView.findViewById(R.id.list_remind_body);
			holder.loadNullBody = (LinearLayout) convertView.findViewById(R.id.load_null_body);
			holder.pagesInfoBody = (LinearLayout) convertView.findViewById(R.id.pages_info_body);
			holder.searchHeadBody = (LinearLayout) convertView.findViewById(R.id.list_total_body);
			holder.rmdTitle = (TextView) convertView.findViewById(R.id.list_remind_text);
			holder.rmdDate = (TextView) convertView.findViewById(R.id.list_remind_date);
			holder.rmdNewIcon = (ImageView) convertView.findViewById(R.id.list_remind_news);
			holder.zzdTitle = (TextView) convertView.findViewById(R.id.zzd_title);
			holder.zzdDate = (TextView) convertView.findViewById(R.id.zzd_date);
			holder.lnMessage = (TextView) convertView.findViewById(R.id.load_null_message);
			holder.piLabel = (TextView) convertView.findViewById(R.id.pages_info_label);
			holder.shLabel = (TextView) convertView.findViewById(R.id.list_total_text);
			convertView.setTag(holder);
		} else {
			holder = (PmListHolder) convertView.getTag();
		}
		// The row takes the entry's id on each bind, replacing the id left from the entry it
		// showed before.
		convertView.setId(id);
		
		if (pm.getType() == 50) {
			
			holder.pmItem.setVisibility(View.GONE);
			holder.remindItemBody.setVisibility(View.GONE);
			holder.loadNullBody.setVisibility(View.VISIBLE);
			holder.pagesInfoBody.setVisibility(View.GONE);
			holder.searchHeadBody.setVisibility(View.GONE);
			
			// parent.getHeight() is 0 before the list has been laid out, and then the section
			// keeps its layout height; once it is measured, the section is stretched to the list's
			// full height.
			int height = parent.getHeight();
			String text = pm.getTitle();
			if (text != null) {
				holder.lnMessage.setText(text);
			}
			if (height > 0) {
				ViewLayoutUtil.setLinearLayoutViewLayoutSize(holder.loadNullBody, AppController.getInstance().getMatchParent(context), height);
			}
			convertView.setPadding(0, 0, 0, 0);
			// Recycled reminder rows carry listeners on convertView itself, so they are cleared to
			// keep this row inert; the next two branches do the same.
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			convertView.setOnTouchListener(null);
			
		} else if (pm.getType() == 51) {
			
			holder.pmItem.setVisibility(View.GONE);
			holder.remindItemBody.setVisibility(View.GONE);
			holder.loadNullBody.setVisibility(View.GONE);
			holder.pagesInfoBody.setVisibility(View.VISIBLE);
			holder.searchHeadBody.setVisibility(View.GONE);
			
			String text;
			String totalPages = pm.getTotalPages();
			String page = String.valueOf(pm.getPages());
			// A total of "0" picks the text without {totalPages}; e.g. totalPages "0" and pages 3
			// give hot_thread_page_info with {page} replaced by "3".
			if (totalPages.equals("0")) {
				text = (String) context.getText(R.string.hot_thread_page_info);
			} else {
				text = (String) context.getText(R.string.page_info);
				text = text.replace("{totalPages}", totalPages);
			}
			text = text.replace("{page}", page);
			holder.piLabel.setText(text);
			// totalPages must be numeric text or Integer.valueOf throws. When it equals the
			// current page, e.g. "5" and 5, the row gets background_end_page; "0" and 3 get
			// paging.
			if (Integer.valueOf(pm.getTotalPages()).intValue() == pm.getPages()) {
				convertView.setBackgroundResource(R.drawable.background_end_page);
			} else {
				convertView.setBackgroundResource(R.drawable.paging);
			}
			// Setting a background can change a view's padding, so padding is forced back to zero
			// after it.
			convertView.setPadding(0, 0, 0, 0);
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			convertView.setOnTouchListener(null);
			
		} else if (pm.getType() == 52) {
			
			holder.pmItem.setVisibility(View.GONE);
			holder.remindItemBody.setVisibility(View.GONE);
			holder.loadNullBody.setVisibility(View.GONE);
			holder.pagesInfoBody.setVisibility(View.GONE);
			holder.searchHeadBody.setVisibility(View.VISIBLE);
			
			String text = context.getString(R.string.search_total);
			
			// {total} is filled from pm.getPages(); this row type reads no other count field.
			text = text.replace("{total}", String.valueOf(pm.getPages()));
			
			holder.shLabel.setText(text);
			
			convertView.setPadding(0, 0, 0, 0);
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			convertView.setOnTouchListener(null);
			
		} else if (filter == PmData.PM) {
			
			holder.pmItem.setVisibility(View.VISIBLE);
			holder.remindItemBody.setVisibility(View.GONE);
			holder.loadNullBody.setVisibility(View.GONE);
			holder.pagesInfoBody.setVisibility(View.GONE);
			holder.searchHeadBody.setVisibility(View.GONE);
			holder.pmItem.setNicknameText(pm.getComeFrom());
			holder.pmItem.setDateText(Util.getDate(pm.getTime(), Constant.DATEFORMAT));
			holder.pmItem.setMessageTop(pm.getTitle());
			// One of two list backgrounds is chosen from Decimal.isOdd(position). setPmItemStyle
			// repeats the same choice, so releasing a touch restores this row's own background.
			if (!Decimal.isOdd(position)) {
				holder.pmItem.setBackgroundResource(R.drawable.background_list);
			} else {
				holder.pmItem.setBackgroundResource(R.drawable.background_list_02);
			}
			holder.pmItem.setPadding(0, 0, 0, 0);
			final RoundedCornerImageView avatar = holder.pmItem.getAvatarView();
			// The avatar view's id becomes the sender id parsed by Util.string2Integer.
			avatar.setId(Util.string2Integer(pm.getComeFromId()));
			final String andAvatar = pm.getAvatar();
			final String nickname = pm.getComeFrom();
			final int count = pm.getCount();
			final String andUid = pm.getComeFromId();
			final int newCount = pm.getNewCount();
			// One Bundle per bind is shared by the click, long-click and avatar closures below, so
			// every message from this row carries these keys.
			final Bundle data = new Bundle();
			data.putInt("position", position);
			data.putString("andAvatar", andAvatar);
			data.putString("nickname", nickname);
			data.putInt("count", count);
			data.putString("andUid", andUid);
			data.putInt("newCount", newCount);
			// Only entries with unread messages are queued, with this item view and the entry, and
			// addTask is followed by doTask.
			if (newCount > 0) {
				pmReadStateController.addTask(holder.pmItem, pm);
				pmReadStateController.doTask();
			}
			//get avatar online.
			final String avatarUrl = pm.getAvatar();
			// Null or empty avatar URLs skip loading.
			if (avatarUrl != null && avatarUrl.length() > 0) {
				loadAvatar.addTask(avatarUrl, avatar);
				loadAvatar.doTask();
			}
			//set view.
			holder.pmItem.setOnClickListener(new OnClickListener(){ 
				// Posts what=2 with the row data. The unread bubble is cleared only if the entry
				// had unread messages when it was bound.
				public void onClick(View v) { 
					Message msg = new Message();
					msg.setData(data);
					msg.what = 2;
					handler.sendMessage(msg);
					if (newCount > 0) {
						setPmAlreadyClicked(v,position);
					}
				} 
	        });
			holder.pmItem.setOnTouchListener(new OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						setPmItemStyle(v,true,position);
						break;
					case MotionEvent.ACTION_UP:
						setPmItemStyle(v,false,position);
						break;
					case MotionEvent.ACTION_CANCEL:
						setPmItemStyle(v,false,position);
						break;
					}
					// Returning false leaves the event unconsumed, so click and long-click still
					// fire after the pressed style is applied; a handled long press stops the click.
					return false;
				}
			});
			holder.pmItem.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(final View view) {
					// Menu item 0 acts like a plain row click (what=2), 1 like an avatar tap
					// (what=3), and 2 and 3 send what=1 with isDelAll false or true.
					new AlertDialog.Builder(context).setTitle(R.string.alert_dialog_title_2).setItems(R.array.manage_my_pm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Message msg = new Message();
							switch (which) {
							case 0:
								msg.setData(data);
								msg.what = 2;
								if (newCount > 0) {
									setPmAlreadyClicked(view,position);
								}
								break;
							case 1:
								msg.setData(data);
								msg.what = 3;
								break;
							case 2:
								data.putBoolean("isDelAll", false);
								msg.what = 1;
								break;
							case 3:
								data.putBoolean("isDelAll", true);
								msg.what = 1;
								break;
							}
							// The Bundle is attached after the switch, so choices 2 and 3 carry
							// the row data and isDelAll too.
							msg.setData(data);
							handler.sendMessage(msg);
						}
					}).show();
					// Returning true consumes the long press, so the row's click listener does not
					// also fire.
					return true;
				}
			});
			// Avatar taps send what=3 with the same row Bundle and do not trigger the row's own
			// what=2 click.
			avatar.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					Message msg = new Message();
					msg.setData(data);
					msg.what = 3;
					handler.sendMessage(msg);
				}
			});
			holder.pmItem.setLongClickable(true);
			
		} else {
			
			// Reminder rows put their listeners on convertView, not on an inner view.
			holder.pmItem.setVisibility(View.GONE);
			holder.remindItemBody.setVisibility(View.VISIBLE);
			holder.loadNullBody.setVisibility(View.GONE);
			holder.pagesInfoBody.setVisibility(View.GONE);
			holder.searchHeadBody.setVisibility(View.GONE);
			// The title is shown after getTitle strips its url markers.
			holder.rmdTitle.setText(getTitle(pm.getTitle()));
			holder.rmdTitle.setTextSize(titleTextSize);
			holder.rmdDate.setText(Util.getDate(pm.getTime(), Constant.DATEFORMAT));
			if (!Decimal.isOdd(position)) {
				convertView.setBackgroundResource(R.drawable.background_list);
			} else {
				convertView.setBackgroundResource(R.drawable.background_list_02);
			}
			convertView.setPadding(0, 0, 0, 0);
			// Status 0 gets the same title color setRmdItemStyle restores for status 0, and no new
			// icon. Any other status goes to remindReadStateController, which receives the title
			// and icon views.
			if (pm.getStatus() == 0) {
				holder.rmdTitle.setTextColor(-8947849);
				holder.rmdNewIcon.setVisibility(View.GONE);
			} else {
				remindReadStateController.addTask(holder.rmdTitle,holder.rmdNewIcon,pm);
				remindReadStateController.doTask();
			}
			final String date = pm.getTime();
			final String title = pm.getTitle();
			final String content = pm.getContent();
			final int status = pm.getStatus();
			final Bundle data = new Bundle();
			data.putInt("position", position);
			data.putInt("id", id);
			data.putString("date", date);
			data.putString("title", title);
			data.putString("content", content);
			data.putInt("status", status);
			convertView.setOnClickListener(new OnClickListener(){ 
				 @Override 
				 public void onClick(View v) { 
					Message msg = new Message();
					msg.setData(data);
					msg.what = 2;
					handler.sendMessage(msg);
					// The new icon is hidden on every click, whatever the status.
					setRmdAlreadyClicked(v,position);
			   } 
	        }); 
			convertView.setLongClickable(true);
			convertView.setOnTouchListener(new OnTouchListener(){
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						// The status captured at bind time decides which title color is restored
						// on release.
						setRmdItemStyle(v,true,position,status);
						break;
					case MotionEvent.ACTION_UP:
						setRmdItemStyle(v,false,position,status);
						break;
					case MotionEvent.ACTION_CANCEL:
						setRmdItemStyle(v,false,position,status);
						break;
					}
					return false;
				}
			});
			convertView.setOnLongClickListener(new OnLongClickListener() {
				public boolean onLongClick(final View view) {
					// Menu item 0 opens like a click (what=2) and hides the new icon; 1 and 2 send
					// what=1 with isDelAll false or true; the Bundle is attached for every choice
					// after the switch.
					new AlertDialog.Builder(context).setTitle(R.string.alert_dialog_title_2).setItems(R.array.manage_my_remind, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Message msg = new Message();
							switch (which) {
							case 0:
								msg.what = 2;
								setRmdAlreadyClicked(view,position);
								break;
							case 1:
								data.putBoolean("isDelAll", false);
								msg.what = 1;
								break;
							case 2:
								data.putBoolean("isDelAll", true);
								msg.what = 1;
								break;
							}
							msg.setData(data);
							handler.sendMessage(msg);
						}
					}).show();
					return true;
				}
			});
		}
		return convertView;
	}
	
	private void setRmdAlreadyClicked(View view,int position) {
		// view is the clicked row. The icon is found through it and hidden, and nothing in the
		// PmData entry is changed here.
		RelativeLayout body = (RelativeLayout) view.findViewById(R.id.list_remind_body);
		ImageView image = (ImageView) body.findViewById(R.id.list_remind_news);
		image.setVisibility(View.GONE);
	}
	
	private void setPmAlreadyClicked(View view,int position) {
		// view is the PmListItem itself, and findViewById also matches a view's own id, so this
		// returns it. Its bubble is set to 0 without changing the entry's newCount.
		PmListItem pmItem = (PmListItem) view.findViewById(R.id.list_pm_item);
		pmItem.setBubbleText(0);
	}
	
	/**
	 * v is always holder.pmItem, so the cast holds. Down applies the item's pressed look. Up or
	 * cancel undoes it and restores the same Decimal.isOdd background chosen in getView. Padding
	 * is zeroed in both cases because setting a background can change it.
	 */
	private void setPmItemStyle(View v,boolean isDown,int position) {
		//get item.
		PmListItem pmItem = (PmListItem) v;
		//set style.
		if (isDown) {
			pmItem.setTouchDown();
		} else {
			pmItem.setTouchUp();
			//reset item background.
			if (!Decimal.isOdd(position)) {
				pmItem.setBackgroundResource(R.drawable.background_list);
			} else {
				pmItem.setBackgroundResource(R.drawable.background_list_02);
			}
		}
		//reset padding.
		pmItem.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Pressed: white title and date, arrow_2 and background_list_down. Released: date, arrow and
	 * background return to their resting values, and the title color follows status, with 0
	 * matching the color getView uses for status 0.
	 */
	private void setRmdItemStyle(View v,boolean isDown,int position,int status) {
		RelativeLayout body = (RelativeLayout) v.findViewById(R.id.list_remind_body);
		TextView textTop = (TextView) body.findViewById(R.id.list_remind_text);
		TextView dateTop = (TextView) body.findViewById(R.id.list_remind_date);
		ImageView arrow = (ImageView) body.findViewById(R.id.list_remind_arrow);
		if (isDown) {
			textTop.setTextColor(Color.WHITE);
			dateTop.setTextColor(Color.WHITE);
			arrow.setImageResource(R.drawable.arrow_2);
			v.setBackgroundResource(R.drawable.background_list_down);
		} else {
			dateTop.setTextColor(-4473925);
			arrow.setImageResource(R.drawable.arrow);
			if (status == 0) {
				textTop.setTextColor(-8947849);
			} else {
				textTop.setTextColor(-14540254);
			}
			if (Decimal.isOdd(position)) {
				v.setBackgroundResource(R.drawable.background_list_02);
			} else {
				v.setBackgroundResource(R.drawable.background_list);
			}
		}
		v.setPadding(0, 0, 0, 0);
	}
	
	/**
	 * Replaces each [url=...] and [/url] marker with a space, then trims; null stays null. E.g.
	 * "[url=x]Hi[/url]" becomes " Hi " and then "Hi". Because [^\[]+ is greedy, an opening marker
	 * runs to the last ']' before the next '[': "[url=a]b]c" loses "[url=a]b]" and leaves "c".
	 */
	private String getTitle(String str) {
		String newStr;
		if (str == null) {
			newStr = null;
		} else {
			String regStr = "\\[url\\=[^\\[]+\\]|\\[\\/url\\]";
			newStr = str.replaceAll(regStr," ").trim();
		}
		return newStr;
	}
}
