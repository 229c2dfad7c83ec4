/*
 * Drives a playlist screen for a fixed set of audio tracks: it lists the tracks, sends playback
 * commands to a bound AudioService and downloads to AudioCacheService, and asks
 * Audio74198_PlaylistManager to load, expand and save the playlist. Results come back as
 * broadcasts to registered receivers, which swap in the new playlist, hand it to the service and
 * refresh the seek bar, buttons and title. onStart binds the services and registers the receivers,
 * and onStop unbinds and unregisters them, so those references only matter between the two calls.
 * Shuffle and repeat modes are persisted in shared preferences and read back through
 * getPlaylistMode and getRepeatMode.
 */
package com.selrofen.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Implements View.OnClickListener itself so every transport and indicator button wired in onCreate
 * routes into onClick, which branches on the view id.
 */
public class Audio74198 extends SherlockListActivity implements View.OnClickListener {

	private static boolean keepScreenVisible = true;
	
	/**
	 * Shared by every instance of the activity; onCreate asks it whether the action bar home
	 * button should act as up.
	 */
	private static ActionBarHelper actionBarHelper = new ActionBarHelper();
	
	/** 
	 * Receives playlist load/save/expand messages 
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Background task cancelled when the activity stops
	 */
	private PlaybackCacheTask2 cacheSyncTask;
	
	/**
	 * The view that shows information about a track
	 */
	private View trackInfoView;
	
	/**
	 * The current scroll position for the description of the track info
	 */
	int trackInfoScrollY;
	
	/**
	 * The track info title string
	 */
	String trackInfoTitle;
	
	/**
	 * The track info album string
	 */
	String trackInfoAlbum;
	
	/**
	 * The track info artist string
	 */
	String trackInfoArtist;
	
	/**
	 * The track info year string
	 */
	String trackInfoYear;
	
	/**
	 * The track info shoutcast string
	 */
	String trackInfoShoutcast;
	
	/**
	 * The track info description string
	 */
	String trackInfoDescription;
	
	/**
	 * The current track info item
	 */
	AudioItem trackInfoItem;	
	
	/**
	 * Task that loads the track info
	 */
	BackgroundTask trackInfoLoader;

	/**
	 * Set when the playlist can be expanded
	 */
	private boolean playlistExpandable;
	
	/**
	 * This is set to true if an auto play was requested, but the playlist was not ready yet.
	 */
	boolean autoPlayPending;
	
	/**
	 * Set to true while configuration is being retained
	 */
	private boolean retainingConfig;
	
	/**
	 * Saved list view state
	 */
	private Parcelable savedListState;

	/**
	 * Saved menu item for refresh button
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Set to true if we should start the refresh progress indicator when an action bar is ready
	 */
	private boolean refreshProgressPending;
	
	/**
	 * This is set to true if need to show a refresh icon
	 */
	private boolean needRefreshAction;
	
	/**
     * The current track info showing status
     */
	boolean showingTrackInfo;
	
	/**
	 * The playlist used for selecting content.
	 */
	Playlist playlist;
	
	/**
	 * The cache store
	 */
	CacheStore cacheStore;
	
	/**
	 * Looked up again on each updateSeekBar call and cleared in onStop; the audio-service receiver
	 * reads it directly and checks for null before use.
	 */
	SeekBar seekBar;
	
	/**
	 * Cached by setCurrentTimeText on first use; the audio-service receiver stops the blink and
	 * forces the time visible only when this view has already been found.
	 */
	TextView currentTimeView;
	
	private TextView totalTimeView;
	
	/**
	 * Cleared in playTrack and onStop; updateSeekBar treats null as a signal to fetch the title
	 * from the service, so clearing it forces a title update on the next seek bar refresh.
	 */
	private TextView trackTitleView;
	
	/**
	 * -1 means not yet read; onCreate fills it from ShareHelper, and the action bar styling and
	 * share text use it afterwards.
	 */
	private int themeStyle = -1;
	
	private ImageView backgroundImage;
	
	/**
	 * Found lazily; each call to updatePlayPauseButtons makes exactly one of the play and pause
	 * buttons visible and hides the other.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;
	
	/**
	 * The status/title string
	 */
	String statusText;
		
	/**
	 * The audio player
	 */
    AudioService audioService;
    
    /**
     * Non-null exactly while registered: set in onStart and unregistered and cleared in onStop, so
     * the null check in onStart stops a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    
    boolean cacheReady;
	
	/**
	 * Null while no bound cache service is held; the download and delete context-menu actions fall
	 * back to starting AudioCacheService with an intent in that case.
	 */
	AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * The default player type
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Reusable toast
	 */
	private Toast toast = null;

	
	/**
	 * The audio service is bound
	 */
	boolean serviceBound;
	
	/**
	 * Requested to bind the audio service?
	 */
	private boolean bindRequested;
	
	/**
	 * Is ring tone support enabled?
	 */
	private boolean ringtoneEnabled;
	
	/**
	 * Is notification support enabled?
	 */
	private boolean notificationEnabled;
	
	/**
	 * Is alarm support enabled?
	 */
	private boolean alarmEnabled;
	
	/**
	 * Is sharing support enabled?
	 */
	private boolean shareEnabled;
	
	/**
	 * Is sharing visible?
	 */
	private boolean shareVisible;

	
	/**
	 * Phase of the current-time blink while paused: the next tick shows the time when set and
	 * hides it when not.
	 */
	boolean blinkVisible;
	
	/**
	 * Handler for posting to the UI thread
	 */
	private final Handler handler = new Handler();
		
	{
		// Every optional action starts enabled; onCreateContextMenu and onContextItemSelected
		// check the ringtone, notification, alarm and share flags, and onCreateOptionsMenu checks
		// shareVisible.
		ringtoneEnabled = true;
		notificationEnabled = true;
		alarmEnabled = true;
		shareEnabled = true;
		shareVisible = true;
		blinkVisible = false;
		// serviceBound and bindRequested together gate bindService: onStart binds only when both
		// are false, and onStop unbinds when either is true, so a request still pending at stop is
		// also released.
		serviceBound = false;
		bindRequested = false;
	}
	
	/**
	 * Service connection for audio service
	 */
	private ServiceConnection serviceConnection = new PlaybackServiceConnection3(this);
	
	
	/**
	 * Bound in every onStart and unbound in every onStop without any flag, so those two calls must
	 * stay paired.
	 */
	private ServiceConnection cacheConnection = new CacheServiceConnection4(this);
	
	
	/**
	 * Started when the player pauses and stopped on Preparing, Playing and Stopped; the
	 * blinkVisible phase decides what each tick does to the current time.
	 */
	ProgressTicker3 blinkTicker = new ProgressTicker3( new BlinkRunnable4(this) );
	
	/**
	 * Posted on the seek bar one second ahead by updateSeekBar whenever it sees the service
	 * playing.
	 */
	Runnable seekUpdater = new ProgressUpdateRunnable(this);

	/**
     * The current rotation of the screen
     */
	private int lastRotation = -1;
	
	/**
	 * Current list offset
	 */
	private int listOffset;

	/**
	 * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, so
	 * reloads reuse the same adapter. It then restores the scroll position that
	 * savePlaybackPosition wrote and, when an auto play was deferred, may start track 0. A null
	 * list view makes the whole method do nothing.
	 */
	private void updateListAdapter( ListView listView )
	{
		if ( listView != null ) {
			if (getListAdapter() == null) {
	        	setListAdapter( new PlaylistAdapter( this, playlist, R.layout.audio_list_row_audio74198 ) );
			} else {
				PlaylistAdapter adapter = 
					(PlaylistAdapter) getListAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist( playlist );
				}
			}
			// Same activity-private preferences file that savePlaybackPosition writes, with 0 and
			// 0 as defaults; for example listIndex 12 with listTop -40 places row 12 with its top
			// 40 pixels above the list's top edge.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if ( prefs != null ) {
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop( listIndex, listTop );
			}
			if ( autoPlayPending && playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isShowing = playlist.isSamePlaylist( servicePlaylist );
				// Plays from track 0 if the service is idle, or if it is active with another playlist than
				// the one this screen shows.
				if ( audioService.isIdle() ||
				    (audioService.isActive() && !isShowing) ) {
			        playTrack( 0 );
				}
				// Cleared whether or not playback started, so a deferred auto play is acted on at
				// most once.
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Builds the now-playing line: the title, then whichever of album, artist and year are
	 * present, comma-separated in parentheses, then the link when the item has one. Example: title
	 * Song, no album, artist Band, year 1999 gives Song (Band, 1999). With no title the URI alone
	 * is used, or an empty string. The result is always passed through the listening_to format
	 * string.
	 */
	private String getNowPlayingText( AudioItem audioItem )
	{
		String text = "";
		if ( audioItem != null ) {
			text = audioItem.getTitle();
			if ( text != null && text.length() > 0 ) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if ( haveAlbum || haveArtist || haveYear ) {
					text = text + " (";
					if ( haveAlbum ) {
						text = text + album;
						if ( haveArtist ) {
							text = text + ", " + artist;
						}
						if ( haveYear ) {
							text = text + ", " + year;							
						}
					} else if ( haveArtist ) {
						text = text + artist;
						if ( haveYear ) {
							text = text + ", " + year;							
						}
					} else if ( haveYear ) {
						text = text + year;
					}
					text = text + ")";
				}
				// The link follows the closing parenthesis after one space, so an item with a
				// title, an artist and a link reads title (artist) followed by its URI.
				if ( audioItem.hasLink() ) {
					if ( text.length() > 0 ) {
						text = text + " ";
					}
					text = text + audioItem.getUri();
				}
			} else {
				// Without a title the text is just the URI; a null or empty URI leaves an empty
				// string for the format.
				text = audioItem.getUri();
				if ( text == null || text.length() == 0 ) {
					text = "";
				} else {
					text = audioItem.getUri();
				}
			}
		}
		return getString( R.string.listening_to, text );
	}
	
	/**
	 * Checks preconditions in a fixed order and stops at the first failure with a toast: external
	 * storage mounted, a playlist present, a valid index with an item, not a live stream, and, for
	 * the ringtone type only, telephony present. On success the work goes to SetRingtoneService,
	 * whose RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
	 */
	private void setAsRingtone(int selectedItemIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if ( playlist.isValidIndex( selectedItemIndex ) ) {
					audioItem = playlist.getItem( selectedItemIndex );
				}
				if (audioItem != null) {
					if ( audioItem.getSource().isLiveStream() ) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone type is refused there.
						if ( !hasTelephony() && 
							 ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Send an Intent to the Service to do the real work.
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.selrofen.app.SetRingtoneService.AUDIO_ITEM", audioItem );
							String folder = playlist.getFolder();
							intent.putExtra( "com.selrofen.app.SetRingtoneService.AUDIO_FOLDER", folder );
							intent.putExtra( "com.selrofen.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
							startService( intent );
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
					Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to read the saved JSON playlist with an age limit; callers pass 0
	 * to accept any age and one day otherwise. The reply arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver expand the playlist
	 * instead.
	 */
	private void loadPlaylist( long maxAgeMilliSecs )
	{
		// Tell the PlaylistManager service to load it.
		Intent intent = new Intent( "com.selrofen.app.Audio74198.PlaylistManager.action.LOAD", null,
									this, Audio74198_PlaylistManager.class );
		// The same file name is used by savePlaylist and expandPlaylist, so loading, expanding and
		// saving all work on one stored playlist.
		String filename = "Audio74198_playlist.json";
		intent.putExtra( "com.selrofen.app.PlaylistManager.extra.FILENAME", filename );
		intent.putExtra( "com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs );
		startService( intent );
	}
	
	/**
     * Attaches the playlist to the service, carrying over the current track and player state
     * when the service already holds a matching playlist.
     */
    private void attachPlaylist(Playlist newPlaylist)
    {
    	if (audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if ( servicePlaylist != null ) {
    			Playlist.checkState();
				// The comparison is against the activity's playlist field, which the receivers
				// have already set to newPlaylist before calling. If the service holds some other
				// playlist that is not from the same source either, the method returns here and
				// the service keeps its own playlist.
				if ( !servicePlaylist.isIdentical( playlist ) ) {
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) ) {
						return;
					}
					// Prefers the service playlist's own current index, but searches newPlaylist
					// when that index is -1 or points at an item other than the one the service is
					// playing. The search tries the whole item first and then only its URI, so an
					// item that no longer matches as a whole may still be found by its link.
					int lastPlayedIndex = servicePlaylist.getCurrentIndex();
					if ( lastPlayedIndex == -1
							|| !AudioItem.isSame( servicePlaylist.getItem( lastPlayedIndex ), audioService.getCurrentItem() ) ) {
						// Find the index of the playing track in the new playlist.
						AudioItem lastAudioItem = audioService.getCurrentItem();
						if ( lastAudioItem != null ) {
							lastPlayedIndex = newPlaylist.indexOf( lastAudioItem );
							if ( lastPlayedIndex == -1 ) {
								// Didn't find it by AudioItem, try just the link.
								lastPlayedIndex = newPlaylist.indexOf( lastAudioItem.getUri() );
							}
						} else {
							lastPlayedIndex = -1;
						}
					}
					// Only a valid index is applied; otherwise the new playlist keeps the current
					// index it already had.
					if ( newPlaylist.isValidIndex( lastPlayedIndex ) ) {
						newPlaylist.setCurrentIndex( lastPlayedIndex );
					}
				}
        		// The player state is copied whenever the service already has a playlist,
        		// including when the identical playlist is being reattached.
        		newPlaylist.setPlayerState( audioService.getState() );	
    		}
    		
    		// Reached whenever the service is bound and newPlaylist is non-null, unless the early
    		// return above fired; a service with no playlist simply receives this one.
    		audioService.setPlaylist( newPlaylist );
    		audioService.refresh();
        }
    }

	
    /**
     * Any mode other than SHUFFLE shows the off icon; a layout without the indicator view is
     * ignored.
     */
    void updateShuffleIcon( PlaylistMode playlistMode )
    {
    	ImageView shuffleButton = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffleButton != null ) {
    		switch( playlistMode ) {
    		case SEQUENTIAL:
    			shuffleButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_indicator_shuffle_off) );
    			break;
    		case SHUFFLE:
    			shuffleButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_indicator_shuffle_on) );
    			break;
    		default:
    			shuffleButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_indicator_shuffle_off) );
    			break;
    		}
    	}	
    }
    
	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, refreshes the
	 * indicator, persists the mode name under PLAYLIST_MODE for getPlaylistMode, and toasts only
	 * when a message is given; menu callers pass null to stay silent.
	 */
	private void setPlaylistMode( PlaylistMode playlistMode, String toastString )
	{
		if ( playlist != null ) {
			playlist.setPlaylistMode( playlistMode );
			if ( playlistMode == PlaylistMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if ( audioService != null ) {
			servicePlaylist = audioService.getPlaylist();
		}
		if ( servicePlaylist != null ) {
			servicePlaylist.setPlaylistMode( playlistMode );
			// The service playlist keeps its existing shuffle order when hasSameOrder says it
			// matches the screen's playlist, which was already reshuffled above; otherwise it gets
			// a fresh shuffle of its own.
			if ( playlistMode == PlaylistMode.SHUFFLE ) {
				// Generate a new shuffle list if this playlist isn't from the same source
				// else, use the old shuffle list.
				boolean needNewShuffle = true;
				if ( playlist != null ) {
					if ( servicePlaylist.hasSameOrder( playlist ) ) {
						needNewShuffle = false;
					}
				}
				if ( needNewShuffle ) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon( playlistMode );
		
		// This named file is shared with setRepeatMode and both getters, and is separate from the
		// activity-private file that holds the scroll position.
		SharedPreferences prefs = getSharedPreferences( "com.selrofen.app.AudioActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", playlistMode.name() );
				editor.commit();
			}
		}
		
		if ( toastString != null && toastString.length() > 0 ) {
			showToast( toastString );
		}
	}
	
	/**
	 * Maps OFF, ONE_TRACK and ALL_TRACKS to their icons; any other value shows the off icon, and a
	 * missing indicator view is ignored.
	 */
	void updateRepeatIcon( RepeatMode repeatMode )
    {
		ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatButton != null ) {
    		switch( repeatMode ) {
    		case OFF:
				repeatButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_indicator_repeat_off) );
    			break;
    		case ONE_TRACK:
				repeatButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_indicator_repeat_one) );
    			break;
    		case ALL_TRACKS:
				repeatButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_indicator_repeat_all) );
    			break;
    		default:
				repeatButton.setImageDrawable( getResources().getDrawable(R.drawable.ic_indicator_repeat_off) );
    			break;
    		}
    	}	
    }
	
	/**
	 * Unlike setPlaylistMode, the mode is set on the service itself rather than on its playlist,
	 * and it is persisted under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode( RepeatMode repeatMode, String toastString )
	{
		// Change the repeat mode in both the audio service and the playlist
		if ( audioService != null ) {
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null ) {
			playlist.setRepeatMode( repeatMode );
		}
		
		updateRepeatIcon( repeatMode );

		SharedPreferences prefs = getSharedPreferences( "com.selrofen.app.AudioActivity", MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		
		if ( toastString != null && toastString.length() > 0 ) {
			showToast( toastString );
		}
	}

	/**
	 * Reuses one Toast created on first use, so a new message replaces the text of the previous
	 * one instead of creating another toast. Null or empty strings show nothing.
	 */
	private void showToast( String toastString )
	{
		if ( toastString != null && toastString.length() > 0 ) {
			if ( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null ) {
				toast.setText( toastString );
				toast.show();
			}
		}
	}

	/**
	 * Shows pause and hides play only when controlsEnabled is true and the service holds this
	 * screen's playlist; in every other case play is shown and pause hidden. Callers pass the
	 * service's isPlaying result or a fixed value taken from a state broadcast.
	 */
	private void updatePlayPauseButtons(boolean controlsEnabled )
	{
		boolean playingPlaylist = false;
		if ( controlsEnabled && isPlaylistPlaying() ) {
			playingPlaylist = true;
		}

		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			if ( playingPlaylist ) {
				playButton.setVisibility( View.GONE );
			} else {
				playButton.setVisibility( View.VISIBLE );
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			if ( playingPlaylist ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}
	
	/**
	 * Checks whether the cache holds a file for the given link.
	 */
	boolean isCached( String link )
	{
		// True only when the cache service is bound, the link is non-empty, and a file exists on
		// disk at the path the cache service gives for that link.
		return audioCacheService != null && link != null && link.length() > 0
				&& new File( audioCacheService.getPath( link ) ).exists();
	}
	
	/**
	 * Marks itemIndex as current, hands the whole playlist to the service with auto-resume off,
	 * and starts the service's play action with TRACK_INDEX. The item is read through the list
	 * adapter, so an adapter must already be set; a null item or an unbound service leaves only
	 * the moved current index.
	 */
	void playTrack( int itemIndex )
	{
		if ( playlist != null ) {
			playlist.setCurrentIndex( itemIndex );
		}
		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(itemIndex);
		if ( selectedItem != null ) {
    		if ( audioService != null ) {

				// Hand the playlist to the audio service
				audioService.setPlaylist( playlist );
				audioService.refresh();
				audioService.setAutoResume( false );

				// Start the audio service playing that index
				Intent intent = new Intent( audioService.getPlayAction(),
						                    null, Audio74198.this, audioService.getClass() );
        		intent.putExtra( "com.selrofen.app.extra.TRACK_INDEX", itemIndex );
        		startService( intent );
        		
        		// Clearing the cached title view makes the next updateSeekBar pull the now-playing
        		// text from the service.
        		trackTitleView = null;
        		// Binds with the same play intent when no connection is up yet; once bound, the
        		// seek bar is refreshed at once instead.
        		if ( !serviceBound ) {
        			bindRequested = true;
        			bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
        		} else {
				    updateSeekBar();
        		}
    		}
    	}
	}
	
	private void setTotalTimeText( String formattedTime )
	{
    	if ( totalTimeView == null ) {
        	totalTimeView = (TextView) findViewById( R.id.time_total );
    	}
    	if ( totalTimeView != null ) {
			totalTimeView.setText( formattedTime );
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other type throws
	 * IllegalArgumentException, and every caller in this class passes one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			name = getString( R.string.alarm_sound );
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString( R.string.notification_sound );
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString( R.string.ringtone );
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	void setCurrentTimeText( String formattedTime )
	{
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( formattedTime );		
		}
	}
		
    /**
     * Stores the text in statusText even when the view is missing, because the receivers compare
     * statusText with the no_track string and onSaveInstanceState keeps it across recreation.
     */
    final void setTrackTitle( String trackTitle )
	{
    	statusText = trackTitle;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( trackTitle );		
		}
	}
	
	/**
	 * Creates and starts the service to expand the playlist.
	 */
	final void expandPlaylist() 
	{
		Intent intent = new Intent( "com.selrofen.app.Audio74198.PlaylistManager.action.EXPAND", null, 
				                getApplicationContext(), Audio74198_PlaylistManager.class );
		
		// Builds the playlist from the fixed asset path and the currently persisted shuffle and
		// repeat modes, so an expansion never resets the user's modes.
		Playlist thePlaylist = new PlaylistExpander( this )
				.setPath( "Audio74198/playlist_478521_503402_74198" )
				.setExpandMode( ExpandMode.AUTOMATIC )
				.setPlaylistMode( getPlaylistMode() )
				.setRepeatMode( getRepeatMode() )
				.setOwnerClass( this.getClass().getName() )
				.build();
		
		if ( thePlaylist != null ) {
			// Save this playlist directly into the Audio74198_PlaylistManager, so it is immediately available for use.
			Audio74198_PlaylistManager.setCurrentPlaylist( thePlaylist );
			
			// The same four track arrays that onCreate uses to build a non-expandable playlist
			// directly are passed here by resource id.
			intent.putExtra( "com.selrofen.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74198_track_files);
			intent.putExtra( "com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74198_track_titles);
			intent.putExtra( "com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74198_track_descriptions);
			intent.putExtra( "com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74198_track_types);

			// Tell the PlaylistManager to save the expanded playlist.
			String filename = "Audio74198_playlist.json";
			intent.putExtra( "com.selrofen.app.PlaylistManager.extra.FILENAME", filename );
			// With SAVE_AFTER_EXPANDING set, the expanded result is saved under the same file
			// name; the PLAYLIST_EXPANDED handler makes no save request of its own.
			intent.putExtra( "com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService( intent );
			// The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR
			// whose status is ERROR_EXPANDING; onStop also hides it.
			showRefreshProgress();
		} else {
			// When no playlist could be built, the list is refreshed with whatever playlist the
			// screen already holds.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter( getListView() );
		}
	}
	

	/**
	 * Reads the persisted name, defaulting to OFF when nothing is stored; a stored ALL_TRACKS
	 * returns ALL_TRACKS. A stored name must match a constant, since RepeatMode.valueOf throws
	 * otherwise. The playlist and service fallbacks below run only when the preferences object
	 * itself is null.
	 */
	final RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences( "com.selrofen.app.AudioActivity", MODE_PRIVATE );
		if ( prefs != null ) {
			String repeatText = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name() );
			repeatMode = RepeatMode.valueOf( repeatText );
		}
		if ( repeatMode == null ) {
			if ( playlist != null ) {
				repeatMode = playlist.getRepeatMode();
			} else if ( audioService != null ) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	/**
	 * Same scheme as getRepeatMode with SEQUENTIAL as the default; setPlaylistMode is the only
	 * writer of PLAYLIST_MODE here.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		SharedPreferences prefs = getSharedPreferences( "com.selrofen.app.AudioActivity", MODE_PRIVATE );
		if ( prefs != null ) {
			String playlistModeText = prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name() );
			playlistMode = PlaylistMode.valueOf( playlistModeText );
		}
		if ( playlistMode == null ) {
			if ( playlist != null ) {
				playlistMode = playlist.getPlaylistMode();
			} else if ( audioService != null ) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	

	/**
	 * Saves the position of the playlist list view.
	 */
	private void savePlaybackPosition()
	{
		// Records the first visible row and the pixel offset of its top edge, which stays 0 when
		// the list has no children yet; updateListAdapter feeds both to setSelectionFromTop. The
		// player state name and current index are saved alongside when a playlist exists.
		int listIndex = getListView().getFirstVisiblePosition();
		int listTop = 0;
		View topView = getListView().getChildAt(0);
		
		if (topView != null)
			listTop = topView.getTop();
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if ( playlist != null ) {
					editor.putString( "playerState", playlist.getPlayerState().name() );
					editor.putInt( "currentTrack", playlist.getCurrentIndex() );
				}	
				editor.commit();
			}
		}
	}
	
	
	final boolean isPlaylistPlaying()
	{
		// True when the bound service holds this screen's playlist by isSamePlaylist, whether it
		// is playing, paused or stopped; it gates the receivers, the seek bar and the prev and
		// next buttons.
		return (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
	}
	
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		// A missing TelephonyManager counts as telephony present; only a phone type of NONE
		// returns false, which hides the ringtone menu entry and blocks setting a ringtone.
		return ( tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
	}
	
	/**
	 * Picks the message in order: the service's now-playing text plus link when the service is
	 * prepared, else the current playlist item formatted by getNowPlayingText, else the app name
	 * in the listening_to format. A now-playing text equal to no_track is skipped, leaving at most
	 * the link.
	 */
	private Intent createShareIntent() {
		
		String message = "";
		
		if ( audioService != null && audioService.isPrepared() ) {
			String trackName = audioService.getNowPlayingText();
			if ( trackName != null && trackName.length() > 0 && !trackName.equals( getString(R.string.no_track) ) ) {
				message = getString(R.string.listening_to, trackName);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if ( audioItem != null && audioItem.hasLink() ) {
				if ( message.length() > 0 ) {
					message = message + " ";
				}
				message = message + audioItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			AudioItem currentAudioItem = playlist.getCurrentItem();
			message = getNowPlayingText( currentAudioItem );
		}
		
		// Fall back to the default text when nothing is playing.
		if ( message.length() == 0 ) {
			message = getString(R.string.listening_to, ShareHelper.getAppName( this, themeStyle ) );
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, message);
		return shareIntent;
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent resultData )
	{
		super.onActivityResult(requestCode, resultCode, resultData);
	}
	
	@Override
	public void onBackPressed() {
		// LifecycleHelper runs before the default back handling finishes the activity.
		LifecycleHelper.onBackPressed( this );
		super.onBackPressed();
	}
	
	@Override
	public void onClick( View view ) {
		// A null view is ignored; each known button id selects one action, and any other id does
		// nothing.
		if ( view != null ) {
			int viewId = view.getId();
	        if ( viewId == R.id.play ) {
				if ( audioService != null ) {
					// Play hands the playlist to the service and starts from the playlist's
					// current index, or 0 with no playlist; unlike playTrack it neither turns
					// auto-resume off nor binds the service.
					audioService.setPlaylist( playlist );
					audioService.refresh();
					Intent intent = new Intent( audioService.getPlayAction(),
							                    null, Audio74198.this, audioService.getClass() );
					int itemIndex = 0;
					if ( playlist != null ) {
						itemIndex = playlist.getCurrentIndex();
					}
					intent.putExtra( "com.selrofen.app.extra.TRACK_INDEX", itemIndex );
	        		intent.putExtra( "com.selrofen.app.extra.PLAYER_TYPE", 0 );
					startService( intent );
				}
	        } else if ( viewId == R.id.pause ) {
	    		if (audioService != null) {
	    			// Pause and stop go straight to the service whether or not it holds this
	    			// screen's playlist.
	    			startService( new Intent(audioService.getPauseAction(), null, Audio74198.this, audioService.getClass() ) );
				}
	        } else if ( viewId == R.id.stop ) {
				if ( audioService != null ) {
	    			startService( new Intent(audioService.getStopAction(), null, Audio74198.this, audioService.getClass() ) );
				}
	        } else if ( viewId == R.id.prev ) {
	        	// When the service holds another playlist or none, prev and next only move the
	        	// screen's cursor and redraw the rows for the new current index; nothing starts
	        	// playing.
	        	if ( isPlaylistPlaying() ) {
	        		// Goto the previous song
	        		startService( new Intent(audioService.getPrevAction(), null, Audio74198.this, audioService.getClass() ) );
	        		
	        	} else if ( playlist != null ) {
	        		// just update the list view to reflect the previous song.
	    			playlist.moveToPrevious();
	    			 
	    			BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
	    			if ( baseAdapter != null ) {
	    				baseAdapter.notifyDataSetChanged();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	        } else if ( viewId == R.id.next ) {
	        	if ( isPlaylistPlaying() ) {
	        		// Goto the next song
	        		startService( new Intent(audioService.getNextAction(), null, Audio74198.this, audioService.getClass() ) );
	        	} else if ( playlist != null ) {
	        		// just update the list view to reflect the next song.
	    			playlist.moveToNext( AdvanceMode.MANUAL );
	    			 
	    			BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
	    			if ( baseAdapter != null ) {
	    				baseAdapter.notifyDataSetChanged();
	    			}
	    		} else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	        } else if ( viewId == R.id.indicator_shuffle_box ) {
	        	// Any mode other than SEQUENTIAL counts as on, so the toggle always returns to
	        	// SEQUENTIAL from it.
	        	if ( getPlaylistMode() == PlaylistMode.SEQUENTIAL ) {
	        		setPlaylistMode( PlaylistMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
	        	} else {
	        		setPlaylistMode( PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
	        	}	
	        } else if ( viewId == R.id.indicator_repeat_box ) {
	        	// Cycle OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
	        	RepeatMode repeatMode = getRepeatMode();
	        	switch( repeatMode ) {
	        	case OFF:
		        	setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
	        		break;
	        	case ONE_TRACK:
	        		setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
	        		break;
	        	case ALL_TRACKS:
	        		setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ) );
	        		break;
	        	default:
	        		break;
	        	}
	        }
		}
	}
	
	@Override
	public boolean onContextItemSelected( android.view.MenuItem menuItem )
	{
		// The item id carries the list row and the group id the action, both set in
		// onCreateContextMenu; listOffset turns the row into a playlist index, so row 3 with
		// offset 0 gives index 3. Handled groups return true, while unknown groups and an id of -1
		// go to the superclass.
		int item = menuItem.getItemId();
		int selectedItemIndex = item + listOffset;
		if ( item != -1 ) {
			int menuGroupId = menuItem.getGroupId();
			switch( menuGroupId ) {
			case 1:		// ringtone
				if ( ringtoneEnabled ) {
		    	    setAsRingtone( selectedItemIndex, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			case 2:		// notification sound
				if ( notificationEnabled ) {
					setAsRingtone( selectedItemIndex, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			case 3:		// alarm sound
				if ( alarmEnabled ) {
					setAsRingtone( selectedItemIndex, RingtoneManager.TYPE_ALARM );
				}
				break;
			case 4:		// share
				if ( shareEnabled ) {
					Intent shareIntent = null;
					if ( playlist != null ) {
						AudioItem selectedAudioItem = playlist.getItem( selectedItemIndex );
						if (selectedAudioItem != null) {
							String message = getNowPlayingText( selectedAudioItem );
							if ( message.length() == 0 ) {
								message = getString(R.string.listening_to, ShareHelper.getAppName( this, themeStyle ) );
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:		// track info
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( selectedItemIndex );
					if ( audioItem != null ) {
						audioItem.getSource().isLiveStream();
						trackInfoItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the loader
						// for the trackInfoItem stored here.
						showDialog( 3 );
					}
				}
				break;
			case 11:	// download now
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( selectedItemIndex );
					// Non-downloadable items and live streams are refused. With the cache service
					// bound the request goes to it directly, otherwise a DOWNLOAD intent starts
					// the service; the bound call passes true as its last argument where the
					// intent sets AUTOPLAY true.
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.requestDownload( audioItem.getUri(), false, true );
						} else {
							Intent intent = new Intent( "com.selrofen.app.AudioCache.action.DOWNLOAD", null, 
									                    getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.selrofen.app.extra.FROM_URI", audioItem.getUri() );
							intent.putExtra( "com.selrofen.app.extra.AUTOPLAY", true );
							startService( intent );
						}
					}
				}
				break;
			case 12:	// download later
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( selectedItemIndex );
					if ( audioItem != null && audioItem.isDownloadable() && !audioItem.getSource().isLiveStream() ) {
						if ( audioCacheService != null ) {
							// Same as download now, with false as the last argument and AUTOPLAY
							// false.
							audioCacheService.requestDownload( audioItem.getUri(), false, false );
						} else {
							Intent intent = new Intent( "com.selrofen.app.AudioCache.action.DOWNLOAD", null, 
									                    getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.selrofen.app.extra.FROM_URI", audioItem.getUri() );
							intent.putExtra( "com.selrofen.app.extra.AUTOPLAY", false );
							startService( intent );
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; this group has no intent fallback.
				if ( playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem( selectedItemIndex );
					if (audioItem != null) {
						audioCacheService.cancelDownload( audioItem.getUri() );
					}
				}
				break;
			case 14:
				// Groups 14 and 15 both play the chosen track through playTrack.
				playTrack( selectedItemIndex );
				break;
			case 15:
				playTrack( selectedItemIndex );
				break;
			case 16:	// pause, if it's from this playlist
				// Pause and stop apply only when the chosen row is the current track of the
				// playlist the service holds, so the entry on any other row does nothing.
				if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist( audioService.getPlaylist() )
						&& playlist.isCurrentIndex( selectedItemIndex ) ) {
					audioService.refresh();
					audioService.setAutoResume( false );
					startService( new Intent(audioService.getPauseAction(), null, Audio74198.this, audioService.getClass() ) );
				}
				break;
			case 17:	// stop, if it's from this playlist
				if ( audioService != null && playlist != null
						&& playlist.isSamePlaylist( audioService.getPlaylist() )
						&& playlist.isCurrentIndex( selectedItemIndex ) ) {
					audioService.refresh();
					audioService.setAutoResume( false );
					startService( new Intent(audioService.getStopAction(), null, Audio74198.this, audioService.getClass() ) );
				}
				break;
			case 18:	// reset the saved position
				// Resets progress to 0: for the row now current in the service it also seeks the
				// player to 0, while for other rows only the cache's stored progress is cleared,
				// which needs the cache service bound. The list is redrawn only when something
				// changed.
				if ( audioService != null && playlist != null ) {
					boolean dirty;
					if ( playlist.isSamePlaylist( audioService.getPlaylist() ) &&
							playlist.isCurrentIndex( selectedItemIndex ) ) {
						audioService.refresh();
						audioService.setAutoResume( false );
						audioService.seekTo( 0 );
						if ( audioCacheService != null ) {
							audioCacheService.setProgress( playlist.getUri( selectedItemIndex ), 0 );
						}
						dirty = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setProgress( playlist.getUri( selectedItemIndex ), 0 );
						dirty = true;
					} else {
						dirty = false;
					}
					if ( dirty ) {
						BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
						if ( baseAdapter != null ) {
							baseAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// delete from cache
				// Deletion goes to the bound cache service, or else a DELETE intent starts it.
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem( selectedItemIndex );
					if ( audioItem != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteCache( audioItem.getUri() );
						} else {
							Intent intent = new Intent( "com.selrofen.app.AudioCache.action.DELETE", null, 
									                    getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.selrofen.app.extra.FROM_URI", audioItem.getUri() );
							startService( intent );
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
			}
			return true;
		} else {
			return super.onContextItemSelected(menuItem);
		}
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Inflates the control bar into its stub, wires every control to onClick, applies theme
		// and background, restores saved state, and then chooses how to obtain the playlist before
		// setting up volume keys and helpers.
		super.onCreate(savedInstanceState);
		
		setContentView( R.layout.audio_list );
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
		if (stub != null) {
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID keeps the id the inflated layout already has instead of replacing it.
			stub.setInflatedId( ViewStub.NO_ID );
			View stubbedView = stub.inflate();
			if (stubbedView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView statusTextView = (TextView) stubbedView.findViewById( R.id.track_title);
				if (statusTextView != null) {
					try {
						// Color.parseColor throws IllegalArgumentException on a malformed string;
						// the empty catch leaves the title's default color in that case.
						statusTextView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) { }
				}
			}
		}
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton iButton;
		iButton = (ImageButton) findViewById( R.id.prev );
		if ( iButton != null ) {
			iButton.setOnClickListener(this);
		}
		iButton = (ImageButton) findViewById( R.id.next );
		if ( iButton != null ) {
			iButton.setOnClickListener(this);
		}
		View iView;
		iView = findViewById( R.id.indicator_shuffle_box );
		if ( iView != null ) {
			iView.setOnClickListener(this);
		}
		iView = findViewById( R.id.indicator_repeat_box );
		if ( iView != null ) {
			iView.setOnClickListener(this);
		}
		
		// -1 means no theme has been read yet. The default comes from ShareHelper and is used
		// for the action bar style and the share text.
		if ( themeStyle == -1 ) {
			themeStyle = ShareHelper.getThemeStyle( this );
		}
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			ShareHelper.setupActionBar( actionBar, false, actionBarHelper.shouldUseHomeAsUp( this, "classic" ) );
			ShareHelper.applyTheme( this, actionBar, themeStyle );
		}
		
		ListView listView = getListView();
    	registerForContextMenu( listView );

		backgroundImage = (ImageView) findViewById( R.id.background_image );
		if ( backgroundImage != null ) {
			ImageLoader.load( backgroundImage, getResources(), R.drawable.audio74198_background_image );
		}
		
		iView = findViewById( R.id.background_frosting );
		if ( iView != null ) {
	    	// ARGB value with alpha 0x7f, about half opaque, over a dark gray, laid over the
	    	// background image.
	    	int frostingColor = 0x7f333333;
	    	iView.setBackgroundColor( frostingColor );
		}
    	
		// Set up the state of the activity
		boolean showingInfo;
		
    	// Restores the keys written by onSaveInstanceState. A non-null GettingTrackInfo item means
    	// a track info fetch was in progress, which counts as showing info when choosing the
    	// playlist age limit below.
    	if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingInfo = showingTrackInfo;
    		trackInfoItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
    		if ( trackInfoItem != null ) {
    			showingInfo = true;
    		}
    		trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
    		trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
    		trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
    		trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
    		trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
    		trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
    		refreshProgressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
    		needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
    		playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
    	} else {
    		// A new activity
			showingInfo = false;
    	}
    	
    	// A fresh instance never inherits a pending auto play.
    	autoPlayPending = false;
    	
    	// While the manager is busy, this instance starts no load of its own and relies on the
    	// receivers registered in onStart for the result; the spinner is shown only for an
    	// expansion.
    	boolean isLoadingOrExpanding = Audio74198_PlaylistManager.isLoadingOrExpanding( this );
    	if (!isLoadingOrExpanding) {
			// An expandable playlist comes from the manager, so the refresh action is offered;
			// otherwise the playlist is built straight from the track arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio74198_track_types,
					R.array.Audio74198_track_files
			);
			if ( playlistExpandable ) {
				needRefreshAction = true;
				// Tell the PlaylistManager service to load it.
				long maxAgeMilliSecs;
				if ( showingTrackInfo || showingInfo ) {
					// Use the saved playlist whatever its age while track info is shown.
					maxAgeMilliSecs = 0;
				} else {
					// Reload the playlist if the saved one is older than 24 hours.
					maxAgeMilliSecs = 24 * 60 * 60 * 1000;
				}
				// maxAgeMilliSecs is 0 while track info is up, otherwise 24 × 60 × 60 × 1000 =
				// 86,400,000 ms.
				loadPlaylist( maxAgeMilliSecs );
			} else {
        		playlist = new PlaylistExpander( this )
        				.setPath( "Audio74198/playlist_478521_503402_74198" )
        				.setTracks( this, R.array.Audio74198_track_files, R.array.Audio74198_track_titles, R.array.Audio74198_track_descriptions, R.array.Audio74198_track_types )
        				.setExpandMode( ExpandMode.AUTOMATIC )
        				.setPlaylistMode( getPlaylistMode() )
        				.setRepeatMode( getRepeatMode() )
        				.setOwnerClass( this.getClass().getName() )
        				.build();
        		
        		updateListAdapter( listView );
        	}
        } else {
        	// Only a fresh start recomputes expandability here; after recreation the saved
        	// PlaylistIsExpandable and NeedRefreshAction values stand.
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(
    				this,
    				R.array.Audio74198_track_types,
    				R.array.Audio74198_track_files
        		);
        		needRefreshAction = playlistExpandable;
        	}
        	// The playlist manager is busy right now - show progress while it expands
        	if ( Audio74198_PlaylistManager.isExpanding( this ) ) {
        		showRefreshProgress();
        	}
        }
    	
		// Let the volume keys control music
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LifecycleHelper.onCreate( this, (LinearLayout)findViewById( R.id.contentLayout ) );

		ActionBarHelper2.setup( this );
		

		// Records the rotation at creation; -1 remains when no display is returned.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}
	
	@Override
     public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
     {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// menuInfo is cast to AdapterContextMenuInfo, which holds for rows of the list registered
		// in onCreate. Each entry uses the row as item id and a group number as the action code
		// onContextItemSelected switches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
		// An invalid index yields an empty menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		int selectedItemIndex = info.position + listOffset;
		if ( playlist != null && playlist.isValidIndex( selectedItemIndex ) ) {
			AudioItem selectedItem = playlist.getItem( selectedItemIndex );
			if ( selectedItem != null ) {
				menu.setHeaderTitle( selectedItem.getTitle() );
				menu.add( 6, 
					  	  info.position, ContextMenu.NONE,
						  R.string.audio_context_menu_track_info );
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ( ringtoneEnabled ) {
				// The ringtone entry also requires telephony, matching the check in setAsRingtone.
				if ( hasTelephony() ) {
					menu.add( 1, 
						  	  info.position, ContextMenu.NONE,
						  	  R.string.audio_context_menu_ringtone );
				}
			}
			if ( notificationEnabled ) {
				menu.add( 2, 
					  	  info.position, ContextMenu.NONE,
					  	  R.string.audio_context_menu_notification_sound );
			}
			if ( alarmEnabled ) {
				menu.add( 3, 
					  	  info.position, ContextMenu.NONE,
					  	  R.string.audio_context_menu_alarm_sound );
			}
			if ( shareEnabled ) {
				menu.add( 4, 
					  	  info.position, ContextMenu.NONE,
					  	  R.string.audio_context_menu_share );
			}
		}
     }
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs: this runs once per id, and onPrepareDialog on every showing. 0 is the
		// about dialog, 2 the track info view and 3 the indeterminate progress shown while info
		// loads; other ids go to the superclass.
		switch ( id ) {
		case 0: {	// about
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		}
		case 2: {	// track info
			LayoutInflater factory = LayoutInflater.from(this);
	        // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
	        // onSaveInstanceState reads its scroll offset.
	        trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder( this )
			    .setTitle(R.string.track_info_dialog_title)
			    .setView( trackInfoView )
			    .setPositiveButton(android.R.string.ok, 
			        new LoadDialogOkListener2(this) )
			    .setOnCancelListener(new LoadDialogCancelListener2(this))
			    .create();
			break;
		}
		case 3: {	// getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new LoadTaskCancelListener2(this));
			break;
		}
		default: {
			dialog = super.onCreateDialog(id);
			break;
		}
		}
        return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the app's menu
		MenuInflater menuInflater = getSupportMenuInflater();
    	menuInflater.inflate( R.menu.audio_list_options_menu, menu );

		// The share intent is built once here from the playback state at menu creation; the
		// refresh item is kept only when needRefreshAction is set.
		if ( shareVisible ) {
	    	// Wire up the contract with the ShareActionProvider
			MenuItem shareItem = menu.findItem(R.id.share);
			if ( shareItem != null ) {
				ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
				if ( provider != null ) {
					provider.setShareHistoryFileName( "share_history.xml" );
					provider.setShareIntent( createShareIntent() );
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Inflate the common menu
		menuInflater.inflate( R.menu.default_options_menu, menu );

		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem( R.id.refresh );
			if (refreshProgressPending) {
				// refreshMenuItem is now set, so showRefreshProgress attaches the spinner and
				// clears the pending flag.
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

    	return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	protected void onDestroy() 
	{
		LifecycleHelper.onDestroy( this );

		super.onDestroy();
		
		// Cancels a track info load still running and drops the service and image references; the
		// background drawables are detached so the view no longer holds them.
		if ( trackInfoLoader != null ) {
			trackInfoLoader.cancel( true );
			trackInfoLoader = null;
		}
		trackInfoItem = null;
		audioService = null;
		if ( backgroundImage != null ) {
			backgroundImage.setImageDrawable( null );
			backgroundImage.setBackgroundDrawable( null );
			backgroundImage = null;
		}
	}
		
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id) 
	{
		int selectedItemIndex = position + listOffset;
		// Negative indexes are ignored; with listOffset 0 a tap on row 5 plays track 5.
		if (selectedItemIndex >= 0) {
			playTrack( selectedItemIndex );
		}
		super.onListItemClick(listView, view, position, id);
	}

	
	@Override
	public boolean onOptionsItemSelected( MenuItem menuItem )
	{
		boolean handled;
		// Cases that leave handled false, including both shuffle items, still pass through
		// ShareHelper.handleOptionsItem and then the superclass. Repeat items need a playlist;
		// without one they fall through the same way.
		switch ( menuItem.getItemId() ) {
		case R.id.stop:
			if ( audioService != null ) {
    			startService( new Intent(audioService.getStopAction(), null, Audio74198.this, audioService.getClass() ) );
			}	
    		handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expansion so updateListAdapter can restore it
			// when the expanded playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode( PlaylistMode.SHUFFLE, null );
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode( PlaylistMode.SEQUENTIAL, null );
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if ( playlist != null ) {
				setRepeatMode( RepeatMode.OFF, null );
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode( RepeatMode.ONE_TRACK, null );
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
		  	if ( playlist != null ) {
				setRepeatMode( RepeatMode.ALL_TRACKS, null );
				handled = true;
		  	} else {
		  		handled = false;
		  	}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		
		return handled || ShareHelper.handleOptionsItem( this, menuItem ) || super.onOptionsItemSelected( menuItem );
	}
	
	@Override
	protected void onPause() 
	{
		LifecycleHelper.onPause( Audio74198.this );

		super.onPause();
		
		// Save the playback position, so that on restart
		// (assuming the same playlist is being shown),
		// we can restore the position of the scroller.
		savePlaybackPosition();
		// retainingConfig is reset on every pause; onRetainNonConfigurationInstance sets it during
		// a configuration change.
		retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog )
	{
		// Dialog 2 is filled from the trackInfo strings each time it shows, and each optional
		// field's heading, divider and text appear together when the string is non-empty and
		// disappear together otherwise. Dialog 3 starts the loader that fetches those strings.
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == 2) {
			if ( showingTrackInfo ) {
				if ( trackInfoView != null ) {
	      			TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
	        		if ( titleTextView != null ) {
	        			// An empty title shows the track_has_no_title text rather than hiding the
	        			// row.
	        			if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
	        				titleTextView.setText( trackInfoTitle );
	        			} else {
	        				titleTextView.setText( getString( R.string.track_has_no_title ) );
	        			}
	        		}
	        		View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
	        		View artistLine = trackInfoView.findViewById( R.id.artist_line );
	      			TextView artistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );
	        		if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
	        			if ( artistHeading != null ) {
	        				artistHeading.setVisibility( View.VISIBLE );
	        			}
	        			if ( artistLine != null ) {
	        				artistLine.setVisibility( View.VISIBLE );
	        			}
	        			if ( artistTextView != null ) {
	        				artistTextView.setText( trackInfoArtist );
	        				artistTextView.setVisibility( View.VISIBLE );
	        			}
	        		} else {
	        			if ( artistHeading != null ) {
	        				artistHeading.setVisibility( View.GONE );
	        			}
	        			if ( artistLine != null ) {
	        				artistLine.setVisibility( View.GONE );
	        			}
	        			if ( artistTextView != null ) {
	        				artistTextView.setVisibility( View.GONE );
	        			}
	        		}
	        		View albumHeading = trackInfoView.findViewById( R.id.album_heading );
	        		View albumLine = trackInfoView.findViewById( R.id.album_line );
	      			TextView albumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );
	        		if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
	        			if ( albumHeading != null ) {
	        				albumHeading.setVisibility( View.VISIBLE );
	        			}
	        			if ( albumLine != null ) {
	        				albumLine.setVisibility( View.VISIBLE );
	        			}
	        			if ( albumTextView != null ) {
	        				albumTextView.setText( trackInfoAlbum );
	        				albumTextView.setVisibility( View.VISIBLE );
	        			}
	        		} else {
	        			if ( albumHeading != null ) {
	        				albumHeading.setVisibility( View.GONE );
	        			}
	        			if ( albumLine != null ) {
	        				albumLine.setVisibility( View.GONE );
	        			}
	        			if ( albumTextView != null ) {
	        				albumTextView.setVisibility( View.GONE );
	        			}
	        		}
	        		View yearHeading = trackInfoView.findViewById( R.id.year_heading );
	        		View yearLine = trackInfoView.findViewById( R.id.year_line );
	      			TextView yearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );
	        		if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
	        			if ( yearHeading != null ) {
	        				yearHeading.setVisibility( View.VISIBLE );
	        			}
	        			if ( yearLine != null ) {
	        				yearLine.setVisibility( View.VISIBLE );
	        			}
	        			if ( yearTextView != null ) {
	        				yearTextView.setText( trackInfoYear );
	        				yearTextView.setVisibility( View.VISIBLE );
	        			}
	        		} else {
	        			if ( yearHeading != null ) {
	        				yearHeading.setVisibility( View.GONE );
	        			}
	        			if ( yearLine != null ) {
	        				yearLine.setVisibility( View.GONE );
	        			}
	        			if ( yearTextView != null ) {
	        				yearTextView.setVisibility( View.GONE );
	        			}
	        		}
	        		View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
	        		View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
	      			TextView shoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
	        		if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
	        			if ( shoutcastHeading != null ) {
	        				shoutcastHeading.setVisibility( View.VISIBLE );
	        			}
	        			if ( shoutcastLine != null ) {
	        				shoutcastLine.setVisibility( View.VISIBLE );
	        			}
	        			if ( shoutcastTextView != null ) {
	        				shoutcastTextView.setText( trackInfoShoutcast );
	        				shoutcastTextView.setVisibility( View.VISIBLE );
	        			}
	        		} else {
	        			if ( shoutcastHeading != null ) {
	        				shoutcastHeading.setVisibility( View.GONE );
	        			}
	        			if ( shoutcastLine != null ) {
	        				shoutcastLine.setVisibility( View.GONE );
	        			}
	        			if ( shoutcastTextView != null ) {
	        				shoutcastTextView.setVisibility( View.GONE );
	        			}
	        		}
	        		View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
	        		View descriptionLine = trackInfoView.findViewById( R.id.description_line );
	      			TextView description = (TextView) trackInfoView.findViewById( R.id.description_text );
	        		if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
	        			if ( descriptionHeading != null ) {
	        				descriptionHeading.setVisibility( View.VISIBLE );
	        			}
	        			if ( descriptionLine != null ) {
	        				descriptionLine.setVisibility( View.VISIBLE );
	        			}
	        			if ( description != null ) {
	        				description.setText( trackInfoDescription );
	        				description.setVisibility( View.VISIBLE );
	        				final ScrollView scrollView = (ScrollView)trackInfoView.findViewById( R.id.scrollview );
	        				if ( scrollView != null ) {
	        					// Restore the saved scroll position once laid out
	        					scrollView.post( new ScrollToPositionRunnable22(this, scrollView) );
	        				}
	        			}
	        		} else {
	        			if ( descriptionHeading != null ) {
	        				descriptionHeading.setVisibility( View.GONE );
	        			}
	        			if ( descriptionLine != null ) {
	        				descriptionLine.setVisibility( View.GONE );
	        			}
	        			if ( description != null ) {
	        				description.setVisibility( View.GONE );
	        			}
	        		}
				}
			} 
		} else if ( dialogId == 3 ) {
			// Picks a loader by source: a live stream gets RemoteInfoTask on its URI, an asset
			// gets MetadataLoadTask on an asset file descriptor, and anything else gets
			// FileInfoTask on its URI. The handler objects receive the results.
			final AudioItem audioItem = trackInfoItem;
			if ( audioItem != null ) {
				
				if ( audioItem.getSource().isLiveStream() ) {
					StreamMetadataHandler loadInfoCallback = new StreamMetadataHandler( this, audioItem );
					trackInfoLoader = new RemoteInfoTask( loadInfoCallback );
        			((RemoteInfoTask)trackInfoLoader).execute( audioItem.getUri() );
				} else {
					TrackInfoLoadedHandler2 loadInfoCallback = new TrackInfoLoadedHandler2( this, audioItem );
					if ( audioItem.isAsset() ) {
						trackInfoLoader = new MetadataLoadTask( loadInfoCallback );
						AssetFileDescriptor fd = null;
						try {
							String filename = audioItem.getUri();
							// A playlist still loading after recreation gives no folder.
							String filepath = playlist != null ? playlist.getFolder() : null;
							// A non-empty folder is prefixed, so folder tracks and URI a.mp3 open
							// tracks/a.mp3; a null or empty folder opens the URI as given.
							if ( filepath != null && filepath.equals( "" ) == false ) {
								filename = filepath + "/" + filename;
							}
							fd = getAssets().openFd( filename );
							((MetadataLoadTask)trackInfoLoader).execute( fd );
						} catch ( IOException e ) {
							// On failure the loader and item are cleared, so onSaveInstanceState
							// no longer records a fetch in progress, and the fallback runnable is
							// posted rather than run inline.
							e.printStackTrace();
				    		trackInfoLoader = null;
				    		trackInfoItem = null;
				    		if ( handler != null ) {
				    			handler.post( new TrackInfoFallbackRunnable2(this, audioItem) );
				    		}
						}
					} else {
						trackInfoLoader = new FileInfoTask( loadInfoCallback );
	    				((FileInfoTask)trackInfoLoader).execute( audioItem.getUri() );
		    		}
				}
			} else {
				// A missing item posts the error runnable instead of starting any loader.
				if ( handler != null ) {
					handler.post( new TrackInfoErrorRunnable22( this) );
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Checks the submenu entries that match the persisted shuffle and repeat modes; any mode
		// other than SEQUENTIAL checks shuffle on.
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {

			SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				PlaylistMode playlistMode = getPlaylistMode();
				MenuItem checkedItem=null;
				if ( playlistMode == PlaylistMode.SEQUENTIAL ) {
					checkedItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_off);
				} else {
					checkedItem = shuffleModeSubmenu.findItem(R.id.shuffle_mode_on);
				}
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuItemID;
				switch( repeatMode ) { 
				case OFF:
					menuItemID = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemID = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemID = R.id.repeat_mode_all;
					break;
			    default:
			    	menuItemID = R.id.repeat_mode_off;
			    	break;
				}
				MenuItem checkedItem = repeatModeSubmenu.findItem( menuItemID );
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		// Only expandable playlists are refreshed on restart: status EXPANDED triggers a new
		// expansion, SAVED a load accepting up to one day of age, and any other status leaves the
		// playlist as it is.
		if ( playlistExpandable ) {
			LifecycleHelper.onRestart();
			PlaylistStatus playlistStatus = Audio74198_PlaylistManager.readStatus( this );
			if ( playlistStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( playlistStatus == PlaylistStatus.SAVED ) {
				// Load the saved playlist unless it is older than a day.
				loadPlaylist( 24 * 60 * 60 * 1000 );
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState(savedInstanceState);

		// Preserve the current scroll
		savedListState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Restore the current scroll
		if (savedListState != null) {
			// Applied once after onRestoreInstanceState stored it, then cleared so later resumes
			// keep the user's current scroll.
			getListView().onRestoreInstanceState( savedListState );
			savedListState = null;
		}

		LifecycleHelper.onResume( this );
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() 
	{
		// Marks that a configuration change is retaining the instance; onPause clears the flag
		// again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState(outState);

		// The list state is also kept in the field, and the keys written below are exactly the
		// ones onCreate reads back.
		savedListState = getListView().onSaveInstanceState();
		// Save the current scroll
		outState.putParcelable("listState", savedListState);
		
		if ( trackInfoItem != null ) {
			outState.putParcelable( "GettingTrackInfo", trackInfoItem );
		}
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The description scroll offset is read only while the info dialog is showing; otherwise
		// no TrackInfoScrollY key is written.
		if ( showingTrackInfo ) {
    		if ( trackInfoView != null ) {
    			View sv = trackInfoView.findViewById( R.id.scrollview );
        		if ( sv != null ) {
        			trackInfoScrollY = sv.getScrollY();
        			outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
        		}
    		}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", refreshProgressPending );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();

		LifecycleHelper.onStart( this );

		ShareHelper.updateActionBar( getSupportActionBar(), themeStyle );

    	// Read in type of player to use here, so that next time the service
		// is started, it can start the correct service.
		playerType = PodcastPreferences.getPlayerType(this);

    	// Binds the audio service at most once per start, and onStop clears both flags. The cache
    	// service is bound on every start and released on every stop.
    	if ( !serviceBound && !bindRequested ) {
    		bindRequested = true;
    		Intent intent = new Intent( "com.selrofen.app.audio.action.START", null, Audio74198.this, AudioService.class );
    	    intent.putExtra( "com.selrofen.app.extra.PLAYER_TYPE", 0 );
    	    bindService( intent, serviceConnection, Context.BIND_AUTO_CREATE );
    	}
    	bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
    	
    	// Each receiver is registered only when its field is null, and onStop unregisters it and
    	// nulls the field, so registrations never pile up across restarts.
    	if ( audioServiceReceiver == null ) {
	    	IntentFilter audioServiceIntentFilter = 
								new IntentFilter( "com.selrofen.app.broadcast.STATE_CHANGED" );
	    	audioServiceIntentFilter.addAction( "com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED" );
	    	audioServiceIntentFilter.addAction( "com.selrofen.app.broadcast.POSITION_CHANGED" );
	    	audioServiceIntentFilter.addAction( "com.selrofen.app.broadcast.TRACK_CHANGED" );
	    	audioServiceIntentFilter.addAction( "com.selrofen.app.broadcast.ERROR" );
	    	audioServiceIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
	
	    	// Receive notifications from the service
	    	audioServiceReceiver = new AudioServiceReceiver( this );
	    	if ( audioServiceReceiver != null ) {
	    		registerReceiver( audioServiceReceiver, audioServiceIntentFilter );
	    	}
    	}
    	
    	if ( setRingtoneReceiver == null ) {
	    	IntentFilter setRingtoneIntentFilter =
	    						new IntentFilter( "com.selrofen.app.SetRingtoneService.RINGTONE_SET" );
	    	setRingtoneIntentFilter.addAction( "com.selrofen.app.SetRingtoneService.ERROR" );
	    	setRingtoneIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
	
	    	// Receive notifications from the set ringtone service
	    	setRingtoneReceiver = new SetRingtoneReceiver( this );
	    	if ( setRingtoneReceiver != null ) {
	    		registerReceiver( setRingtoneReceiver, setRingtoneIntentFilter );
	    	}
    	}
    	
		if ( playlistManagerReceiver == null ) {
	    	// Receive notifications when playlist is loaded, expanded...
	    	IntentFilter playlistManagerIntentFilter = 
	    							new IntentFilter( "com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_LOADED" );
	    	playlistManagerIntentFilter.addAction( "com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
	    	playlistManagerIntentFilter.addAction( "com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_SAVED" );
	    	playlistManagerIntentFilter.addAction( "com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
	    	playlistManagerIntentFilter.addAction( "com.selrofen.app.Audio74198.PlaylistManager.broadcast.ERROR" );
	    	playlistManagerIntentFilter.addCategory( Intent.CATEGORY_DEFAULT );
	
	    	playlistManagerReceiver = new PlaylistManagerReceiver( this );
	    	if ( playlistManagerReceiver != null ) {
	        	registerReceiver( playlistManagerReceiver, playlistManagerIntentFilter );
	    	}
    	}

    	// Refreshes the controls at once; with no bound service yet the seek bar is disabled until
    	// updateSeekBar runs again.
    	updateSeekBar();
  	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		
		// Saves the playlist unless the manager is already saving or expanding, then releases
		// everything onStart acquired. unbindService is also called when only a bind request was
		// made, so a pending bind is released too.
		if ( playlistExpandable && !Audio74198_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist();
		}
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if ( serviceBound || bindRequested ) {
			unbindService( serviceConnection );
			serviceBound = false;
			bindRequested = false;
		}
		unbindService( cacheConnection );
		if ( audioServiceReceiver != null ) {
			unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null ) {
			unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null ) {
			unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next updateSeekBar and title update look them up afresh.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();

		LifecycleHelper.onStop( this );
	}
	
  	@Override
  	protected void onUserLeaveHint() {
  	}
	
	final void updateSeekBar()
	{
    	// The seek bar is enabled only when the service is bound and holds this screen's playlist.
    	// With a prepared player the range is the duration, position and total time are shown,
    	// with -1 shown as 0:00, and seekUpdater is posted for 1000 ms later while playing; the
    	// title comes from the service only when no title view is cached.
    	seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService != null && isPlaylistPlaying() ) {
				
				seekBar.setEnabled( true );

    	    	if ( audioService.isPrepared() ) {

    	    		seekBar.setMax( audioService.getDuration() );

			    	if ( trackTitleView == null ) {
			    		setTrackTitle( audioService.getNowPlayingText() );
			    	}

			    	int progress = audioService.getPosition();
			    	if ( progress != -1 ) {
	    	    		seekBar.setProgress( progress );
		    			setCurrentTimeText( TimeFormat.format( progress ) );
		    		} else {
		    			seekBar.setProgress( 0 );
		    			setCurrentTimeText( "0:00" );
		    		}
		    		
		    		int max = audioService.getDuration();
		    		if ( max != -1 ) {
		    			setTotalTimeText( TimeFormat.format( max ) );
		    		} else {
		    			setTotalTimeText( "0:00" );
		    		}
		    		
			    	if ( audioService.isPlaying() ) {
	    	  			// Tell the seek bar to update in one second
	    	  			seekBar.postDelayed( seekUpdater, 1000 );
			    	}
		    	} else {
		    		seekBar.setProgress( 0 );
		    	}
	    	
		    	// Listen when user wants to seek:
				seekBar.setOnSeekBarChangeListener( new ProgressSeekListener2(this) );
				
		    	updatePlayPauseButtons( audioService.isPlaying() );
			} else {
				seekBar.setEnabled( false );
			}
		}
	}
	
	/**
	 * Shows the refresh status icon.
	 */
	private void showRefreshProgress()
	{
		// If the menu has not been built, refreshProgressPending records the request;
		// onCreateOptionsMenu applies it later and onSaveInstanceState keeps it across recreation.
		if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}
	
	/**
	 * Hides the refresh status icon.
	 */
	final void hideRefreshProgress()
	{
		if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView( null );
		}
		refreshProgressPending = false;
	}
	
	/** 
	 * Asks the playlist manager to save the current playlist.
	 */
	final void savePlaylist()
	{
		// The playlist object is handed over through the manager's static setter before the SAVE
		// intent starts, so the intent carries only the file name. The manager answers with
		// PLAYLIST_SAVED, which the receiver ignores.
		Intent intent = new Intent( "com.selrofen.app.Audio74198.PlaylistManager.action.SAVE", null, this, Audio74198_PlaylistManager.class );
		
		String filename = "Audio74198_playlist.json";
		intent.putExtra( "com.selrofen.app.PlaylistManager.extra.FILENAME", filename );
		
		Audio74198_PlaylistManager.setCurrentPlaylist( playlist );
		
		startService( intent );
	}

	public static class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		Audio74198 activity;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache events need no handling here.
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Holds the activity strongly; it is registered in onStart and unregistered in onStop.
		 */
		final Audio74198 activity;
		
		public AudioServiceReceiver( Audio74198 activity ) {
			this.activity = activity;
		}
			
		/**
		 * Called when an intent is broadcast from the audio service
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this screen's playlist, so another
			// screen's playback leaves these controls untouched.
			if ( activity.isPlaylistPlaying() ) {
				if ( "com.selrofen.app.broadcast.STATE_CHANGED".equals( action ) ) {

					String playerState = intent.getStringExtra( "com.selrofen.app.extra.STATE" );

					// The STATE extra must be a PlayerState constant name, since valueOf throws
					// for any other string.
					PlayerState serviceState = PlayerState.valueOf( playerState );
					switch( serviceState ) {
					// Preparing shows the new title and the pause button, stops any blink with the
					// time made visible, and resets the position to 0:00.
					case Preparing:
						if ( activity.audioService != null ) {
							activity.setTrackTitle( activity.audioService.getNowPlayingText() );
						}    						
						activity.updatePlayPauseButtons( true );
						if ( activity.blinkTicker != null ) {
							if ( activity.currentTimeView != null ) {
								activity.blinkTicker.stop();
								activity.currentTimeView.setVisibility( View.VISIBLE );
							}
						}
						if ( activity.seekBar != null ) {
							activity.seekBar.setProgress( 0 );
						}
						activity.setCurrentTimeText( "0:00" );
						break;
					case Playing:
						// updateSeekBar reads the range and position from the service and
						// schedules seekUpdater while playing.
						activity.updateSeekBar();
						activity.updatePlayPauseButtons( true );
						if ( activity.blinkTicker != null ) {
							if ( activity.currentTimeView != null ) {
								activity.blinkTicker.stop();
								activity.currentTimeView.setVisibility( View.VISIBLE );
							}
						}
						break;
					case Paused:
						activity.updatePlayPauseButtons( false );
						if ( activity.blinkTicker != null ) {
							// Paused is the only state that starts the blink ticker. The other
							// handled states stop it, when the time view exists, and leave the
							// current time visible.
							activity.blinkTicker.start();
						}
						break;
					case Stopped:
						if ( activity.seekBar == null ) {
							activity.seekBar = (SeekBar) activity.findViewById( R.id.seekbar );
						}
						if ( activity.seekBar != null ) {
							activity.seekBar.setProgress( 0 );
						}
						activity.setCurrentTimeText( "0:00" );
						activity.updatePlayPauseButtons( false );
						if ( activity.blinkTicker != null ) {
							if ( activity.currentTimeView != null ) {
								activity.blinkTicker.stop();
								activity.currentTimeView.setVisibility( View.VISIBLE );
							}
						}
						// The title is blanked after a stop unless it already shows the no_track
						// text.
						if ( activity.statusText != null && !activity.statusText.equals( activity.getString( R.string.no_track ) ) ) {
							activity.setTrackTitle( "" );
						}
						break;
					default:
						break;
					}
					// Every state change, handled or not, redraws the list rows.
					BaseAdapter playlistAdapter = (BaseAdapter) activity.getListAdapter();
					if ( playlistAdapter != null ) {
						playlistAdapter.notifyDataSetChanged();
					}
				} else if ( "com.selrofen.app.broadcast.POSITION_CHANGED".equals( action ) ) {
					if ( activity.seekBar != null ) {
						// SEEK_POSITION is formatted by TimeFormat.format like the service's
						// getPosition value; a missing extra counts as 0.
						int seekProgress = intent.getIntExtra( "com.selrofen.app.extra.SEEK_POSITION", 0 );
						activity.seekBar.setProgress( seekProgress );
						String timeAsString = TimeFormat.format( seekProgress );
						activity.setCurrentTimeText( timeAsString );
					}
				} else if ( "com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
					String nowPlayingText = intent.getStringExtra( "com.selrofen.app.extra.NOW_PLAYING_TEXT" );
					// Empty text becomes no_track. Non-empty text arriving while the player is
					// stopped blanks the title, unless the title already reads no_track, in which
					// case the new text is shown.
					if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
						nowPlayingText = activity.getString( R.string.no_track );
					} else {
						if ( activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped ) {
							if ( activity.statusText != null && !activity.statusText.equals( activity.getString( R.string.no_track ) ) ) {
								nowPlayingText = "";
							}
						}
					}
					activity.setTrackTitle( nowPlayingText );
				} else if ( "com.selrofen.app.broadcast.TRACK_CHANGED".equals(action) ) {
					// Nothing to do
				} else if ( "com.selrofen.app.broadcast.ERROR".equals(action) ) {
					// Only a non-null message replaces the title.
					String error_message = intent.getStringExtra( "com.selrofen.app.extra.ERROR_MESSAGE" );
					if ( error_message != null ) {
						activity.setTrackTitle( error_message );
					}
				}

			}
		}
	}

	public static class PlaylistManagerReceiver extends BroadcastReceiver {

		final Audio74198 activity;
		
		public PlaylistManagerReceiver( Audio74198 activity ) {
			this.activity = activity;
		}
			
		/**
		 * Called when an intent is broadcast from playlist manager
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playlistIsPlaying = false;
			String action = intent.getAction();

			if ( "com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				
				// playlistIsPlaying is computed against the old playlist before it is replaced,
				// and is also true when the service holds no playlist at all. The modes are read
				// from preferences first and carried into the new playlist.
				playlistIsPlaying = ( activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ) ) );
				
		    	RepeatMode oldRepeatMode = activity.getRepeatMode();
		    	PlaylistMode oldPlaylistMode = activity.getPlaylistMode();
					
				Playlist newPlaylist = Audio74198_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {

					activity.playlist = newPlaylist;

					activity.playlist.setRepeatMode( oldRepeatMode );
		        	activity.playlist.setPlaylistMode( oldPlaylistMode );
		   
					// attachPlaylist may already hand the playlist to the service; the
					// playlistIsPlaying block below repeats the hand-over for a service that held
					// the old playlist or none.
					activity.attachPlaylist( activity.playlist );
		        	activity.updateListAdapter( activity.getListView() );

					activity.updateShuffleIcon( activity.getPlaylistMode() );
					activity.updateRepeatIcon( activity.getRepeatMode() );

					// The loaded playlist is saved straight back through the manager.
					activity.savePlaylist();
					
					if ( playlistIsPlaying ) {
						// Hand the new playlist to the service
						activity.audioService.setPlaylist( activity.playlist );
						activity.audioService.refresh();
					}	

					activity.updateSeekBar();    				

					// A paused track restarts the blink ticker, just as the Paused state broadcast does.
					if ( activity.audioService != null && activity.isPlaylistPlaying() 
							&& activity.audioService.getState() == PlayerState.Paused ) {
						if ( activity.blinkTicker != null ) {
							activity.blinkTicker.start();
						}
					}
				}
				
			} else if ( "com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {

				// Playlist has not been loaded from disk. Expand it.
				activity.expandPlaylist();
				
			} else if ( "com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

				PlaylistMode oldPlaylistMode = activity.getPlaylistMode();
				RepeatMode oldRepeatMode = activity.getRepeatMode();
				
				// Same order as the loaded case: playing status against the old playlist, then
				// replacement, attach, list, icons and hand-over; no save is requested here.
				playlistIsPlaying = ( activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist( activity.playlist ) ) );
	    		
				Playlist expandedPlaylist = Audio74198_PlaylistManager.getCurrentPlaylist();
				if ( expandedPlaylist != null ) {

					activity.playlist = expandedPlaylist;
					
					// Retrieve the current shuffle/repeat settings into the new playlist
					activity.playlist.setRepeatMode( oldRepeatMode );
					activity.playlist.setPlaylistMode( oldPlaylistMode );
					
					activity.attachPlaylist( activity.playlist );
					
					activity.updateListAdapter( activity.getListView() );

					activity.updateShuffleIcon( activity.getPlaylistMode() );
					activity.updateRepeatIcon( activity.getRepeatMode() );

					if ( playlistIsPlaying ) {
						// Hand the new playlist to the service
						activity.audioService.setPlaylist( activity.playlist );
						activity.audioService.refresh();
					}	
				}
				// The spinner is hidden even when the manager returned no playlist.
				activity.hideRefreshProgress();
				
			} else if ( "com.selrofen.app.Audio74198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				
				// No-Op
				
			} else if ( "com.selrofen.app.Audio74198.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String status = intent.getStringExtra( "com.selrofen.app.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// hides the spinner, and other error statuses leave the screen as it is.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public static class SetRingtoneReceiver extends BroadcastReceiver {

		final Audio74198 activity;
		
		public SetRingtoneReceiver( Audio74198 activity ) {
			this.activity = activity;
		}
			
		/**
		 * Called when an intent is broadcast from the set ringtone service
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs handling here.
		}
	}

}
