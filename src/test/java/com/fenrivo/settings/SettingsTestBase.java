package com.fenrivo.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** 本包测试共用：对话框按钮、标题栏右按钮、按文字找控件 */
abstract class SettingsTestBase extends AppTestBase {

	protected final Context app = RuntimeEnvironment.getApplication();

	/** 最近一个对话框的消息 */
	protected String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** 点最近一个对话框的按钮（AlertDialog.BUTTON_POSITIVE / BUTTON_NEGATIVE），按钮经主线程消息生效 */
	protected void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle();
	}

	protected void confirm() {
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** 点标题栏右侧按钮（按钮位置在绘制时才算出，未绘制时整条都算右按钮） */
	protected void tapTitleRight(Activity activity) {
		View bar = activity.findViewById(R.id.title_bar);
		float x = Math.max(bar.getWidth() - 1, 1);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
		idle();
	}

	protected static TextView find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			return (TextView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
