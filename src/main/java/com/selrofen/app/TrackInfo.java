/*
 * An immutable tag set built by TrackInfoBuilder; only artist, album and year have getters.
 */
package com.selrofen.app;

/**
 * The tags read from a track; a tag the file does not hold is null.
 */
public final class TrackInfo
{
	/**
	 * The shared empty result holds empty strings, not nulls.
	 */
	private static final TrackInfo EMPTY = new TrackInfo("", "", "", "", "", "");
	
	private final String title;
	private final String artist;
	private final String album;
	private final String year;
	private final String duration;
	private final String genre;
	
	/**
	 * Package-private, so code outside the package gets instances only from TrackInfoBuilder or
	 * empty().
	 */
	TrackInfo(String title, String artist, String album, String year, String duration, String genre)
	{
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}
	
	/**
	 * The result of a lookup that read no tags.
	 */
	public static TrackInfo empty()
	{
		return EMPTY;
	}
	
	public String getArtist()
	{
		return artist;
	}
	
	public String getAlbum()
	{
		return album;
	}
	
	public String getYear()
	{
		return year;
	}
}
