/*
 * Converts density-independent sizes to pixels for the current screen.
 */
package com.belsatec.weight.utils;

import android.content.Context;

/**
 * 屏幕尺寸换算
 */
public class DisplayUtils {

	/**
	 * dp to pixels for this screen, rounded to the nearest pixel.
	 */
	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before the cast rounds: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
