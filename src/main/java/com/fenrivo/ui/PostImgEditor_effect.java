/*
 * An Android activity for editing one picture out of a list handed over by the caller. The user
 * can apply one of thirteen PGImageSDK filters, turn the picture in 90-degree steps, delete it, or
 * drag thumbnails to reorder the list, and the result carries an action code plus the list.
 * initBitmap decodes imgPath into mCurrentBitmap and a pixel copy, mCurrentARGB. A filter click
 * reloads those from the file and passes pgAction to the SDK, which renders on its own thread and
 * posts the new bitmap to mHandler. setImgView shows a scaled copy, and done writes mCurrentBitmap
 * back over imgPath only when isSave is set.
 */
package com.fenrivo.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.adapter.UpImgDataAdapter;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.image.ImageUtils;
import com.fenrivo.inc.Constant;
import com.fenrivo.inc.UMCount;
import com.fenrivo.views.FilterOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import us.pinguo.androidsdk.PGGLSurfaceView;
import us.pinguo.androidsdk.PGImageSDK;

/**
 * Description:  图片属性修改
 */

public class PostImgEditor_effect extends BasicActivity {
	private TextView cancel, done;
	private Button del, turnLeft, turnRight;
	private LinearLayout filterBarBody;
	private GridView dragGrid;
	private ImageView mImageView;

	/**
	 * The caller's list of paths; delete removes from it and back returns this same list in the
	 * result.
	 */
	private ArrayList<String> imgPathList;
	private int phoneScreenWidth, phoneScreenHeight;
	/**
	 * The file being edited: initBitmap decodes it and done overwrites it.
	 */
	private String imgPath;
	/**
	 * Position of imgPath in imgPathList; delete removes by this position, so a drag and each
	 * handler message update it.
	 */
	private int index;

	/** 底部过滤条 */
	private FilterOption option_0, option_1, option_2, option_3, option_4, option_5, option_6, option_7, option_8, option_9,
			option_10, option_11, option_12;
	/**
	 * Each option's id equals its position here (0 to 12), so activeFilterOptionId indexes this
	 * list directly.
	 */
	private List<FilterOption> filterOptions;

	private int activeFilterOptionId = 0;

	/** 返回给投稿界面的操作类型 */
	public final static int ACTION_DEL = 1;
	public final static int ACTION_SAVE = 2;
	public final static int ACTION_DRAG = 3;
	public final static int ACTION_DRAG_SAVE = 4;
	/**
	 * Stays 0 until delete, drag or done sets one of the codes above; back sends it under the key
	 * "action".
	 */
	private int action = 0;

	/** 旋转角度 */
	private int angle = 0;

	/**
	 * Set once the picture differs from the file on disk; only then does done rewrite the file.
	 */
	private boolean isSave = false;

	/** 滤镜SDK属性 */
	private PGGLSurfaceView surface_view = null;
	/**
	 * Key passed to PGImageSDK.createInstance on every resume.
	 */
	private String strKey = "YOUR_PGIMAGESDK_KEY";

	/** 滤镜处理后图片属性 */
	private Bitmap mCurrentBitmap = null;
	/**
	 * Holds the previous bitmap only while mHandler swaps in a new one, so that bitmap can be
	 * recycled after the view shows the replacement.
	 */
	private Bitmap mReleaseBitmap = null;
	/**
	 * Row-major pixels of mCurrentBitmap, width times height long, read by renderAction as the SDK
	 * input; an 800x600 picture gives 480000 ints.
	 */
	private int[] mCurrentARGB = null;
	private int nImageWidth = 0;
	private int nImageHeight = 0;

	/**
	 * Created as a field, so it is bound to the thread that builds the activity, and renders
	 * posted from the SDK thread are handled there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The render result comes in the message (bitmap, width, height) and replaces the
			// fields here, on the UI thread, so a second render or a pause cannot swap them
			// midway. A filtered image is an edit that done saves.
			mReleaseBitmap = mCurrentBitmap;
			mCurrentBitmap = (Bitmap) msg.obj;
			nImageWidth = msg.arg1;
			nImageHeight = msg.arg2;
			isSave = true;
			mImageView.setImageBitmap(mCurrentBitmap);
			mCurrentARGB = null;
			// Sized from the message's width and height; a 640x480 result gives 307200 ints,
			// refilled so the next render starts from this output.
			mCurrentARGB = new int[nImageWidth * nImageHeight];
			mCurrentBitmap.getPixels(mCurrentARGB, 0, nImageWidth, 0, 0, nImageWidth, nImageHeight);
			// Recycled only after setImageBitmap has switched the view to the new bitmap.
			if (mReleaseBitmap != null) mReleaseBitmap.recycle();
			mReleaseBitmap = null;
			Toast.makeText(PostImgEditor_effect.this.getApplicationContext(), nImageWidth + ":" + nImageHeight,
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Renders mCurrentARGB with the effect named by the active option's tag; a failure at any step
	 * is logged and nothing is posted, so the displayed picture stays as it was.
	 */
	private PGImageSDK.PGSDKRenderAction pgAction = new PGImageSDK.PGSDKRenderAction() {
		@Override
		public void renderAction() {
			String effect = "";
			PGImageSDK pgImageSDK = PGImageSDK.getCurrentInstance();
			pgImageSDK.ra_setRenderType(PGImageSDK.EM_MAKE_TYPE.RENDER_NORMAL);

			if (!pgImageSDK.ra_setImageFromARGB(0, mCurrentARGB, nImageWidth, nImageHeight)) {
				Log.e("main", "setImage failed");
			} else {
				// The effect string is the tag with a prefix; for option 5 it reads
				// "Effect=C360_LOMO_Film".
				effect = "Effect=" + filterOptions.get(activeFilterOptionId).getTag().toString();
				Log.e("main", "effect:" + effect);
				if (!pgImageSDK.ra_setEffect(effect)) {
					Log.e("main", "setEffect failed");
				} else {
					if (!pgImageSDK.ra_make()) {
						Log.e("main", "make failed");
					} else {
						PGImageSDK.PGColorBuffer colorBuffer = pgImageSDK.ra_getMakedImage2Buffer();
						if (null != colorBuffer) {
							// This runs on the SDK's thread: the result goes to the handler in the
							// message, which keeps the displayed bitmap to recycle once the
							// replacement is shown.
							int width = colorBuffer.getImageWidth();
							int height = colorBuffer.getImageHeight();
							int[] data = colorBuffer.getColorBuffer();
							// Builds an ARGB_8888 bitmap from the SDK's output buffer, whose size
							// may differ from the input.
							Bitmap bitmap = Bitmap.createBitmap(data, width, height, Bitmap.Config.ARGB_8888);
							if (null != bitmap) {
								mHandler.obtainMessage(0, width, height, bitmap).sendToTarget();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * findViews must run before createUI, which adds the filter options to filterBarBody; init
	 * reads the intent and decodes the picture before any view exists.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_img_editor);
		init();
		findViews();
		createUI();
		thread.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("main", ">>> onResume");

		UMCount.setUMCountCode(this, UMCount.TYPE_RESUME);

		// On API 9 and above the SDK is created without a surface; on API 8 and below it gets
		// surface_view, which findViews has already looked up.
		if (android.os.Build.VERSION.SDK_INT > 8) {
			PGImageSDK.createInstance(this, strKey, null);
		} else {
			PGImageSDK.createInstance(this, strKey, surface_view);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		UMCount.setUMCountCode(this, UMCount.TYPE_PAUSE);
		// Paired with createInstance in onResume, so the SDK instance exists only while the
		// activity is resumed; filter clicks depend on it. The image stays for rotate and done
		// after a resume; onDestroy drops it.
		PGImageSDK.destoryInstance();
	}

	@Override
	protected void onDestroy() {
		// Drops both references without recycling; the ImageView may still hold a scaled copy.
		super.onDestroy();
		mCurrentARGB = null;
		mCurrentBitmap = null;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/** 处理Handler消息传递过来的更新数据 */
	@Override
	protected void onHandlerChangeUI(Message msg) {
		// Handler messages carry the new picture under "path", unlike the launch intent's
		// "imgPath".
		Bundle b = msg.getData();
		index = b.getInt("index");
		imgPath = b.getString("path");
		// The new image starts unedited: no turn, nothing to save, the original filter active.
		angle = 0;
		isSave = false;
		// The old option is switched off before the id resets, or two options would show as
		// active.
		filterOptions.get(activeFilterOptionId).setActive(false);
		activeFilterOptionId = 0;
		option_0.setActive(true);
		// Decoding must come before setImgView, which displays mCurrentBitmap.
		initBitmap();
		setImgView();
	}

	/** 重载返回键功能 */
	@Override
	protected void onBackKeyDown() {
		back();
	}

	@Override
	protected void init() {
		super.init();
		// The width centers the thumbnail grid and the height bounds the preview in setImgView.
		phoneScreenWidth = AppController.getInstance().getScreenWidth(this);
		phoneScreenHeight = AppController.getInstance().getScreenHeight(this);
		// The extras must carry "index" and "imgPath"; without extras at all, getInt on the null
		// Bundle throws.
		Bundle b = getIntent().getExtras();
		index = b.getInt("index");
		imgPath = b.getString("imgPath");
		imgPathList = getIntent().getStringArrayListExtra("imgPathList");
		initBitmap();
	}

	/**
	 * Decodes at full size, with no sample size set, so outWidth and outHeight match the bitmap.
	 * Each call restarts from the file on disk. If the file cannot be decoded, decodeFile returns
	 * null and the getPixels call then throws.
	 */
	private void initBitmap() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		mCurrentBitmap = BitmapFactory.decodeFile(imgPath, opts);
		nImageWidth = opts.outWidth;
		nImageHeight = opts.outHeight;
		mCurrentARGB = new int[nImageWidth * nImageHeight];
		mCurrentBitmap.getPixels(mCurrentARGB, 0, nImageWidth, 0, 0, nImageWidth, nImageHeight);
	}

	@Override
	protected void findViews() {
		super.findViews();
		cancel = (TextView) findViewById(R.id.post_img_edit_cancel);
		done = (TextView) findViewById(R.id.post_img_edit_done);
		del = (Button) findViewById(R.id.post_img_edit_del);
		filterBarBody = (LinearLayout) findViewById(R.id.filter_bar_body);
		turnLeft = (Button) findViewById(R.id.post_img_edit_turn_left);
		turnRight = (Button) findViewById(R.id.post_img_edit_turn_right);
		dragGrid = (GridView) findViewById(R.id.post_img_edit_images);

		surface_view = (PGGLSurfaceView) findViewById(R.id.effect_surface_view);
		mImageView = (ImageView) findViewById(R.id.post_img_edit_content);
	}

	@Override
	protected void createUI() {
		super.createUI();
		titlebar.setVisibility(View.GONE);

		// Icon width is 70dp plus a 1dp border on each side; at density 2 that gives 144px wide
		// and 180px high.
		int borderWidth = DensityUtil.dip2px(this, 1);
		int iconWidth = DensityUtil.dip2px(this, 70) + borderWidth * 2;
		int iconHeight = DensityUtil.dip2px(this, 90);

		int dip10 = AppController.getInstance().get10dip(this);

		// Thirteen options, configured one by one below, each with an id, an effect tag, a label
		// and an icon.
		option_0 = new FilterOption(this);
		option_1 = new FilterOption(this);
		option_2 = new FilterOption(this);
		option_3 = new FilterOption(this);
		option_4 = new FilterOption(this);
		option_5 = new FilterOption(this);
		option_6 = new FilterOption(this);
		option_7 = new FilterOption(this);
		option_8 = new FilterOption(this);
		option_9 = new FilterOption(this);
		option_10 = new FilterOption(this);
		option_11 = new FilterOption(this);
		option_12 = new FilterOption(this);

		// C360_Null : 原图
		option_0.setId(0);
		// The tag is the effect name that renderAction sends to the SDK.
		option_0.setTag("C360_Null");
		option_0.setLabelText("原图");
		option_0.setImgRes(R.drawable.filter_0);
		option_0.setActive(true);
		// A 10dp right margin separates neighbours in the horizontal bar.
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_0, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// C360_Skin_Soft : 自然美肤
		option_1.setId(1);
		option_1.setTag("C360_Skin_Soft");
		option_1.setLabelText("自然美肤");
		option_1.setImgRes(R.drawable.filter_1);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_1, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// C360_Skin_Greenish : 清新丽人
		option_2.setId(2);
		option_2.setTag("C360_Skin_Greenish");
		option_2.setLabelText("清新丽人");
		option_2.setImgRes(R.drawable.filter_2);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_2, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// C360_LightColor_SweetRed : 甜美
		option_3.setId(3);
		option_3.setTag("C360_LightColor_SweetRed");
		option_3.setLabelText("甜美");
		option_3.setImgRes(R.drawable.filter_3);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_3, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// C360_LightColor_LowSatGreen : 淡雅
		option_4.setId(4);
		option_4.setTag("C360_LightColor_LowSatGreen");
		option_4.setLabelText("淡雅");
		option_4.setImgRes(R.drawable.filter_4);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_4, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// C360_LOMO_Film : 电影
		option_5.setId(5);
		option_5.setTag("C360_LOMO_Film");
		option_5.setLabelText("电影");
		option_5.setImgRes(R.drawable.filter_5);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_5, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// C360_Enhance_Auto : 自动增强
		option_6.setId(6);
		option_6.setTag("C360_Enhance_Auto");
		option_6.setLabelText("自动增强");
		option_6.setImgRes(R.drawable.filter_6);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_6, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// C360_Enhance_Night : 夜间
		option_7.setId(7);
		option_7.setTag("C360_Enhance_Night");
		option_7.setLabelText("夜间");
		option_7.setImgRes(R.drawable.filter_7);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_7, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// C360_HDR_Soft : 轻柔
		option_8.setId(8);
		option_8.setTag("C360_HDR_Soft");
		option_8.setLabelText("轻柔");
		option_8.setImgRes(R.drawable.filter_8);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_8, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// C360_HDR_Vivid : 绚丽
		option_9.setId(9);
		option_9.setTag("C360_HDR_Vivid");
		option_9.setLabelText("绚丽");
		option_9.setImgRes(R.drawable.filter_9);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_9, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// C360_BW_Storm : 黑白风暴
		option_10.setId(10);
		option_10.setTag("C360_BW_Storm");
		option_10.setLabelText("黑白风暴");
		option_10.setImgRes(R.drawable.filter_10);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_10, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// TiltShiftCircle : 虚化-圆
		option_11.setId(11);
		option_11.setTag("TiltShiftCircle");
		option_11.setLabelText("虚化-圆");
		option_11.setImgRes(R.drawable.filter_11);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_11, new int[] { iconWidth, iconHeight },
				new int[] { 0, 0, dip10, 0 });

		// TiltShiftLine : 虚化-线
		option_12.setId(12);
		option_12.setTag("TiltShiftLine");
		option_12.setLabelText("虚化-线");
		option_12.setImgRes(R.drawable.filter_12);
		// The last option gets size only, with no trailing margin.
		ViewLayoutUtil.setLinearLayoutViewLayoutSize(option_12, iconWidth, iconHeight);

		// Insertion order must follow the ids set above, because lookups use the id as the
		// position.
		filterOptions = new ArrayList<FilterOption>();
		filterOptions.add(option_0);
		filterOptions.add(option_1);
		filterOptions.add(option_2);
		filterOptions.add(option_3);
		filterOptions.add(option_4);
		filterOptions.add(option_5);
		filterOptions.add(option_6);
		filterOptions.add(option_7);
		filterOptions.add(option_8);
		filterOptions.add(option_9);
		filterOptions.add(option_10);
		filterOptions.add(option_11);
		filterOptions.add(option_12);

		// Every option shares filterListener, which tells them apart by id.
		for (FilterOption filterOption : filterOptions) {
			filterBarBody.addView(filterOption);
			filterOption.setOnClickListener(filterListener);
		}
	}

	@Override
	protected void setViews() {
		super.setViews();

		// The thumbnail grid is set up only for more than one picture; with one, only the preview
		// is shown.
		int gridChildNum = imgPathList.size();

		if (gridChildNum > 1) {
			int gridHeight = DensityUtil.dip2px(this, 33);
			int itemWidth = DensityUtil.dip2px(this, 41);
			int gridWidth = itemWidth * gridChildNum;
			// Centers the grid. Three pictures at density 2 give 82px items and a 246px grid, so
			// on a 720px screen the left margin is 237px.
			int marginLeft = (phoneScreenWidth - gridWidth) / 2;
			int marginTop = DensityUtil.dip2px(this, 6);
			ViewLayoutUtil.setRelativeViewLayoutMargins(dragGrid, new int[] { gridWidth, gridHeight },
					new int[] { marginLeft, marginTop, 0, 0 });

			final UpImgDataAdapter upImgData = new UpImgDataAdapter(this, handler, imgPathList);
			dragGrid.setNumColumns(gridChildNum);
			dragGrid.setAdapter(upImgData);
			// 拖动缩略图调整顺序：放下时与该位置交换，返回 ACTION_DRAG（保存时为 ACTION_DRAG_SAVE）
			dragGrid.setOnDragListener(new View.OnDragListener() {
				@Override
				public boolean onDrag(View v, DragEvent event) {
					if (event.getAction() == DragEvent.ACTION_DROP) {
						// The drag's local state must be an Integer start position, or this cast
						// throws.
						int from = (Integer) event.getLocalState();
						int to = dragGrid.pointToPosition((int) event.getX(), (int) event.getY());
						// A drop outside any item or on its own slot changes nothing.
						if (to != AdapterView.INVALID_POSITION && to != from) {
							upImgData.exchange(from, to);
							// The position is looked up again by path because the exchange may
							// have moved the edited picture.
							index = imgPathList.indexOf(imgPath);
							action = ACTION_DRAG;
						}
					} else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
						// Runs at every drag end, including failed drops, so the hidden item is
						// always shown again.
						upImgData.showDropItem(true);
						upImgData.notifyDataSetChanged();
					}
					// Returning true for every event keeps the grid receiving events for the rest
					// of the drag.
					return true;
				}
			});
		}

		setImgView();
	}

	/** 批量设置点击事件 */
	@Override
	protected void setListeners() {
		super.setListeners();
		cancel.setOnClickListener(backToPostListener);
		del.setOnClickListener(delImgListener);
		turnLeft.setOnClickListener(turnLeftListener);
		turnRight.setOnClickListener(turnRightListener);
		done.setOnClickListener(saveListener);
	}

	/**
	 * Scales the bitmap to fit the upload width and the screen height for display only;
	 * mCurrentBitmap stays full size, and if scaling throws, the full bitmap is shown.
	 */
	private void setImgView() {
		Bitmap bmp;
		try {
			bmp = ImageUtils.zoomBitmap(mCurrentBitmap, Constant.UPLOAD_PHOTO_WIDTH, phoneScreenHeight, false);
		} catch (Exception e) {
			e.printStackTrace();
			bmp = mCurrentBitmap;
		}
		mImageView.setImageBitmap(bmp);
	}

	private View.OnClickListener backToPostListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			back();
		}
	};

	private View.OnClickListener delImgListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			callDelAlertDialog();
		}
	};

	/**
	 * Turns 90 degrees and tracks the net turn: four presses go 90, 180, 270, then 360, which
	 * resets to 0 and clears isSave. Left then right gives 90 then 0, and isSave stays true
	 * because 0 is above -360.
	 */
	private void turnLeftImg() {
		mCurrentBitmap = ImageUtils.rotate(mCurrentBitmap, 90);
		angle += 90;
		if (angle >= 360) {
			angle = 0;
			isSave = false;
		} else {
			isSave = true;
		}
		setImgView();
	}

	/**
	 * Mirror of turnLeftImg: turns -90 and resets only when the count reaches -360.
	 */
	private void turnRightImg() {
		mCurrentBitmap = ImageUtils.rotate(mCurrentBitmap, -90);
		angle -= 90;
		if (angle <= -360) {
			angle = 0;
			isSave = false;
		} else {
			isSave = true;
		}
		setImgView();
	}

	private View.OnClickListener turnLeftListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			turnLeftImg();
		}
	};

	private View.OnClickListener turnRightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			turnRightImg();
		}
	};

	/** 保存图片，并返回投稿界面 */
	private View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			/** 如果没有图片的编辑，没必要浪费系统资源去重复保存图片 */
			if (isSave) {
				try {
					// Scaled to the upload width before writing; if scaling throws, the unscaled
					// bitmap is written.
					mCurrentBitmap = ImageUtils.zoomBitmap(mCurrentBitmap, Constant.UPLOAD_PHOTO_WIDTH, 10000, false);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("main", "压缩图片失败");
				}
				try {
					// Overwrites the source file as PNG at quality 100. A write failure is only
					// logged, and the success toast below still appears.
					ImageUtils.saveImageToSD(imgPath, mCurrentBitmap, ImageUtils.IMG_COMPRESS_FORMAT_PNG, 100);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("main", "保存图片到SD卡失败");
				}
				callToast(R.string.post_edit_img_success);
			}

			// A drag earlier in this session becomes ACTION_DRAG_SAVE, so the caller learns of
			// both the reorder and the save.
			if (action == ACTION_DRAG) {
				action = ACTION_DRAG_SAVE;
			} else {
				action = ACTION_SAVE;
			}
			back();
		}
	};

	/** 对每个滤镜进行监听 */
	private View.OnClickListener filterListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FilterOption filterOption = (FilterOption) v;
			// Clicking the option that is already active does nothing.
			if (!filterOption.getActiveStatus()) {
				int nowFilterOptionId = filterOption.getId();
				// The old option is fetched before the id changes, since the id is its index.
				FilterOption oldFilterOption = filterOptions.get(activeFilterOptionId);
				activeFilterOptionId = nowFilterOptionId;
				oldFilterOption.setActive(false);
				filterOption.setActive(true);
				// Reloads the original pixels so filters never stack on one another.
				initBitmap();
				// Id 0 just shows the reloaded original; other ids render asynchronously, and the
				// result arrives through mHandler.
				if (nowFilterOptionId > 0) {
					PGImageSDK.getCurrentInstance().renderAction(pgAction, true);
				} else {
					setImgView();
				}
			}
		}
	};

	private void callDelAlertDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.post_alertDialog_title)
				.setMessage(R.string.post_alertDialog_message)
				.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removes by position (the int overload), so index must be current; the
						// drag listener and handler messages keep it so.
						imgPathList.remove(index);
						action = ACTION_DEL;
						back();
						callToast(R.string.post_del_img_success);
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	@Override
	protected void back() {
		Bundle b = new Bundle();
		b.putInt("action", action);
		Intent intent = new Intent();
		intent.putExtras(b);
		intent.putStringArrayListExtra("imgPathList", imgPathList);
		setResult(RESULT_OK, intent);
		finish();
		// Called after finish to replace the default exit animation.
		overridePendingTransition(R.anim.fade_in, R.anim.child_close);
	}

}
