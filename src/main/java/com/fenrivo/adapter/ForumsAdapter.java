/*
 * Expandable list adapter for forum categories: group rows are category headers and child rows are
 * forums, both read from the base class's treeNodes. One shared touch listener gives press
 * feedback to either kind of row and, on finger up, sends a message with what 2 and the touched
 * view's id as forumId. The index and action fields form a single pending slot. onGroupExpanded
 * and onGroupCollapsed record the toggled group and its new state, and the next getGroupView for
 * that group draws the arrow through setArrow, which then clears the slot. A header whose forum id
 * is -1 gets a fixed arrow and a full-width touch area instead.
 */
package com.fenrivo.adapter;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.bean.ForumData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.views.ForumsChildItem;

/**
 * 描述：版块分类列表
 */
public class ForumsAdapter extends BasicForumsAdapter{
	/**
	 * -1 means no group is pending; it never equals a group position.
	 */
	private int index = -1;//重用索引
	private int action = 0;//重用索引对应项目的状态
	
	/**
	 * These values are stored as the ForumData action, and ForumsSelectAdapter uses them as well.
	 */
	public static final int ARROW_UP = 0x3;
	public static final int ARROW_DOWN = 0x4;

	/**
	 * Stored as view tags so the shared listener knows whether it touched a header button or a
	 * ForumsChildItem.
	 */
	private static final int GROUP_VIEW=0x1;	//分类标题
	private static final int CHILD_VIEW=0x2;	//分类展开版块名称	
	private Context parentContext;
	private Handler handler;
	private int height;
	private int dip_60;
	
	/**
	 * list标题事件
	 */
	private OnTouchListener onTouchListener = new OnTouchListener(){
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The tag must be the Integer set in getGroupView or getChildView; a view with any
			// other tag fails this unboxing cast.
			int tag=(Integer)v.getTag();
			
			switch(event.getAction()){
			// 按下
			case MotionEvent.ACTION_DOWN:
				if(tag == GROUP_VIEW){
					setRootOnTouchStyle(v,true);
				}else{
					((ForumsChildItem)v).setOnTouchStyle(true);
				}				
				break;
			//弹起
			case MotionEvent.ACTION_UP:
				if(tag == GROUP_VIEW){
					setRootOnTouchStyle(v,false);
				}else{
					((ForumsChildItem)v).setOnTouchStyle(false);
				}
				// The message goes out on every ACTION_UP, wherever the finger is lifted; a
				// cancelled gesture only restores the style.
				sendMsg(v);
				break;
			//取消
			case MotionEvent.ACTION_CANCEL:
				if(tag == GROUP_VIEW){
					setRootOnTouchStyle(v,false);
				}else{
					((ForumsChildItem)v).setOnTouchStyle(false);
				}
				break;
			default:
				break;
			}
			// Returning false leaves the event unconsumed, so the view's own click and long-click
			// handling still runs.
			return false;
		}
	};
	
	public ForumsAdapter(Context context,Handler handler){
		this.parentContext = context;
		this.handler = handler;
		
		// itemHeight comes from the base class and is converted as dp, so every child row has the
		// same fixed height.
		height = DensityUtil.dip2px(context,ForumsAdapter.itemHeight);
		dip_60 = DensityUtil.dip2px(context,60);
	}
	
	/**
	 * 描述：获取子项目view
	 */
	@Override
	public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent){	
		
		ForumData fd=(ForumData)treeNodes.get(groupPosition).children.get(childPosition);

		//ConvertView is null
		if (convertView == null) {
			// A recycled convertView is cast to ForumsChildItem below, so it must have been
			// created here.
			convertView = new ForumsChildItem(parentContext);
			
			//****************设置item的高度*********************
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,height);
			convertView.setLayoutParams(lp);
		}
		
		//设置label
		((ForumsChildItem)convertView).setLabel(fd.getTitle());
		
		//设置id
		convertView.setId(fd.getForumId());
		
		//设置事件
		convertView.setTag(CHILD_VIEW);
		// The tag and listener are set on every bind because a recycled row takes a new forum id
		// each time.
		convertView.setOnTouchListener(onTouchListener);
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
		// A fresh header is inflated on every call and convertView is ignored, so nothing carries
		// over from one header to another.
		View view = LayoutInflater.from(this.parentContext).inflate(R.layout.list_forums_root_item,null);
		
		//布局初始化
		ImageView icon = (ImageView)view.findViewById(R.id.forum_root_item_icon);
		TextView title = (TextView)view.findViewById(R.id.forum_root_item_title);
		ImageView arrow = (ImageView)view.findViewById(R.id.forum_root_item_arrow);
		LinearLayout button = (LinearLayout)view.findViewById(R.id.forum_root_item_bn);
		//分类名称
		title.setText(fd.getTitle());
		//图标
		icon.setImageResource(fd.getIconResid());
				
		//设置id及触屏事件
		button.setId(fd.getForumId());
		button.setTag(GROUP_VIEW);
		button.setOnTouchListener(onTouchListener);
		button.setLongClickable(true);//设置可长按,才能发生onTouch事件
		
		//状态改变,记录索引
		if(fd.getAction()==ARROW_UP){
			// Groups whose stored state is expanded fill the slot again on each draw, so they keep
			// the up arrow. For example, if group 2 was expanded earlier, index becomes 2 and
			// action becomes ARROW_UP, and the else branch below calls setArrow, which shows
			// arrow_5_1.
			index = groupPosition;
			action = ARROW_UP;
		}
		
		//区别收藏列表
		if(fd.getForumId() == -1){
			arrow.setImageResource(R.drawable.arrow_4);
			// The touch area of this header becomes full width and 60dp tall with zero margins,
			// instead of ending at the title.
			ViewLayoutUtil.setRelativeViewLayoutMargins(button,new int[]{ViewGroup.LayoutParams.MATCH_PARENT,dip_60},new int[4]);
			((RelativeLayout.LayoutParams)button.getLayoutParams()).removeRule(RelativeLayout.ALIGN_RIGHT);//整行，不止到标题
		}else{
			if(index==groupPosition){
				// Only the group held in the slot has its arrow set here. After
				// onGroupCollapsed(1), drawing group 1 shows arrow_5 and resets index to -1.
				setArrow(arrow);
			}
		}
		
		return view;
	}
	
	@Override
	public void onGroupCollapsed(int groupPosition) {
		// The state is also written to the ForumData, because getGroupView reads it back on later
		// redraws once the slot has been cleared.
		index = groupPosition;
		action = ARROW_DOWN;
		ForumData fd = (ForumData)treeNodes.get(groupPosition).parent;
		fd.setAction(ARROW_DOWN);
	}
	
	@Override
	public void onGroupExpanded(int groupPosition) {
		index = groupPosition;
		action = ARROW_UP;
		ForumData fd = (ForumData)treeNodes.get(groupPosition).parent;
		fd.setAction(ARROW_UP);
	}
	
	/*******************弹出栏箭头状态***********************/
	private void setArrow(ImageView arrow){
		switch(action){
			case ARROW_UP:{
				arrow.setImageResource(R.drawable.arrow_5_1);
				break;
			}
			case ARROW_DOWN:{
				arrow.setImageResource(R.drawable.arrow_5);
				break;
			}
		}
		// With action 0 neither case matches and the layout's own arrow stays; the slot is cleared
		// either way.
		action = 0;
		index = -1;
	}
	
	private void sendMsg(View v){
		int id = v.getId();
		
		Bundle data=new Bundle();
		data.putInt("forumId", id);
		
		Message msg = new Message();
		msg.what = 2;
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	private void setRootOnTouchStyle(View v,boolean isDown){
		// Depends on the header layout: the button's parent must be a RelativeLayout whose child
		// at index 1 is the title TextView.
		LinearLayout button = (LinearLayout)v;
		RelativeLayout body = (RelativeLayout)button.getParent();
		//标题
		TextView title = (TextView)body.getChildAt(1);
		if(isDown){
			title.setTextColor(Color.WHITE);
			body.setBackgroundResource(R.drawable.background_list_down);
		}else{
			title.setTextColor(0xff222222);
			body.setBackgroundResource(R.drawable.bg_forum_root);
		}
		// Clears any padding that the new background drawable brings with it.
		body.setPadding(0,0,0,0);
	}
}
