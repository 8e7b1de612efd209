/*
 * A row ViewGroup that holds five children, all created once in init: left icon, right icon, left
 * text, right text and a small bubble text. onMeasure gives each child its natural size. onLayout
 * places them only when the row's bounds change, in a fixed order, because each step reads
 * coordinates the previous one stored. Public setters update one child and re-lay it out using the
 * width and height kept from the last layout. While the click effect is enabled, touches swap text
 * colors, the right icon and the background between normal and pressed resources.
 */
package com.fenrivo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.ViewLayoutUtil;

public class BasicOptions extends ViewGroup {
	
	/**
	 * Kept so bubbleTextViewLayout can convert its dp offsets after init.
	 */
	private Context context;
	
	/*自定义控件的宽*/
    private int width;
	/*自定义控件的高*/
	private int height;
	
	/*左侧图标右坐标*/
	private int leftIconRight;
	/*左侧文字控件*/
	private TextView leftTextView;
	/*左控件的顶部*/
	private int leftTextTop;
	/*左控件的右边*/
	private int leftTextRight;
	/*右侧文字控件*/
	private TextView rightTextView;
	/*气泡文字控件*/
	private TextView bubbleTextView;
	/*右侧图标左坐标*/
	private int rightIconLeft;
	/*左侧图标*/
	private ImageView leftIcon;
	/*右侧图标*/
	private ImageView rightIcon;

	/*左右两侧的内边距*/
	private int paddingLeft;
	/**
	 * Both paddings are fields, not view padding, so setPadding(0, 0, 0, 0) elsewhere does not
	 * move the children.
	 */
	private int paddingRight;
    
	/*左侧图标资源*/
	private int leftIconResid = 0;
	/*右侧图标资源*/
	private int rightIconResid = 0;
	/**
	 * Image shown while pressed; 0 keeps the normal image.
	 */
	private int rightIconDownResid = 0;
	
	/*左控件的对应文字*/
	private int leftText = 0;
	/**
	 * TextView.setTextSize(float) reads these as sp.
	 */
	private int leftTextSize = 18;
    /**
     * ARGB color of the left text when not pressed.
     */
    private int leftTextColor = 0xFF222222;
	
	/*右控件的对应文字*/
	private int rightText = 0;
	private int rightTextSize = 16;
    /**
     * ARGB color of the right text when not pressed.
     */
    private int rightTextColor = 0xFFB9B9B9;
    
    /**
     * null hides the bubble in bubbleTextViewLayout.
     */
    private String bubbleText = null;
    private int bubbleTextSize = 10;
    private int bubbleTextColor = 0xFFFFFFFF;
    
    /**
     * 0 leaves the background unchanged when the press ends or starts, respectively.
     */
    private int backgroundResid = 0;
	private int downBackgroundResid = 0;
    
	/*是否按下*/
	private boolean isDown = false;
	/**
	 * Applied to both texts while pressed.
	 */
	private int downTextColor = 0xFFFFFFFF;
	
	/*是否开启默认点击效果*/
	private boolean clickEffectEnable = true;
	
	/**
	 * All constructors call init, which creates and adds the five children measured and laid out
	 * below.
	 */
	public BasicOptions(Context context) {
		super(context);
		init(context);
	}

	public BasicOptions(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public BasicOptions(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

    @Override  
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	
        if (changed) {   
            //自定义控件的宽高  
            width = r - l;
            height = b - t;
            
            // Defaults for hidden children: the right text then ends at width - paddingRight, and
            // the left text starts at paddingLeft with no icon gap.
            rightIconLeft = width - paddingRight;
            leftIconRight = paddingLeft;
            leftTextRight = paddingLeft;
            leftTextTop = 0;
            
            if(leftIconResid == 0){
                leftIcon.setVisibility(GONE);  
            } else {
                int _w = leftIcon.getMeasuredWidth();  
                int _h = leftIcon.getMeasuredHeight();
                int _l = paddingLeft;  
                // Centered vertically: height 100 and an icon 48 tall give a top of 26.
                int _t = (height - _h) / 2;
                leftIconRight = _l +_w;
                int _b = _t + _h;   
                leftIcon.layout(_l, _t, leftIconRight, _b);    
                leftIcon.setVisibility(VISIBLE);  
            }
            
            // The order matters: right text needs rightIconLeft, left text needs leftIconRight,
            // and the bubble needs leftTextRight and leftTextTop.
            rightIconLayout();
            
            leftTextViewLayout();
            
            rightTextViewLayout();
            
            bubbleTextViewLayout();
        }         
    }
    
    /**
     * Also called by setRightIcon with the last stored width and height; it sets rightIconLeft to
     * the icon's left edge.
     */
    private void rightIconLayout(){
    	if(rightIconResid == 0){
    		rightIcon.setVisibility(GONE);  
        } else {
            int _w = rightIcon.getMeasuredWidth();
            int _h = rightIcon.getMeasuredHeight();
            rightIconLeft = width - paddingRight - _w;
            int _t = (height - _h) / 2;
            int _r = rightIconLeft +_w;
            int _b = _t + rightIcon.getMeasuredHeight();   
            rightIcon.layout(rightIconLeft, _t, _r, _b);  
            rightIcon.setVisibility(VISIBLE);  
        }
    }
    
    private void leftTextViewLayout(){
    	// 0 means no text was set; the String setter uses 1 as a flag instead of a resource id.
    	if(leftText == 0){
    		leftTextView.setVisibility(GONE); 
        } else {
	    	int _h = leftTextView.getMeasuredHeight();
            int _l = leftIconRight;
            leftTextTop = (height - _h) / 2;
            leftTextRight =_l + leftTextView.getMeasuredWidth();
            int _b = leftTextTop + _h;   
            leftTextView.layout(_l, leftTextTop, leftTextRight, _b);    
            leftTextView.setVisibility(VISIBLE); 
        }
    }
    
    private void rightTextViewLayout() {
    	if(rightText == 0){
    		rightTextView.setVisibility(GONE);  
        } else {
        	//右侧文字,无需控制宽度，固定长度，右对齐
            int _w = rightTextView.getMeasuredWidth();
            int _h = rightTextView.getMeasuredHeight();
            // Right-aligned against the right icon's left edge, or against width - paddingRight
            // when no icon is shown.
            int _l = rightIconLeft - _w;
            int _t = (height - _h) / 2;
            int _r = _l +_w;
            int _b = _t + _h;   
            rightTextView.layout(_l, _t, _r, _b);  
            rightTextView.setVisibility(VISIBLE);  
        }
    }

	private void bubbleTextViewLayout() {
		if (bubbleText == null) {
			bubbleTextView.setVisibility(GONE);
		} else {
			// 自定义冒泡信息
			int _w = bubbleTextView.getMeasuredWidth();
			int _h = bubbleTextView.getMeasuredHeight();
			// The bubble overlaps the left text's top-right corner. With leftTextTop 30, a bubble
			// 30 tall and 10dp as 20, its top is 30-30+20 = 20; its left is 6dp inside the text's
			// right edge.
			int _l = leftTextRight - DensityUtil.dip2px(context, 6);
			int _t = leftTextTop - _h + DensityUtil.dip2px(context, 10);

			int _r = _l + _w;
			int _b = _t + _h;
			bubbleTextView.layout(_l, _t, _r, _b);
			bubbleTextView.setVisibility(VISIBLE);
		}
	}

    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A spec of 0 has mode UNSPECIFIED, so each child takes its content size whatever the
        // row's own size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);     
        //测量所有控件，在不确定大小的时候，可以用measure(0,0)   
        int count = this.getChildCount();
        for (int i = 0; i < count; i++) {
            View view = this.getChildAt(i);
            view.measure(0, 0);          
        }       
    }  
	
    private void init(Context context) {
    	//保存当前上下文
		this.context = context;
		//气泡的默认padding
		int bubblePaddingLeftAndRight = DensityUtil.dip2px(context, 8);
		int bubblePaddingTopAndBottom = DensityUtil.dip2px(context, 4);
		//左右两侧的内边距
		paddingLeft = DensityUtil.dip2px(context, 15);
		paddingRight = DensityUtil.dip2px(context, 15);
				
		//左侧文字
		leftTextView = new TextView(context);
        // Initial normal-state colors and sizes; setClickEffect switches back to the color fields
        // when a press ends.
        leftTextView.setTextSize(leftTextSize);
        leftTextView.setTextColor(leftTextColor);
        //强制大小
        ViewLayoutUtil.setLinearLayoutViewLayoutSize(leftTextView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        //右侧文字
		rightTextView = new TextView(context);
		rightTextView.setTextSize(rightTextSize);
		rightTextView.setTextColor(rightTextColor);
		
		bubbleTextView = new TextView(context);
		bubbleTextView.setTextSize(bubbleTextSize);
		bubbleTextView.setTextColor(bubbleTextColor);
		bubbleTextView.setBackgroundResource(R.drawable.bubble);
		bubbleTextView.setPadding(bubblePaddingLeftAndRight, bubblePaddingTopAndBottom, bubblePaddingLeftAndRight, bubblePaddingTopAndBottom);
		// Fake bold is set on the paint itself, not through a typeface.
		bubbleTextView.getPaint().setFakeBoldText(true);
		
		//左侧图标
		leftIcon = new ImageView(context);
		//右侧图标
		rightIcon = new ImageView(context);
		
		//添加到容器
		this.addView(leftIcon);
		// Children draw in the order they are added, so the bubble, added last, appears above the
		// left text it overlaps.
		this.addView(rightIcon);
		this.addView(leftTextView);
		this.addView(rightTextView);
		this.addView(bubbleTextView);
	}
    
	/**
	 * Does nothing while the effect is disabled. A down resource of 0 leaves the right icon or
	 * background as it is, and the final setPadding clears any padding the background drawable
	 * applied to the view.
	 */
	private void setClickEffect(){
		if(clickEffectEnable){
			if(isDown){
				leftTextView.setTextColor(downTextColor);
				rightTextView.setTextColor(downTextColor);
				if(rightIconDownResid != 0){
					rightIcon.setImageResource(rightIconDownResid);
				}
				if(downBackgroundResid != 0){
					this.setBackgroundResource(downBackgroundResid);
				}
				
			} else {
				leftTextView.setTextColor(leftTextColor);
				rightTextView.setTextColor(rightTextColor);
				if(rightIconResid != 0){
					rightIcon.setImageResource(rightIconResid);
				}
				if(backgroundResid != 0){
					this.setBackgroundResource(backgroundResid);
				}
			}
			this.setPadding(0, 0, 0, 0);
		}
	}
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
        // DOWN shows the pressed look; UP and CANCEL restore the normal one, so a gesture that
        // leaves the row still ends in the normal state.
        switch (event.getAction()) {  
        case MotionEvent.ACTION_DOWN:
        	Log.d("CustomView", "ACTION_DOWN");
        	isDown = true;
        	setClickEffect();	
            break;  
        case MotionEvent.ACTION_CANCEL:
        	Log.d("CustomView", "ACTION_CANCEL");
        	isDown = false;
        	setClickEffect();
            break; 
        case MotionEvent.ACTION_UP:
        	Log.d("CustomView", "ACTION_UP");
        	isDown = false;
        	setClickEffect();
            break;  
        }  
        // Only the look changes here. super still receives every event, so click handling is
        // unaffected; with the click effect on, the row keeps the gesture so the release arrives.
        return super.onTouchEvent(event) || clickEffectEnable;
	}
    
    /*外部调用方法*/
    
    /**
     * 
	 * 设置默认点击效果启动或者关闭
	 * 
	 * @param isEnable true-满足默认点击效果
     */
    public void setClickEffectEnable(boolean isEnable){
    	// Checked on every touch through setClickEffect and the return value of onTouchEvent.
    	clickEffectEnable = isEnable;
    }

    /**
     * Only stored and set here: the icon is positioned, or hidden when 0, in the next onLayout
     * with changed bounds.
     */
    public void setLeftIcon(int imageResid){
    	leftIconResid = imageResid;
    	leftIcon.setImageResource(imageResid);
    }
    
    /**
     * Re-measures and re-lays out the icon at once, but the right text keeps its position until
     * the next full layout.
     */
    public void setRightIcon(int imageResid, int imageDownResid){
    	rightIconResid = imageResid;
    	rightIconDownResid = imageDownResid;
    	rightIcon.setImageResource(imageResid);
    	rightIcon.measure(0, 0); 
    	rightIconLayout();
    }
    
    /**
     * Both ids are kept for setClickEffect; padding is cleared because the new background may have
     * set some.
     */
    public void setBackground(int imageResid, int imageDownResid){
    	backgroundResid = imageResid;
    	downBackgroundResid = imageDownResid;
    	this.setBackgroundResource(imageResid);
    	this.setPadding(0, 0, 0, 0);
    }
    
    public void setLeftText(int resid){
    	leftText = resid;
    	leftTextView.setText(resid);
    	leftTextView.measure(0, 0); 
    	leftTextViewLayout();
    }

    /**
     * 1 is only a non-zero flag so that leftTextViewLayout shows the view.
     */
    public void setLeftText(String text){
    	//只是一个标志位
    	leftText = 1;
    	leftTextView.setText(text);
    	leftTextView.measure(0, 0); 
    	leftTextViewLayout();
    }
    
    /**
     * Also stored so the end of a press restores this color instead of the pressed one.
     */
    public void setLeftTextColor(int color){
    	leftTextView.setTextColor(color);
    	leftTextColor = color;
    }
    
    public void setRightText(int resid){
    	rightText = resid;
    	rightTextView.setText(resid);
    	rightTextView.measure(0, 0); 
    	rightTextViewLayout();
    }
    
    public void setRightText(String text){
    	// -1 is only a non-zero flag so that rightTextViewLayout shows the view.
    	rightText = -1;
    	rightTextView.setText(text);
    	rightTextView.measure(0, 0); 
    	rightTextViewLayout();
    }
    
    public void setRightTextColor(int color){
    	rightTextColor = color;
    	rightTextView.setTextColor(color);
    }
    
    /**
     * The padding is in pixels and becomes part of the text's measured size, so set it before
     * setRightText re-measures.
     */
    public void setRightTextBackground(int res, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom){
    	rightTextView.setBackgroundResource(res);
    	rightTextView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
    
    /**
     * The bubble is positioned from leftTextRight and leftTextTop, so the left text must be laid
     * out first; null hides it.
     */
    public void setBubbleText(String text){
    	bubbleText = text;
    	bubbleTextView.setText(text);
    	bubbleTextView.measure(0, 0);
    	bubbleTextViewLayout();
    }
}
