/*
 * Shows forums as icon-and-title rows and appends one extra entry after the given list, with forum
 * id 0, the forums_sub_label title and the icon_add icon. Tapping a row's body posts a Message
 * with what=2 and the row's forumId to the Handler, so the extra entry reports forumId 0.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.bean.ForumData;
import com.fenrivo.bean.ForumsHolder;

import java.util.ArrayList;
import java.util.List;

public class SubForumsAdapter extends BaseAdapter {
	
	private List<Object> list;
	private Context context = null;
	private Handler handler;
	
	public SubForumsAdapter(Context context,Handler handler,List<Object> list) {
		this.context = context;
		this.handler = handler;
		this.list = list;
		// Runs once per construction, so two adapters built over the same non-empty list append
		// two extra entries to it.
		addSubForum();
	}
	
	public int getCount() {
		return (list != null && !list.isEmpty()) ? list.size() : 0;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
	    return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		final ForumData forum = (ForumData)list.get(position);
		final int fid = forum.getForumId();
		ForumsHolder holder;
		if (convertView == null) {
			holder = new ForumsHolder();
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			convertView = layoutInflater.inflate(R.layout.list_sub_forums_item, null);
			// get ui components.
			holder.icon = (ImageView) convertView.findViewById(R.id.sub_forum_icon);
			holder.title = (TextView) convertView.findViewById(R.id.sub_forum_label);
			holder.button = (LinearLayout) convertView.findViewById(R.id.sub_forum_body);
			//set filed item.
			convertView.setTag(holder);
		} else {
			holder = (ForumsHolder) convertView.getTag();
		}
		//set data.
		holder.icon.setImageResource(forum.getIconSubResid());
		holder.title.setText(forum.getTitle());
		holder.button.setOnClickListener(new OnClickListener(){ 
			@Override 
			public void onClick(View v) { 
				Bundle data = new Bundle();
				data.putInt("forumId", fid);
				Message msg = new Message();
				msg.setData(data);
				msg.what = 2;
				handler.sendMessage(msg);
		   } 
        }); 
		return convertView;
	}
	
	private void addSubForum() {
		// A null or empty list is swapped for a new one, leaving the caller's list untouched.
		// Otherwise the entry is added to the caller's own list, which then holds it as well.
		if (list == null || list.isEmpty()) {
			this.list = new ArrayList<Object>();
		}
		ForumData forum = new ForumData();
		forum.setForumId(0);
		forum.setTitle(context.getString(R.string.forums_sub_label));
		forum.setIconSubResid(R.drawable.icon_add);
		this.list.add(forum);
	}
}
