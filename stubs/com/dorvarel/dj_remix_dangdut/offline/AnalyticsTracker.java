/*
 * Writes one info line per event.
 */
package com.dorvarel.dj_remix_dangdut.offline;

import android.util.Log;

/**
 * Stand-in for the analytics network: an event is only written to the log.
 */
public class AnalyticsTracker {

	public static void trackEvent(String category, String action, String label) {
		Log.i("AnalyticsTracker", category + " / " + action + " / " + label);
	}
}
