/*
 * Callback that hands over a TrackInfo once a lookup has read a track's tags.
 */
package com.selrofen.app;

/**
 * Receives the tags a track info lookup read.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo info);
}
