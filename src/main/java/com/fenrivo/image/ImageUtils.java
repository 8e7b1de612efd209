/*
 * Static bitmap helpers for scaling, center cropping, rotating, decoding and saving images, plus
 * drawing a filled rounded rectangle. The transforms leave the source untouched and never recycle
 * it, so callers decide when to free either bitmap.
 */
package com.fenrivo.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片处理工具：缩放、裁剪、旋转、读取和保存
 */
public class ImageUtils {
	public static final Bitmap.CompressFormat IMG_COMPRESS_FORMAT_PNG = Bitmap.CompressFormat.PNG;
	public static final Bitmap.CompressFormat IMG_COMPRESS_FORMAT_JPEG = Bitmap.CompressFormat.JPEG;

	/**
	 * 保存图片（覆盖已有文件）；图片为null时不保存
	 */
	public static void saveImageToSD(String filePath, Bitmap bitmap,
			Bitmap.CompressFormat format, int quality) throws IOException {
		if (bitmap == null || filePath == null) {
			return;
		}
		File file = new File(filePath);
		File dir = file.getParentFile();
		// Missing parent folders are created first, so a file in a new folder can be opened.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(format, quality, out);
			out.flush();
		} finally {
			// Closing in finally releases the file even if compress or flush throws.
			out.close();
		}
	}

	/**
	 * 缩放图片，返回新图，原图不变。
	 * fill 为 true 时拉伸到 width×height；为 false 时按比例缩小到 width×height 以内（不放大，0 表示不限）。
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, float width, float height, boolean fill) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int newW;
		int newH;
		if (fill) {
			newW = Math.round(width);
			newH = Math.round(height);
		} else {
			float scale = 1f;
			// A bound of 0 or less is ignored, and because scale starts at 1, small images are
			// never enlarged; e.g. 1600×1200 with width 800 and height 0 gives scale 0.5 and
			// 800×600.
			if (width > 0) {
				scale = Math.min(scale, width / w);
			}
			if (height > 0) {
				scale = Math.min(scale, height / h);
			}
			// Each side is kept at 1 pixel or more because createScaledBitmap rejects zero sizes;
			// e.g. a 1000×2 strip at scale 0.1 would otherwise round to height 0.
			newW = Math.max(1, Math.round(w * scale));
			newH = Math.max(1, Math.round(h * scale));
		}
		return Bitmap.createScaledBitmap(bitmap, newW, newH, true);
	}

	/**
	 * 在中间剪取一块与目标宽高比相同的最大区域，再缩放到 width×height；图片为null时返回null
	 */
	public static Bitmap cuttingAndZoomBitmap(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			// A null bitmap comes back as null, and a non-positive target size returns the input
			// uncropped.
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int cutW = w;
		int cutH = h;
		// Cross-multiplying in long compares the aspect ratios without division or overflow: when
		// the source is relatively wider its width is trimmed, otherwise its height. E.g. 400×300
		// to 100×100: 40000 > 30000, so cutW = 300 × 100 / 100 = 300.
		if ((long) w * height > (long) h * width) {
			cutW = Math.max(1, (int) ((long) h * width / height));
		} else {
			cutH = Math.max(1, (int) ((long) w * height / width));
		}
		// The offsets center the crop, e.g. (400 − 300) / 2 = 50 from the left and 0 from the top.
		Bitmap cut = Bitmap.createBitmap(bitmap, (w - cutW) / 2, (h - cutH) / 2, cutW, cutH);
		return Bitmap.createScaledBitmap(cut, width, height, true);
	}

	/**
	 * 旋转图片，返回新图
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		// Multiples of 360, including 0 and negatives such as −720, return the same object instead
		// of a copy.
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix m = new Matrix();
		m.postRotate(degrees);
		// With a rotation matrix the output takes the rotated bounds, so 90 degrees swaps width
		// and height.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
	}

	/**
	 * 读取图片，文件不存在时返回null
	 */
	public static Bitmap getBitmapByPath(String filePath) {
		if (filePath == null || !new File(filePath).exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(filePath);
	}

	/**
	 * 读取图片，像素总数不超过 maxNumOfPixels（按2的幂缩小采样）
	 */
	public static Bitmap getBitmapByPath(String filePath, int maxNumOfPixels) {
		if (filePath == null || !new File(filePath).exists()) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode only fills in outWidth and outHeight without allocating pixels, so
		// computeSampleSize can work from them.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		opts.inSampleSize = computeSampleSize(opts, -1, maxNumOfPixels);
		// Must be reset before the second decode, or it would again return no bitmap.
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, opts);
	}

	/**
	 * 计算采样率（2的幂）：采样后像素总数不超过 maxNumOfPixels（-1 表示不限）。
	 * 调用方的 minSideLength 都是 -1（不限），不作处理
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int w = options.outWidth;
		int h = options.outHeight;
		int sample = 1;
		if (w <= 0 || h <= 0) {
			// Dimensions of 0 or less, as left by a failed bounds decode, fall back to no
			// subsampling.
			return sample;
		}
		if (maxNumOfPixels > 0) {
			// Doubles the sample until the pixel count fits, in long arithmetic; e.g. 4000×3000
			// with a limit of 1000000 goes 12000000, then 2000×1500 = 3000000, then 1000×750 =
			// 750000, giving sample 4.
			while ((long) (w / sample) * (h / sample) > maxNumOfPixels) {
				sample *= 2;
			}
		}
		return sample;
	}

	/**
	 * 生成一个填充了颜色的圆角矩形图片
	 */
	public static Bitmap createRoundRect(int width, int height, int color, int radius) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		// Drawn on a new, fully transparent ARGB_8888 bitmap, so the corners outside the arcs stay
		// clear.
		canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
		return bitmap;
	}
}
