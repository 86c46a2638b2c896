/*
 * Reads a bundled track's metadata off the UI thread. doInBackground opens only the first
 * descriptor's byte range in a MediaMetadataRetriever and returns readTags' result, or null when
 * the retriever rejects the file. onPostExecute passes that result to the listener through
 * deliver.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track through its asset file descriptor, which it closes when
 * done.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
	private final Listener listener;

	AssetTrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected String[] doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The retriever throws IllegalArgumentException or RuntimeException for a file it
			// can't read; the dialog then shows the playlist data only.
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and failure alike, so the retriever and the descriptor this task
			// owns are always let go.
			release(retriever);
			try {
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		deliver(listener, tags);
	}
}
