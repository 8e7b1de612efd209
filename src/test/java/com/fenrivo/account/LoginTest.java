/*
 * Drives the Login screen under Robolectric against the test server. The steps are: fill the name
 * and password fields, click the login button, and wait until AppController reports a login. Tests
 * then check what landed in the shared preferences, and how local checks and server refusals reach
 * the user through toasts and the wait dialog. Others cover how the saved-account list fills the
 * fields, and how touches on the title bar and the name field's right edge are routed. The helpers
 * logIn, touch, text and sp keep those steps in one order for every test.
 */
package com.fenrivo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.bean.WeiboData;
import com.fenrivo.common.DensityUtil;
import com.fenrivo.common.Util;
import com.fenrivo.db.DBUtil;
import com.fenrivo.inc.Constant;
import com.fenrivo.ui.Home;
import com.fenrivo.ui.Login;
import com.fenrivo.ui.Reg;
import com.fenrivo.views.BottomTabBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in (U19): from the "mine" tab's dialog to a stored login that survives a restart. */
public class LoginTest extends AccountTestBase {

	@Test
	public void loginFromMineTabStaysLoggedAcrossRestart() throws Exception {
		Home home = open(Home.class, null);
		home.findViewById(BottomTabBar.ACTIVE_MY).performClick();
		// Confirms the dialog the mine tab shows; that confirmation must make Login the next
		// started screen.
		confirm();
		Intent next = nextStarted();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());

		// The server knows alice as uid 1 with the nickname checked below; a successful login
		// finishes Login and stores all three values.
		Login login = logIn(open(Login.class, next), "alice@example.com", "secret1");
		assertTrue(login.isFinishing());
		assertEquals("1", sp("uid"));
		assertEquals("alice@example.com", sp("email"));
		assertEquals("小爱", sp("nickName"));

		// restartApp drops the preferences AppController holds first, so this checks the login
		// kept in storage.
		restartApp();
		assertTrue(AppController.getInstance().isLogged(app));
	}

	@Test
	public void loginWithoutSavingThePasswordKeepsItNowhere() throws Exception {
		logIn(open(Login.class, null), "bob@example.com", "secret2");
		// With the default save-password setting, pwd holds the app_encrypt form of the password,
		// never the plain text.
		assertEquals(Util.app_encrypt("secret2"), sp("pwd"));
		AppController.getInstance().putLogin(app, false);
		Login login = open(Login.class, null);
		((CheckBox) login.findViewById(R.id.login_save_pwd)).setChecked(false);
		logIn(login, "bob@example.com", "secret2");
		assertEquals("2", sp("uid"));
		assertNull(sp("pwd"));
	}

	@Test
	public void emptyFieldsAreRefusedLocally() {
		Login login = open(Login.class, null);
		// The name is checked before the password, so with both empty only the name message
		// appears; neither check opens the wait dialog.
		login.findViewById(R.id.login_button).performClick();
		assertEquals(app.getString(R.string.login_err_username_null), ShadowToast.getTextOfLatestToast());
		text(login, R.id.login_username, "alice");
		login.findViewById(R.id.login_button).performClick();
		assertEquals(app.getString(R.string.login_err_pwd_null), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void refusedLoginShowsServerMessage() throws Exception {
		Login login = open(Login.class, null);
		text(login, R.id.login_username, "alice");
		text(login, R.id.login_pwd, "wrong");
		login.findViewById(R.id.login_button).performClick();
		// The wait dialog's text becomes the server's refusal message; after DELAY_TIME the dialog
		// is closed and Login stays open and logged out.
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = wait.findViewById(R.id.Wait_Text);
		waitUntil(() -> message.getText().toString().equals("用户名或密码错误"));
		idleFor(Constant.DELAY_TIME);
		assertFalse(wait.isShowing());
		assertFalse(login.isFinishing());
		assertFalse(AppController.getInstance().isLogged(app));

		// With the server stopped the same click gets no answer, and the dialog shows the
		// login_failure string instead of a server message.
		server.stop();
		login.findViewById(R.id.login_button).performClick();
		AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
		TextView noneMessage = none.findViewById(R.id.Wait_Text);
		waitUntil(() -> noneMessage.getText().toString().equals(app.getString(R.string.login_failure)));
		idleFor(Constant.DELAY_TIME);
		assertFalse(none.isShowing());
	}

	@Test
	public void savedAccountPickFillsFieldsAndDeleteRemovesIt() throws Exception {
		logIn(open(Login.class, null), "bob@example.com", "secret2");
		AppController.getInstance().putLogin(app, false);

		Login login = open(Login.class, null);
		EditText username = login.findViewById(R.id.login_username);
		long t = SystemClock.uptimeMillis();
		// An ACTION_UP 2 pixels inside the name field's right edge is enough to open the
		// saved-account list.
		username.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, username.getWidth() - 2, 5, 0));
		View body = login.findViewById(R.id.login_account_list_body);
		assertEquals(View.VISIBLE, body.getVisibility());
		ListView list = login.findViewById(R.id.login_account_list);
		// Lays out the list's rows so getChildAt can reach the first saved account.
		org.robolectric.Shadows.shadowOf(list).populateItems();
		list.getChildAt(0).performClick();
		idle();
		assertEquals("bob@example.com", username.getText().toString());
		// Picking the account fills the password field with the stored encrypted form, ticks
		// save-password and closes the list.
		assertEquals(Util.app_encrypt("secret2"), ((EditText) login.findViewById(R.id.login_pwd)).getText().toString());
		assertTrue(((CheckBox) login.findViewById(R.id.login_save_pwd)).isChecked());
		assertEquals(View.GONE, body.getVisibility());

		// Logging in with the picked, encrypted values still succeeds.
		login.findViewById(R.id.login_button).performClick();
		waitUntil(() -> AppController.getInstance().isLogged(app));

		username.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, username.getWidth() - 2, 5, 0));
		org.robolectric.Shadows.shadowOf(list).populateItems();
		// Deleting the only saved account leaves getUsers(true) returning null rather than an
		// empty result.
		list.getChildAt(0).findViewById(R.id.account_item_del).performClick();
		idle();
		assertNull(new DBUtil(app, AppController.getInstance().getDataName()).getUsers(true));
	}

	/** The title bar touched on the screen: before it is drawn its title opens nothing, after it the right button opens Reg. */
	@Test
	public void titleBarAnswersTouchesOnTheScreen() {
		Login login = open(Login.class, null);
		View bar = login.findViewById(R.id.title_bar);
		touch(login, bar, bar.getWidth() / 2f, 2);
		assertNull(nextStarted());
		// The bitmap is thrown away; only the draw pass over the bar matters before the second
		// tap, 2 pixels from its right edge.
		bar.draw(new Canvas(Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888)));
		touch(login, bar, bar.getWidth() - 2, 2);
		assertEquals(Reg.class.getName(), nextStarted().getComponent().getClassName());
	}

	/** A tap near the right edge of an unfocused name focuses it and keeps the text; once focused, the delete icon there clears it. */
	@Test
	public void tapNearTheRightEdgeClearsOnlyAFocusedField() {
		Login login = open(Login.class, null);
		EditText username = login.findViewById(R.id.login_username);
		username.setText("alice");
		login.findViewById(R.id.login_pwd).requestFocus();
		// 15 dp converted to pixels for the test's density puts x inside the right-edge area where
		// the delete icon sits.
		int x = username.getWidth() - DensityUtil.dip2px(app, 15);
		// The first tap only moves focus from the password field; the same tap on the now focused
		// field empties it.
		tap(username, x, 5);
		assertTrue(username.isFocused());
		assertEquals("alice", username.getText().toString());
		tap(username, x, 5);
		assertEquals("", username.getText().toString());
	}

	/** A Weibo-bound login without an e-mail is kept by AppStart (AppController.putLogin). */
	@Test
	public void appStartKeepsWeiboBoundLogin() throws Exception {
		// Stores a login for uid 2 with one empty field, then writes a Weibo row holding a token
		// for the same uid, so the restart finds both.
		AppController.getInstance().putLoggedInfo(app, "2", "bob@example.com", "", "老宝", "", false);
		WeiboData weibo = new WeiboData();
		weibo.setAccessToken_weibo("token");
		new DBUtil(app, AppController.getInstance().getDataName()).updateOrInsertWeiboData(weibo, "2", 1);
		restartApp();
		assertTrue(AppController.getInstance().isLogged(app));
	}

	private Login logIn(Login login, String name, String pwd) throws InterruptedException {
		text(login, R.id.login_username, name);
		text(login, R.id.login_pwd, pwd);
		login.findViewById(R.id.login_button).performClick();
		// After the login is reported, the extra DELAY_TIME lets the wait dialog close and Login
		// finish before the caller checks them.
		waitUntil(() -> AppController.getInstance().isLogged(app));
		idleFor(Constant.DELAY_TIME);
		return login;
	}

	/** A finger's tap at (x, y) of v, given to the screen as the host would. */
	private void touch(Activity screen, View v, float x, float y) {
		// getLocationInWindow turns view coordinates into window coordinates, which the activity's
		// dispatchTouchEvent expects; DOWN and UP share a down time and come 50 ms apart, short
		// enough to count as a tap.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		idle();
	}

	private static void text(Login login, int id, String s) {
		((EditText) login.findViewById(id)).setText(s);
	}

	/**
	 * Returns null when the key is absent, which the no-saved-password check relies on.
	 */
	private String sp(String key) {
		return AppController.getInstance().getSP(app).getString(key, null);
	}
}
