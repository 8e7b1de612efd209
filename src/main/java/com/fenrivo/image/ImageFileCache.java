/*
 * Stores downloaded bitmaps as files in the app's image cache directory, one file per URL, named
 * from the URL's last path segment plus ".cach". Reads decode the file and refresh its
 * modification time, and writes compress the bitmap and remember the written file. Each
 * construction prunes the directory, deleting the oldest cache files when they total over 10 MB or
 * free external storage is under 10 MB, so recently read files last longest. Static helpers rename
 * cache files to and from their plain names.
 */
package com.fenrivo.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.fenrivo.app.AppController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageFileCache {
	public static final String WHOLESALE_CONV = ".cach";
	public static final String THUM_CONV = ".thumb";
	public static final String THUM_PAR = "thumb=1";

	private String cacheDir;
	private static final int CACHE_SIZE = 10; // 缓存图片总大小
	private static final int FREE_SD_SPACE_NEEDED_TO_CACHE = 10; // 剩余空间大小
	// 缓存有效期
	private static final long mTimeDiff = 1000 * 60 * 60 * 24 * 3L;

	// 最近一次保存到sd卡的文件
	private File file;

	private int MB = 1024 * 1024;

	/**
	 * Sorts by ascending modification time, so the oldest file comes first.
	 */
	private class FileLastModifSort implements Comparator<File> {
		public int compare(File f1, File f2) {
			if (f1.lastModified() > f2.lastModified()) {
				return 1;
			} else if (f1.lastModified() == f2.lastModified()) {
				return 0;
			} else {
				return -1;
			}
		}
	}

	public ImageFileCache() {
		cacheDir = AppController.getInstance().getImgCacheDir();
		// 清理文件缓存
		removeCache(getDirectory());
	}

	/**
	 * 从缓存中获取图片
	 * 
	 * @param url
	 * @return
	 */
	public Bitmap getImage(final String url) {
		final String fileName = convertUrlToFileName(url);
		final String pathName = getDirectory() + "/" + fileName;

		File file = new File(pathName);
		if (file.exists()) {
			Bitmap bitmap = null;
			try {
				bitmap = BitmapFactory.decodeFile(pathName);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// An undecodable file is deleted so the next request downloads it again, and a hit is
			// touched so pruning treats it as recently used.
			if (bitmap == null) {
				file.delete();
			} else {
				updateFileTime(pathName);
				Log.d("imageCahe", "<从SD卡中找到>");
				return bitmap;
			}
		}
		return null;
	}

	/**
	 * 将一张图片存储到SDCARD
	 * 
	 * @param bitmap
	 *            需要保存的图
	 * @param url
	 */
	public synchronized void saveBmpToSd(Bitmap bitmap, String url) {
		Log.d("imageCahe", " + 添加到sd卡");
		if (bitmap == null) {
			return;
		}
		// 判断sdcard上的空间
		if (FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			Log.e("imageCahe", "SD空间不足");
			return;
		}

		final String fileName = convertUrlToFileName(url);
		String dir = getDirectory();
		file = new File(dir + "/" + fileName);
		try {
			file.createNewFile();
			OutputStream outStream = new FileOutputStream(file);
			// Names containing ".gif" are stored as PNG, all others as JPEG at quality 80, while
			// the file name keeps the URL's own extension.
			if (isGIF(url)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 80, outStream);
			} else {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
			}
			outStream.flush();
			outStream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
	}

	public File getFile() {
		if (file != null && file.exists()) {
			return file;
		}
		return null;
	}

	public static File getJpgFile(String cachPathName) {
		File cachFile = new File(cachPathName);
		if (cachFile.exists()) {
			// Renames the cache file to its path without ".cach". backToCache reverses this by
			// appending ".cach" again.
			String jpgPathName = cachFile.getPath().replace(WHOLESALE_CONV, "");
			File jpgFile = new File(jpgPathName);
			cachFile.renameTo(jpgFile);
			return jpgFile;
		}
		return null;
	}

	public File getFileFromUrl(String url) {
		String dir = getDirectory();
		String fileName = convertUrlToFileName(url);
		return new File(dir + "/" + fileName);
	}

	/**
	 * Renames this URL's cache file in place to its name without ".cach" and returns that path, or
	 * null when no cache file exists; backToCache restores it.
	 */
	public String getJpgFilePath(String url) {
		final String fileName = convertUrlToFileName(url);
		final String pathName = getDirectory() + "/" + fileName;
		File jpgFile = getJpgFile(pathName);
		if (jpgFile != null && jpgFile.exists()) {
			return jpgFile.getPath();
		}
		return null;
	}

	public static void backToCache(File jpgFile) {
		String jpgPathName = jpgFile.getPath();
		String cachPathName = jpgPathName + WHOLESALE_CONV;
		File cachFile = new File(cachPathName);
		jpgFile.renameTo(cachFile);
	}

	/**
	 * Moves f into the cache directory under the name derived from url and returns that path
	 * whether or not the rename succeeded.
	 */
	public String reNameToCache(File f, String url) {
		String pathName = getDirectory();
		String fileName = convertUrlToFileName(url);
		File d = new File(pathName + "/" + fileName);
		f.renameTo(d);
		return d.getPath();
	}

	/**
	 * 缓存超出大小或sd卡空间不足时，删除最旧的一部分缓存文件
	 * 
	 * @param dirPath
	 *            缓存目录
	 * @return 清理后sd卡剩余空间是否足够
	 */
	private boolean removeCache(String dirPath) {
		File dir = new File(dirPath);
		File[] files = dir.listFiles();
		// listFiles gives null for a missing directory, which counts as enough space.
		if (files == null) {
			return true;
		}
		// 如果SD卡不存在或无法使用，则无法把文件存入SD卡
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return false;
		}

		int dirSize = 0;
		// 计算已经占用空间
		for (int i = 0; i < files.length; i++) {
			// Only names containing ".cach" count toward the size and only they are deleted, so
			// plain-named renamed files are left alone.
			if (files[i].getName().contains(WHOLESALE_CONV)) {
				dirSize += files[i].length();
			}
		}
		// 清理图片
		if (dirSize > CACHE_SIZE * MB
				|| FREE_SD_SPACE_NEEDED_TO_CACHE > freeSpaceOnSd()) {
			// Up to 40% of all entries plus one are examined oldest first: with 10 files,
			// (int)(0.4*10+1) = 5, and those among them holding ".cach" are deleted.
			int removeCount = (int) (0.4 * files.length + 1);
			// 清除旧文件
			Arrays.sort(files, new FileLastModifSort());
			for (int i = 0; i < removeCount && i < files.length; i++) {
				if (files[i].getName().contains(WHOLESALE_CONV)) {
					files[i].delete();
				}
			}
		}

		// Reports whether more than 10 MB are free after cleanup; the constructor ignores the
		// result.
		if (freeSpaceOnSd() <= CACHE_SIZE) {
			return false;
		}

		return true;
	}

	/**
	 * 删除过期的缓存文件
	 * 
	 * @param dirPath
	 *            缓存目录
	 * @param filename
	 *            缓存文件名
	 */
	public void removeExpiredCache(String dirPath, String filename) {
		File file = new File(dirPath, filename);
		// 当前系统时间, 最后一次修改时间
		if (System.currentTimeMillis() - file.lastModified() > mTimeDiff) {
			file.delete();
		}
	}

	/**
	 * 修改文件的最后修改时间
	 * 
	 * @param path
	 */
	public static void updateFileTime(String path) {
		File file = new File(path);
		file.setLastModified(System.currentTimeMillis());
	}

	/**
	 * 计算存储目录下的剩余空间
	 * 
	 * @return 剩余空间 (M Byte)
	 */
	private int freeSpaceOnSd() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		// Available blocks times block size, divided by 1 MB and truncated: 2,500,000 blocks of
		// 4096 bytes give 9765.625, returned as 9765.
		double sdFreeMB = ((double) stat.getAvailableBlocks() * (double) stat
				.getBlockSize()) / MB;
		return (int) sdFreeMB;
	}

	/**
	 * 生成自己服务器上的缩略图url：在原图url后追加"/thumb=1"
	 * 
	 * @param url
	 * @return
	 */
	public static String getThumUrl(String url) {
		if (isInternal(url)) {
			Pattern pattern = Pattern.compile(".+w{3}\\..+",
					Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(url);
			if (!matcher.matches()) {
				url += "/" + THUM_PAR;
			}
		}
		return url;
	}

	/**
	 * 判断本地
	 * 
	 * @param url
	 * @return
	 */
	public static boolean isInternal(String url) {
		String checkStr = ".+\\.(028|91)town\\..+";
		Pattern pattern = Pattern.compile(checkStr);
		Matcher matcher = pattern.matcher(url);
		return matcher.matches();
	}

	/**
	 * 将url转成唯一的文件名,便于file保存与获取
	 * 
	 * @param url
	 * @return
	 */
	private static String convertUrlToFileName(String url) {
		// ".../p/a.jpg" gives "a.jpg.cach" and ".../p/a.jpg/thumb=1" gives "a.jpg.thumb.cach";
		// URLs sharing a last segment map to the same file.
		String[] strs = url.split("/");
		String fileName = strs[strs.length - 1];

		if (fileName.equals(THUM_PAR)) {
			// 用file.thumb表示其缩略图文件
			fileName = strs[strs.length - 2] + THUM_CONV;
		}
		fileName = fileName + WHOLESALE_CONV;
		return fileName;
	}

	/**
	 * 修正目录路径
	 * 
	 * @return
	 */
	private String getDirectory() {
		String dir = cacheDir;
		if (dir.substring(0, 4).equals("/mnt")) {
			dir = dir.replace("/mnt", "");
		}
		return dir;
	}

	public static boolean isGIF(String str) {
		Pattern pattern = null;
		Matcher matcher = null;
		boolean isCorrect = false;
		// Needs at least one character before ".gif", case-insensitive, and text after it may
		// follow; null gives false.
		String gifCheck = ".+\\.gif.*";
		if (str != null) {
			pattern = Pattern.compile(gifCheck, Pattern.CASE_INSENSITIVE);
			matcher = pattern.matcher(str);
			isCorrect = matcher.matches();
		}
		return isCorrect;
	}
}
