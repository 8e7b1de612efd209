/*
 * Gets bitmaps for image URLs through a memory cache and a file cache, and builds thumbnails for
 * local image files. getBitmapFromNet downloads, optionally resizes to the configured output size,
 * then stores the result in both caches under the URL. getBitmapFromCache reads them back, memory
 * first. Size and cut settings only affect downloads made after they are set.
 */
package com.fenrivo.image;

import android.graphics.Bitmap;
import android.util.Log;

import com.fenrivo.net.HttpManager;

import java.io.File;
import java.io.IOException;

public class ImageController {
	/** 输出图片宽度 */
	private int outWidth = 0;
	/** 输出图片高度 */
	private int outHeight = 0;

	private boolean needToCut = false;

	private ImageMemoryCache memoryCache = new ImageMemoryCache();
	private ImageFileCache fileCache = new ImageFileCache();

	public void setImgSize(int width, int height) {
		outWidth = width;
		outHeight = height;
	}

	public void setNeedToCut(boolean cut) {
		needToCut = cut;
	}

	public Bitmap getBitmapFromNet(String imgUrl) {
		Bitmap bitmap = HttpManager.HttpGetImg(imgUrl);
		if (bitmap != null) {
			// 按输出尺寸裁剪或缩放
			if (outWidth > 0 || outHeight > 0) {
				if (needToCut) {
					bitmap = ImageUtils.cuttingAndZoomBitmap(
							bitmap, outWidth, outHeight);
				} else {
					bitmap = ImageUtils.zoomBitmap(bitmap, outWidth,
							outHeight, false);
				}
			}
			// 添加到内存缓存
			memoryCache.addBitmapToCache(imgUrl, bitmap);

			// 添加到文件缓存
			fileCache.saveBmpToSd(bitmap, imgUrl);
		}
		return bitmap;
	}

	/**
	 * 先从内存缓存中获取，如果没有再从文件缓存中获取
	 * 
	 * @param imgUrl
	 * @return
	 */
	public Bitmap getBitmapFromCache(String imgUrl) {
		Bitmap bitmap = memoryCache.getBitmapFromCache(imgUrl);
		// A recycled bitmap counts as a miss, and a file hit is put back into memory.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = fileCache.getImage(imgUrl);
			if (bitmap != null) {
				// 添加到内存缓存
				memoryCache.addBitmapToCache(imgUrl, bitmap);
			}
		}
		return bitmap;
	}

	/**
	 * 获取缩略图，缩略图不存在时从原图生成并保存
	 * 
	 * @param orgPath
	 * @param targetWidth
	 * @param targetHeight
	 * @return
	 */
	public Bitmap getThumbnail(String orgPath, int targetWidth,
			int targetHeight) {
		// File.lastModified is 0 for a missing file, so a missing thumbnail is never newer than an
		// existing original and gets rebuilt.
		String thumPath = getThumbnailPath(orgPath);
		// 原图编辑（旋转、滤镜）后保存过，旧缩略图作废
		Bitmap bmp = new File(thumPath).lastModified() > new File(orgPath).lastModified()
				? ImageUtils.getBitmapByPath(thumPath) : null;
		if (bmp == null) {
			Log.d("imageCahe", " x 指定路径中没有找到缩略图，从新生成缩略图并保存");
			bmp = ImageUtils.cuttingAndZoomBitmap(
					ImageUtils.getBitmapByPath(orgPath), targetWidth, targetHeight);
			try {
				// A failed save is only printed, and the new bitmap is returned anyway.
				ImageUtils.saveImageToSD(thumPath, bmp,
						ImageUtils.IMG_COMPRESS_FORMAT_JPEG, 60);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bmp;
	}

	private String getThumbnailPath(String oldPath) {
		String path = null;
		if (oldPath == null) {
		} else {
			// Of the file name only the text before its first dot and the piece after it are kept,
			// e.g. "a.b/c.jpg.cach" becomes "a.b/c_thum.jpg", and "a/c" becomes "a/c_thum".
			int start = oldPath.lastIndexOf('/') + 1;
			String[] strs = oldPath.substring(start).split("\\.");
			path = oldPath.substring(0, start) + strs[0] + "_thum" + (strs.length > 1 ? "." + strs[1] : "");
		}
		return path;
	}
}
