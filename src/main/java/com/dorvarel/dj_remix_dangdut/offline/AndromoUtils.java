/*
 * Static helpers for the app's index and display name; the index and context arguments do not
 * change the result.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.content.Context;

/**
 * The app's default name, used when there is nothing else to share.
 */
public class AndromoUtils {

	// This app is the only one, at index 0
	public static int getDefaultAppIndex(Context context) {
		return 0;
	}

	public static String getDefaultAppName(Context context, int appIndex) {
		return context.getString(R.string.app_name);
	}
}
