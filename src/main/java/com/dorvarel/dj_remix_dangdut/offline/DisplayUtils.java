/*
 * Static helpers that read the context's resource configuration and display metrics.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Context;

/**
 * Screen facts for layout decisions.
 */
public class DisplayUtils {

	// A tablet's smallest side is at least 600 dp
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	// In pixels
	public static int getScreenWidth(Context context) {
		// Follows the current orientation, so the value changes when the screen rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
