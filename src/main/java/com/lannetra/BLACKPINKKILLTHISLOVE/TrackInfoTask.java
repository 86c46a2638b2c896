/*
 * Gives the track info lookups a shared AsyncTask base plus static helpers: a subclass's
 * background step reads tags with readTags and frees the retriever with release, and its
 * onPostExecute hands the array to deliver, which spreads it over the Listener's four parameters.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track info dialog. The screens keep the running one
 * in a single field so that cancelling the progress dialog can cancel it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/** Gets the tags of a file on the main thread; each is null when the file has none or can't be read. */
	interface Listener {
		void onTrackInfoReceived(String title, String album, String artist, String year);
	}

	/** Reads title, album, artist and year (in that order) from a retriever whose data source is set. */
	static String[] readTags(MediaMetadataRetriever retriever) {
		// The array order matches the Listener's parameter order, which deliver relies on by
		// index.
		return new String[] {
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			// release can throw IOException; it is only logged, so a finally block calling this
			// does not replace the task's result.
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Passes tags from readTags to the listener; null tags (an unreadable file) give four nulls. */
	static void deliver(Listener listener, String[] tags) {
		if (tags == null)
			listener.onTrackInfoReceived(null, null, null, null);
		else
			listener.onTrackInfoReceived(tags[0], tags[1], tags[2], tags[3]);
	}
}
