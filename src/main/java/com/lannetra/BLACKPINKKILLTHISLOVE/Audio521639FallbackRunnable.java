package com.lannetra.BLACKPINKKILLTHISLOVE;

/**
 * Sets the same fields as the info listener does with null details. The difference is that
 * the info task is cleared before the fields are set instead of after.
 */
final class Audio521639FallbackRunnable implements Runnable {
	final Audio521639 audio;
	final AudioItem item;

	Audio521639FallbackRunnable(Audio521639 taudio, AudioItem titem) {
		audio = taudio;
		item = titem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.pendingInfoItem = null;
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
