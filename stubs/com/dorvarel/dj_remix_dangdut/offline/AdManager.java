/*
 * Both calls return at once and do nothing.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ad is loaded, the ad area stays empty.
 */
public class AdManager {

	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
	}

	public static void onActivityRestart() {
	}
}
