/*
 * Factory methods that return new view animations with a duration set. None of them sets
 * fillAfter, so each view goes back to its laid-out state when its animation ends unless the
 * caller moves it.
 */
package com.fenrivo.inc;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 常用动画，时长单位为毫秒
 */
public class Animations {

	/** 从顶部向下展开 */
	public static Animation downOpen(int duration) {
		// Scales only vertically, from 0 to full height, with the pivot on the top edge, so the
		// view grows downward.
		Animation a = new ScaleAnimation(1f, 1f, 0f, 1f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		a.setDuration(duration);
		return a;
	}

	/** 向上收起到顶部 */
	public static Animation upClose(int duration) {
		Animation a = new ScaleAnimation(1f, 1f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		a.setDuration(duration);
		return a;
	}

	/** 淡入 */
	public static Animation easeIn(int duration) {
		Animation a = new AlphaAnimation(0f, 1f);
		a.setDuration(duration);
		return a;
	}

	/** 淡出 */
	public static Animation easeOut(int duration) {
		Animation a = new AlphaAnimation(1f, 0f);
		a.setDuration(duration);
		return a;
	}

	/**
	 * 下移：View 仍在 fromY 处，动画结束后再由调用方移到 toY
	 */
	public static Animation moveDown(float fromY, float toY, int duration) {
		// The offset is relative to the view's current position, e.g. fromY 0 and toY 120 slide it
		// 120 pixels down.
		Animation a = new TranslateAnimation(0f, 0f, 0f, toY - fromY);
		a.setDuration(duration);
		return a;
	}

	/**
	 * 上移：View 已经移到 toY，动画从原位置 fromY 回到当前位置
	 */
	public static Animation moveUp(float fromY, float toY, int duration) {
		// Starts offset by fromY − toY and ends at 0, e.g. fromY 120 and toY 0 starts 120 pixels
		// lower and rises into place.
		Animation a = new TranslateAnimation(0f, 0f, fromY - toY, 0f);
		a.setDuration(duration);
		return a;
	}
}
