/*
 * Turns a ScrollView into a pull-to-refresh list: every piece of content is placed in one vertical
 * LinearLayout whose first child is a header hidden by a negative top padding equal to its own
 * height. Once a refresh listener is set, downward drags at scroll position 0 move a state machine
 * (DONE, PULL_To_REFRESH, RELEASE_To_REFRESH) that reveals the header and flips its arrow.
 * Releasing in RELEASE_To_REFRESH calls onRefreshStart, and the state stays REFRESHING until the
 * caller calls onRefreshComplete. The same inner layout also holds a "load more" footer, an
 * empty-data placeholder and page markers. A Handler polls the scroll offset after a release to
 * report when scrolling has stopped.
 */
package com.fenrivo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenrivo.app.R;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.inc.Constant;

public class ElasticScrollView extends ScrollView
{
	//下拉刷新控件的一些初始化信息
	private static final int RATIO		= 2;
	private static final int PULL_To_REFRESH	= 1;
	private static final int RELEASE_To_REFRESH = 0;
	private static final int REFRESHING			= 2;
	private static final int DONE		= 3;
	private static final int LOADING	= 4;
	//可下拉刷新，开关
	private boolean isRefreshable;

	//切换动画 
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	/**
	 * True once downX/downY hold the first MOVE position of the current gesture; onTouchActionUp
	 * clears it.
	 */
	private boolean downFirst = false;
	private int downX;
	private int downY;

	private int state;
	private boolean isBack;
	private boolean isRecorded;
	//在刷新这前的位置
	private int top;
	private int headContentWidth;
	private int headContentHeight;
	private int startY;

	//判断是否回弹,是否改变状态
	private boolean canReturn;
	
	//轮询，判断滚动是否停止
	private int lastY = 0;
	/**
	 * Used only as the what value that marks scroll-poll messages, so other messages on this
	 * handler are ignored.
	 */
	private int touchEventId = -9983761;
	/**
	 * Compares the current scroll offset with the offset seen at the previous poll: if it is
	 * unchanged, onScrollStop fires once and polling ends; otherwise it re-posts itself after
	 * DELAY_TIME_VERY_SHORT. lastY starts at 0, so a first poll at offset 0 fires right away.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == touchEventId)
			{
				if (lastY == getScrollY())
				{
					if (onScrollStopListener != null)
						onScrollStopListener.onScrollStop();
				}
				else
				{
					handler.sendMessageDelayed(handler.obtainMessage(touchEventId, this), Constant.DELAY_TIME_VERY_SHORT);
					lastY = getScrollY();
				}

			}
		}
	};

	
	private Context context;

	private LinearLayout headView;

	private TextView tipsTextview;
	private LinearLayout innerLayout;
	private ImageView arrowImageView;
	
	private ProgressBar progressBar;
	
	private OnScrollStopListener onScrollStopListener;
	
	
	private LinearLayout addMore;
	private ProgressBar bottomProgressBar;
	private TextView bottomText;
	
	//加载空数据 或 无网络出错。。。
	private LinearLayout loadNull;
	private TextView	loadNullMessage;

	public ElasticScrollView(Context context)
	{
		super(context);
		init(context);
	}

	public ElasticScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public ElasticScrollView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}


	@Override
	protected void onFinishInflate()
	{
		Log.d("ScrollView","onFinishInflate");
	}
	
	/**
	 * The order matters: measureView must run before the measured height is read, and the header
	 * must be added before any other child, because removeAllChild keeps index 0.
	 */
	private void init(Context context)
	{
		Log.d("ScrollView","==========SCROLLVIEW init ==========");
		this.context = context;
		
		LayoutInflater inflater = LayoutInflater.from(context);
		innerLayout		= new LinearLayout(context);
		innerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		innerLayout.setOrientation(LinearLayout.VERTICAL);
		
		headView = (LinearLayout) inflater.inflate(R.layout.esv_refresh, null);
		
		addMore = (LinearLayout)inflater.inflate(R.layout.esv_add_more,null);
		
		loadNull = (LinearLayout)inflater.inflate(R.layout.esv_load_null, null);
		loadNullMessage = (TextView)loadNull.findViewById(R.id.load_null_message);
		
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrow);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		
		measureView(headView);
		
		bottomProgressBar = (ProgressBar)addMore.findViewById(R.id.add_more_progressBar);
		bottomText = (TextView)addMore.findViewById(R.id.add_more_label);
		
		headContentHeight = headView.getMeasuredHeight();
		headContentWidth = headView.getMeasuredWidth();
		// A top padding of minus the natural height pushes the header fully out of view, e.g. a 60
		// px header gets padding -60.
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();
		Log.i("ScrollView", "width:" + headContentWidth + " height:" + headContentHeight);
		// 添加成员组件
		innerLayout.addView(headView);		
		addView(innerLayout);

		// Flips the arrow to point up over 250 ms; fillAfter keeps it flipped until clearAnimation
		// is called.
		animation = new RotateAnimation(0, -180,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		// Turns the arrow back down when the drag falls from RELEASE_To_REFRESH to
		// PULL_To_REFRESH.
		reverseAnimation = new RotateAnimation(-180, 0,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
		state = DONE;
		// Pull-to-refresh stays off until setOnRefreshListener is called.
		isRefreshable = false;
		
		canReturn = false;
		
		mPaint = new Paint();
	    mPaint.setStyle(Paint.Style.FILL);
	    mPaint.setColor(Color.BLACK);
	    mPaint.setAntiAlias(true);
	}
	
	/**
	 * Setting this to true before a MOVE makes the gesture reuse the previous downX/downY instead
	 * of capturing new ones.
	 */
	public void setDownFirst(boolean downFirst)
	{
		this.downFirst = downFirst;
	}
	
	private Paint mPaint;
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Header visibility follows the state on each draw; RELEASE_To_REFRESH and LOADING have no
		// case and keep whatever visibility is already set.
		switch (state)
		{
			case PULL_To_REFRESH:
				headView.setVisibility(View.VISIBLE);
				break;
	
			case REFRESHING:
				headView.setVisibility(View.VISIBLE);
				break;
	
			case DONE:
				headView.setVisibility(View.GONE);
				break;
		}
		
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(android.view.MotionEvent ev)
	{
		// When refresh is off, every event goes straight to the ScrollView.
		if(this.isRefreshable)
		{
			switch(ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					// startY is only taken when the content is at the very top. It is taken once
					// per gesture, and isRecorded is reset on ACTION_UP or CANCEL.
					if (getScrollY() == 0 && !this.isRecorded)
					{
						this.isRecorded = true;
						this.startY = (int)ev.getY();
						Log.i("ScrollView", "在down时候记录当前位置:" + this.startY);
					}
	
					break;
		
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					onTouchActionUp();
					break;
					
				case MotionEvent.ACTION_MOVE:
					int x,y,dX,dY;
					//监听滚动移动
					if(this.onScrollMoveListener!=null)
					{
						this.onScrollMoveListener.onScrollMove();
					}
					x = (int)ev.getX();
					y = (int)ev.getY();

					//记下第一次位置，
					if(!this.downFirst)
					{
						this.downX = x;
						this.downY = y;
						this.downFirst = true;
					}
					dX = Math.abs(x - this.downX);
					// dY is signed here only to pick the up or down listener; it is made absolute
					// below for the horizontal test.
					dY = y - this.downY;
					if(dY > 0)				//向下
					{
						if(this.onScrollMoveDownListener!=null)
						{
							this.onScrollMoveDownListener.onScrollMoveDown(this.downY, y);
						}
					}
					else			//向上
					{
						if(this.onScrollMoveUpListener!=null)
						{
							this.onScrollMoveUpListener.onScrollMoveUp(this.downY, y);
						}
					}

					dY = Math.abs(y - this.downY);
					
					// On the first MOVE of a gesture, downX/downY were just set to the current
					// point, so dX and dY are both 0 and this branch is taken, returning the
					// hook's result (false by default) without calling super.
					if((dX >= dY) && this.downFirst)
					{
						return onTouchActionHorizontalMove(ev.getX());
					}
					else
					{
						// Covers gestures that began below the top: startY is taken at the first
						// MOVE that happens at scroll position 0.
						if (!this.isRecorded && getScrollY() == 0)
						{
							this.isRecorded = true;
							this.startY = y;
							Log.i("ScrollView", "在move时候记录下位置:" + this.startY);
						}

						
						// No transitions happen during a refresh, or before startY has been
						// recorded for this gesture.
						if (this.state != REFRESHING && this.isRecorded && this.state != LOADING)
						{
							switch (this.state)
							{
								case RELEASE_To_REFRESH:
		
									this.canReturn = true;
		
									// With a 60 px header, a drag of 100 px gives 50 < 60, so the
									// header drops back to PULL_To_REFRESH; a drag at or above
									// startY ends the pull.
									if (((y - this.startY) / RATIO < this.headContentHeight) && (y - this.startY) > 0 )
									{
										this.state = PULL_To_REFRESH;
										changeHeaderViewByState();
		
										Log.i("ScrollView", "由松开刷新状态转变到下拉刷新状态");
									}
									else if (y - this.startY <= 0)
									{
										this.state = DONE;
										changeHeaderViewByState();
		
										Log.i("ScrollView", "由松开刷新状态转变到done状态");
									}
									break;
		
								case PULL_To_REFRESH:
									
									this.canReturn = true;
									
									// The threshold is RATIO times the header height, e.g. 120 px
									// for a 60 px header. isBack tells changeHeaderViewByState to
									// play the reverse arrow animation if the state later drops
									// back.
									if ((y - this.startY) / RATIO >= this.headContentHeight)
									{
										this.state = RELEASE_To_REFRESH;
										this.isBack = true;
										changeHeaderViewByState();	
										Log.i("ScrollView", "由done或者下拉刷新状态转变到松开刷新");
									}
									else if ((y - this.startY) <= 0)
									{
										this.state = DONE;
										changeHeaderViewByState();
		
										Log.i("ScrollView", "由DOne或者下拉刷新状态转变到done状态");
									}
									break;
							
								case DONE:
									if ((y - this.startY) > 0)
									{
										this.state = PULL_To_REFRESH;
										changeHeaderViewByState();
									}
									break;
							}
							
							if (this.state == PULL_To_REFRESH)
							{
								// The header follows half the drag: an 80 px drag with a 60 px
								// header gives padding -60 + 40 = -20, so 40 px is visible.
								this.top = -1 * this.headContentHeight + (y - this.startY) / RATIO;
								headView.setPadding(0, this.top , 0, 0);
							}
							
							if (this.state == RELEASE_To_REFRESH)
							{
								// Same formula as above; beyond the threshold the padding turns
								// positive, e.g. 160 px gives +20, adding space above the header.
								this.top = (y - this.startY) / RATIO - this.headContentHeight;
								headView.setPadding(0, this.top, 0, 0);
							}
							
							if(this.canReturn)
							{
								this.canReturn = false;
								return true;
							}
						}
					}
				break;
			}
		}
		
		return super.onTouchEvent(ev);
	}
	
	/**
	 * DONE starts scroll-stop polling, PULL_To_REFRESH collapses the header, and
	 * RELEASE_To_REFRESH starts a refresh. The flags are then reset so the next gesture records a
	 * new startY and down point.
	 */
	protected void onTouchActionUp()
	{
		if (this.state != REFRESHING && this.state != LOADING)
		{
			if (this.state == DONE)
			{
				handler.sendMessageDelayed(handler.obtainMessage(touchEventId, this), Constant.DELAY_TIME_SHORT);
			}
			if (this.state == PULL_To_REFRESH)
			{
				this.state = DONE;
				changeHeaderViewByState();
				
				Log.i("ScrollView", "由下拉刷新状态，到done状态");
			}
			if (this.state == RELEASE_To_REFRESH)
			{
				onRefreshStart();
				
				Log.i("ScrollView", "由松开刷新状态，到done状态");
			}
		}

		isRecorded = false;
		isBack = false;
		downFirst = false;
	}
	
	
	/**
	 * Hook for subclasses that receives horizontal-dominant moves; its return value becomes the
	 * result of onTouchEvent.
	 */
	protected boolean onTouchActionHorizontalMove(float eventX)
	{
		return false;
	}

	/**
	 * Applies the header look for the current state; the caller must set state first.
	 */
	private void changeHeaderViewByState()
	{
		switch (state)
		{
			case RELEASE_To_REFRESH:
				arrowImageView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				tipsTextview.setVisibility(View.VISIBLE);
				arrowImageView.clearAnimation();
				arrowImageView.startAnimation(animation);

				tipsTextview.setText(this.context.getText(R.string.refresh_text_2));
				Log.i("ScrollView", "当前状态，松开刷新");
				break;
	
			case PULL_To_REFRESH:
				progressBar.setVisibility(View.GONE);
				tipsTextview.setVisibility(View.VISIBLE);
				arrowImageView.clearAnimation();
				arrowImageView.setVisibility(View.VISIBLE);
				// 是由RELEASE_To_REFRESH状态转变来的
				String text = (String) this.context.getText(R.string.refresh_text_1);
				// The reverse animation plays only when the state came down from
				// RELEASE_To_REFRESH; a fresh pull from DONE shows the arrow without animating.
				if (isBack)
				{
					isBack = false;
					arrowImageView.clearAnimation();
					arrowImageView.startAnimation(reverseAnimation);
					tipsTextview.setText(text);
				}
				else
				{
					tipsTextview.setText(text);
				}
				Log.i("ScrollView", "当前状态，下拉刷新");
				break;
	
			case REFRESHING:
				// Zero padding shows the full header while the refresh runs.
				headView.setPadding(0, 0, 0, 0);
				progressBar.setVisibility(View.VISIBLE);
				arrowImageView.clearAnimation();
				arrowImageView.setVisibility(View.GONE);
				tipsTextview.setText(this.context.getText(R.string.refresh_text_3));
				Log.i("ScrollView", "当前状态,正在刷新...");
				break;
	
			case DONE:
				// Hides the header again and restores the down-arrow image that the rotations had
				// left turned.
				headView.setPadding(0, -1 * headContentHeight, 0, 0);
				progressBar.setVisibility(View.GONE);
				arrowImageView.clearAnimation();
				arrowImageView.setImageResource(R.drawable.arrow_down);
				tipsTextview.setText("下拉刷新");
				Log.i("ScrollView", "当前状态，done");
				break;
		}
	}

	/**
	 * Measures the header before it is attached. Views inflated with a null root carry no
	 * LayoutParams, so defaults are used: the height is exact only for a positive fixed height and
	 * otherwise unconstrained, which yields the header's natural height.
	 */
	private void measureView(View child) {  
        ViewGroup.LayoutParams p = child.getLayoutParams();  
        if (p == null) {  
            p = new ViewGroup.LayoutParams(  
                    ViewGroup.LayoutParams.MATCH_PARENT,  
                    ViewGroup.LayoutParams.WRAP_CONTENT);  
        }  
  
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0,  
                0, p.width);  
        int lpHeight = p.height;  
        int childHeightSpec;  
        if (lpHeight > 0) {  
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight,  
                    MeasureSpec.EXACTLY);  
        } else {  
            childHeightSpec = MeasureSpec.makeMeasureSpec(0,  
                    MeasureSpec.UNSPECIFIED);  
        }  
        child.measure(childWidthSpec, childHeightSpec);  
    }  
	
	
	public void setScrollViewBackground(int resId)
	{
		innerLayout.setBackgroundResource(resId);
	}
	
	private OnRefreshListener refreshListener;
	
	public interface OnRefreshListener
	{
		public void onRefresh();
	}
	
	/**
	 * Also turns pull-to-refresh on; there is no setter that turns it off again.
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener)
	{
		this.refreshListener = refreshListener;
		this.isRefreshable		= true;
	}

	public interface OnScrollStopListener
	{
		public void onScrollStop();
	}
	
	private OnBottomViewClickListener		onBottomViewClickListener;
	
	public interface OnBottomViewClickListener
	{
		public void onBottomViewClick();
	}
	
	public void setOnBottomViewClickListener(OnBottomViewClickListener listener)
	{
		this.onBottomViewClickListener = listener;
	}
	
	/**
	 * The placeholder is removed before it is re-added, so it ends up last and is never attached
	 * twice. It takes this view's height only after layout has run; while the height is still 0 it
	 * keeps its inflated size.
	 */
	public void addLoadNull(String message)
	{
		if(innerLayout.getChildCount() < 1) return;
		
		Log.d("CustomView","addLoadNull");
		int h = this.getHeight();
		
		try
		{
			innerLayout.removeView(loadNull);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		if(message !=null) loadNullMessage.setText(message);
		innerLayout.addView(loadNull);
		
		if(h > 0)
		{
			ViewLayoutUtil.setLinearLayoutViewLayoutSize(loadNull, LayoutParams.MATCH_PARENT, h); 
		}
	}
	
	public void addLoadNull(int resId)
	{
		this.addLoadNull(this.context.getText(resId).toString());
	}
	
	public void removeLoadNull()
	{
		innerLayout.removeView(loadNull);
	}
	
	/**
	 * Resets the footer to its idle text, then removes and re-adds it so it sits below all content
	 * added so far.
	 */
	public void addBottomView()
	{
		bottomProgressBar.setVisibility(View.GONE);
		bottomText.setText(this.context.getText(R.string.add_more));
		try
		{
			innerLayout.removeView(addMore);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		innerLayout.addView(addMore);
		addMore.setClickable(true);
		
		addMore.setOnClickListener(this.addMoreClickListener);
	}
	
	public void removeBottomView()
	{
		this.addMore.setOnClickListener(null);
		innerLayout.removeView(addMore);
	}
	
	/**
	 * Re-enables the footer after a load-more started by its click has finished.
	 */
	public void resetBottomView()
	{
		addMore.setClickable(true);
		bottomProgressBar.setVisibility(View.GONE);
		bottomText.setText(this.context.getText(R.string.add_more));
	}
	
	public void setOnScrollStopListener(OnScrollStopListener listener)
	{
		this.onScrollStopListener = listener;
	}
	
	/**
	 * Public, so a refresh can also be started without a gesture. The footer is disabled while
	 * refreshing, the listener runs synchronously, and the view then jumps to the top.
	 */
	public void onRefreshStart()
	{
		this.state = REFRESHING;
		addMore.setClickable(false);
		changeHeaderViewByState();
		onRefresh();
		this.fullScroll(ScrollView.FOCUS_UP);
	}
	
	public boolean isRefresh()
	{
		return this.state == REFRESHING;
	}
	
	/**
	 * Must be called to leave REFRESHING; until then, drags cause no state transitions. It also
	 * re-enables the footer.
	 */
	public void onRefreshComplete()
	{
		this.state = DONE;
		addMore.setClickable(true);
		changeHeaderViewByState();
		this.invalidate();
		this.fullScroll(ScrollView.FOCUS_UP);
	}
	
	private void onRefresh() 
	{
		if(this.refreshListener != null)
		{
			this.refreshListener.onRefresh();
		}
	}
	
	/**
	 * Shows progress, notifies the listener, and disables the footer so repeated clicks do nothing
	 * until resetBottomView or onRefreshComplete.
	 */
	private OnClickListener addMoreClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			bottomProgressBar.setVisibility(View.VISIBLE);
			bottomText.setText(ElasticScrollView.this.context.getText(R.string.add_more_text_3));
			onBottomViewClickListener.onBottomViewClick();
			addMore.setClickable(false);
		}
	};
	
	/**
	 * A totalPages value of "0" selects a template without a total; the {totalPages} and {page}
	 * placeholders are then replaced, and the marker is appended after the existing content.
	 */
	public void addPage(String page,String totalPages)
	{
		String pageInfo;
		if(totalPages.equals("0"))
		{
			pageInfo = (String) this.context.getText(R.string.hot_thread_page_info);
		}
		else
		{
			pageInfo = (String) this.context.getText(R.string.page_info);
			pageInfo = pageInfo.replace("{totalPages}", totalPages);
		}
		pageInfo = pageInfo.replace("{page}", page);
		
		LinearLayout pageBody = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.inc_pages,null);
		pageBody.setBackgroundResource(R.drawable.paging);
		TextView tv = (TextView)pageBody.findViewById(R.id.pages_info_label);
		tv.setText(pageInfo);
		innerLayout.addView(pageBody);
	}
	
	public void addPageEnd(String page,String totalPages)
	{
		String pageInfo;
		pageInfo = (String)this.context.getText(R.string.page_info);
		pageInfo = pageInfo.replace("{page}", page);
		if(totalPages.equals("0"))
		{
			// Strips the total-pages segment only when the template contains exactly this literal
			// text.
			pageInfo = pageInfo.replace("/共{totalPages}页", "");
		}
		else
		{
			pageInfo = pageInfo.replace("{totalPages}", totalPages);
		}
		LinearLayout pageBody = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.inc_pages_end,null);
		pageBody.setBackgroundResource(R.drawable.background_end_page);
		TextView tv = (TextView)pageBody.findViewById(R.id.Pages_end_Text);
		tv.setText(pageInfo);
		innerLayout.addView(pageBody);
	}
	
	/**
	 * Keeps the header at index 0 and removes everything after it, always at index 1 because each
	 * removal shifts later children down; with count 5, four views are removed.
	 */
	public void removeAllChild()
	{
		int count = innerLayout.getChildCount();
		Log.d("ScrollView","count:" + count);
		for(int i = 1;i < count;i++)
		{
			try
			{
				innerLayout.removeViewAt(1);
				Log.d("ScrollView","remove:" + i);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				Log.e("ScrollView","remove(" +i + ")失败！");
			}
		}
	}
	
	/**
	 * Redirects removal to the inner layout, so views added through addChild can be removed
	 * directly from this view.
	 */
	@Override
	public void removeView(View v)
	{
		innerLayout.removeView(v);
	}
	
	//添加子组件
	public void addChild(View v)
	{
		innerLayout.addView(v);
	}
	/**
	 * Index 0 is the header, so index 1 is the first position below it.
	 */
	public void addChild(View v,int index)
	{
		innerLayout.addView(v,index);
	}
	
	
	/*
	 * 	滑动事件监听器，
	 * */
	private OnScrollMoveListener			onScrollMoveListener;
	private OnScrollMoveDownListener	onScrollMoveDownListener;
	private OnScrollMoveUpListener		onScrollMoveUpListener;
	
	//滑动
	public interface OnScrollMoveListener
	{
		public void onScrollMove();
	}
	//向上滑动
	public interface OnScrollMoveUpListener
	{
		/**
		 * Both arguments are raw y coordinates: the gesture's first MOVE position and the current
		 * one.
		 */
		public void onScrollMoveUp(float downY,float moveY);
	}
	//向下滑动
	public interface OnScrollMoveDownListener
	{
		public void onScrollMoveDown(float downY,float moveY);
	}
	
	public void setOnScrollMoveListener(OnScrollMoveListener listener)
	{
		this.onScrollMoveListener = listener;
	}
	public void setOnScrollMoveDownListener(OnScrollMoveDownListener listener)
	{
		this.onScrollMoveDownListener = listener;
	}
	public void setOnScrollMoveUpListener(OnScrollMoveUpListener listener)
	{
		this.onScrollMoveUpListener = listener;
	}
	
}
