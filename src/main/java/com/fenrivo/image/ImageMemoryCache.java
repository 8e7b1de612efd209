/*
 * Keeps bitmaps in memory by image address, shared by every instance through one static LruCache;
 * adding past the byte limit evicts the least recently used entries.
 */
package com.fenrivo.image;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * 图片内存缓存。所有实例共用一份缓存（按图片地址），最多占用可用内存的八分之一；
 * 清理时只移出缓存，不回收位图（界面上可能仍在显示）。
 */
public class ImageMemoryCache {
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Entries are counted in bytes, so the limit is a memory budget; e.g. a 100×100
			// ARGB_8888 image counts 400 × 100 = 40000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	public void addBitmapToCache(String url, Bitmap bitmap) {
		if (url != null && bitmap != null) {
			cache.put(url, bitmap);
		}
	}

	/**
	 * 未缓存时返回null；返回的位图可能已被回收，由调用方判断
	 */
	public Bitmap getBitmapFromCache(String url) {
		return url == null ? null : cache.get(url);
	}

	public void clearCache() {
		cache.evictAll();
	}
}
