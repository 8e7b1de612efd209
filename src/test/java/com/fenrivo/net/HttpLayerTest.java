/*
 * Exercises ApiClient and HttpManager over real HTTP against the test server. One test checks that
 * a GET returns the page body and that an error status becomes an AppException. The other posts a
 * form value holding &, =, a space and +, then reads it back from the dialog page to show the
 * value was encoded on the way out.
 */
package com.fenrivo.net;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.AppContext;
import com.fenrivo.app.AppException;
import com.fenrivo.common.URLs;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The app's HTTP layer against the stand-in server. */
public class HttpLayerTest extends AppTestBase {

	@Test
	public void apiClientGetsPageAndThrowsOnErrorStatus() throws Exception {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		String page = ApiClient.http_get(app, new URLs(false).getForumsUrl());
		// The page is passed as the assertion message, so a failure prints what the server
		// actually sent.
		assertTrue(page, page.contains("<forum>") && page.contains("生活"));
		try {
			// An unknown path makes the server answer with an error status, which http_get must
			// turn into an AppException instead of returning the body.
			ApiClient.http_get(app, URLs.getBaseUrl() + "no/such/page");
			fail("an error status must throw");
		} catch (AppException expected) {
		}
	}

	@Test
	public void formValueWithAmpersandAndEqualsArrivesIntact() {
		URLs u = new URLs(false);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("passkey", "fenrivo2013"));
		form.add(new BasicNameValuePair("username", "alice@example.com"));
		form.add(new BasicNameValuePair("msguid", "2"));
		// Each of these characters would split or change the value if the form were sent
		// unencoded.
		form.add(new BasicNameValuePair("message", "a&b=c 1+1"));
		String answer = HttpManager.HttpResponse(u.getPostDialogUrl(), form);
		assertTrue(answer, answer.contains("<state>100</state>"));
		String dialog = HttpManager.HttpResponse(u.getMyPmDialogUrl(1, "alice@example.com", "2"));
		// The dialog comes back as XML, so the & appears escaped as &amp; while the rest must
		// match byte for byte.
		assertTrue(dialog, dialog.contains("a&amp;b=c 1+1"));
	}
}
