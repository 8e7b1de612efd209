// 外部 SDK 的替身（stand-in）：PGImageSDK 图片滤镜 SDK（厂商闭源库，需要厂商发放的授权 key）。
// 授权检查保持有效：替身无法向厂商验证任何 key，所以从不接受 key，实例处于未授权状态，
// 所有 ra_* 渲染步骤都返回失败，调用方按原有的失败分支处理（记录日志，图片保持不变）。
package us.pinguo.androidsdk;

import android.content.Context;
import android.util.Log;

public class PGImageSDK {

	private static final String TAG = "PGImageSDK";

	private static PGImageSDK currentInstance = null;

	/** 授权是否通过；替身中始终为 false */
	private boolean licensed;

	public enum EM_MAKE_TYPE {
		RENDER_NORMAL
	}

	/** 渲染动作，由 renderAction 调用 */
	public interface PGSDKRenderAction {
		void renderAction();
	}

	/** 渲染结果（替身从不产生结果，见 ra_getMakedImage2Buffer） */
	public interface PGColorBuffer {
		int getImageWidth();

		int getImageHeight();

		int[] getColorBuffer();
	}

	private PGImageSDK(String key) {
		licensed = checkKey(key);
		if (!licensed) {
			Log.e(TAG, "授权 key 无效，滤镜不可用");
		}
	}

	/**
	 * 授权检查：替身没有厂商的授权服务，任何 key 都不通过
	 */
	private static boolean checkKey(String key) {
		return false;
	}

	/**
	 * This stub ignores the context and view, so nothing is ever rendered into the view, which the
	 * vendor SDK draws into. Each call replaces the single shared instance.
	 */
	public static void createInstance(Context context, String key, PGGLSurfaceView view) {
		currentInstance = new PGImageSDK(key);
	}

	public static void destoryInstance() {
		currentInstance = null;
	}

	public static PGImageSDK getCurrentInstance() {
		return currentInstance;
	}

	public void renderAction(PGSDKRenderAction action, boolean async) {
		action.renderAction();
	}

	public void ra_setRenderType(EM_MAKE_TYPE type) {
	}

	public boolean ra_setImageFromARGB(int index, int[] argb, int width, int height) {
		return licensed;
	}

	public boolean ra_setEffect(String effect) {
		return licensed;
	}

	public boolean ra_make() {
		return licensed;
	}

	public PGColorBuffer ra_getMakedImage2Buffer() {
		return null;
	}
}
