/*
 * Singleton entry to the image memory cache; because ImageMemoryCache keeps its LruCache in a
 * static field, this instance shares entries with every other one.
 */
package com.fenrivo.common;

import com.fenrivo.image.ImageMemoryCache;

/**
 * 图片内存缓存的单例入口，与 ImageMemoryCache 共用同一份缓存
 */
public class BitmapCache extends ImageMemoryCache {
	private static final BitmapCache instance = new BitmapCache();

	private BitmapCache() {
	}

	public static BitmapCache getInstance() {
		return instance;
	}
}
