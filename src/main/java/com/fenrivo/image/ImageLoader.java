/*
 * Loads images into ImageViews asynchronously. addTask serves cache hits at once; otherwise it
 * records the URL in the view's ContentValues tag and queues the view, and doTask then submits one
 * download per queued view to a five-thread pool. Each download runs getBitmapFromNet on a worker
 * and posts the bitmap to a Handler, which applies it only if the view's tag still names the same
 * URL, so a reused view does not show an outdated image. Completion and failure callbacks stop
 * after cancel.
 */
package com.fenrivo.image;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.fenrivo.app.AppController;
import com.fenrivo.net.HttpManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 处理异步下载
 */
public class ImageLoader {

    // 开始下载前，一些预备操作
    public interface OnImgLoadStartListener {
        // 开始下载前执行
        void onImgDownloadStart(ImageView iv, String imgUrl);
    }

    private OnImgLoadStartListener onImgLoadStartListener;

    public interface OnImgDownloadListener {
        // 下载完成之后执行的一些操作
        void onImgDownloadComplete(ImageView iv, Bitmap bitmap, String imgUrl);
    }

    private OnImgDownloadListener onImgDownloadListener;

    public interface OnImgDownloadFailureListener {
        // 下载失败
        void onDownloadFailure(ImageView iv, String imgUrl);
    }

    private OnImgDownloadFailureListener onImgDownloadFailureListener;

    /**
     * 输出图片宽度
     */
    private int outWidth = 0;

    /**
     * 输出图片高度
     */
    private int outHeight = 0;

    /**
     * 为true时，将在中间剪取一块最大的区域
     */
    private boolean needToCut = false;

    /**
     * 下载线程池
     */
    protected ExecutorService executorService;
    /**
     * 下载对列
     */
    protected Map<String, ImageView> taskMap;

    /**
     * 下载进程
     */
    private ImageController imgController;

    /**
     * 是否已取消下载
     */
    protected boolean isCancel = false;

    public ImageLoader() {
        // Five download threads. Each task takes the size and cut settings of the time it was
        // queued into an ImageController of its own; this one only reads the cache.
        executorService = Executors.newFixedThreadPool(5);
        // Keyed by the view's hashCode string, so queuing the same view twice keeps one entry.
        taskMap = new HashMap<String, ImageView>();
        imgController = new ImageController();
    }

    public void setImgOutSize(int width, int height) {
        outWidth = width;
        outHeight = height;
    }

    public void setNeedToCut(boolean cut) {
        needToCut = cut;
    }

    /**
     * 压入下载对列
     * @param imgUrl 每一个imgUrl指向一个ImageView
     */
    public void addTask(String imgUrl, ImageView imgView) {
        Log.i("imageCahe", "addTask >>> image url:" + imgUrl);
        synchronized (taskMap) {
            Bitmap bitmap = imgController.getBitmapFromCache(imgUrl);
            if (bitmap == null) {
                // The tag must be a ContentValues or null; other keys already in the tag are kept.
                ContentValues cv = (ContentValues) imgView.getTag();
                if (cv == null) {
                    cv = new ContentValues();
                }
                cv.put("threadImgUrl", imgUrl);
                imgView.setTag(cv);
                // 将iv的hashCode值作为taskMap的key，方便之后的map.values遍历
                taskMap.put(Integer.toString(imgView.hashCode()), imgView);
            } else {
                // Cache hits are applied at once on the calling thread while taskMap is locked. The
                // tag takes the URL too, so a download still running for an older one is dropped.
                if (imgView.getTag() != null) {
                    ((ContentValues) imgView.getTag()).put("threadImgUrl", imgUrl);
                }
                complete(imgView, bitmap, imgUrl);
            }
        }
    }

    /**
     * 开始下载
     */
    public void doTask() {
        synchronized (taskMap) {
            // Each view loads the URL currently in its tag, the latest one queued for it, and the
            // map is emptied afterwards for the next batch.
            for (ImageView iv : taskMap.values()) {
                if (iv != null && iv.getTag() != null) {
                    loadImage(((ContentValues) iv.getTag()).getAsString("threadImgUrl"), iv);
                }
            }
            taskMap.clear();
        }
    }

    /**
     * 取消所有下载任务
     */
    public void cancel() {
        Log.d("imageCahe", "X 取消图片异步下载");
        // isCancel shuts the HTTP layer down only once; after executor shutdown no new download
        // can be submitted, while running ones still finish and post results.
        if (!isCancel) {
            isCancel = true;
            HttpManager.shutdown();
        }
        executorService.shutdown();
    }

    /**
     * 开始下载任务
     * @param imgUrl
     * @param iv
     */
    protected void loadImage(String imgUrl, ImageView iv) {
        // The TaskHandler is built on the calling thread, so its no-argument Handler binds to that
        // thread's Looper and results are delivered there; this needs a thread with a Looper.
        executorService.submit(new TaskWithResult(
                new TaskHandler(imgUrl, iv), imgUrl));
        if (onImgLoadStartListener != null) {
            onImgLoadStartListener.onImgDownloadStart(iv, imgUrl);
        }
    }

    /**
     * Synchronized on the loader so cache hits from addTask and handler results don't run
     * callbacks at once; every success also drops the URL from the app's failure list.
     */
    protected synchronized void complete(ImageView iv, Bitmap bitmap,
                                         String imgUrl) {
        Log.d("imageCahe", "图片加载完成");
        if (iv != null) {
            iv.setImageBitmap(bitmap);
        }
        // 从加载失败列表中移除
        AppController.getInstance().imgUrlLoadFailListRemoveItem(imgUrl);
        if (onImgDownloadListener != null && !isCancel) {
            onImgDownloadListener.onImgDownloadComplete(iv, bitmap, imgUrl);
        }
    }

    public void setOnImgLoadStartListener(OnImgLoadStartListener ols) {
        onImgLoadStartListener = ols;
    }

    public void setOnImgDownloadListener(OnImgDownloadListener oil) {
        onImgDownloadListener = oil;
    }

    public void setOnImgDownloadFailureListener(OnImgDownloadFailureListener oidf) {
        onImgDownloadFailureListener = oidf;
    }

    class TaskWithResult implements Callable<String> {
        private String url;
        private Handler handler;
        /**
         * Initializers run when loadImage creates the task, so later setting changes do not affect
         * it.
         */
        private int width = outWidth, height = outHeight;
        private boolean cut = needToCut;

        public TaskWithResult(Handler handler, String url) {
            this.url = url;
            this.handler = handler;
        }

        /**
         * 任务的具体过程，一旦任务传给ExecutorService的submit方法，  就会自动调用该方法
         */
        @Override
        public String call() throws Exception {
            // A fresh controller per task keeps its settings apart, and building one also builds a
            // file cache, which prunes the cache directory on every download.
            ImageController controller = new ImageController();
            controller.setImgSize(width, height);
            controller.setNeedToCut(cut);
            Message msg = new Message();// 创建消息对象
            // A failed download leaves msg.obj null, which the handler treats as failure.
            msg.obj = controller.getBitmapFromNet(url);// 将执行结果赋给msg对象
            handler.sendMessage(msg);
            return url;// 返回结果
        }
    }

    class TaskHandler extends Handler {
        String url;
        ImageView iv;

        public TaskHandler(String url, ImageView iv) {
            this.url = url;
            this.iv = iv;
        }

        @Override
        public void handleMessage(Message msg) {
            ContentValues cv = (ContentValues) iv.getTag();
            String imgUrl = cv.getAsString("threadImgUrl");
            // A result for a URL no longer in the view's tag is dropped with neither completion
            // nor failure reported.
            if (imgUrl != null && imgUrl.equals(url)) {
                Bitmap bitmap = (Bitmap) msg.obj;
                if (bitmap == null) {
                    // 记录加载失败的url
                    AppController.getInstance().imgUrlLoadFailListAddItem(url);
                    if (onImgDownloadFailureListener != null && !isCancel) {
                        onImgDownloadFailureListener.onDownloadFailure(iv, url);
                    }
                } else {
                    iv.setTag(cv);
                    complete(iv, bitmap, url);
                }
            }
        }
    }
}
