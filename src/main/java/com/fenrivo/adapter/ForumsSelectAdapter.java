/*
 * Category list for picking a forum, built like ForumsAdapter on the base class's treeNodes:
 * headers show an icon, a title and an arrow, and children are ForumsSelectChildItem rows. A
 * shared touch listener sends a message with what 2, action 2 and the touched view's id as forumId
 * on finger up. The listener is attached to every child and, among headers, only to the one whose
 * forum id is -1, so that header can itself be picked. Arrow state uses the same single pending
 * index/action slot as ForumsAdapter and shares its ARROW_UP/ARROW_DOWN values.
 */
package com.fenrivo.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.bean.ForumData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.views.ForumsSelectChildItem;

/**
 * 描述：选择版块的分类列表
 */
public class ForumsSelectAdapter extends BasicForumsAdapter{
	private int index = -1;//重用索引
	private int action = 0;//重用索引对应项目的状态
	private Context parentContext;
	private Handler handler;
	private int height;
	
	/**
	 * list标题事件
	 */
	private OnTouchListener onTouchListener = new OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			switch(event.getAction()){
			// 按下
			case MotionEvent.ACTION_DOWN:				
				// Id -1 marks the selectable header, which is an inflated layout rather than a
				// ForumsSelectChildItem. It gets no press style but still sends its message on
				// release.
				if(v.getId() != -1){
					((ForumsSelectChildItem)v).setOnTouchStyle(true);
				}
				break;
			//弹起
			case MotionEvent.ACTION_UP:
				if(v.getId() != -1){
					((ForumsSelectChildItem)v).setOnTouchStyle(false);
				}
				sendMsg(v);
				break;
			//取消
			case MotionEvent.ACTION_CANCEL:
				if(v.getId() != -1){
					((ForumsSelectChildItem)v).setOnTouchStyle(false);
				}
				break;
			default:
				break;
			}
			// Returning false leaves the touch unconsumed, so the view's own click handling runs
			// too.
			return false;
		}
	};
	
	public ForumsSelectAdapter(Context context,Handler handler){
		this.parentContext = context;
		this.handler = handler;
		
		// itemHeight is the base class value in dp, so every child row gets the same fixed pixel
		// height.
		height = DensityUtil.dip2px(context,ForumsSelectAdapter.itemHeight);
	}
	
	/**
	 * 描述：获取子项目view
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent){	
		
		ForumData fd=(ForumData)treeNodes.get(groupPosition).children.get(childPosition);

		//ConvertView is null
		if(convertView == null){
			convertView = new ForumsSelectChildItem(parentContext);
			
			//****************设置item的高度*********************
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,height);
			convertView.setLayoutParams(lp);
		}
		
		//设置label
		((ForumsSelectChildItem)convertView).setLabel(fd.getTitle());
		
		//设置id
		convertView.setId(fd.getForumId());
		
		//设置事件
		convertView.setOnTouchListener(onTouchListener);
		// The forum id set as the view id is what the listener reads back as forumId on release.
		convertView.setLongClickable(true);
		
		return convertView;
	}
	
	/**
	 * 描述：获取分类标题view
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent){
		//初始化
		ForumData fd=(ForumData)treeNodes.get(groupPosition).parent;
		// Inflated afresh on every call; convertView is never reused for headers.
		View view = LayoutInflater.from(this.parentContext).inflate(R.layout.list_forums_select_root_item,null);
		ImageView icon = (ImageView)view.findViewById(R.id.forum_root_item_icon);
		TextView title = (TextView)view.findViewById(R.id.forum_root_item_title);
		ImageView arrow = (ImageView)view.findViewById(R.id.forum_root_item_arrow);
		
		icon.setImageResource(fd.getIconResid());
		title.setText(fd.getTitle());
		
		//状态改变,记录索引
		if(fd.getAction()==ForumsAdapter.ARROW_UP){
			// Groups stored as expanded fill the pending slot on each draw, so the branch below
			// keeps showing their up arrow.
			index = groupPosition;
			action = ForumsAdapter.ARROW_UP;
		}

		if(fd.getForumId() == -1){//收藏列表
			arrow.setImageResource(R.drawable.arrow_4);
			
			//设置id及触屏事件
			view.setId(fd.getForumId());
			// Other headers get no touch listener from this adapter.
			view.setOnTouchListener(onTouchListener);
			view.setLongClickable(true);//设置可长按,才能发生onTouch事件
			
		}else{//其他分类
			if(index == groupPosition){
				// Only the group in the slot has its arrow drawn; after a collapse of this group
				// it shows arrow_5 and the slot is cleared.
				setArrow(arrow);
			}
		}
		
		return view;
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
		// The state is also stored on the ForumData so that later redraws can restore it after the
		// slot is cleared.
		index = groupPosition;
		action = ForumsAdapter.ARROW_DOWN;
		ForumData fd = (ForumData)treeNodes.get(groupPosition).parent;
		fd.setAction(ForumsAdapter.ARROW_DOWN);
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		index = groupPosition;
		action = ForumsAdapter.ARROW_UP;
		ForumData fd = (ForumData)treeNodes.get(groupPosition).parent;
		fd.setAction(ForumsAdapter.ARROW_UP);
	}
	
	private void setArrow(ImageView arrow){
		switch(action){
			case ForumsAdapter.ARROW_UP:{
				arrow.setImageResource(R.drawable.arrow_5_1);
				break;
			}
			case ForumsAdapter.ARROW_DOWN:{
				arrow.setImageResource(R.drawable.arrow_5);
				break;
			}
		}
		// The slot is cleared even when action matched neither case.
		action = 0;
		index = -1;
	}
	
	private void sendMsg(View v){
		int id = v.getId();
		
		Bundle data = new Bundle();
		// Unlike ForumsAdapter, the bundle carries action 2 alongside forumId.
		data.putInt("action",2);
		data.putInt("forumId", id);
		
		Message msg = new Message();
		msg.what = 2;
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
