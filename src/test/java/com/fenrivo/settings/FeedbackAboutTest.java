/*
 * Covers the feedback and about screens and the setup rows that start them. Each test clicks a row
 * on Setup, takes the intent that row started and opens that screen with it, then checks the
 * toast, the feedback stored by the test server, or the intents the screen starts. Sending
 * feedback is not finished when the title-bar tap returns, so that test polls with waitUntil
 * before reading the server.
 */
package com.fenrivo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.R;
import com.fenrivo.common.Util;
import com.fenrivo.ui.AboutUs;
import com.fenrivo.ui.Feedback;
import com.fenrivo.ui.Install;
import com.fenrivo.ui.Setup;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 意见反馈、关于我们，以及设置页里打开它们和重新安装的行 */
public class FeedbackAboutTest extends AppTestBase {

	@Test
	public void feedbackFromSetupIsSentAndCloses() throws Exception {
		logInAlice();
		Setup setup = open(Setup.class, null);
		setup.findViewById(R.id.setup_feedback).performClick();
		Feedback feedback = open(Feedback.class, nextStarted());
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望加夜间模式");
		tapTitleBar(feedback, true);
		// The screen finishes only after the send completes, so waiting on isFinishing orders the
		// server check after it.
		waitUntil(feedback::isFinishing);
		assertEquals(app.getString(R.string.setup_feedback_submit_success), ShadowToast.getTextOfLatestToast());
		// The stored record joins fields with '|': "1", the logged-in email, the nickname and the
		// text, in that order.
		assertEquals("1|alice@example.com|小爱|希望加夜间模式", server.feedbacks().get(0));
	}

	@Test
	public void clearedFeedbackIsNotSent() {
		Feedback feedback = open(Feedback.class, null);
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("草稿");
		feedback.findViewById(R.id.feedback_del).performClick();
		// The delete button asks first, and the content is emptied only after confirming.
		confirm();
		assertEquals(0, ((EditText) feedback.findViewById(R.id.feedback_content)).length());
		// Submitting empty content shows post_err_content_null, keeps the screen open and sends
		// nothing.
		tapTitleBar(feedback, true);
		assertEquals(app.getString(R.string.post_err_content_null), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());
		assertTrue(server.feedbacks().isEmpty());
	}

	@Test
	public void aboutFromSetupShowsVersionCallsAndLinks() {
		Setup setup = open(Setup.class, null);
		setup.findViewById(R.id.setup_about_us).performClick();
		AboutUs about = open(AboutUs.class, nextStarted());
		String copyright = ((TextView) about.findViewById(R.id.about_us_copyright)).getText().toString();
		assertTrue(copyright, copyright.contains("2.1.0") && copyright.contains(Util.getFormatDate("yyyy")));

		about.findViewById(R.id.about_us_phone).performClick();
		// The phone row asks before calling. The confirmed intent is ACTION_CALL, not ACTION_DIAL.
		confirm();
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());
		about.findViewById(R.id.about_us_www).performClick();
		assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
	}

	@Test
	public void reinstallRowOpensInstaller() {
		Setup setup = open(Setup.class, null);
		setup.findViewById(R.id.setup_re_upgrade).performClick();
		Intent next = nextStarted();
		assertEquals(Install.class.getName(), next.getComponent().getClassName());
		open(Install.class, next);
		// Install hands the package on by starting an intent with the APK MIME type.
		assertEquals("application/vnd.android.package-archive", nextStarted().getType());
	}
}
