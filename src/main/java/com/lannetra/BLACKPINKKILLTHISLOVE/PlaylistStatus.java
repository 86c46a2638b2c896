/*
 * Lists the states a playlist manager moves through while loading, expanding and saving a
 * playlist, with an error and a cancelled outcome for each job.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

/**
 * What a playlist manager last did with its playlist. The managers store the constant name in
 * their preferences and send it in their broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
