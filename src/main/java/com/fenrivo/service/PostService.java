/*
 * Sends queued posts from the local database to the forum server, one at a time. onStart takes the
 * first queued row into wtd. postThread either uses its stored image code or first uploads its
 * images through AsyncUpImages. postThreadAsyncTask then builds a reply, edit or new-thread body
 * and posts it. On success postComplete hands the row to PostWeiboAsyncTask, deletes it and moves
 * to the next row, stopping when the queue is empty; on failure an error broadcast goes out and
 * the service stops.
 */
package com.fenrivo.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.ResultData;
import com.fenrivo.bean.ThreadData;
import com.fenrivo.common.URLs;
import com.fenrivo.common.Util;
import com.fenrivo.db.DBUtil;
import com.fenrivo.inc.NetworkProber;
import com.fenrivo.inc.UMCount;
import com.fenrivo.inc.asynctask.AsyncUpImages;
import com.fenrivo.inc.asynctask.POSTDownload;
import com.fenrivo.inc.asynctask.PostWeiboAsyncTask;
import com.fenrivo.xml.PullXmlService;

import java.util.List;

public class PostService extends Service {

	private DBUtil dbUtil;
	private URLs urls;
	/**
	 * This is the row now being sent: non-null marks a send in progress, and every callback reads
	 * it.
	 */
	private ThreadData wtd;
	private AsyncUpImages upImages;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		init();
	}

	@Override
	public void onStart(Intent intent, int startid) {

		// A post is still being sent: it reads the queue again when done, so new rows go then.
		if (wtd != null) {
			return;
		}
		List<ThreadData> list = dbUtil.getWriteThreadDone();
		if (list == null || list.isEmpty()) {
			// With an empty queue or no network, the service stops while wtd is still null, so the
			// next start checks again.
			stopService();
			return;
		}
		if (!NetworkProber.isNetworkAvailable(this)) {
			stopService();
			return;
		}

		wtd = list.get(0);
		postThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		dbUtil = new DBUtil(this, AppController.getInstance().getDataName());
		urls = new URLs(false);
	}

	// 停止后台服务
	private void stopService() {
		this.stopSelf();
	}

	private void postThread() {

		String imagesCode = wtd.getImageCode();

		// With a non-empty image code the upload is skipped and the code is appended to the
		// content directly.
		if (imagesCode != null && imagesCode.length() != 0) {
			postThreadAsyncTask(imagesCode);
			return;
		}

		// AsyncUpImages gets the queue row id along with the new images, old images and action
		// number; its callback passes the resulting code on to postThreadAsyncTask.
		upImages = new AsyncUpImages(dbUtil, wtd.getId());
		upImages.execute(urls.getPostUploadUrl(), wtd.getImages(),
				wtd.getOldImages(), String.valueOf(wtd.getAction())); // POST异步处理

		upImages.setOnUpImgCompleteListener(new AsyncUpImages.OnUpImgCompleteListener() {
					@Override
					public void onComplete(String uploadedCode) {
						postThreadAsyncTask(uploadedCode);
					}
				});

	}

	private void postThreadAsyncTask(String imagesCode) {

		String username = this.wtd.getUsername();
		String title = this.wtd.getTitle();
		String content = this.wtd.getContent();
		// The image code goes after the text, so a reply with quote Q, text T and code C sends
		// content Q+T+C.
		if (imagesCode != null && imagesCode.length() > 0) {
			content += imagesCode;
		}

		// Each body starts with the pass key and adds fields by action: 2 is a reply, 3 is an
		// edit, and any other value is a new thread.
		String data = urls.getPassKey();

		switch (this.wtd.getAction()) {
		case 2:
			String quoteStr = this.wtd.getQuoteStr();
			if (quoteStr == null) {
				quoteStr = "";
			}

			data += "&action=reply" + "&fid=" + this.wtd.getForumId()
					+ "&username=" + username + "&email="
					+ this.wtd.getEmail() + "&tid=" + this.wtd.getThreadId()
					+ "&content=" + quoteStr + content;
			break;
		case 3:
			data += "&action=edit" + "&username=" + username + "&email="
					+ this.wtd.getEmail() + "&tid=" + this.wtd.getThreadId()
					+ "&pid=" + this.wtd.getPid() + "&title=" + title
					+ "&content=" + content;
			break;
		default:
			data += "&action=newthread" + "&username=" + username + "&email="
					+ this.wtd.getEmail() + "&title=" + title + "&content="
					+ content;
			// A forum id of -1 sends a fixed type and forum id in place of the stored one.
			if (wtd.getForumId() == -1) {
				data += "&type=baoliao" + "&fid=35775";
			} else {
				data += "&fid=" + this.wtd.getForumId();
			}
			break;
		}

		POSTDownload asyncTask = new POSTDownload(this);

		asyncTask.execute(urls.getPostUrl(), data);
		asyncTask.setOnCompleteListener(new POSTDownload.OnCompleteListener() {
			@Override
			public void onComplete(List<Object> listObject) {
				// 成功回调
				if (listObject == null) {
					// For a null result the service stops, but the row stays queued and wtd stays
					// set.
					stopService();
					return;
				}
				
				String xmlStr = (String) listObject.get(0);
				ResultData resultData;
				try {
					resultData = PullXmlService.getResultInfo(xmlStr);
				} catch (Exception e1) {
					e1.printStackTrace();
					resultData = new ResultData();
					resultData.setResultSuccess(false);
				}

				ThreadData dataObject = null;
				if (resultData.isResultSuccess()) {
					try {
						dataObject = ThreadData.getThreadInfo(xmlStr, wtd.getAuthorUid());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 回帖成功也有可能解析失败
					if (dataObject == null) {
						dataObject = new ThreadData();
					}
					dataObject.setResultSuccess(true);
				} else {
					dataObject = new ThreadData();
					dataObject.setResultSuccess(false);
					dataObject.setContent(resultData.getMessage());
				}

				if (dataObject != null) {

					if (dataObject.isResultSuccess()) {

						switch (wtd.getAction()) {
						case 2:
							// 回帖
							dataObject.setThreadId(wtd.getThreadId());
							UMCount.setUMEventCode(PostService.this, "PostSuccess", "REPLY");
							break;
						case 3:
							// 编辑
							dataObject.setThreadId(wtd.getThreadId());
							dataObject.setTitle(wtd.getTitle());
							dataObject.setContent(wtd.getContent());
							UMCount.setUMEventCode(PostService.this, "PostSuccess", "EDIT");
							break;
						default:
							// 发帖
							dataObject.setUsername(wtd.getUsername());
							dataObject.setAuthor(wtd.getAuthor());
							dataObject.setTitle(wtd.getTitle());
							dataObject.setForumId(wtd.getForumId());
							dataObject.setContent(wtd.getContent());
							dataObject.setPhonePostUid(wtd.getAuthorUid());
							UMCount.setUMEventCode(PostService.this, "PostSuccess", "POST");
							break;
						}

						dataObject.setClient(2);
						postComplete();
					} else {
						// On failure, the server message travels in dataObject's content into a
						// broadcast that also carries the action and queue row id; the row is not
						// deleted.
						UMCount.setUMEventCode(PostService.this, "PostFail", wtd.getAction());

						stopService();
						Intent intent = new Intent("com.pms.broadcast");
						Bundle bundle = new Bundle();
						bundle.putInt("broadcastId", 11001);
						bundle.putInt("action", wtd.getAction());
						bundle.putInt("wid", wtd.getId());
						bundle.putString("msg", dataObject.getContent());
						intent.putExtras(bundle);
						sendBroadcast(intent);
					}
				}
			}
		});

	}

	private void postComplete() {
		// PostWeiboAsyncTask gets the first stored image path of the sent row. A failed delete
		// below is only logged, so that row can be read again as the next item.
		PostWeiboAsyncTask weiboTask = new PostWeiboAsyncTask(this, dbUtil, wtd);
		weiboTask.execute(getWeiboPic(wtd.getId()));

		// 从发帖队列中删除
		boolean deleted = dbUtil.delWriteThreadDone(wtd.getId());
		if (!deleted) {
			Log.e("niuuService", "===[发帖成功（队列删除失败："+ wtd.getId() + "）]===");
		}
		
		// Re-reading the queue picks up rows that onStart skipped while wtd was set.
		List<ThreadData> list = dbUtil.getWriteThreadDone();		
		if (list != null && !list.isEmpty()) {
			wtd = list.get(0);
			postThread();
		} else {
			stopService();
			Util.callToast(this, R.string.post_success);
		}
	}
	
	
	/**
	 * Returns the first comma-separated entry of the stored image list, for example a.jpg from
	 * a.jpg,b.jpg. It returns null for an id of 0 or less, or when nothing is stored.
	 */
	private String getWeiboPic(int id) {
		String imgFile = null;
		if (id <= 0) {
			return imgFile;
		}
	
		String imgStr = dbUtil.getWriteThreadImages(id);
		if (imgStr != null) {
			String[] imgArr = imgStr.split(",");
			int imgCount = imgArr.length;
			if (imgCount > 0) {
				imgFile = imgArr[0];
				if (imgFile != null && imgFile.length() > 0) {
				}
			}
		}
		return imgFile;
	}

}
