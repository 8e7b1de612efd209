package com.fenrivo.account;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.AppController;
import com.fenrivo.app.AppStart;
import com.fenrivo.inc.Constant;
import com.fenrivo.ui.Home;

import org.robolectric.Robolectric;

/** What the account tests share: a restart of the app and the texts a screen shows. */
abstract class AccountTestBase extends AppTestBase {

	/** Starts AppStart afresh, as after the process ended, and waits until its splash opens Home. */
	protected void restartApp() throws InterruptedException {
		AppController.getInstance().setPreferences(null);
		Robolectric.buildActivity(AppStart.class, new Intent()).setup();
		waitUntil(() -> {
			idleFor(Constant.DELAY_TIME_SHORT);
			Intent next = nextStarted();
			return next != null && Home.class.getName().equals(next.getComponent().getClassName());
		});
	}

	/** The texts shown in a view and its children, one a line. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.isShown()) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
