/*
 * Holds text details for a track, with empty string defaults and an empty list; its constructor is
 * private.
 */
package com.selrofen.app;

import java.util.ArrayList;
import java.util.List;

final class TrackDetails 
{
	final Track owner;
	String title;
	String artist;
	String album;
	String genre;
	List items;
	
	private TrackDetails( Track track)
	{
		// Param(s).
		owner = track;
		
		// Defaults.
		title = "";
		artist = "";
		album = "";
		genre = "";
		items = new ArrayList();
	}
}
