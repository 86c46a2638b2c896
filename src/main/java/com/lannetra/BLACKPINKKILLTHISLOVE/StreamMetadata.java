/*
 * Holds one parsed reading of a stream's status page as immutable values; StreamMetadataTask
 * builds it, and a shared EMPTY instance stands for no reading.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

/**
 * The status of a live stream as its server's Shoutcast v1 status page (/7.html) reports it.
 */
final class StreamMetadata {
	/**
	 * All counts are zero and the title is empty, so reading it as a real status shows an offline
	 * station with no song.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	/** The stream status: non-zero when the station's source is on air. */
	final int online;
	final int currentListeners;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String title;

	/** The values in the order of the status page. */
	StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String title) {
		// The parameters follow the page order, so currentListeners comes before online even
		// though the fields declare online first.
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/** The song now playing; empty when the server names none. */
	String getTitle() {
		return title;
	}

	/** The one instance that stands for "no metadata"; callers compare against it by identity. */
	static StreamMetadata empty() {
		return EMPTY;
	}
}
