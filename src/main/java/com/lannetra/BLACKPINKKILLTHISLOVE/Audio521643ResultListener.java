/*
 * Passes stream metadata for one audio item on to Audio521643.showTrackInfo; for error codes -3 or
 * -1 it keeps the HTML in lastBadHtml and ignores other codes.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

final class Audio521643ResultListener implements
		StreamMetadataTask.ResultListener {
	final Audio521643 audio;
	final AudioItem item;

	Audio521643ResultListener(Audio521643 taudio, AudioItem titem) {
		audio = taudio;
		item = titem;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String badHtml, int excpCode) {
		if (excpCode == -3 || excpCode == -1)
			audio.lastBadHtml = badHtml;
	}
}
