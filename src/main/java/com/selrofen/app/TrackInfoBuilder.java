/*
 * A mutable collector: each setter stores one tag and returns the builder for chaining, and build
 * copies the current values into a TrackInfo.
 */
package com.selrofen.app;

/**
 * Collects a track's tags one by one and makes the TrackInfo.
 */
public final class TrackInfoBuilder
{
	/**
	 * A tag that is never set stays null in the built TrackInfo.
	 */
	private String title;
	private String artist;
	private String album;
	private String year;
	private String duration;
	private String genre;
	
	public TrackInfoBuilder title(String value)
	{
		title = value;
		return this;
	}
	
	public TrackInfoBuilder artist(String value)
	{
		artist = value;
		return this;
	}
	
	public TrackInfoBuilder album(String value)
	{
		album = value;
		return this;
	}
	
	public TrackInfoBuilder year(String value)
	{
		year = value;
		return this;
	}
	
	public TrackInfoBuilder duration(String value)
	{
		duration = value;
		return this;
	}
	
	public TrackInfoBuilder genre(String value)
	{
		genre = value;
		return this;
	}
	
	public TrackInfo build()
	{
		// Each call makes a new TrackInfo, so later changes to the builder do not affect ones
		// already built.
		return new TrackInfo(title, artist, album, year, duration, genre);
	}
}
