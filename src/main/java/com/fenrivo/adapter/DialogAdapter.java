/*
 * Renders a private-message conversation in which each DialogData row becomes one of three things:
 * a placeholder for loading or empty states, a right-hand bubble for messages the current user
 * sent, or a left-hand bubble with the other party's avatar. getView chooses among them by the
 * item's id and sender id, and hides the other two containers of the shared list_pm_dialog layout.
 * Message bodies go through createMessage, which turns the HTML into styled text with clickable
 * links and passes it to ResolvePosts for further span processing. The handler passed in is used
 * only by that ResolvePosts instance.
 */
package com.fenrivo.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.DialogData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.Util;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.db.DBUtil;
import com.fenrivo.image.ImageLoader;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.ResolvePosts;
import com.fenrivo.views.RoundedCornerImageView;

import java.util.ArrayList;
import java.util.List;

public class DialogAdapter extends BaseAdapter {

	private List<Object> list = new ArrayList<Object>();
	private Context context = null;
	private int noavatarSize;
	private ResolvePosts rp;
	private String userId;
	private String andAvatar;
	
	private ImageLoader loadAvatar;
	
	/**
	 * uid identifies the current user and is compared with each message's sender, so it must not
	 * be null. andAvatar is the other party's avatar URL and is shared by every left-hand row.
	 */
	public DialogAdapter(Context context,Handler handler,List<Object> list,
			DBUtil dbUtil,String uid,String andAvatar) {
		this.context=context;
		this.list=list;
		userId=uid;
		this.andAvatar=andAvatar;
		//头像尺寸
		noavatarSize = DensityUtil.dip2px(context,45);
		rp = new ResolvePosts(context,dbUtil,handler);
		
		loadAvatar = new ImageLoader();
		loadAvatar.setImgOutSize(noavatarSize,noavatarSize);
		loadAvatar.setNeedToCut(true);
	}
	@Override
	public int getCount() {
		return (list!=null&&!list.isEmpty()) ? list.size() : 0;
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
		
		// Every element must be a DialogData despite the Object list type; any other element fails
		// this cast.
		DialogData dd = (DialogData)list.get(position);	
		int id = dd.getId();
		DialogHolder holder;
		if(convertView==null){
			holder = new DialogHolder();
			LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_pm_dialog, null);
			
			holder.rightDialogBox=(LinearLayout)convertView.findViewById(R.id.dialog_box_right);
			holder.leftDialogBox=(LinearLayout)convertView.findViewById(R.id.dialog_box_left);
			holder.loadNullBody=(LinearLayout)convertView.findViewById(R.id.load_null_body);
			holder.rdbMessage=(TextView)convertView.findViewById(R.id.dialog_box_right_message);
			holder.rdbDate=(TextView)convertView.findViewById(R.id.dialog_box_right_date);
			holder.avatar=(RoundedCornerImageView)convertView.findViewById(R.id.dialog_box_left_avatar);
			holder.ldbMessage=(TextView)convertView.findViewById(R.id.dialog_box_left_message);
			holder.ldbDate=(TextView)convertView.findViewById(R.id.dialog_box_left_date);
			holder.lnMessage=(TextView)convertView.findViewById(R.id.load_null_message);
			convertView.setTag(holder);
		}else{
			holder = (DialogHolder)convertView.getTag();
		}
		
		//id为0代表要显示的是加载和无内容
		convertView.setId(id);
		
		// Id 0 marks a placeholder item whose title holds the text to show. All three containers
		// exist in every row, so each branch sets all three visibilities to undo whatever a
		// recycled row showed before.
		if(dd.getId() == 0){
			holder.rightDialogBox.setVisibility(View.GONE);
			holder.leftDialogBox.setVisibility(View.GONE);
			holder.loadNullBody.setVisibility(View.VISIBLE);
			
			// parent.getHeight() is 0 before the list has been laid out. In that case the
			// placeholder keeps its layout height; otherwise it is stretched to fill the whole
			// list height.
			int height = parent.getHeight();
			String text = dd.getTitle();
			if(text != null){
				holder.lnMessage.setText(text);	
			}
			
			if(height > 0){
				//调整布局高度
				ViewLayoutUtil.setLinearLayoutViewLayoutSize(holder.loadNullBody,AppController.getInstance().getMatchParent(context),height);
			}
			
			//清除内边距及点击事件
			convertView.setPadding(0,0,0,0);
			// A placeholder row handles no clicks, long presses or touches, even when its view was
			// recycled from a message row.
			convertView.setOnClickListener(null);
			convertView.setOnLongClickListener(null);
			convertView.setOnTouchListener(null);
			
		}else{
			
			// The comparison is made on userId, so a null sender id falls through to the left-hand
			// side.
			if(userId.equals(dd.getComeFromId())){
				//自己发的私信,显示在右边
				holder.rightDialogBox.setVisibility(View.VISIBLE);
				holder.leftDialogBox.setVisibility(View.GONE);
				holder.loadNullBody.setVisibility(View.GONE);
				
				createMessage(holder.rdbMessage,dd.getContent());
				// Dates on both sides are formatted with the shared Constant.DATEFORMAT pattern.
				holder.rdbDate.setText(Util.getDate(dd.getTime(),Constant.DATEFORMAT));
			}else{
				//不是自己发的私信,显示在左边
				holder.rightDialogBox.setVisibility(View.GONE);
				holder.leftDialogBox.setVisibility(View.VISIBLE);
				holder.loadNullBody.setVisibility(View.GONE);
				
				//******显示头像**********************
				holder.avatar.setImageResourceAndCompress(R.drawable.noavatar,noavatarSize,noavatarSize);
				
				createMessage(holder.ldbMessage,dd.getContent());
				holder.ldbDate.setText(Util.getDate(dd.getTime(),Constant.DATEFORMAT));
				
				// The default avatar set just above replaces any image a recycled row held. It
				// stays as the final image when andAvatar is null or empty, and otherwise the
				// loader fills in the downloaded one.
				if(andAvatar != null && andAvatar.length() > 0){
					loadAvatar.addTask(andAvatar,holder.avatar);
					loadAvatar.doTask();
				}
			}
		}
		return convertView;
	}
	
	
	/**
	 * 
	 * 描述：创建私信内容
	 * @param message
	 * @param str
	 */
	private void createMessage(TextView message, String str){
		//截断css部分
		String pmCon = ResolvePosts.getHtmlStr(str);
		//设置内容
		message.setText(Html.fromHtml(pmCon));
		//启用超级链接
		message.setMovementMethod(LinkMovementMethod.getInstance());
		//处理文体链接
		SpannableStringBuilder builder = rp.doResolve(message.getText());
		// doResolve reads the text already set on the view, so the Html step must come first. Its
		// result then replaces that text, and the LinkMovementMethod set above keeps the resolved
		// links clickable.
		message.setText(builder);
	}

}
