/*
 * Callback through which a track tag lookup returns its result, possibly null.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

/**
 * Gets the tags of a track; details is null when there are none.
 */
interface InfoListener {
	void onTrackDetails(TrackDetails details);
}
