/*
 * Lets the user apply image effects to a picture named by the "path" intent extra, rotate it, and
 * return the result. onCreate decodes the source at about the screen's pixel count and saves that
 * copy to the file cache. From then on, every reload reads the copy. Selecting a filter reloads
 * the copy into a bitmap and ARGB array, then hands a render action to the PGImageSDK thread. Its
 * result comes back through the handler, which reapplies the accumulated rotation and refreshes
 * the shared bitmap, size and pixel fields. Done writes the current bitmap over the copy as PNG
 * and returns its path.
 */
package com.fenrivo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.Util;
import com.fenrivo.common.ViewLayoutUtil;
import com.fenrivo.image.ImageFileCache;
import com.fenrivo.image.ImageUtils;
import com.fenrivo.views.FilterOption;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import us.pinguo.androidsdk.PGGLSurfaceView;
import us.pinguo.androidsdk.PGImageSDK;

public class EffectActivity extends Activity {

	/**
	 * Key passed to PGImageSDK.createInstance on every resume.
	 */
	private String strKey = "YOUR_PGIMAGESDK_KEY";

	private PGGLSurfaceView surface_view = null;
	private ImageView mImageView = null;

	private String strFilePath = null;
	/**
	 * Handed to ra_setEffect. It is built as "Effect=" plus a filter tag or dialog item, so
	 * picking option 1 gives "Effect=C360_Skin_Soft".
	 */
	private String strEffect = "Effect=Normal";

	/**
	 * Bitmap that is shown and that done saves. Its pixels are mirrored into mCurrentARGB, which
	 * together with nImageWidth and nImageHeight is the input the render action reads.
	 */
	private Bitmap mCurrentBitmap = null;
	private int[] mCurrentARGB = null;
	private int nImageWidth = 0;
	private int nImageHeight = 0;

	private LinearLayout camera360body;
	private LinearLayout filterBarBody;

	private List<FilterOption> filterOptions;
	private FilterOption option_0;
	private FilterOption option_1;
	private FilterOption option_2;
	private FilterOption option_3;
	private FilterOption option_4;
	private FilterOption option_5;
	private FilterOption option_6;
	private FilterOption option_7;
	private FilterOption option_8;
	private FilterOption option_9;
	private FilterOption option_10;
	private FilterOption option_11;
	private FilterOption option_12;

	private TextView cancel;
	private TextView done;
	private Button turnLeft;
	private Button turnRight;

	private int phoneScreenWidth;
	private int phoneScreenHeight;
	/**
	 * Screen width times height, e.g. 1080 x 1920 = 2,073,600. It caps the pixel count when
	 * initImg first decodes the source.
	 */
	private int maxNumOfPixels;

	private ImageFileCache fileCache;

	private CharSequence[] items = { "C360_Skin_Soft", "C360_Skin_Greenish", "C360_LightColor_SweetRed"};

	/**
	 * Index into filterOptions of the selected option. It starts at 0 because option_0 is created
	 * active.
	 */
	private int activeFilterOptionId = 0;
	/**
	 * Net rotation in degrees from the turn buttons, kept between -270 and 270, because reaching
	 * plus or minus 360 resets it to 0.
	 */
	private int angle = 0;

	/**
	 * Runs on the SDK's render thread. It feeds in the current ARGB array and size, sets
	 * strEffect, makes the image and posts the result. If any step fails it logs and stops, so no
	 * message is sent and the view keeps its last bitmap.
	 */
	private PGImageSDK.PGSDKRenderAction action = new PGImageSDK.PGSDKRenderAction() {
		@Override
		public void renderAction() {
			PGImageSDK mPGSDK = PGImageSDK.getCurrentInstance();
			mPGSDK.ra_setRenderType(PGImageSDK.EM_MAKE_TYPE.RENDER_NORMAL);
			if (!mPGSDK.ra_setImageFromARGB(0, mCurrentARGB, nImageWidth, nImageHeight))
				Log.e("main", "setImage failed");
			else if (!mPGSDK.ra_setEffect(strEffect))
				Log.e("main", "setEffect failed");
			else if (!mPGSDK.ra_make())
				Log.e("main", "make failed");
			else{
				PGImageSDK.PGColorBuffer buffer = mPGSDK.ra_getMakedImage2Buffer();
				if (buffer != null){
					// The output buffer sets the new dimensions, so later pixel reads use the
					// rendered size. This runs on the SDK's thread, so the bitmap and its size go
					// to the handler in the message and become the fields there.
					int width = buffer.getImageWidth();
					int height = buffer.getImageHeight();
					int[] mColor = buffer.getColorBuffer();
					Bitmap bitmap = Bitmap.createBitmap(mColor, width, height, Bitmap.Config.ARGB_8888);
					if (bitmap != null){
						// what carries the rotation at render time, because the rendered pixels
						// come from the unrotated reload done in initData.
						mHandler.obtainMessage(angle, width, height, bitmap).sendToTarget();
					}
				}
			}
		}
	};

	private AlertDialog.Builder builder = null;
	private AlertDialog dlg = null;

	/**
	 * Created with the activity, so it handles messages on the main thread. It rotates the
	 * rendered bitmap by msg.what and takes the size from the rotated bitmap, so 90 degrees swaps
	 * width and height. It then shows the bitmap and refreshes mCurrentARGB to match what is
	 * displayed.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int angle = msg.what;
			mCurrentBitmap = (Bitmap) msg.obj;
			nImageWidth = msg.arg1;
			nImageHeight = msg.arg2;
			if (angle != 0){
				mCurrentBitmap = ImageUtils.rotate(mCurrentBitmap, angle);
				nImageWidth = mCurrentBitmap.getWidth();
				nImageHeight = mCurrentBitmap.getHeight();
			}
			mImageView.setImageBitmap(mCurrentBitmap);
			mCurrentARGB = null;
			// Sized from the post-rotation dimensions. For example, a 400x300 render turned 90
			// degrees becomes 300x400, giving a 120,000-entry array with row stride 300.
			mCurrentARGB = new int[nImageWidth * nImageHeight];
			mCurrentBitmap.getPixels(mCurrentARGB, 0, nImageWidth, 0, 0, nImageWidth, nImageHeight);
		}
	};

	private OnClickListener filterListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only FilterOption views registered in createFilterOptions use this listener, so the
			// cast holds. Clicking the option that is already active does nothing.
			FilterOption option = (FilterOption) v;
			boolean active = option.getActiveStatus();
			if (!active) {
				// The id doubles as the list index. This holds because createFilterOptions sets
				// ids 0 to 12 in the same order it adds the options.
				int optionId = option.getId();
				FilterOption activeFilterOption = filterOptions.get(activeFilterOptionId);
				activeFilterOptionId = optionId;
				activeFilterOption.setActive(false);
				option.setActive(true);

				strEffect = "Effect=" + option.getTag().toString();
				// Reloads the unfiltered, unrotated copy from strFilePath, so effects never stack
				// on each other.
				initData();
				// Option 0 skips the SDK and only reapplies the current rotation to the reloaded
				// bitmap. Other options render asynchronously, and the handler applies the
				// rotation.
				if (optionId > 0){
					PGImageSDK mPGSDK = PGImageSDK.getCurrentInstance();
					mPGSDK.renderAction(action, true);
				}else{
					if (angle != 0){
						mCurrentBitmap = ImageUtils.rotate(mCurrentBitmap, angle);
					}
					mImageView.setImageBitmap(mCurrentBitmap);
				}
				Log.i("main", strEffect);
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// On API levels above 8 the SDK is created without the surface view. On older levels the
		// GL surface view is passed in.
		if (Build.VERSION.SDK_INT > 8)
			PGImageSDK.createInstance(this, strKey, null);
		else
			PGImageSDK.createInstance(this, strKey, surface_view);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The SDK instance is created on every resume and destroyed on every pause. The pixel
		// data stays, so rotate and done still have the image after a resume; onDestroy drops it.
		PGImageSDK.destoryInstance();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCurrentARGB = null;
		mCurrentBitmap = null;
		if (dlg.isShowing())
			dlg.dismiss();
	}

	/**
	 * Builds a list dialog offering the three effect names in items. Picking one sets strEffect,
	 * reloads the image and starts a render just as the filter bar does, but leaves the bar's
	 * active option unchanged.
	 */
	private void createDialog() {
		builder = new AlertDialog.Builder(this);
		builder.setTitle("选择效果：").setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				strEffect = "Effect=" + items[item].toString();
				initData();

				PGImageSDK mPGSDK = PGImageSDK.getCurrentInstance();
				mPGSDK.renderAction(action, true);
				Log.i("main", strEffect);
			}
		});

		dlg = builder.create();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.effect_activity_layout);
		createDialog();
		surface_view = (PGGLSurfaceView) findViewById(R.id.effect_surface_view);
		mImageView = (ImageView) findViewById(R.id.effect_image_view);
		camera360body = (LinearLayout)findViewById(R.id.Camera360_body);
		camera360body.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(EffectActivity.this).setTitle(R.string.alert_dialog_title)
				.setMessage(R.string.c360_dialog_msg).setPositiveButton(R.string.c360_dialog_down, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						String url = "http://www.camera360.com/download.php?os=android&v=sdk";
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						EffectActivity.this.startActivity(intent);

					}
				}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}).show();
			}
		});
		createFilterOptions();

		fileCache = new ImageFileCache();
		Intent intent = getIntent();
		// Path of the source image. initImg replaces it with the path of the cached copy.
		strFilePath = intent.getStringExtra("path");

		phoneScreenWidth = AppController.getInstance().getScreenWidth(EffectActivity.this);
		phoneScreenHeight = AppController.getInstance().getScreenHeight(EffectActivity.this);

		maxNumOfPixels = phoneScreenWidth * phoneScreenHeight;

		initButton();
		initImg();
		initData();
		mImageView.setImageBitmap(mCurrentBitmap);
	}

	private void createFilterOptions() {
		filterBarBody = (LinearLayout) findViewById(R.id.filters_bar_body);
		int lineWidth = DensityUtil.dip2px(this, 1);
		// Each option is 70dp wide plus a 1dp line on each side, and 90dp tall. If dip2px scales
		// by a density of 2, that is 140 + 2*2 = 144px wide by 180px tall.
		int filterOptionWidth = DensityUtil.dip2px(this, 70) + lineWidth * 2;
		int filterOptionHeight = DensityUtil.dip2px(this, 90);
		int marginRight = AppController.getInstance().get10dip(this);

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

		option_0.setId(0);
		option_0.setTag("Normal");
		option_0.setLabelText("原图");
		option_0.setImgRes(R.drawable.filter_0);
		option_0.setActive(true);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_0, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_1.setId(1);
		option_1.setTag("C360_Skin_Soft");
		option_1.setLabelText("自然美肤");
		option_1.setImgRes(R.drawable.filter_1);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_1, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_2.setId(2);
		option_2.setTag("C360_Skin_Greenish");
		option_2.setLabelText("清新丽人");
		option_2.setImgRes(R.drawable.filter_2);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_2, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_3.setId(3);
		option_3.setTag("C360_LightColor_SweetRed");
		option_3.setLabelText("甜美");
		option_3.setImgRes(R.drawable.filter_3);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_3, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_4.setId(4);
		option_4.setTag("C360_LightColor_LowSatGreen");
		option_4.setLabelText("淡雅");
		option_4.setImgRes(R.drawable.filter_4);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_4, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_5.setId(5);
		option_5.setTag("C360_LOMO_Film");
		option_5.setLabelText("电影");
		option_5.setImgRes(R.drawable.filter_5);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_5, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_6.setId(6);
		option_6.setTag("C360_Enhance_Auto");
		option_6.setLabelText("自动增强");
		option_6.setImgRes(R.drawable.filter_6);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_6, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_7.setId(7);
		option_7.setTag("C360_Enhance_Night");
		option_7.setLabelText("夜间");
		option_7.setImgRes(R.drawable.filter_7);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_7, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_8.setId(8);
		option_8.setTag("C360_HDR_Soft");
		option_8.setLabelText("轻柔");
		option_8.setImgRes(R.drawable.filter_8);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_8, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_9.setId(9);
		option_9.setTag("C360_HDR_Vivid");
		option_9.setLabelText("绚丽");
		option_9.setImgRes(R.drawable.filter_9);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_9, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_10.setId(10);
		option_10.setTag("C360_BW_Storm");
		option_10.setLabelText("黑白风暴");
		option_10.setImgRes(R.drawable.filter_10);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_10, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_11.setId(11);
		option_11.setTag("TiltShiftCircle");
		option_11.setLabelText("虚化-圆");
		option_11.setImgRes(R.drawable.filter_11);
		ViewLayoutUtil.setLinearLayoutViewLayoutMargins(option_11, new int[] { filterOptionWidth, filterOptionHeight },
				new int[] { 0, 0, marginRight, 0 });

		option_12.setId(12);
		option_12.setTag("TiltShiftLine");
		option_12.setLabelText("虚化-线");
		option_12.setImgRes(R.drawable.filter_12);
		// The last option gets only its size, without the right margin the others use.
		ViewLayoutUtil.setLinearLayoutViewLayoutSize(option_12, filterOptionWidth, filterOptionHeight);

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

		// Adds the options to the bar in list order and shares one listener among them.
		for (FilterOption option : filterOptions) {
			filterBarBody.addView(option);
			option.setOnClickListener(filterListener);
		}
	}

	private void initButton() {
		cancel = (TextView) findViewById(R.id.post_img_edit_cancel);
		done = (TextView) findViewById(R.id.post_img_edit_done);
		turnLeft = (Button) findViewById(R.id.post_img_edit_turn_left);
		turnRight = (Button) findViewById(R.id.post_img_edit_turn_right);

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the current bitmap, with its effect and rotation, over the cached copy as
				// PNG at quality 100. On an IOException it only logs, and the same path is still
				// returned as the result.
				try {
					ImageUtils.saveImageToSD(strFilePath, mCurrentBitmap, ImageUtils.IMG_COMPRESS_FORMAT_PNG, 100);
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("main", "保存图片到SD卡失败");
				}
				Bundle params = new Bundle();
				params.putString("strFilePath", strFilePath);
				Intent mIntent = new Intent();
				mIntent.putExtras(params);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});

		turnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				turnLeftImg();
			}
		});

		turnRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				turnRightImg();
			}
		});

	}

	private void initImg() {
		// Decodes the source limited to about the screen's pixel count and saves it to the cache
		// as a new timestamped .jpg. The decoded bitmap is then recycled, since later work reads
		// the saved file.
		Bitmap bitmap = ImageUtils.getBitmapByPath(strFilePath, maxNumOfPixels);
		strFilePath = saveImage(bitmap);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	private void initData() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass reads only the dimensions, which become nImageWidth and nImageHeight.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(strFilePath, opts);

		nImageWidth = opts.outWidth;
		nImageHeight = opts.outHeight;
		// This local shadows the field and holds the whole image's pixel count, so the limit here
		// is the copy's own size rather than the screen's.
		int maxNumOfPixels = nImageWidth * nImageHeight;

		int nSampleSize = ImageUtils.computeSampleSize(opts, -1, maxNumOfPixels);
		opts.inSampleSize = nSampleSize;
		opts.inJustDecodeBounds = false;
		mCurrentBitmap = BitmapFactory.decodeFile(strFilePath, opts);
		// If the copy cannot be decoded, the activity finishes and returns before the ARGB array
		// is rebuilt.
		if (mCurrentBitmap == null){
			back();
			return;
		}
		mCurrentARGB = new int[nImageWidth * nImageHeight];
		mCurrentBitmap.getPixels(mCurrentARGB, 0, nImageWidth, 0, 0, nImageWidth, nImageHeight);
	}

	private void back() {
		finish();
	}

	/**
	 * Rotates the displayed bitmap at once and records the step in angle, so later reloads, which
	 * start unrotated, can be turned back to the same orientation. For example, three left turns
	 * give -90, -180 and -270; a fourth reaches -360 and resets to 0.
	 */
	private void turnLeftImg() {
		mCurrentBitmap = ImageUtils.rotate(
				mCurrentBitmap, -90);
		angle -= 90;
		if (angle <= -360) angle = 0;
		mImageView.setImageBitmap(mCurrentBitmap);
	}

	/**
	 * Mirror of turnLeftImg: 90, 180, 270, then 360 wraps back to 0.
	 */
	private void turnRightImg() {
		mCurrentBitmap = ImageUtils.rotate(
				mCurrentBitmap, 90);
		angle += 90;
		if (angle >= 360) angle = 0;
		mImageView.setImageBitmap(mCurrentBitmap);
	}

	/**
	 * Saves img to the file cache under the current millisecond timestamp plus ".jpg". Returns the
	 * cached file's path, or null when fileCache reports no file.
	 */
	private String saveImage(Bitmap img) {
		String fileName = Util.getMillisecondDateString() + ".jpg";
		fileCache.saveBmpToSd(img, fileName);
		File file = fileCache.getFile();
		return file == null ? null : file.getPath();
	}
}
