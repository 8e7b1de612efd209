/*
 * Turns MenuData items into menu rows showing an icon and, when the item asks for it, a label. One
 * shared touch listener highlights a row while pressed, picking the highlight from the holder's
 * fullScreen flag, and on release over the row passes the view to the listener given to
 * setOnMenuItemClickListener. Each row's id is its item's id, so that listener can tell items
 * apart by the view it receives.
 */
package com.fenrivo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.bean.MenuData;
import com.fenrivo.common.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class ThreadMenuAdapter extends BaseAdapter {
	
	private List<MenuData> list = new ArrayList<MenuData>(); 
	private Context context = null;
	private int dip_10;
	private int dip_15;
	
	public ThreadMenuAdapter(Context context, List<MenuData> menuList) {
		this.context = context;
		this.list = menuList;
		// Paddings are converted from dp once and reused for every bind and touch.
		this.dip_10 = DensityUtil.dip2px(context, 10);
		this.dip_15 = DensityUtil.dip2px(context, 15);
	}

	@Override
	public int getCount() {
		// A null or empty list gives 0 rows.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuData data = list.get(position);
		int id = data.getId();
		ThreadMenuHolder holder;
		// 如果列表中的成员页面中还未初始化，则根据layout列表获取setid字段进行UI追加
		if (convertView == null) {
			holder = new ThreadMenuHolder();
			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.list_menu_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.menu_item_icon);
			holder.labelText = (TextView) convertView.findViewById(R.id.menu_item_label);
			convertView.setTag(holder);
		} else {
			holder = (ThreadMenuHolder)convertView.getTag();
		}
		// Set on every bind, since a recycled view may have shown an item of the other style.
		holder.fullScreen = !data.isLabelShow();
		
		holder.icon.setImageResource(data.getIconResid());
		if (data.isLabelShow()) {
			holder.labelText.setText(data.getLabelResid());
			holder.labelText.setVisibility(View.VISIBLE);
		} else {
			holder.labelText.setText(null);
			holder.labelText.setVisibility(View.GONE);
		}
		// The padding is set again on each bind so a recycled row's padding matches.
		convertView.setPadding(dip_15, dip_10, 0, dip_10);
		convertView.setId(id);
		// One listener instance serves all rows; per-row state comes from the view's tag.
		convertView.setOnTouchListener(onTouchListener);
		convertView.setLongClickable(true);
		
		return convertView;
	}
	
	private void setViewOnTouchStyle(View view, boolean isDown) {
		// The view must come from getView, whose tag is a ThreadMenuHolder.
		ThreadMenuHolder holder = (ThreadMenuHolder) view.getTag();
		boolean fullScreen = holder.fullScreen;
		if (isDown) {
			if (fullScreen) {
				view.setBackgroundResource(R.drawable.menu_full_item);
			} else {
				view.setBackgroundResource(R.drawable.bg_menu_option);
			}
		} else {
			// Release or cancel restores the plain background; the padding is reset after it,
			// since the background can change it.
			view.setBackgroundResource(R.drawable.spacing);
		}
		view.setPadding(dip_15, dip_10, 0, dip_10);
	}
	
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN: setViewOnTouchStyle(v, true); break;
				case MotionEvent.ACTION_UP: setViewOnTouchStyle(v, false); 
											// This throws NullPointerException unless
											// setOnMenuItemClickListener was called first. It
											// fires only when the finger is lifted over the row.
											if (event.getX() >= 0 && event.getX() < v.getWidth()
													&& event.getY() >= 0 && event.getY() < v.getHeight()) {
												onItemClickListener.onClick(v); 
											}
											break;
				case MotionEvent.ACTION_CANCEL: setViewOnTouchStyle(v, false); break;
			}
	        // Returning false leaves the event unconsumed, so the view's own handling still runs.
	        return false;
		}
	};
	
	private OnMenuItemClickListener onItemClickListener;
	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		onItemClickListener = listener;
	}
	
	public interface OnMenuItemClickListener {
		public abstract void onClick(View v);
    }
}
