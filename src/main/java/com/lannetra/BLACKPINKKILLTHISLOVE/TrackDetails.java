/*
 * Mutable holder for four tag strings, each null until assigned.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

/**
 * The tags of a track, as an InfoListener gets them.
 */
final class TrackDetails {
	String title;
	String artist;
	String album;
	String year;
}
