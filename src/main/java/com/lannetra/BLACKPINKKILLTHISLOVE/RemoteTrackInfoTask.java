/*
 * Opens an http URL with MediaMetadataRetriever on a background thread, reads its four tags, and
 * hands them to a Listener on the main thread through the base class helpers.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its http URL.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, String[]> {
	private final Listener listener;

	RemoteTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URL is used; the overload that takes a header map is the one for
			// remote URLs, so an empty map is passed.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// Unreachable or unreadable file: the dialog shows the playlist data only.
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including after a failure, so the retriever is always released.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(listener, tags);
	}
}
