/*
 * Shows a grid of picked image paths. Each cell shows a thumbnail of its path. A tap sends that
 * cell's bundle to the owner's Handler, and a long press starts a platform drag carrying the
 * cell's position. When the drop is handled, exchange is called: it moves the dragged path inside
 * the caller's own list, records the slot it landed in and refreshes the grid. getView then keeps
 * that slot invisible until showDropItem(true) is called, and the owner sees the new order in its
 * list.
 */
package com.fenrivo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.image.ImageController;
import com.fenrivo.views.RoundedCornerImageView;

import java.util.List;

public class UpImgDataAdapter extends BaseAdapter{
    private Context context;						//运行上下文  
    /**
     * Held by reference, not copied; exchange reorders the caller's list in place.
     */
    private List<String> pathList; 				//路径集合  
    private Handler handler;
    private ImageController imgController;
    /**
     * Default thumbnail edge, 33dp converted to pixels, used while setItemSize has not set a
     * positive width or height.
     */
    private int imgSize;
    /**
     * Set by exchange and never reset here, so after the first move the hiding rule in getView
     * stays armed.
     */
    private boolean isChanged = false;   		//是否改变  
    private boolean showItem = false; 			//是否显示拖动中的item  
    /**
     * Slot where the last exchange put the moved path; getView hides this cell while showItem is
     * false.
     */
    private int holdPosition;					  
    private int itemWidth = 0;
    private int itemHeight = 0;
	
    public UpImgDataAdapter(Context mContext, Handler handler, List<String> list){
        this.context = mContext;		
        this.handler = handler;
        this.pathList = list;
        imgSize = DensityUtil.dip2px(mContext, 33f);
        imgController = new ImageController();
    }
	
    @Override
    public int getCount() {
        return pathList.size();  
    }

    @Override
    public String getItem(int position) {
        return pathList.get(position);  
    }

    @Override
    public long getItemId(int position) {
        return position;  
    }
	
    /*******动态更换位置*******/  		  
    /** 
	 * 更换Item位置 
	 * @param startPosition  开始位置 
	 * @param endPosition    停止位置 
	 */ 
    public void exchange(int startPosition, int endPosition){  
        // The shifted insert index keeps the moved path at endPosition. Moving 1 to 3 in
        // [A,B,C,D,E]: inserting B at 4 gives [A,B,C,D,B,E], and removing index 1 gives
        // [A,C,D,B,E]. Moving 3 to 1: inserting D at 1 pushes the old D to 4, so 3+1 is removed,
        // giving [A,D,B,C,E]. Equal positions take the else branch and leave the list unchanged.
        holdPosition = endPosition;
        String path = getItem(startPosition);  
        if (startPosition < endPosition){  
            endPosition = endPosition + 1;
            pathList.add(endPosition, path);
            pathList.remove(startPosition);
        } else {  
        	pathList.add(endPosition, path);
        	pathList.remove(startPosition + 1);
        }
        isChanged = true;  
        // Makes the grid rebuild its cells, so the slot at holdPosition is hidden on redraw.
        notifyDataSetChanged();  
    }  
      
    /** 
    * 设置是否显示拖动中的item 
    * @param showItem 
    */  
    public void showDropItem(boolean showItem){  
        this.showItem = showItem;  
    }

    public void setItemSize(int width, int height)
    {
        itemWidth = width;
        itemHeight = height;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        String path = getItem(position);
        view = LayoutInflater.from(context).inflate(R.layout.up_img_item, null);
        RoundedCornerImageView iv = (RoundedCornerImageView) view.findViewById(R.id.up_img_item_images);
        if (path != null && path.length() > 0) {
            Bitmap bitmap = null;
            // The default square size is used only when both stored dimensions are unset. If
            // either is positive, the setItemSize values size both the bitmap and the image view.
            if(itemWidth <= 0 && itemHeight <= 0) {
                bitmap = imgController.getThumbnail(path, imgSize, imgSize);
            }
            else {
                bitmap = imgController.getThumbnail(path, itemWidth, itemHeight);
                ViewLayoutUtil.setRelativeViewLayoutSize(iv,itemWidth, itemHeight);
            }
            iv.setImageBitmap(bitmap);
            // The bundle becomes the view's tag, and the click listener below forwards it
            // unchanged. A cell with an empty path gets no bitmap and no tag.
            Bundle bundle = new Bundle();
            bundle.putInt("action", 3);
            bundle.putInt("index", position);
        	bundle.putString("path", path);
            iv.setTag(bundle);
        }
        //动态更换时setVisibility隐藏当前项  
        if(isChanged && (position == holdPosition) && !showItem){  
            view.setVisibility(View.INVISIBLE);  
        }
        // Final copy of the position for the long-press listener; it is passed as the drag's local
        // state.
        final int dragPosition = position;
        // 长按开始拖动，放下的位置由所在的 GridView 处理（exchange）
        iv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Clears showItem so that the slot filled by the coming exchange renders hidden.
                showDropItem(false);
                // Returns whether the system accepted the drag; the shadow is drawn from the
                // pressed image view.
                return v.startDrag(null, new View.DragShadowBuilder(v), dragPosition, 0);
            }
        });
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message carries what = 2 and the bundle built in getView, with its action,
                // index and path.
                Bundle tag = (Bundle) v.getTag();
                Message msg = new Message();
                msg.setData(tag);
                msg.what = 2;
                handler.sendMessage(msg);
            }
        });
        return view;
    }  
}
