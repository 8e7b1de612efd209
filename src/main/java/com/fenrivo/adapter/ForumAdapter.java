/*
 * Backs a drop-down of forum rows: each row shows a ForumData title, and tapping a row posts a
 * message to the supplied Handler, so the owning screen reacts to the choice, not the adapter. The
 * list is held by reference and is not copied, and getView reuses recycled rows through a holder
 * stored in the view tag.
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
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.bean.ForumData;

import java.util.List;

/**
 * 描述：版块下拉菜单，第一项是“全部”（父版块），其余是同级版块。
 * 点击后发送 what=2，Bundle 中 "id" 为版块id，"label" 为版块名称。
 */
public class ForumAdapter extends BaseAdapter {

	private Context context;
	private Handler handler;
	private List<ForumData> list;

	public ForumAdapter(Context context, Handler handler, List<ForumData> list) {
		this.context = context;
		this.handler = handler;
		this.list = list;
	}

	public int getCount() {
		// A null list counts as empty, so the drop-down shows no rows instead of failing.
		return (list != null) ? list.size() : 0;
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ForumData forum = list.get(position);
		forumHolder holder;
		if (convertView == null) {
			holder = new forumHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.list_forum_item, null);
			holder.labelText = (TextView) convertView.findViewById(R.id.forum_item_label);
			convertView.setTag(holder);
		} else {
			// Recycled rows already carry the holder set in the inflate branch, so the label is
			// found without another findViewById.
			holder = (forumHolder) convertView.getTag();
		}
		holder.labelText.setText(forum.getTitle());
		// A new listener is set on every bind, because a recycled row would otherwise still report
		// the forum it showed before.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle data = new Bundle();
				data.putInt("id", forum.getForumId());
				data.putString("label", forum.getTitle());
				Message msg = new Message();
				msg.setData(data);
				// The receiving handler tells this message apart from others only by what, so
				// changing the value means changing that handler too.
				msg.what = 2;
				handler.sendMessage(msg);
			}
		});
		return convertView;
	}
}
