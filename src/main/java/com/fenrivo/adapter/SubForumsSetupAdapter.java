/*
 * Lists forums with an icon, a title and a subscription marker, and lets each row toggle its
 * subscription in place. The view's tag mirrors the entry's sub type. On a click the row reads the
 * tag and flips the marker image, the tag and the ForumData's subType together. It then posts
 * what=2 with SubForumsSetup.ACTION_SUB or ACTION_SUB_CANCEL and the forum id to the Handler.
 * Because the entry itself is updated, a later rebind draws the same state.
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
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.bean.ForumData;
import com.fenrivo.ui.SubForumsSetup;

import java.util.List;

public class SubForumsSetupAdapter extends BaseAdapter {
	
	private List<ForumData> list;
	private Context context = null;
	private Handler handler;
	
	public SubForumsSetupAdapter(Context context,Handler handler,List<ForumData> list) {
		this.context = context;
		this.handler = handler;
		this.list = list;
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
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		ForumData forum = list.get(position);
		final int fid = forum.getForumId();
		// convertView is ignored and a new row is inflated on every call, so each row's tag and
		// listener start fresh.
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		//get layout body.
		View btnView = layoutInflater.inflate(R.layout.list_sub_forums_setup_item, null);
		// get ui components.
		ImageView icon = (ImageView) btnView.findViewById(R.id.sub_forum_setup_item_icon);
		TextView title = (TextView) btnView.findViewById(R.id.sub_forum_setup_item_title);
		ImageView img = (ImageView) btnView.findViewById(R.id.sub_forum_setup_item_img);
		//set data.
		icon.setImageResource(forum.getIconResid());
		title.setText(forum.getTitle());
		// Only SUB_TYPE_SUB shows the selected marker; any other type shows icon_sub.
		if (forum.getSubType() == ForumData.SUB_TYPE_SUB) {
			img.setImageResource(R.drawable.icon_sub_selected);
		} else {
			img.setImageResource(R.drawable.icon_sub);
		}
		//set view.
		btnView.setTag(forum.getSubType());
		btnView.setOnClickListener(new OnClickListener(){ 
			@Override 
			public void onClick(View v) { 
				int action;
				ImageView img = (ImageView) v.findViewById(R.id.sub_forum_setup_item_img);
				// The tag holds the sub type set at bind and is read back through its text form.
				// Any value other than SUB_TYPE_SUB counts as unsubscribed, so a click moves it to
				// SUB_TYPE_SUB.
				int type = Integer.valueOf(v.getTag().toString());
				if (type == ForumData.SUB_TYPE_SUB) {
					img.setImageResource(R.drawable.icon_sub);
					v.setTag(ForumData.SUB_TYPE_NULL);
					// The entry is fetched by the position captured at bind time, so the list must
					// not be reordered between bind and click.
					ForumData forum = list.get(position);
					forum.setSubType(ForumData.SUB_TYPE_NULL);
					action = SubForumsSetup.ACTION_SUB_CANCEL;
					sendMessage(action,fid);
				} else {
					img.setImageResource(R.drawable.icon_sub_selected);
					v.setTag(ForumData.SUB_TYPE_SUB);
					ForumData forum = list.get(position);
					forum.setSubType(ForumData.SUB_TYPE_SUB);
					action = SubForumsSetup.ACTION_SUB;
					sendMessage(action,fid);
				}
		   } 
        });
		return btnView;
	}
	
	/**
	 * Every toggle uses what=2; the action key, not what, tells subscribing apart from cancelling.
	 */
	private void sendMessage(int action,int forumId) {
		Bundle data = new Bundle();
		data.putInt("action", action);
		data.putInt("forumId", forumId);
		Message msg = new Message();
		msg.setData(data);
		msg.what = 2;
		handler.sendMessage(msg);
	}
}
