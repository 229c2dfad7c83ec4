/*
 * An immutable value holding one parsed status-page reading; RemoteInfoTask creates instances
 * through the package-private constructor, and other code only reads them.
 */
package com.selrofen.app;

/**
 * A live stream's status as its server reports it: song title, status (0 = offline, else online),
 * listener counts and bitrate.
 */
public final class StreamMetadata
{
	// Listeners compare against this instance by identity.
	private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);
	
	private final String songTitle;
	private final int status;
	private final int currentListeners;
	private final int uniqueListeners;
	private final int peakListeners;
	private final int maxListeners;
	private final int bitrate;
	
	/**
	 * The arguments follow the order of the getters, not the order of the fields on the status
	 * page.
	 */
	StreamMetadata(String songTitle, int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners, int bitrate)
	{
		this.songTitle = songTitle;
		this.status = status;
		this.currentListeners = currentListeners;
		this.uniqueListeners = uniqueListeners;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
	}
	
	/**
	 * The result of a lookup that got no status.
	 */
	public static StreamMetadata empty()
	{
		// Always the same instance, with an empty title and every number set to 0.
		return EMPTY;
	}
	
	public String getSongTitle()
	{
		return songTitle;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public int getCurrentListeners()
	{
		return currentListeners;
	}
	
	public int getUniqueListeners()
	{
		return uniqueListeners;
	}
	
	public int getPeakListeners()
	{
		return peakListeners;
	}
	
	public int getMaxListeners()
	{
		return maxListeners;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
}
