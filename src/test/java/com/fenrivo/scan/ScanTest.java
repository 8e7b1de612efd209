/*
 * Runs the scan flow end to end. A QR picture is written to the app's external files dir,
 * CaptureActivity decodes it while it opens and starts WebActivity, and the result page is judged
 * by the javascript: URL it loads once its template has finished. The helpers build the result
 * intent directly (scanned), open the result page and report its load (showResult), and invoke
 * bridge methods the way the page's buttons would (press). writePicture must run before
 * CaptureActivity is opened.
 */
package com.fenrivo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.R;
import com.fenrivo.ui.Home;
import com.fenrivo.ui.WebActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.activity.CaptureActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** 扫一扫：底部标签 → 扫描页（读图片代替摄像头）→ 扫描结果页 */
public class ScanTest extends AppTestBase {
	/**
	 * The name and organisation are Chinese, so decoding must keep UTF-8 intact. addContact later
	 * checks the name, phone and company extras taken from this card.
	 */
	private static final String VCARD = "BEGIN:VCARD\nVERSION:3.0\nN:张;三\nFN:张三\nTEL:13800138000\n"
			+ "ORG:示例公司\nEMAIL:zhang@example.com\nEND:VCARD";

	@Test
	public void scanTabDecodesPictureAndShowsVCard() throws Exception {
		Home home = open(Home.class, null);
		// The bottom-bar view with id 5 is the one expected to start CaptureActivity.
		home.findViewById(R.id.tab_bar).findViewById(5).performClick();
		Intent scan = nextStarted();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		writePicture(VCARD);
		CaptureActivity capture = open(CaptureActivity.class, scan);
		// Decoding and the hand-off to WebActivity have already happened by the time open returns.
		Intent result = nextStarted();
		assertEquals(WebActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(capture.isFinishing());

		WebView web = showResult(result);
		String js = shadowOf(web).getLastLoadedUrl();
		// The vCard result is shown by calling showVCard with the decoded fields, so the name and
		// phone must appear in that URL.
		assertTrue(js, js.startsWith("javascript:showVCard(") && js.contains("张三") && js.contains("13800138000"));
	}

	@Test
	public void pictureWithoutCodeSaysSoAndStays() throws Exception {
		writePicture(null);
		// With a blank picture no code is found. The screen shows a toast and neither finishes nor
		// starts anything.
		CaptureActivity capture = open(CaptureActivity.class, null);
		assertEquals(capture.getString(R.string.td_code_message), ShadowToast.getTextOfLatestToast());
		assertFalse(capture.isFinishing());
		assertNull(nextStarted());
	}

	@Test
	public void eachResultKindReachesItsShowFunction() throws Exception {
		String page;
		try (InputStream in = app.getAssets().open("www/scanResults.html")) {
			// The \A delimiter makes Scanner return the whole asset as a single token.
			page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		// Each row holds the input text, the JS function expected, and a substring its call must
		// contain. For example, the URL row only needs the host, and the two-number tel row must
		// keep "010-12345678;13800138000" whole.
		String[][] kinds = { { "http://www.example.org/a.html", "showExternalURL", "www.example.org" },
				{ "tel:13800138000", "showPhoneNumber", "13800138000" },
				{ "tel:010-12345678;13800138000", "showPhoneNumber", "010-12345678;13800138000" },
				{ "MATMSG:TO:bob@example.com;SUB:周末;BODY:去吃火锅;;", "showEmail", "去吃火锅" },
				{ "周末去哪吃火锅", "showText", "周末去哪吃火锅" } };
		for (String[] kind : kinds) {
			// The template must define the function, so a matching URL never calls a name the page
			// lacks.
			assertTrue(kind[1], page.contains("function " + kind[1] + "(data)"));
			String js = shadowOf(showResult(scanned(kind[0]))).getLastLoadedUrl();
			assertTrue(js, js.startsWith("javascript:" + kind[1] + "(") && js.contains(kind[2]));
		}
	}

	@Test
	public void addContactButtonOpensContactInsert() throws Exception {
		Intent insert = press(VCARD, "addContact");
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("张三", insert.getStringExtra("name"));
		assertEquals("13800138000", insert.getStringExtra("phone"));
		assertEquals("示例公司", insert.getStringExtra("company"));
	}

	@Test
	public void dialButtonOpensDialerWithNumber() throws Exception {
		Intent dial = press("tel:13800138000", "callPhoneNumber", "13800138000");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800138000", dial.getDataString());
	}

	/**
	 * 结果页上的按钮：像 WebView 那样只调用 Java 接口 webView 上带 @JavascriptInterface 的方法，
	 * 返回程序随后打开的界面
	 */
	private Intent press(String text, String method, String... args) throws Exception {
		WebActivity activity = open(WebActivity.class, scanned(text));
		Object bridge = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("webView");
		// Only public methods with this name and the annotation are invoked, as a WebView would
		// allow. A name that matches nothing leaves nextStarted returning null.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)) {
				m.setAccessible(true);
				// args becomes the argument array, so its length must equal the bridge method's
				// parameter count. For example, addContact is called with none.
				m.invoke(bridge, (Object[]) args);
			}
		}
		// Lets posted work run before the started intent is read.
		idle();
		return nextStarted();
	}

	/** 扫描页交给结果页的 Intent：文本的 UTF-8 字节按 ISO-8859-1 放在 "result" 里 */
	private Intent scanned(String text) throws Exception {
		Bundle b = new Bundle();
		// Mirrors how the capture screen hands text over. For example, "张" becomes three UTF-8
		// bytes, each turned into one ISO-8859-1 char, so the result page must reverse this to get
		// the Chinese back.
		b.putString("result", new String(text.getBytes("UTF-8"), "ISO-8859-1"));
		return new Intent().putExtras(b);
	}

	/** 打开结果页，由 WebView 报告模版页加载完成，返回 WebView */
	private WebView showResult(Intent intent) {
		Activity activity = open(WebActivity.class, intent);
		WebView web = activity.findViewById(R.id.webView);
		// The result page first loads the bundled template, and the data is only pushed in after
		// onPageFinished.
		assertEquals("file:///android_asset/www/scanResults.html", shadowOf(web).getLastLoadedUrl());
		// The shadow WebView never reports a load itself, so the test calls onPageFinished to
		// trigger the JavaScript call.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		idle();
		return web;
	}

	/** 代替摄像头画面的图片：text 的二维码，text 为 null 时是一张白图 */
	private void writePicture(String text) throws Exception {
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		// A fresh 240-square BitMatrix has no bits set, giving an all-white image. The QR encode
		// gets a UTF-8 charset hint so Chinese text survives decoding.
		BitMatrix m = text == null ? new BitMatrix(240)
				: new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
						Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		for (int y = 0; y < 240; y++) {
			for (int x = 0; x < 240; x++) {
				// Set bits become black pixels and unset bits white.
				img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
			}
		}
		File dir = app.getExternalFilesDir(null);
		dir.mkdirs();
		// Uses CaptureActivity.SCAN_FILE_NAME so the file lands exactly where the activity reads.
		ImageIO.write(img, "png", new File(dir, CaptureActivity.SCAN_FILE_NAME));
	}
}
