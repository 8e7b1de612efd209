/*
 * Drives three intro screens through their views and checks what each one starts or whether it
 * finishes. The help and new-features tests track the current page by which dot in the dot row is
 * disabled, and both end when the last page starts Home. The guide test only checks that a tap on
 * its body finishes it.
 */
package com.fenrivo.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.fenrivo.AppTestBase;
import com.fenrivo.app.R;
import com.fenrivo.ui.BeginnersGuide;
import com.fenrivo.ui.Help;
import com.fenrivo.ui.Home;
import com.fenrivo.ui.NewFeatures;

import org.junit.Test;

/** 介绍页：帮助、新版功能（左右翻页，最后一页进入首页）和新手引导（点击关闭） */
public class IntroPagesTest extends AppTestBase {

	@Test
	public void helpPagesOnByTapAndEndPageOpensHome() {
		Help help = open(Help.class, null);
		ViewGroup pages = help.findViewById(R.id.Help_ScrollLayout);
		ViewGroup dots = help.findViewById(R.id.Help_llayout);
		// A tap on the page area moves from the first page to the second. This shows as dot 1
		// turning disabled while dot 0 is enabled again.
		tap(pages, 50, 50);
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(1).isEnabled());
		// Clicking dot 2 jumps straight to the third page, and the next tap on that last page is
		// what starts Home.
		dots.getChildAt(2).performClick();
		assertFalse(dots.getChildAt(2).isEnabled());
		tap(pages, 50, 50);
		assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void newFeaturesDotsPageAndEndPageOpensHome() {
		NewFeatures features = open(NewFeatures.class, null);
		ViewGroup dots = features.findViewById(R.id.New_Features_llayout);
		// Here only the dot jump is used, and the separate end-page view is what starts Home and
		// finishes the screen.
		dots.getChildAt(2).performClick();
		assertTrue(dots.getChildAt(0).isEnabled());
		assertFalse(dots.getChildAt(2).isEnabled());
		features.findViewById(R.id.New_Features_End_Page).performClick();
		assertEquals(Home.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(features.isFinishing());
	}

	@Test
	public void beginnersGuideClosesOnTap() {
		// The guide is started with a background drawable and the default type as extras.
		Intent intent = new Intent().putExtra("bgResid", R.drawable.leads_to_1)
				.putExtra("type", BeginnersGuide.TYPE_DEFAULT);
		BeginnersGuide guide = open(BeginnersGuide.class, intent);
		guide.findViewById(R.id.body).performClick();
		assertTrue(guide.isFinishing());
	}
}
