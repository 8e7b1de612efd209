/*
 * Shows one full image from the imgUrl extra with the thumbnail parameter removed, loaded at up to
 * twice the screen size. setImgView fits the downloaded bitmap into the visible area and centers
 * it. The touch listener then edits the same matrix: one finger drags and two fingers pinch-zoom,
 * each starting again from savedMatrix. A tap that does not move, and the back button, both close
 * the screen with a fade.
 */
package com.fenrivo.ui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fenrivo.activity.BasicActivity;
import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.image.ImageLoader;
import com.fenrivo.inc.Decimal;
import com.fenrivo.inc.UMCount;

public class PictureStories extends BasicActivity {

	private int phoneScreenWidth;
	private int phoneScreenHeight;

	private ImageView view;
	private ProgressBar progressBar;
	private ImageView back; // 返回

	private String url;

	private int visualWidth;// 图片可视宽
	private int visualHeight;// 图片可视高
	private int imgWidth;// 图片宽
	private int imgHeight; // 图片高
	private int dip_10;

	// We can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Touch state: DRAG after the first finger goes down, ZOOM once a second finger is more than
	 * 10px away, and NONE after any finger lifts.
	 */
	private int mode = NONE;

	// Remember some things for zooming
	private Matrix matrix = new Matrix();

	/**
	 * The matrix at gesture start; each move rebuilds matrix from it, so offsets and scale are
	 * measured from the start of the gesture rather than added up step by step.
	 */
	private Matrix savedMatrix = new Matrix();
	private PointF start = new PointF();
	private PointF mid = new PointF();

	private float oldDist;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.picture_stories);

		init();
		findViews();
		createUI();
		
		thread.start();
	}

	@Override
	protected void onBackKeyDown() {
		back();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		UMCount.setUMCountCode(PictureStories.this, UMCount.TYPE_RESUME);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		UMCount.setUMCountCode(PictureStories.this, UMCount.TYPE_PAUSE);
	}
	
	@Override
	protected void init() {
		super.init();
		
		phoneScreenWidth = AppController.getInstance().getScreenWidth(this);
		phoneScreenHeight = AppController.getInstance().getScreenHeight(this);

		url = getIntent().getExtras().getString("imgUrl");
		url = url.replace("/thumb=1", "");// 去掉缩略图参数
		Log.d("main", "imgUrl:" + url);

		dip_10 = DensityUtil.dip2px(this, 10); // 根据设备分辨率从dp转成px
		// The visible area is the screen minus a 10dp margin on each side. For example, a 480px
		// width with dip_10 = 15 gives visualWidth = 450.
		visualWidth = phoneScreenWidth - dip_10 * 2;
		visualHeight = phoneScreenHeight - dip_10 * 2;
	}
	
	@Override
	protected void findViews() {
		super.findViews();
		
		view = (ImageView) findViewById(R.id.Picture_View);
		progressBar = (ProgressBar) findViewById(R.id.Picture_ProgressBar);
		back = (ImageView) findViewById(R.id.Picture_Back);
	}
	
	@Override
	protected void setViews() {
		// The loader is asked for twice the screen size, and the bitmap it delivers is handed to
		// setImgView, which hides the spinner and shows the view.
		int photoWidth = phoneScreenWidth * 2;
		int photoHeight = phoneScreenHeight * 2;

		ImageLoader loadImage = new ImageLoader();
		loadImage.setImgOutSize(photoWidth, photoHeight);
		loadImage.setOnImgDownloadListener(new ImageLoader.OnImgDownloadListener() {

			@Override
			public void onImgDownloadComplete(ImageView iv, Bitmap bitmap,
					String url) {
				progressBar.setVisibility(View.GONE);
				view.setVisibility(View.VISIBLE);
				setImgView(bitmap);
			}
		});
		loadImage.addTask(url, view);
		loadImage.doTask();

		super.setViews();
	}
	
	@Override
	protected void setListeners() {
		super.setListeners();
		
		view.setOnTouchListener(onTouchListener);
		view.setLongClickable(true);

		back.setOnClickListener(goBackOnClickListener);
	}
	
	@Override
	protected void back() {
		finish();

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Only shrinks, never enlarges, and centers the image on the axis that has room left. Example:
	 * a 900x300 image in a 450x750 area gives scale = 0.5, height 150, and y = dip_10 + 300.
	 */
	private void setImgView(Bitmap bitmap) {

		int x = dip_10;
		int y = dip_10;
		float scale = 1;

		imgWidth = bitmap.getWidth();
		imgHeight = bitmap.getHeight();

		if (imgWidth <= visualWidth && imgHeight <= visualHeight) { 
			x += (visualWidth - imgWidth) / 2;
			y += (visualHeight - imgHeight) / 2;
		} else if (imgWidth > visualWidth && imgHeight <= visualHeight) { 
			scale = Decimal.divide(visualWidth, imgWidth, 5).floatValue();

			int height = (int) (imgHeight * scale);
			y += (visualHeight - height) / 2;
		} else if (imgWidth <= visualWidth && imgHeight > visualHeight) { 
			scale = Decimal.divide(visualHeight, imgHeight, 5).floatValue();

			int width = (int) (imgWidth * scale);
			x += (visualWidth - width) / 2;
		} else { // 宽高都超出可视区域
			// When both sides are too large the smaller ratio wins. For example, 1800x1500 in
			// 450x750 gives 0.25 and 0.5, so scale is 0.25, the height becomes 375 and y grows by
			// 187.
			float widthScale = Decimal.divide(visualWidth, imgWidth, 5).floatValue();
			float heightScale = Decimal.divide(visualHeight, imgHeight, 5).floatValue();

			if (widthScale >= heightScale) {
				scale = heightScale;
				int width = (int) (imgWidth * scale);
				x += (visualWidth - width) / 2;
			} else {
				scale = widthScale;
				int height = (int) (imgHeight * scale);
				y += (visualHeight - height) / 2;
			}
		}

		imgWidth *= scale;

		// Scaling before translating keeps the offsets in screen pixels, unaffected by scale.
		matrix.postScale(scale, scale);
		// matrix starts as the identity, so this scale and offset become the base state that the
		// gestures later change.
		matrix.postTranslate(x, y);
		view.setImageMatrix(matrix);
	}

	/** When button "返回" is pressed */
	private View.OnClickListener goBackOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			back();
		}
	};

	/** When touch screen */
	private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

		// Returning true takes the whole gesture, so the move and up events that follow reach this
		// listener.
		public boolean onTouch(View v, MotionEvent event) {

			ImageView view = (ImageView) v;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				// A second finger closer than 10px is ignored, which also keeps later zoom ratios
				// away from dividing by a tiny distance.
				if (oldDist > 10f) {
					savedMatrix.set(matrix);
					midPoint(mid, event);
					mode = ZOOM;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {

					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY()
							- start.y);
				} else if (mode == ZOOM) {

					float newDist = spacing(event);
					if (newDist > 10f) {
						matrix.set(savedMatrix);
						// For example, fingers that started 100px apart and are now 150px apart
						// scale the saved matrix by 1.5 around their first midpoint.
						float scale = newDist / oldDist;
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				Log.i("main", "mode:" + mode);
				// Only an exact tap, where the lift point equals the down point, closes the
				// screen; the case then falls through so the mode resets.
				if (mode != ZOOM && (start.x == event.getX() && start.y == event.getY())) {
					back();
				}
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;
			}

			view.setImageMatrix(matrix);
			return true;
		}

		// Determine the space between the first two fingers
		private float spacing(MotionEvent event) {
			// Uses pointers 0 and 1, so it is called only while at least two fingers are down.
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}

		// Calculate the mid point of the first two fingers
		private void midPoint(PointF point, MotionEvent event) {
			float x = event.getX(0) + event.getX(1);
			float y = event.getY(0) + event.getY(1);
			point.set(x / 2, y / 2);
		}
	};
}
