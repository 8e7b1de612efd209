/*
 * Binds a list of saved accounts to rows that each show a nickname, an optional avatar and a
 * delete button, and turns taps into messages for the handler given to the constructor. getView
 * inflates or recycles a row, fills it from the UserInfoData at that position, picks a background
 * by whether the row is last, and rebinds both click listeners so they carry that row's values.
 * Every message it sends has what 2: a row tap sends action 4 with the login fields, and a delete
 * tap sends action 3 with the user id, nickname and row index.
 */
package com.fenrivo.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.bean.UserInfoData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.image.ImageLoader;
import com.fenrivo.views.RoundedCornerImageView;

import java.util.ArrayList;
import java.util.List;

public class AccountOptionsAdapter extends BaseAdapter{
	
	private List<UserInfoData> list = new ArrayList<UserInfoData>();
	private Context context = null;
	private Handler handler;
	private int accountLeftPadding;
	private int accountRightPadding;
	private int accountTBPadding;
	
	private ImageLoader loadAvatar;
	
	/**
	 * The list is kept by reference, so changes the owner makes to it show up here once the
	 * adapter is notified. Padding and the 45dp square avatar output size are converted to pixels
	 * once here and reused for every row.
	 */
	public AccountOptionsAdapter(Context context,Handler handler,List<UserInfoData> list){
		this.context = context;
		this.handler = handler;
		this.list = list;
		accountLeftPadding = DensityUtil.dip2px(context,15);
		accountRightPadding = DensityUtil.dip2px(context,15);
		accountTBPadding = DensityUtil.dip2px(context,10);
		
		int avatarSize = DensityUtil.dip2px(context,45);
		
		loadAvatar = new ImageLoader();
		loadAvatar.setImgOutSize(avatarSize,avatarSize);
		loadAvatar.setNeedToCut(true);
	}

	@Override
	public int getCount() {
		// Gives 0 for both a null and an empty list.
		return (list != null && !list.isEmpty()) ? list.size() : 0; 
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the slot and not the account when the
		// list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		UserInfoData ui= list.get(position);
		final String uid = ui.getUid();
		final String nickname = ui.getNickname();
		
		final String username = ui.getUsername();
		final String pwd = ui.getPassword();
		final boolean savePwd = ui.isSavePwd();
		
		ViewHolder holder;
		if (convertView == null){
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView= inflater.inflate(R.layout.list_account_item, null);
			
			holder.avatar=(RoundedCornerImageView)convertView.findViewById(R.id.account_item_avatar);
			holder.nickname = (TextView)convertView.findViewById(R.id.account_item_nickname);
			holder.del = (Button)convertView.findViewById(R.id.account_item_del);
			
			// The holder is stored as the tag so that a recycled row skips the findViewById
			// lookups.
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		holder.nickname.setText(ui.getNickname());
		
		String avatarUrl = ui.getAvatar();
		if(avatarUrl != null && avatarUrl.length()>0){
			// Queues the download into this row's image view and starts it right away; a null or
			// empty URL queues nothing.
			loadAvatar.addTask(avatarUrl,holder.avatar);
			loadAvatar.doTask();
		}
		
		//显示圆角背景
		if(position == (list.size()-1)){
			// Only the last row gets the bottom selector; for example, with three accounts
			// position 2 uses the bottom one and positions 0 and 1 use the center one.
			convertView.setBackgroundResource(R.drawable.selector_drop_down_list_bottom);
		}else{
			convertView.setBackgroundResource(R.drawable.selector_drop_down_list_center);
		}
		
		// Padding is applied after the background because setting a background resource can
		// replace the view's padding with the drawable's own.
		convertView.setPadding(accountLeftPadding,accountTBPadding,accountRightPadding,accountTBPadding);
		
		//item点击
		convertView.setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Both listeners are set again on every call, so a recycled row sends the
					// values captured for its current position, not those of the row it first
					// showed.
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("action",4);
					data.putString("username",username);
					data.putString("pwd",pwd);
					data.putBoolean("savePwd",savePwd);
					
					msg.setData(data);
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
		);
		
		//删除用户信息
		holder.del.setOnClickListener(
			new OnClickListener(){
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					Bundle data = new Bundle();
					// The index sent is the adapter position at the time the row was bound.
					data.putInt("action",3);
					data.putString("uid",uid);
					data.putString("nickname",nickname);
					data.putInt("index",position);
					
					msg.setData(data);
					msg.what = 2;
					handler.sendMessage(msg);
				}
			}
		);
		
		return convertView;
	}

}
