/*
 * Removes dialog 3 from Audio521643 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.widget.Toast;

final class Audio521643ToastRunnable implements Runnable {
	final Audio521643 audio;

	Audio521643ToastRunnable(Audio521643 taudio) {
		audio = taudio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
