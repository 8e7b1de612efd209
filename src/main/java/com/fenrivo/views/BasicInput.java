/*
 * A single-line EditText that paints its own decorations in onDraw. On the left it can draw a
 * label icon; on the right it draws an error or success icon, or else a drop-down arrow plus
 * either a clear icon or grey hint text. onDraw works in scrolled content coordinates and stores
 * the arrow and clear-icon positions in fields. onTouchEvent turns those fields back into view
 * coordinates and uses them as tap zones, so each zone matches the last draw. Callers set the
 * error and success flags, and any text change or released tap clears them. Focus and the arrow
 * toggle decide whether the entered text color or the hint color is shown.
 */
package com.fenrivo.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.Util;

/**
 * 用于自定义通用的Input控件 里面自带辅助信息，也可以是下拉
 */
public class BasicInput extends EditText {
	
	    /*输入框左右边距*/
		private int leftRightMarginPx = 0;
		/*左侧图标的宽度*/
		private int leftIconWidth = 45;
        /*左侧图标的高度*/
		private int leftIconHeight = 45;
        /*右侧状态图标的宽度*/
		private int rightIconWidth = 30;
        /*右侧状态图标的高度*/
		private int rightIconHeight = 30;
		//定义drawableLeft在左侧的位置(在哪一个像素开始)
		private int leftIconLeftPx;
		//左侧边距(像素)
		private int leftPx;
		//定义drawableRight在右侧的位置(最右侧到pad边界的距离)
		private int rightPx;
		//定义drawableRight在删除icon的位置
		private int delIconLeftPx;
		//定义删除图标的长度（像素）
		private int delIconWidth;
		//定义下拉键在右侧的位置（从左侧开始）
		private int arrowIconLeftPx;
		//定义字数
		private int textLength;
		//右边的文字提示
		private String rightText;
		//获取内容文本颜色
		private ColorStateList textColor;
		//辅助信息(下拉键或label等) 的图标
		private int leftIconResourcesId;
		//决定是否显示下拉键
		private boolean isDropDownArrowVisible;
	    //实现计算文字位置所需要的
		private int dip_5;
		//实现计算文字位置所需要的
		private int dip_10;
		//显示下拉图标
		private int arrowIconResourcesId;
		/*Context*/
		private Context context;
		//指示输入不正确
		private boolean isErr;
		//指示输入正确
		private boolean isRight;
        //获得焦点状态
		private boolean isFocus;

		/**
		 * Optional; while null, an arrow tap only toggles the arrow image and the text color.
		 */
		private OnClickDropDownArrowListener onClickDropDownArrowListener; 
		/**
		 * A View keeps only one focus listener, and init installs its own, so callers register
		 * here to hear about focus changes after the text color has switched.
		 */
		private OnInputFocusChangeListener onInputFocusChangeListener;

		/**
		 * OnClick receives true when the arrow switches to its up image and false when it switches
		 * back to the down image.
		 */
		public interface OnClickDropDownArrowListener {
		      void OnClick(Boolean isOpen);
		}
		
		public interface OnInputFocusChangeListener {
		      void onFocusChange(View v, boolean hasFocus);
		}
		
	    /**
	     * Each constructor runs init after super, so the colors init reads are the ones the style
	     * or XML attributes already applied.
	     */
	    public BasicInput(Context context) {
	        super(context);
	        init(context);
	    }

	    public BasicInput(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        init(context);
	    }

	    public BasicInput(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        init(context);
	    }

	    /**
	     * leftRightMarginPx is still 0 here, so leftPx and rightPx are exactly dip2px(15); a later
	     * setLeftRightMargin does not recompute them.
	     */
	    private void init(Context context){
	    	//初始化，显示default的图标
	    	//0是无图标，大于0是对应的icon
	    	leftIconResourcesId = 0;
	    	// The arrow starts in its down image, and onTouchEvent compares against this resource
	    	// to tell the closed state from the open one.
	    	arrowIconResourcesId = R.drawable.drop_down_arrow;
	    	//默认不显示下拉
	    	isDropDownArrowVisible = false;
	    	isErr = false;
	    	isRight = false;
	    	isFocus = false;

	    	leftPx = DensityUtil.dip2px(context, 15) + leftRightMarginPx;
	    	rightPx = DensityUtil.dip2px(context, 15) + leftRightMarginPx;
	    	dip_5 = DensityUtil.dip2px(context, 5);
	    	dip_10 = DensityUtil.dip2px(context, 10);
	    	
	    	// The entered colors are saved and the hint colors shown, because the field starts
	    	// unfocused; the ColorStateList overload is used, so the int override does not
	    	// overwrite textColor.
	    	textColor = getTextColors();
	        setTextColor(getHintTextColors());
	        setSingleLine(true);
	        //如果input是password，则切换回password
	        setInputType(this.getInputType());
	        this.context = context;
	        
	        setOnFocusChangeListener(new OnFocusChangeListener() {
	        	
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// isFocus also drives onDraw: full or half alpha for the left icon, and
					// whether the clear icon is drawn.
					isFocus = hasFocus;
					
					setTextColor(hasFocus);
					if(onInputFocusChangeListener != null){
						onInputFocusChangeListener.onFocusChange(v, hasFocus);
					}
				}
			});
	        
	      //监听输入框值变化
	        addTextChangedListener(new TextWatcher() {

	        	@Override
	        	public void afterTextChanged(Editable arg0) {
	        	}
	        	
	        	@Override
	        	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
	        			int arg3) {
	        	}
	        	
	        	@Override
	        	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	        		// The cached length lets onDraw choose between the clear icon and the hint
	        		// text; any edit also drops both status flags, so the status icon goes away on
	        		// the next draw.
	        		textLength = getTextLength();
	        		//取消err状态
	        		if(isErr){
	        			isErr = false;
	        		}
	        		//去掉正确状态
	        		if(isRight){
	        			isRight = false;
	        		}
	        	}
			});
	    }
	    
	    // 获得当前输入的字数
	    private int getTextLength(){
	    	return getText().toString().length();
	    }
	    
	    /**
	     * True shows the saved entered color and false the hint color; both calls use the
	     * ColorStateList overload, so textColor is left unchanged.
	     */
	    private void setTextColor(boolean hasFocus){
	    	if(hasFocus){
        		this.setTextColor(textColor);
        	} else {
        		this.setTextColor(this.getHintTextColors());
        	}
	    }
	    
	    /**
	     * getDrawingRect returns a rect offset by the scroll position, so every x stored in a
	     * field here is in content coordinates, not view coordinates.
	     */
	    @Override
		protected void onDraw(Canvas canvas) {

	        super.onDraw(canvas);
	        
	        Rect rect = new Rect();

        	//rect is currently drawn area rect
            this.getDrawingRect(rect);
            
            int paddingLeft;
            
            //画左面的图标
	        if(leftIconResourcesId > 0){
	        	// Adding getScrollX keeps the icon fixed on screen while the text scrolls
	        	// horizontally.
	        	leftIconLeftPx = leftPx + getScrollX();
	        	Bitmap leftTextIcon;
	        	int leftIconTopPx;

            	Paint paint = new Paint();
	        	//获得焦点时候的状态
            	if(isFocus){
            		paint.setAlpha(0xff);//完全不透明
            	} else{
            		paint.setAlpha(0x90);//半透明
            	}
            	
            	//画左边的图标，并计算图标的大小，使左侧内容与图标更匹配
            	leftTextIcon = BitmapFactory.decodeResource(this.getResources(), leftIconResourcesId);
        	    // The size is read from the decoded bitmap on every draw, replacing the field
        	    // defaults, so paddingLeft follows the real image plus 10dp of space.
        	    leftIconHeight = leftTextIcon.getHeight();
        	    leftIconWidth = leftTextIcon.getWidth();
        	    // 留出空隙，使文字不连在一起
        	    paddingLeft = dip_10 + leftIconWidth + leftPx;
        	    //获得图标空间 top值
        	    leftIconTopPx = (rect.bottom - leftIconHeight) / 2; 
        	    //画图
        	    canvas.drawBitmap(leftTextIcon, leftIconLeftPx, leftIconTopPx, paint);
	        } else {
	        	paddingLeft = leftPx;
	        }
	        
	        // Error wins over success. In either case the arrow, clear icon, hint text and
	        // setPadding are skipped, so the padding set by an earlier draw stays.
	        if(isErr){
	        	Bitmap inputErr;
	        	int inputErrRightTopPx;
	        	int inputErrRightLeftPx;
	        	//画右侧的输入错误X图标
	        	inputErr = BitmapFactory.decodeResource(this.getResources(), R.drawable.input_err);
	        	rightIconWidth = inputErr.getWidth();
	        	rightIconHeight = inputErr.getHeight();
	        	
	        	//获得图标空间 top值
	        	inputErrRightTopPx = (rect.bottom - rightIconHeight) / 2; 
	        	//x轴一定在最右
	        	inputErrRightLeftPx = rect.right - rightIconWidth - rightPx;
	        	//画图
	        	canvas.drawBitmap(inputErr, inputErrRightLeftPx, inputErrRightTopPx, null);
	        } else if(isRight){
	        	Bitmap inputRight;
	        	int inputRightTopPx;
	        	int inputRightLeftPx;
	        	//画右侧的输入正确图标
	        	inputRight = BitmapFactory.decodeResource(this.getResources(), R.drawable.input_right);
	        	rightIconWidth = inputRight.getWidth();
	        	rightIconHeight = inputRight.getHeight();
	        	//获得图标空间 top值
	        	inputRightTopPx = (rect.bottom - rightIconHeight) / 2; 
	        	//x轴一定在最右
	        	inputRightLeftPx = rect.right - rightIconWidth - rightPx;
	        	//画图
	        	canvas.drawBitmap(inputRight, inputRightLeftPx, inputRightTopPx, null);
	        } else {
	        	
	        	//判断是否显示下拉键
	        	if(isDropDownArrowVisible){
	        		// arrowIconLeftPx is kept for the arrow tap zone in onTouchEvent, and
	        		// delIconLeftPx becomes the right end of the space left for the clear icon,
	        		// 10dp left of the arrow.
	        		Bitmap dropArrow;
	        		int dropArrowWidth;
	    	        int dropArrowHeight;
	    	        int dropArrowTopPx;
	    	        
	    	    	//画下拉键
		        	dropArrow = BitmapFactory.decodeResource(this.getResources(), arrowIconResourcesId);
		        	
		        	dropArrowWidth = dropArrow.getWidth();
		        	dropArrowHeight = dropArrow.getHeight();
		        	//x轴一定在最右
		    		arrowIconLeftPx = rect.right - dropArrowWidth - rightPx;
		    		
		    		//获得图标空间 top值
		    		dropArrowTopPx = (rect.bottom - dropArrowHeight) / 2; 
		    		//下拉在右侧，单独留出空间
		    		delIconLeftPx = arrowIconLeftPx - dip_10;
		    		//画图
		    		canvas.drawBitmap(dropArrow, arrowIconLeftPx, dropArrowTopPx, null);
	        	} else {
	        		//无下拉导致无占位，需要留出空间
	        		delIconLeftPx = rect.right - rightPx;
	        	}

	        	//画删除键,有值的时候才画
	        	if(isFocus && textLength > 0){
	        		// delIconLeftPx moves left by the icon width and becomes the icon's left edge.
	        		// With rect.right 600, rightPx 30, 10dp as 20, no arrow and a 40px icon, it is
	        		// 530 and the right padding is 600-530+20 = 90; without the icon it would be
	        		// 50.
	        		Bitmap delIcon;
	        		int delIconHeight;
	        		int delIconTopPx;
	        		
		        	delIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.input_del);
		        	delIconWidth = delIcon.getWidth();
		        	delIconHeight = delIcon.getHeight();
	        		
		        	//X轴留出删除icon的空间
	        		delIconLeftPx -= delIconWidth;
		        	//获得图标空间 top值
		    		delIconTopPx = (rect.bottom - delIconHeight) / 2; 
	        		//画图
		    		canvas.drawBitmap(delIcon, delIconLeftPx, delIconTopPx, null);
	        	} else if(textLength == 0 && rightText != null && rightText.length() > 0) {
	        		
	        		// Drawn only while the field is empty: text size minus 6 px, right-aligned so
	        		// x is its right end, and y is the baseline. For example, rect.bottom 100 and
	        		// size 30 give (100+30)/2-4 = 61.
	        		float rightTextSize = this.getTextSize() - 6;
	        		float rightTextLeftPx;
	        		float rightTextTopPx;
	        		//设置画笔的属性
	        		Paint mRightTextPaint = new Paint();
	        		mRightTextPaint.setTextAlign(Paint.Align.RIGHT);
	        		mRightTextPaint.setTextSize(rightTextSize);
	        		mRightTextPaint.setColor(0xFFBBBBBB);
	        		mRightTextPaint.setAntiAlias(true);
	        		
	        		//x轴留出文字的空间
	        		rightTextLeftPx = rect.right - rightPx;
		        	//获得文字 top值
	        		rightTextTopPx = (rect.bottom + rightTextSize) / 2 - 4; 
	        		//画背景文字
		    		canvas.drawText(rightText, rightTextLeftPx, rightTextTopPx, mRightTextPaint); 
	        	}
	        	
	        	//设置padding属性，给左右图标留出空间
	        	this.setPadding(paddingLeft, 0, rect.right - delIconLeftPx + dip_10, 0);
	        	
	        } //end if err or right
	        
        }

	    /**
	     * An int color set by a caller is stored as the focused color while the hint color stays
	     * visible; the next focus change applies it.
	     */
	    @Override 
	    public void setTextColor(int color) { 
	    	super.setTextColor(color); 
	    	// 保存文字颜色，未获得焦点时显示hint的颜色
	    	textColor = getTextColors(); 
	    	setTextColor(getHintTextColors()); 
	    }
	    
	    //提供一个可以显示图标的属性
	    public void setLabelIconResourcesId(int id){
	    	// 0 draws no icon and a positive id is decoded in onDraw; this setter does not request
	    	// a redraw.
	    	leftIconResourcesId = id;
	    }
		
	    //下拉选择设置
	    public void setDropDownArrowShow() {
	    	// onTouchEvent reads this right away, but uses the arrow position from the last draw.
	    	isDropDownArrowVisible = true;
	    	Log.d("CustomView", "DropDownArrowShow");
	    }

	    //下拉选择设置
	    public void setDropDownArrowHide() {
	    	isDropDownArrowVisible = false;
	    	Log.d("CustomView", "DropDownArrowHide");
	    }
	    
	    //设置输入框右侧的提示文字
	    public void setRightText(String text) {
	    	// Shown only when the field is empty and the clear icon is not drawn; null or empty
	    	// shows nothing.
	    	rightText = text;
	    }
	    
	    //单独取消状态
	    public void setInputNull(){
	    	isErr = false;
	    	isRight = false;
	    }

	    //设置正确输入状态
	    public void setInputRight(){
	    	isErr = false;
	    	isRight = true;
	    }

	    //设置错误输入状态
	    public void setInputErr(String errMessage){
	    	// The message goes to Util.callToast on every call, but the state changes only when
	    	// not already in error; no redraw is requested here.
	    	Util.callToast(context, errMessage);
	    	if(!isErr){
	    		inputErrInit();
	    	}
	    }

	    //设置错误输入状态
	    public void setInputErr(int errMessageResId){
	    	Util.callToast(context, errMessageResId);
	    	if(!isErr){
	    		inputErrInit();
	    	}
	    }
	    
	    //重置 err right 状态
	    private void inputErrInit(){
	    	isErr = true;
	    	isRight = false;
	    }
	    
	    //设置输入框左右边距
	    public void setLeftRightMargin(int leftRightMargin){
	    	// Only onTouchEvent reads this, where it pulls in the right end of the arrow tap zone.
	    	this.leftRightMarginPx = leftRightMargin;
	    }
	    
	    @Override 
	    public boolean onTouchEvent(final MotionEvent event) { 
	        boolean handled = false;
	        Rect rect = new Rect();
	        //rect is currently drawn area rect
            this.getDrawingRect(rect);
	        
            // Any release while a status icon shows clears it and passes the event on, so the
            // EditText still gets the tap; the arrow and clear zones are not checked for that
            // release.
            if((isErr || isRight) && event.getAction() == MotionEvent.ACTION_UP){
            	//点击了unright之后取消状态
            	isErr = false;
            	isRight = false;
            	return super.onTouchEvent(event);
            } else {
            
		        final String content = getText().toString(); //获取文本框的内容 
		        float eventX = event.getX();//此处为左右位移
		        
		    	//判断下拉键
		        if(isDropDownArrowVisible){
			        // The zone runs from 5dp left of the arrow to the right edge minus
			        // leftRightMarginPx; subtracting getScrollX turns onDraw's content coordinates
			        // into the event's view coordinates.
			        int startArrowX = arrowIconLeftPx - dip_5 - getScrollX();
			        int endArrowX = rect.right - leftRightMarginPx - getScrollX();
			        
			        //手指松开、抬起事件  
			        if(eventX >= startArrowX && eventX <= endArrowX && event.getAction() == MotionEvent.ACTION_UP){
			        	// 禁止长按
		                setLongClickable(false);
		                	
	                	// The down image means closed. Opening shows the hint color, clears
	                	// isFocus so the clear icon hides, swaps to the up image and reports true;
	                	// closing does the reverse and reports false.
	                	if(arrowIconResourcesId == R.drawable.drop_down_arrow){
	                		isFocus = false;
	            			setTextColor(isFocus);
	                		arrowIconResourcesId = R.drawable.drop_down_arrow_up;
	                		if(onClickDropDownArrowListener != null){
	                			onClickDropDownArrowListener.OnClick(true);
	                		}
	                	} else {
	                		isFocus = true;
	            			setTextColor(isFocus);
	                		arrowIconResourcesId = R.drawable.drop_down_arrow;
	                		if(onClickDropDownArrowListener != null){
	                			onClickDropDownArrowListener.OnClick(false);
	                		}
	                	}
	                	// Returns false without calling super, so the EditText never sees a
	                	// release that landed on the arrow.
	                	return handled;
			        }
		        }
		        
		        //设置可以长按
		        if(event.getAction() == MotionEvent.ACTION_DOWN){
		            // Turned back on at each press, because an arrow tap turned it off.
		            setLongClickable(true);
		        }
		        
		        //判断叉
		        if (isFocus && content.length() > 0) { 
		            // Checked only while onDraw shows the icon (focused, with text). delIconLeftPx
		            // and delIconWidth come from the last onDraw. The area is widened by 5dp on
		            // each side.
		            int startDelX = delIconLeftPx - dip_5 - getScrollX();
		            int endDelX = delIconLeftPx + delIconWidth + dip_5 - getScrollX();
		            
		            if(eventX >= startDelX && eventX <= endDelX){
		            	if (event.getAction() == MotionEvent.ACTION_UP) {
		            		// setText(null) empties the field, and the watcher then sets
		            		// textLength to 0, which hides the clear icon on the next draw.
		            		this.setText(null);
		            		return super.onTouchEvent(event);
		            	}
		            }
		        }
		        handled = super.onTouchEvent(event);
            }
	        
            return handled;
        }
	    
	    /**
	     * Restores the closed arrow image and the entered text color for a caller that closes the
	     * list some other way; the arrow listener is not called.
	     */
	    public void setArrowDownward(){
	    	isFocus = true;
	    	setTextColor(isFocus);
	        arrowIconResourcesId = R.drawable.drop_down_arrow;
	    }

		public void setOnClickDropDownArrowListener(
				OnClickDropDownArrowListener onClickDropDownArrowListener) {
			this.onClickDropDownArrowListener = onClickDropDownArrowListener;
		}

		public void setOnInputFocusChangeListener(
				OnInputFocusChangeListener onInputFocusChangeListener) {
			this.onInputFocusChangeListener = onInputFocusChangeListener;
		}
	    
	    
}
