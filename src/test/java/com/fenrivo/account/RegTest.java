/*
 * Drives the Reg screen by filling its four fields with fill and clicking reg_button. The outcome
 * is read either from AppController's login state and preferences or from the latest toast and
 * dialog. Local checks run before any request, so a refused form never opens the wait dialog; the
 * e-mail is also checked by the server when its field loses focus. The tests cover reaching Reg
 * from Login, a server failure and the back-key dialog that returns to Login.
 */
package com.fenrivo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrivo.app.AppController;
import com.fenrivo.app.R;
import com.fenrivo.inc.Constant;
import com.fenrivo.ui.Login;
import com.fenrivo.ui.Reg;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Register (U18): reached from Login's title bar, checked locally and by the server. */
public class RegTest extends AccountTestBase {

	@Test
	public void registerFromLoginStaysLoggedAcrossRestart() throws Exception {
		Login login = open(Login.class, null);
		// The right button of Login's title bar starts Reg and finishes Login.
		tapTitleBar(login, true);
		Intent next = nextStarted();
		assertEquals(Reg.class.getName(), next.getComponent().getClassName());
		assertTrue(login.isFinishing());

		Reg reg = open(Reg.class, next);
		// Registration logs the new user in at once; the server gives this user uid 4.
		fill(reg, "dave@example.com", "大卫", "secret4", "secret4");
		reg.findViewById(R.id.reg_button).performClick();
		waitUntil(() -> AppController.getInstance().isLogged(app));
		idleFor(Constant.DELAY_TIME);
		assertTrue(reg.isFinishing());
		assertEquals("dave@example.com", AppController.getInstance().getSP(app).getString("email", null));
		assertEquals("4", AppController.getInstance().getSP(app).getString("uid", null));

		restartApp();
		assertTrue(AppController.getInstance().isLogged(app));
	}

	@Test
	public void takenEmailIsRefusedWhenTheFieldLosesFocus() throws Exception {
		Reg reg = open(Reg.class, null);
		EditText email = reg.findViewById(R.id.reg_email);
		// Focus must be on the e-mail field before the text is set and then move away, since the
		// server check runs when focus leaves it.
		email.requestFocus();
		email.setText("alice@example.com");
		reg.findViewById(R.id.reg_nickname).requestFocus();
		waitUntil(() -> "该邮箱已被注册".equals(ShadowToast.getTextOfLatestToast()));

		fill(reg, "alice@example.com", "新人", "secret4", "secret4");
		// Resetting toasts proves the refusal on submit is shown again, and the absent wait dialog
		// shows no request was sent.
		ShadowToast.reset();
		reg.findViewById(R.id.reg_button).performClick();
		assertEquals("该邮箱已被注册", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void localChecksStopTheSubmit() {
		// Each row gives e-mail, nickname, password, repeat and the name of the expected string
		// resource. Each row breaks one rule, in this order: a malformed e-mail, an empty
		// nickname, a space in it, a five-character password, an empty repeat and a mismatched
		// repeat.
		String[][] cases = {
				{"bad-mail", "新人", "secret4", "secret4", "reg_err_email_null"},
				{"eve@example.com", "", "secret4", "secret4", "reg_err_nickname_null"},
				{"eve@example.com", "a b", "secret4", "secret4", "reg_err_nickname_specialchar"},
				{"eve@example.com", "新人", "12345", "12345", "reg_err_pwd_length"},
				{"eve@example.com", "新人", "secret4", "", "reg_err_repwd_null"},
				{"eve@example.com", "新人", "secret4", "secret5", "reg_err_repwd"}};
		for (String[] c : cases) {
			Reg reg = open(Reg.class, null);
			fill(reg, c[0], c[1], c[2], c[3]);
			reg.findViewById(R.id.reg_button).performClick();
			// Looks the message up by resource name; the name is also the assertion message, so a
			// failure shows which row broke.
			int id = app.getResources().getIdentifier(c[4], "string", app.getPackageName());
			assertEquals(c[4], app.getString(id), ShadowToast.getTextOfLatestToast());
			// a second tap repeats the message of a field held in error
			reg.findViewById(R.id.reg_button).performClick();
			assertEquals(c[4], app.getString(id), ShadowToast.getTextOfLatestToast());
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void fieldsFixedAfterAnErrorAreCheckedAgainOnSubmit() throws Exception {
		Reg reg = open(Reg.class, null);
		EditText email = reg.findViewById(R.id.reg_email);
		email.requestFocus();
		// Both e-mail and nickname are empty, but one click reports only the first failing check.
		fill(reg, "", "", "secret4", "secret4");
		reg.findViewById(R.id.reg_button).performClick();
		assertEquals(app.getString(R.string.reg_err_email_null), ShadowToast.getTextOfLatestToast());
		// Once the e-mail is corrected, the next click moves on to the nickname; with both
		// corrected the form goes to the server.
		email.setText("eve@example.com");
		reg.findViewById(R.id.reg_button).performClick();
		assertEquals(app.getString(R.string.reg_err_nickname_null), ShadowToast.getTextOfLatestToast());
		((EditText) reg.findViewById(R.id.reg_nickname)).setText("伊芙");
		reg.findViewById(R.id.reg_button).performClick();
		waitUntil(() -> AppController.getInstance().isLogged(app));
		assertEquals("eve@example.com", AppController.getInstance().getSP(app).getString("email", null));
	}

	@Test
	public void registerWithoutAnAnswerSaysSo() throws Exception {
		// Stopped before Reg opens, so the submit gets no answer and the wait dialog shows
		// reg_failure.
		server.stop();
		Reg reg = open(Reg.class, null);
		fill(reg, "eve@example.com", "伊芙", "secret4", "secret4");
		reg.findViewById(R.id.reg_button).performClick();
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = wait.findViewById(R.id.Wait_Text);
		waitUntil(() -> message.getText().toString().equals(app.getString(R.string.reg_failure)));
		idleFor(Constant.DELAY_TIME);
		assertFalse(wait.isShowing());
	}

	@Test
	public void backWithTypedDataAsksThenGoesToLogin() {
		Reg reg = open(Reg.class, null);
		((EditText) reg.findViewById(R.id.reg_email)).setText("x@example.com");
		// With any field typed, back asks first; Reg stays open until the positive button is
		// pressed.
		reg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(reg.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Login.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(reg.isFinishing());
	}

	/**
	 * Sets all four fields in form order; an empty string leaves a field blank.
	 */
	private static void fill(Reg reg, String email, String nickname, String pwd, String rePwd) {
		((EditText) reg.findViewById(R.id.reg_email)).setText(email);
		((EditText) reg.findViewById(R.id.reg_nickname)).setText(nickname);
		((EditText) reg.findViewById(R.id.reg_password)).setText(pwd);
		((EditText) reg.findViewById(R.id.reg_repeat_password)).setText(rePwd);
	}
}
