package com.lannetra.BLACKPINKKILLTHISLOVE;

/**
 * Fills the track-info fields of audio for one item and then shows dialog 2. The title always
 * comes from the item, not from details.
 */
final class Audio521643InfoListener implements InfoListener {
	final Audio521643 audio;
	final AudioItem item;

	Audio521643InfoListener(Audio521643 taudio, AudioItem titem) {
		audio = taudio;
		item = titem;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		audio.removeDialog(3);
		audio.pendingTrackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// When details is null the dialog is still shown, with artist, album and year set to blank
		// so no earlier track's values remain.
		if (details != null) {
			// leave .title as the std from the track list.
			audio.trackInfoArtist = details.artist;
			audio.trackInfoAlbum = details.album;
			audio.trackInfoYear = details.year;
		} else {
			// leave .title as the std from the track list.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoTask = null;
		audio.showDialog(2);
	}
}
