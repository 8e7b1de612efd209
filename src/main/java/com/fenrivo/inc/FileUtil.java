/*
 * Folder helpers working on java.io.File paths.
 */
package com.fenrivo.inc;

import java.io.File;

/**
 * 文件操作
 */
public class FileUtil {

	/**
	 * 目录不存在时创建（含上级目录）
	 */
	public static boolean createDirectoryOrFile(String path) {
		File file = new File(path);
		// Also returns true when the path already exists as a plain file.
		return file.exists() || file.mkdirs();
	}

	/**
	 * 删除文件夹中的所有文件（含子文件夹），保留文件夹本身
	 */
	public static void delAllFilesInFolder(String folderPath) {
		File[] files = new File(folderPath).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				// A folder's contents are deleted first because File.delete fails on a non-empty
				// folder; a failed delete is ignored.
				delAllFilesInFolder(f.getPath());
			}
			f.delete();
		}
	}
}
