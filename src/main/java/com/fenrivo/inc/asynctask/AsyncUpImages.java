/*
 * Uploads a post's images in the background and returns the combined image code for the whole set.
 * The comma-separated paths become [path, index] pairs. For action 3, only paths missing from the
 * old list are uploaded. Each successful upload replaces its slot with the server's message and
 * renames the file into the cache. The code built from all slots is then saved through DBUtil
 * against row _id, together with the renamed paths. The listener gets that code, or null when no
 * paths were given.
 */
package com.fenrivo.inc.asynctask;

import android.os.AsyncTask;
import android.util.Log;

import com.fenrivo.bean.ImgData;
import com.fenrivo.bean.ResultData;
import com.fenrivo.common.Util;
import com.fenrivo.db.DBUtil;
import com.fenrivo.image.ImageFileCache;
import com.fenrivo.net.HttpManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传图片
 *
 */
public class AsyncUpImages extends AsyncTask<String, Integer, String> {

	/* 上传完成接口 */
	public interface OnUpImgCompleteListener {
		/* 上传完成接口 */
		public void onComplete(String result);
	}
	
	private DBUtil dbUtil;
	
	private OnUpImgCompleteListener onUpImgCompleteListener;
	
	private int _id;
	
	public AsyncUpImages(DBUtil dbUtil, int id) {
		this.dbUtil = dbUtil;
		this._id = id;
	}

	@Override
	protected String doInBackground(String... params) {
		/*params[0]上传url
		 *params[1]图片路径（绝对路径）
		 *params[2]旧图片路径（绝对路径）
		 *params[3]上传操作
		 */
		String httpUrl = params[0];
		String images = params[1];
		String oldImages = params[2];
		int action = Util.string2Integer(params[3]);

		String imgCode = null;
		
		if(images != null && images.length() != 0){
			String[] imgPathArr = images.split(",");
			List<String[]> imgPathList = stringArr2list(imgPathArr);
			List<String> reNameImgPathList = new ArrayList<String>();
			
			ImageFileCache fileCache = new ImageFileCache();
			
			//编辑帖时只上传旧图片中没有的图片
			List<String[]> newUpImgs;
			// Each pair's index is the path's position in the full list. An upload result
			// therefore lands back in its own slot even when only some of the images are new.
			if(action == 3){
				newUpImgs = getNewUpimgs(oldImages, imgPathArr);
			}else{
				newUpImgs = imgPathList;
			}
			int size = newUpImgs.size();
			if(newUpImgs != null && newUpImgs.size() > 0){
				for(int i=0; i<size; i++){
					String path = newUpImgs.get(i)[0];
					File file = ImageFileCache.getJpgFile(path);
			        if(file != null && file.exists()){
			        	ResultData rd = HttpManager.HttpPostFile(httpUrl, file.getPath(), file.getName());
						if(rd.isResultSuccess()){
							String locationString = newUpImgs.get(i)[1];
							int location = Util.string2Integer(locationString);
							// Removing and then adding at the same index replaces the slot in
							// place and keeps the order. Example: uploading the second of three
							// paths turns slot 1 into [message, "1"], and getImgCode still reads
							// slots 0, 1 and 2 in order.
							imgPathList.remove(location);
							imgPathList.add(location, new String[]{rd.getMessage(), locationString});
							reNameImgPathList.add(fileCache.reNameToCache(file, rd.getMessage()));
						}else{
							// A failed upload leaves the slot holding the local path, so that path
							// is still encoded into the final code.
							ImageFileCache.backToCache(file);
							Log.e("AsyncTask", "上传图片失败："+rd.getMessage());
						}
			        }else{
			        	Log.e("AsyncTask", "X 未找到图片："+path);
			        }
				}
			}
			
			imgCode = getImgCode(imgPathList);
			// The database is written only when the slots yield a non-empty code.
			if(imgCode != null && imgCode.length() > 0){
				dbUtil.updateWriteThreadImages(_id, reNameImgPathList, imgCode);
			}
		}
		return imgCode;
	}
	
	@Override
	protected void onPostExecute(String result) {
		onUpImgCompleteListener.onComplete(result);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}
	
	public void setOnUpImgCompleteListener(OnUpImgCompleteListener onUpImgCompleteListener){
		this.onUpImgCompleteListener = onUpImgCompleteListener;
	}

	/**
	 * Pairs each string with its index as text. For example, {"a","b"} becomes
	 * [["a","0"],["b","1"]], and a null array returns null.
	 */
	private List<String[]> stringArr2list(String[] stringArr){
		List<String[]> list = new ArrayList<String[]>();
		if(stringArr == null){
			list = null;
		}else{
			for(int i=0, len = stringArr.length; i<len; i++){
				list.add(new String[]{stringArr[i], String.valueOf(i)});
			}
		}
		return list;
	}
	
	//找出旧图片中没有的图片，并记下其位置
	private List<String[]> getNewUpimgs(String oldImgs, String[] imgPathArr){
		List<String[]> newImgs = null;
		
		int imgSize = imgPathArr.length;
		if (imgSize > 0) {
			newImgs = new ArrayList<String[]>();
			for (int i=0; i<imgSize; i++){
				String imgPath = imgPathArr[i].trim();
				if(oldImgs.indexOf(imgPath) == -1){
					newImgs.add(new String[]{imgPath, String.valueOf(i)});
				}
			}
		}
		return newImgs;
	}
	
	/**
	 * Joins ImgData.getImgCode for every slot, in order and with no separator. A null or empty
	 * list returns null, not an empty string.
	 */
	private String getImgCode(List<String[]> list){
		String imgCodes = null;
		
		if (list != null && list.size() != 0){
			imgCodes = "";
	        for (int i=0, count=list.size(); i<count; i++){
	        	String imgPath = list.get(i)[0];
	        	String imgCode = ImgData.getImgCode(imgPath);
	        	imgCodes += imgCode;
	        }
		}
		return imgCodes;
	}

}
