/*
 * Launches AppStart under Robolectric and lets three seconds of splash time pass. It then checks
 * that the next started screen is Home, opens it and waits until a thread title from the server
 * appears in its texts. Finally it prints everything Home shows and draws the whole window into a
 * bitmap saved as a PNG under target, so the start screen can be seen without a device.
 */
package com.fenrivo;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.fenrivo.app.AppStart;
import com.fenrivo.ui.Home;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start, with Robolectric as its host: launches AppStart, lets the splash code run, follows
 * it to Home against the stand-in forum server, prints what Home shows and saves a screenshot as
 * target/start.png. Run it alone with the README's start command.
 */
public class Start extends AppTestBase {

	@Test
	public void startShowsHome() throws Exception {
		AppStart splash = Robolectric.buildActivity(AppStart.class, new Intent()).setup().get();
		idleFor(3000);
		Intent next = nextStarted();
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		Home home = open(Home.class, next);
		waitUntil(() -> texts(home).contains("周末去哪吃火锅"));
		System.out.println("== Home shows ==\n" + texts(home));
		View root = home.getWindow().getDecorView();
		// The decor view's size comes from Robolectric's layout pass, and ARGB_8888 keeps full
		// colour; the quality of 100 has no effect for PNG, which is lossless.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
	}
}
