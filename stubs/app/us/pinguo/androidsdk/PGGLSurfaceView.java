// 外部 SDK 的替身（stand-in）：PGImageSDK 图片滤镜 SDK 的渲染视图。真正的 SDK 是厂商的闭源库，
// 这里只是一个普通 View，供布局和 PGImageSDK.createInstance 使用，不做任何绘制。
package us.pinguo.androidsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PGGLSurfaceView extends View {

	public PGGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
