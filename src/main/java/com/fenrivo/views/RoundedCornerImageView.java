/*
 * An ImageView that clips all its drawing to a rectangle with 5dp rounded corners, and can load a
 * resource bitmap shrunk by a power-of-two sampling factor so a large image is not decoded at full
 * size.
 */
package com.fenrivo.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fenrivo.common.DensityUtil;

/**
 * 圆角图片（头像）
 */
public class RoundedCornerImageView extends ImageView {

	/** 圆角半径，单位px */
	private float radius;

	private Path clipPath;

	private RectF rect;

	public RoundedCornerImageView(Context context) {
		super(context);
		init(context);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		radius = DensityUtil.dip2px(context, 5);
		clipPath = new Path();
		rect = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rebuilt from the current size on every draw so a resize is followed; the Path and RectF
		// are reused to avoid allocating per frame, and save/restore keeps the clip from affecting
		// later drawing on the canvas.
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}

	/**
	 * 按所需宽高压缩采样后显示资源图片
	 */
	public void setImageResourceAndCompress(int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resId, options);
		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// Doubles while the halved size still covers the request: 800x600 asking 100x100 goes
			// to 2, then 4, stops since 600/8 < 100, decoding about 200x150. A non-positive
			// request keeps full size.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		setImageBitmap(BitmapFactory.decodeResource(getResources(), resId, options));
	}
}
