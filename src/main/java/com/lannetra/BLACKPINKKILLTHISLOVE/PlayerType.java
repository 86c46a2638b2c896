/*
 * A single-value enum; STREAM has ordinal 0, and values added before it would change the number
 * sent in the extra.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

/**
 * How the audio service plays its tracks. Its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
	STREAM
}
