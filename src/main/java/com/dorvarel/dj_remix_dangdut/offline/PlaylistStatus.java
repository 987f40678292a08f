/*
 * Steps of a list manager's job: UNKNOWN, then the loading, expanding and saving phases, each with
 * its outcomes.
 */
package com.dorvarel.dj_remix_dangdut.offline;

/**
 * The step a PlaylistManager's latest job has reached; each manager keeps it in its preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
