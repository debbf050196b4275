/*
 * Immutable holder for a playlist id; toString gives the bare id, so it can be concatenated
 * straight into a URL.
 */
package com.galrilor.util;

/**
 * The id of a video playlist, as the playlist feed names it.
 */
public class PlaylistId {

	private final String mId;

	public PlaylistId(String pId) {
		mId = pId;
	}

	public String getId() {
		return mId;
	}

	@Override
	public String toString() {
		return mId;
	}
}
