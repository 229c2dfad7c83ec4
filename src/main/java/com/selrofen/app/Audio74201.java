/*
 * Shows this page's playlist as a list and drives AudioService from it: list clicks, player
 * buttons and context-menu actions become service intents or direct service calls, while three
 * receivers push player, ringtone and playlist results back. The playlist is either built at once
 * from resource arrays or, when expandable, loaded and expanded by Audio74201_PlaylistManager,
 * which returns it through its static current playlist and a broadcast. onStart binds the player
 * and cache services and registers the receivers; onStop saves, unbinds and unregisters them, so
 * service calls here check audioService for null first. Shuffle and repeat modes live in shared
 * preferences, the list scroll position in activity preferences.
 */
package com.selrofen.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
 * Track list for this page, with playback controls bound to AudioService and per-track context
 * actions (ringtone, share, download, track info). Shuffle and repeat choices are stored in the
 * "com.selrofen.app.AudioActivity" preferences, so they outlive any single playlist object.
 */
public class Audio74201 extends SherlockListActivity implements View.OnClickListener 
{
	private static boolean initialized = true;
	private static ActionBarHelper themeHelper = new ActionBarHelper();
	
	/**
	 * -1 means the theme has not been read yet; onCreate loads it once through ShareHelper.
	 */
	int appTheme = -1;
	/**
	 * Reread from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	AudioService audioService;
	/**
	 * serviceBinding is set before each bindService call for the player; onStop unbinds when
	 * either flag is set and then clears both, and onStart binds only when both are clear.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Saved in onSaveInstanceState so the track-info dialog state and its scroll offset survive
	 * recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	/**
	 * Track whose info progress dialog 3 is loading; onPrepareDialog starts its loader, and it is
	 * saved as GettingTrackInfo across recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * True when the track resources need expansion by the playlist manager; it decides whether
	 * onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, updateListAdapter starts track 0 once playlist and service both exist, then clears
	 * it; onCreate sets it false.
	 */
	boolean pendingAutoPlay;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	Playlist playlist;
	CacheStore cacheStore;
	/**
	 * Fields shown by track-info dialog 2, copied into and out of the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	boolean cacheReady;
	AudioCacheService audioCacheService;
	
	private Audio74201$AudioServiceReceiver audioServiceReceiver;
	private Audio74201$SetRingtoneReceiver setRingtoneReceiver;
	private Audio74201$PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Last text given to setTrackTitle; the receivers compare it with the no-track string and it
	 * is saved as StatusText.
	 */
	String statusText;
	
	// Service connection for the Audio service
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheConnection;
	
	private PlaybackCacheTask cacheSyncTask;
	BackgroundTask loadTask;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume, then cleared.
	 */
	private Parcelable listState;
	
	// Menu item for refresh
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * shows it once the item is there.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	
	/**
	 * Gates for context-menu actions, checked both when the menu is built and when an item is
	 * chosen; shareVisible gates the options-menu share item instead.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	boolean blinkVisible = false;
	/**
	 * Added to each list position to get the playlist index; nothing in this class assigns it, so
	 * it is 0 and positions map one to one.
	 */
	private int listOffset;
	
	ProgressTicker3 blinkTicker;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	
	// Posts track info fallbacks back to the UI thread.
	private final Handler uiHandler = new Handler();
	
	private int displayRotation = -1;
	
	/**
	 * Posted on the seek bar 1000 ms after updateSeekBar while the service is playing.
	 */
	Runnable progressRunnable;
	
	public Audio74201() {
		super();
		
		// Create a new service connection
		serviceConnection = new PlayerServiceConnectionAlt(this);
		// Create a new cache service connection
		cacheConnection = new CacheServiceConnectionAlt(this);
		
		// Each activity instance makes its own connections and blink ticker, so their callbacks
		// always refer back to this instance.
		blinkTicker = new ProgressTicker3(new BlinkRunnableAlt(this));
		
		progressRunnable = new ProgressUpdaterAlt(this);
	}
	
	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, then appends the URI when the
	 * item has a link, and wraps the result in the listening_to string. For title "Song", artist
	 * "A", no album and year "1999" the inner text is "Song (A, 1999)". With no title only the URI
	 * is used, and a null item gives an empty inner text.
	 */
	private String getListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String name = item.getTitle();
			if (name != null && name.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
				boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
				boolean hasYear = (year != null && year.length() > 0) ? true : false;
				
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					// Marks that a part has been written, so a comma goes only between parts and
					// never before the first.
					boolean separate = false;
					if (hasArtist) {
						name += artist;
						separate = true;
					}
					if (hasAlbum) {
						if (separate) {
							name += ", ";
						}
						name += album;
						separate = true;
					}
					if (hasYear) {
						if (separate) {
							name += ", ";
						}
						name += year;
					}
					
					name += ")";
				}
				
				if (item.hasLink()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.getUri();
				}
				
				text = name;
			} else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		}
		
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Checks run in this order: external storage is mounted, a playlist exists, the index is
	 * valid, the item is not a live stream, and, for ringtones only, hasTelephony passes. Only then
	 * is the work handed to SetRingtoneService, whose result arrives as a broadcast.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem itemToSet = null;
			
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					itemToSet = playlist.getItem(position);
				}
				
				if (itemToSet != null) {
					if (itemToSet.getSource().isLiveStream()) {
						// getRingtoneTypeName throws for any type other than the three
						// RingtoneManager constants; the callers here pass only those.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// hasTelephony is false only on devices that report no telephony. This
						// blocks ringtones there but still allows notification and alarm sounds.
						if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The item, folder and type travel in the intent; the service answers
							// with RINGTONE_SET or ERROR, which SetRingtoneReceiver receives.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.selrofen.app.SetRingtoneService.AUDIO_ITEM", itemToSet);
							intent.putExtra("com.selrofen.app.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.selrofen.app.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge as its maximum age
	 * in milliseconds. The result comes back as PLAYLIST_LOADED, which replaces the playlist, or
	 * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.selrofen.app.Audio74201.PlaylistManager.action.LOAD", null, this, Audio74201_PlaylistManager.class);
		intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74201_playlist.json");
		intent.putExtra("com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the ListView
	 * keeps one adapter. Each call then restores the position savePreferences stored (row 0 at
	 * offset 0 if never saved). If autoplay is pending, track 0 starts when the service is idle or
	 * is active on a different playlist, and the flag is cleared whether or not it starts.
	 */
	private void updateListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio74201));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				
				ListView list = this.getListView();
				list.setSelectionFromTop(listIndex, listTop);
			}
			
			if (pendingAutoPlay && (playlist != null) && (audioService != null)) {
				boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				
				// If not playing, or playing, but a different playlist, start this one.
				if (audioService.isIdle() || (audioService.isActive() && !playingSamePlaylist)) {
					playTrack(0);
				}
				
				pendingAutoPlay = false;
			}
		}
	}
	
	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlaylistMode shuffleMode) {
		ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the mode to this playlist and to the service's playlist. The local one is shuffled
	 * on SHUFFLE; the service copy is reshuffled only when there is no local playlist or
	 * hasSameOrder reports that its order differs from the local one. The mode name is then
	 * committed to shared preferences, which getPlaylistMode reads first, so the choice outlives
	 * playlist reloads.
	 */
	private void setPlaylistMode(PlaylistMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.setPlaylistMode(shuffleMode);
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.setPlaylistMode(shuffleMode);
			
			if (shuffleMode == PlaylistMode.SHUFFLE) {
				if ((playlist == null) || !audioPlaylist.hasSameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffleMode);
		
		SharedPreferences preferences = this.getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service and the playlist, updates the icon and commits the name under
	 * REPEAT_MODE, which getRepeatMode reads first; a null or empty message shows no toast.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		
		SharedPreferences preferences = this.getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Reuses one Toast, so repeated mode changes update the same toast instead of creating a new
	 * one each time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Exactly one of play and pause is made visible: pause only when playing is true and this
	 * page's playlist is the service's, play otherwise. The button views are looked up once and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
    	boolean playingPlaylist = playing && isPlayingPlaylist();
    	
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		if (playingPlaylist) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		if (playingPlaylist) {
    			pauseButton.setVisibility(View.VISIBLE);
    		} else {
				pauseButton.setVisibility(View.GONE);
    		}
    	}
    }
	
	/**
	 * Makes the position current, hands the playlist to the service, turns off auto-resume and
	 * sends the play action with TRACK_INDEX. The item is read from the list adapter, so the
	 * adapter must already be set; if the item is null nothing is sent, though the playlist index
	 * has already moved.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = (AudioItem)getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.refresh();
				audioService.setAutoResume(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.selrofen.app.extra.TRACK_INDEX", position);
				
				startService(intent);
				
		    	// Clearing the cached view makes the next updateSeekBar set the title from the
		    	// service again.
		    	trackTitleView = null;
				
				// The first play binds the service; once bound, the seek bar is refreshed straight
				// away instead.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = "";
		
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return name;
	}
	
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * statusText is stored even when the view cannot be found, so the receivers and the saved
	 * state still see the text.
	 */
	final void setTrackTitle(String status) {
		this.statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the player controls by view id. Play, pause and stop always go through the
	 * service; play sends the playlist's current index, or 0 without a playlist. Prev and next go
	 * to the service only while it plays this playlist; otherwise they just move the local current
	 * index and redraw the rows.
	 */
	@Override
	public void onClick(View view) 
	{
		if (view != null) {
			int id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refresh();
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.selrofen.app.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist is true only when audioService is non-null, so the service
				// calls here are reached only with a service.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				PlaylistMode shuffleMode = this.getPlaylistMode();
				if (shuffleMode == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
				RepeatMode repeatMode = this.getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	/**
	 * Reads REPEAT_MODE from the shared mode preferences, defaulting to OFF when the key is unset;
	 * Enum.valueOf throws if the stored name is not a RepeatMode constant.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		
		// Try to retrieve the repeat mode from the preferences
		SharedPreferences preferences = this.getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Enum.valueOf(RepeatMode.class, preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		
		// If we still don't have one, check the current playlist
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode(); 
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Reads PLAYLIST_MODE from the shared mode preferences, defaulting to SEQUENTIAL when the key
	 * is unset; Enum.valueOf throws if the stored name is not a PlaylistMode constant.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		
		// Try to retrieve the playlist mode from the preferences
		SharedPreferences preferences = this.getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			playlistMode = Enum.valueOf(PlaylistMode.class, preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
		}
		
		// If we still don't have one, check the current playlist
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlaylistMode(); 
			} else {
				if (audioService != null) {
					playlistMode = audioService.getPlaylistMode();
				} else {
					playlistMode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		
		return playlistMode;
	}

	/**
	 * The menu item id carries the list position and the group id carries the action; each
	 * position is shifted by listOffset into a playlist index. For downloads and deletes the bound
	 * cache service is called directly, and without it an intent starts AudioCacheService with the
	 * URI. Any group not listed here is passed on to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AudioItem selectedItem = null;
		Intent intent = null;
		boolean handled = false;
		
		int index = item.getItemId();
		if (index != -1) {
			handled = true;
			
			int realIndex = index + listOffset;
			
			switch (item.getGroupId()) {
				case 1: // Ringtone
					if (ringtoneAllowed) {
						setRingtone(realIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2: // Notification sound
					if (notificationAllowed) {
						setRingtone(realIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3: // Alarm sound
					if (alarmAllowed) {
						setRingtone(realIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4: // Share
					if (shareAllowed) {
						if (playlist != null) {
							selectedItem = playlist.getItem(realIndex);
							if (selectedItem != null) {
								String text = getListeningText(selectedItem);
								
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ShareHelper.getAppName(this, appTheme));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Stores the item and opens progress dialog 3; onPrepareDialog then starts the
				// loader for pendingTrack.
				case 6: // Show track info
					selectedItem = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(realIndex);
						if (selectedItem != null) {
							selectedItem.getSource().isLiveStream();
							pendingTrack = selectedItem;
							showDialog(3);
						}
					}
					break;
				// Only downloadable items that are not live streams are fetched. The last
				// requestDownload argument and the AUTOPLAY extra are both true here and false in
				// group 12.
				case 11: // Download track and play
					selectedItem = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(realIndex);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable()) {
								if (!selectedItem.getSource().isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.requestDownload(selectedItem.getUri(), false, true);
									} else {
										Intent cacheIntent = new Intent("com.selrofen.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.selrofen.app.extra.FROM_URI", selectedItem.getUri());
										cacheIntent.putExtra("com.selrofen.app.extra.AUTOPLAY", true);
										startService(cacheIntent);
									}
								}
							}
						}
					}
					break;
				case 12: // Download track
					selectedItem = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(realIndex);
						if (selectedItem != null) {
							if (selectedItem.isDownloadable()) {
								if (!selectedItem.getSource().isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.requestDownload(selectedItem.getUri(), false, false);
									} else {
										Intent cacheIntent = new Intent("com.selrofen.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.selrofen.app.extra.FROM_URI", selectedItem.getUri());
										cacheIntent.putExtra("com.selrofen.app.extra.AUTOPLAY", false);
										startService(cacheIntent);
									}
								}
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13: // Cancel download
					if (playlist != null) {
						if (audioCacheService != null) {
							selectedItem = playlist.getItem(realIndex);
							if (selectedItem != null) {
								audioCacheService.cancelDownload(selectedItem.getUri());
							}
						}
					}
					break;
				case 14: // Play from top
					playTrack(realIndex);
					break;
				case 15: // Play now
					playTrack(realIndex);
					break;
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing; other rows are ignored.
				case 16: // Pause now
					boolean playingThis = false;
					if ((audioService != null) && (playlist != null)) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingPlaylist) {
							playingThis = playlist.isCurrentIndex(realIndex);
						}
						if (playingThis) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17: // Stop now
					playingThis = false;
					if ((audioService != null) && (playlist != null)) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingPlaylist) {
							playingThis = playlist.isCurrentIndex(realIndex);
						}
						if (playingThis) {
							audioService.refresh();
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				// Resets the stored progress of the track to 0; for the current track of the
				// playing playlist it also seeks the player to the start. Both cases need the
				// service and a playlist, and the rows are redrawn only when something changed.
				case 18: // Mark as listened
					playingThis = false;
					boolean itemUpdated = false;
					if ((audioService != null) && (playlist != null)) {
						boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playingPlaylist) {
							playingThis = playlist.isCurrentIndex(realIndex);
						}
						if (playingThis) {
							audioService.refresh();
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(realIndex), 0);
							}
							itemUpdated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(realIndex), 0);
							itemUpdated = true;
						}
					}
					
					if (itemUpdated) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				case 19: // Delete download
					selectedItem = null;
					if (playlist != null) {
						selectedItem = playlist.getItem(realIndex);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(selectedItem.getUri());
							} else {
								Intent cacheIntent = new Intent("com.selrofen.app.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.selrofen.app.extra.FROM_URI", selectedItem.getUri());
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					// Unhandled
					handled = false;
			}
		}
		
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Builds the controls, theme and background and restores the saved state, then gets the
	 * playlist in one of three ways. If the manager is already loading or expanding, it waits for
	 * that broadcast and shows progress when expanding. If the tracks are expandable, it loads the
	 * saved playlist. Otherwise it builds the playlist from resource arrays and fills the list at
	 * once.
	 */
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.audio_list);
		
	    // Attach the music controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
        	stub.setInflatedId(ViewStub.NO_ID);
        	View view = stub.inflate();
        	if (view == null) {
        		stub.setVisibility(View.GONE);
        	} else {
        		TextView trackTitleView = (TextView)view.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					// parseColor throws IllegalArgumentException on an unknown color string; the
					// exception is caught and the layout's color stays.
					try {
						trackTitleView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
						
					}
				}
        	}
        }
        if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
    		playButton.setOnClickListener(this);
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    	if (prevButton != null) {
    		prevButton.setOnClickListener(this);
    	}
    	ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    	if (nextButton != null) {
    		nextButton.setOnClickListener(this);
    	}
    	View shuffleButton = findViewById(R.id.indicator_shuffle_box);
    	if (shuffleButton != null) {
    		shuffleButton.setOnClickListener(this);
    	}
    	View repeatButton = findViewById(R.id.indicator_repeat_box);
    	if (repeatButton != null) {
    		repeatButton.setOnClickListener(this);
    	}
    	
    	// If the app theme has not yet been loaded...
    	if (appTheme == -1) {
    		appTheme = ShareHelper.getThemeStyle(this);
    	}
        
        ActionBar ab = getSupportActionBar();
    	if (ab != null) {
    		ShareHelper.setupActionBar(ab, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
    		
    		ShareHelper.applyTheme(this, ab, appTheme);
    	}

        ListView listView = getListView();
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView)this.findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, this.getResources(), R.drawable.audio74201_background_image);
		}
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
        
        boolean needToFetchTracks = false;
        // A track-info dialog that was showing, or a track whose info was still loading, makes
        // needToFetchTracks true, which lowers the max age of the playlist load to 0.
        if (icicle != null) {
        	 showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
        	 if (showingTrackInfo) {
        		 needToFetchTracks = true;
        	 }

            pendingTrack = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
   			 	needToFetchTracks = true;
            }
            
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            
            statusText = icicle.getString("StatusText");
            if (statusText != null) {
            	setTrackTitle(statusText);
            }

            refreshPending = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        
        pendingAutoPlay = false;
        // No new request is sent while the manager is still loading or expanding; the pending
        // broadcast reaches the playlist receiver that onStart registers.
        if (!Audio74201_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio74201_track_types, R.array.Audio74201_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
	        	// Max age is 0 when track info was showing or loading, otherwise 86400000 ms, that
	        	// is 24 hours.
	        	loadPlaylist(showingTrackInfo || needToFetchTracks ? 0 : 86400000);
	        } else {
	        	playlist = new PlaylistExpander(this).setPath("Audio74201/playlist_478521_503402_74201").setTracks(this, R.array.Audio74201_track_files, R.array.Audio74201_track_titles, R.array.Audio74201_track_descriptions, R.array.Audio74201_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
	        	updateListAdapter(listView);
	        }
        } else {
        	// After recreation the saved PlaylistIsExpandable and NeedRefreshAction values are
        	// kept; only a fresh start recomputes them.
        	if (icicle == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio74201_track_types, R.array.Audio74201_track_files);
        		needRefreshAction = playlistExpandable;
        	}
	        if (Audio74201_PlaylistManager.isExpanding(this)) {
	        	showRefreshProgress();
	        }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        ActionBarHelper2.setup(this);
        
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
	}
	
	/**
	 * Item ids are the raw list position, and onContextItemSelected adds listOffset again. Track
	 * info is offered only when the item exists, ringtone only when telephony is present, and each
	 * other entry only while its gate flag is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		int realIndex = info.position + listOffset;
		
		if ((playlist != null) && playlist.isValidIndex(realIndex)) {
			AudioItem item = playlist.getItem(realIndex);
			
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Ringtones are only offered on devices with telephony
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
			}
			
			// Allow the user to set the notification sound
			if (notificationAllowed) {
				menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
			}
			
			// Allow the user to set the alarm sound
			if (alarmAllowed) {
				menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			
			// Allow the user to share
			if (shareAllowed) {
				menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * Saves the first visible row and its pixel offset for updateListAdapter, plus the player
	 * state and current track. getPreferences(Context.MODE_PRIVATE) is private to this activity and
	 * separate from the shared mode preferences.
	 */
	private void savePreferences() {
        ListView list = getListView();
        
        int index = list.getFirstVisiblePosition();
        
        // Store the top of the first visible item
        int top = 0;
        // The first visible child's top is negative when that row is partly scrolled off, and
        // setSelectionFromTop later restores that exact pixel offset.
        View child = list.getChildAt(0);
        if (child != null) {
        	top = child.getTop();
        }
        
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putInt("listIndex", index);
        		editor.putInt("listTop", top);
        		
        		if (playlist != null) {
        			editor.putString("playerState", playlist.getPlayerState().name());
        			editor.putInt("currentTrack", playlist.getCurrentIndex());
        		}
        		
        		editor.commit();
        	}
        }
	}
	
	/**
	 * Dialog ids: 0 about, 2 track info, whose inflated view is kept in trackInfoView for
	 * onPrepareDialog to fill, and 3 the indeterminate progress shown while info loads; cancelling
	 * it goes to LoadTaskCancelListener.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		ProgressDialog dialog = null;
		Dialog result = null;
		
		switch (id) {
			case 0: // About
				result = AboutDialogs.createAboutDialog(this);
				break;
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new LoadDialogOkListener(this))
					.setOnCancelListener(new LoadDialogCancelListener(this))
					.create();
				break;
			case 3: // Track info progress
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new LoadTaskCancelListener(this));
				result = dialog;
				break;
			default:
				result = super.onCreateDialog(id);
		}
		
		return result;
	}
	
	/**
	 * The share provider gets its intent once, when the menu is created. The refresh item is kept
	 * only when needRefreshAction is set, and a progress request made before it existed is shown
	 * now.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Initialize the share intent
        if (shareVisible) {
	        final MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {
	            final ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
	            if (actionProvider != null) {
	            	actionProvider.setShareHistoryFileName("share_history.xml");
	            	actionProvider.setShareIntent(buildShareIntent());
	            }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        	
        inflater.inflate(R.menu.default_options_menu, menu);
	    
	    if (needRefreshAction) {
		    refreshItem = menu.findItem(R.id.refresh);
	    	if (refreshPending) {
	    		showRefreshProgress();
	    	}
	    } else {
	    	refreshItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    
        return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * Cancels any running info loader and drops references to the pending track, the service and
	 * the background drawables.
	 */
	@Override
	protected void onDestroy() 
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		if (loadTask != null) 
		{
			loadTask.cancel(true);
			loadTask = null;
		}

		pendingTrack = null;
		audioService = null;
	    
	 	if (backgroundImage != null) {
	 		backgroundImage.setImageDrawable(null);
	 		backgroundImage.setBackgroundDrawable(null);
	 		backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int position, long rowId) {
		int realPosition = position + listOffset;
		
		// Play the clicked track
		if (realPosition >= 0) {
			playTrack(realPosition);
		}
		
		super.onListItemClick(listView, view, position, rowId);
	}
	
	/**
	 * Refresh saves the list position first, so updateListAdapter can restore it when the expanded
	 * playlist arrives. The shuffle entries leave handled false, so the item then also goes to
	 * ShareHelper and the superclass; the repeat entries change the mode and count as handled only
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// Save the current position of the list.
				savePreferences();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				Intent shareIntent = buildShareIntent();
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(PlaylistMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This page always answers that there is no current track to go to.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		
		if (!handled) {
			handled = ShareHelper.handleOptionsItem(this, item);
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		
		// The list position is saved on every pause, not only before a refresh.
		savePreferences();
		
		retainingConfig = false;
	}

	/**
	 * For dialog 2, artist, album, year, shoutcast and description each show their heading,
	 * divider and text only when the value is non-empty and hide all three otherwise; an empty
	 * title shows track_has_no_title. For dialog 3 a loader is chosen by source: RemoteInfoTask
	 * for live streams, MetadataLoadTask on an asset descriptor for bundled assets, FileInfoTask
	 * for anything else. Each loader is kept in loadTask so cancel and onDestroy can stop it.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View childView = trackInfoView.findViewById(R.id.artist_heading);
				View dividerView = trackInfoView.findViewById(R.id.artist_line);
				TextView infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (childView != null) {
						childView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (childView != null) {
						childView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				childView = trackInfoView.findViewById(R.id.album_heading);
				dividerView = trackInfoView.findViewById(R.id.album_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (childView != null) {
						childView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (childView != null) {
						childView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				childView = trackInfoView.findViewById(R.id.year_heading);
				dividerView = trackInfoView.findViewById(R.id.year_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (childView != null) {
						childView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (childView != null) {
						childView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				childView = trackInfoView.findViewById(R.id.shoutcast_heading);
				dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (childView != null) {
						childView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				} else {
					if (childView != null) {
						childView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
				childView = trackInfoView.findViewById(R.id.description_heading);
				dividerView = trackInfoView.findViewById(R.id.description_line);
				infoView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (childView != null) {
						childView.setVisibility(View.VISIBLE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.VISIBLE);
					}
					if (infoView != null) {
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the runnable runs on a later pass of the UI thread instead
							// of inside onPrepareDialog.
							scrollView.post(new ScrollToPositionRunnable2(this, scrollView));
						}
					}
				} else {
					if (childView != null) {
						childView.setVisibility(View.GONE);
					}
					if (dividerView != null) {
						dividerView.setVisibility(View.GONE);
					}
					if (infoView != null) {
						infoView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingTrack != null) {
				final AudioItem item = pendingTrack;
				if (item.getSource().isLiveStream()) {
					MetadataCallbackAlt callback = new MetadataCallbackAlt(this, item);
					RemoteInfoTask task = new RemoteInfoTask(callback);
					loadTask = task;
					task.execute(new String[] { item.getUri() });
				} else {
					TrackInfoLoadedHandler trackInfoHandler = new TrackInfoLoadedHandler(this, item);
					if (item.isAsset()) {
						MetadataLoadTask task = new MetadataLoadTask(trackInfoHandler);
						loadTask = task;
						try {
							String filename = item.getUri();
							// With folder "music" and URI "a.mp3", the asset opened is
							// "music/a.mp3". A playlist still loading after recreation gives no
							// folder.
							String musicPath = playlist != null ? playlist.getFolder() : null;
							if ((musicPath != null) && !"".equals(musicPath)) {
								filename = musicPath + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							pendingTrack = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(trackInfoHandler);
						loadTask = task;
						task.execute(new String[] { item.getUri() });
					}
				}
			} else {
				// With no pending track, an error runnable is posted instead of starting a loader.
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoErrorRunnable2(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu items that match the modes in preferences, so the menu reflects changes
	 * made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if (subMenu != null) {
				PlaylistMode mode = this.getPlaylistMode();
				MenuItem item = subMenu.findItem((mode == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if (subMenu != null) {
				RepeatMode mode = this.getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For expandable playlists the manager's stored status is read again: EXPANDED requests
	 * another expansion, SAVED reloads the saved file with a 24-hour max age, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
	
	        PlaylistStatus status = Audio74201_PlaylistManager.readStatus(this);
	        if (status == PlaylistStatus.EXPANDED) {
	        	expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	        	loadPlaylist(86400000);
	        }
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list state is applied once and cleared, so later resumes keep the user's current
		// scroll.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleHelper.onResume(this);	
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * The dialog's scroll offset is read only while track info is showing and its view exists;
	 * otherwise no TrackInfoScrollY is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the player service unless a bind is done or under way, always binds the cache service,
	 * and registers each receiver only if it does not exist yet, keeping the instance so onStop
	 * can unregister it. The final updateSeekBar brings the controls in line with the service.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		ShareHelper.updateActionBar(this.getSupportActionBar(), appTheme);
		
		// Get the stream mode
		streamType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.selrofen.app.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		
		// If the broadcast receiver doesn't exist
		if (audioServiceReceiver == null) {
			// Create an intent filter
			IntentFilter filter = new IntentFilter("com.selrofen.app.broadcast.STATE_CHANGED");
			filter.addAction("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selrofen.app.broadcast.POSITION_CHANGED");
			filter.addAction("com.selrofen.app.broadcast.TRACK_CHANGED");
			filter.addAction("com.selrofen.app.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Register the receiver
			audioServiceReceiver = new Audio74201$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrofen.app.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selrofen.app.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new Audio74201$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selrofen.app.Audio74201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selrofen.app.Audio74201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selrofen.app.Audio74201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selrofen.app.Audio74201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selrofen.app.Audio74201.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new Audio74201$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		updateSeekBar();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync task, unbinds both services and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Audio74201_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheConnection);
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Clearing these makes updateSeekBar and setTrackTitle look the views up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
		
		LifecycleHelper.onStop(this);
	}
	
	/**
	 * Builds a playlist without tracks but with the current modes, publishes it as the manager's
	 * current playlist, and sends EXPAND with the resource array ids and SAVE_AFTER_EXPANDING. The
	 * result comes back as PLAYLIST_EXPANDED or ERROR, whose handling hides the progress shown
	 * here. If build returns null, a toast appears and the list is refilled from the present
	 * playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("com.selrofen.app.Audio74201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio74201_PlaylistManager.class);
		// This local shadows the field; the field is replaced only when PLAYLIST_EXPANDED is
		// received.
		Playlist playlist = new PlaylistExpander(this).setPath("Audio74201/playlist_478521_503402_74201").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwnerClass(getClass().getName()).build();
		if (playlist != null) {
			Audio74201_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74201_track_files);
			intent.putExtra("com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74201_track_titles);
			intent.putExtra("com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74201_track_descriptions);
			intent.putExtra("com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74201_track_types);
			intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74201_playlist.json");
			intent.putExtra("com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			
			startService(intent);
			
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListAdapter(this.getListView());
		}
	}
	
	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * intent, which carries only the file name.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.selrofen.app.Audio74201.PlaylistManager.action.SAVE", null, this, Audio74201_PlaylistManager.class);
		intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74201_playlist.json");
		
		Audio74201_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
    
    /**
     * Returns true when the telephony service is unavailable; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
    	boolean hasTelephony = true;
    	TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    	if (manager != null) {
    		if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
    			hasTelephony = false;
    		}
    	}
    	return hasTelephony;
    }
	
	/**
	 * True only when the service exists and its playlist is the same playlist as this page's; the
	 * receivers use it to ignore other playback.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * While the service is prepared, uses its now-playing text, skipping the no-track placeholder,
	 * and appends the current item's URI when it has a link. Otherwise it describes the local
	 * current item, if one is set. When nothing was found the app name is used.
	 */
	private Intent buildShareIntent() {
		Intent shareIntent = null;
		
		String listeningText = "";
		if ((audioService != null) && (audioService.isPrepared())) {
			String name = audioService.getNowPlayingText();
			if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track))) {
				listeningText = getString(R.string.listening_to, name);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.hasLink()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += item.getUri();
				}
			}
		} else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				listeningText = getListeningText(this.playlist.getCurrentItem());
			}
		}
		
		if (listeningText.length() == 0) {
			listeningText = getString(R.string.listening_to, ShareHelper.getAppName(this, appTheme));
		}
		
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
		
		return shareIntent;
	}
	
	/**
	 * Without the refresh item yet, the request is kept in refreshPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
        	refreshPending = true;
        }
	}
	
	final void hideRefreshProgress() {
        if (refreshItem != null) {
        	refreshItem.setActionView(null);
        }
        refreshPending = false;
	}
	
	/**
	 * Looks the seek bar up on every call and enables it only while this page's playlist is the
	 * service's. With a prepared player it sets the maximum to the duration and fills position and
	 * both times, using 0:00 where the service reports -1, then schedules the next tick 1000 ms
	 * later while playing.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
			
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// A null trackTitleView means the title is stale, as after playTrack or
					// onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				
				} else {
					seekBar.setProgress(0);
				}
				
				// A new listener is set on every call.
				seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
				
		    	updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	// Static helpers used by the receivers and callbacks of this activity
	
	static String formatTime(int position) {
		return TimeFormat.format(position);
	}
	
	static void updateListAdapterOf(Audio74201 audio, ListView listView) {
		audio.updateListAdapter(listView);
	}
	
	// Tells whether the given track has a cached file on disk
	static boolean isCached(Audio74201 audio, String uri) {
		// Needs the cache service bound and a non-empty URI, then checks that the file at the
		// cache path for that URI exists.
		return audio.audioCacheService != null && uri != null && uri.length() > 0 && new File(audio.audioCacheService.getPath(uri)).exists();
	}
	
	// Hands the given playlist to the audio service, keeping the track the service is currently on
	static void syncServicePlaylist(Audio74201 audio, Playlist playlist) {
		if ((audio.audioService != null) && (playlist != null)) {
			Playlist audioServicePlaylist = audio.audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.checkState();
				
				// This check compares against the activity's playlist field, not the argument; the
				// receivers pass that same field.
				if (!audioServicePlaylist.isIdentical(audio.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					int audioServiceIndex = audioServicePlaylist.getCurrentIndex();
					if ((audioServiceIndex == -1) || !AudioItem.isSame(audioServicePlaylist.getItem(audioServiceIndex), audio.audioService.getCurrentItem())) {
						AudioItem currentTrack = audio.audioService.getCurrentItem();
						if (currentTrack != null) {
							// Find the current track in the updated playlist
							audioServiceIndex = playlist.indexOf(currentTrack);
							if (audioServiceIndex == -1) {
								audioServiceIndex = playlist.indexOf(currentTrack.getUri());
							}
						} else {
							audioServiceIndex = -1;
						}
					}
					if (playlist.isValidIndex(audioServiceIndex)) {
						playlist.setCurrentIndex(audioServiceIndex);
					}
				}
				
				// The player state is copied whenever the service had a playlist, even when the
				// playlists are identical.
				playlist.setPlayerState(audio.audioService.getState());
			}
			audio.audioService.setPlaylist(playlist);
			audio.audioService.refresh();
		}
	}
	
	static void updatePlayPauseButtonsOf(Audio74201 audio, boolean playing) {
		audio.updatePlayPauseButtons(playing);
	}
	
	static AudioItem clearPendingTrack(Audio74201 audio) {
		audio.pendingTrack = null;
		return null;
	}
	
	static boolean autoResumeOnConnect() {
		return false;
	}
	
	static int resetTrackInfoScroll(Audio74201 audio) {
		audio.trackInfoScrollY = 0;
		return 0;
	}
	
	static BackgroundTask clearLoadTask(Audio74201 audio) {
		audio.loadTask = null;
		return null;
	}
	
	static void setCurrentTimeOf(Audio74201 audio, String time) {
		audio.setCurrentTime(time);
	}
	
	static void stopTimeBlinking(Audio74201 audio) {
		// The blink stops and the time shows only when both the blink ticker and the time view
		// exist.
		if (audio.blinkTicker != null && audio.timeCurrentView != null) {
			audio.blinkTicker.stop();
			audio.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	static void resetSeekBar(Audio74201 audio) {
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
		}
		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}
		audio.setCurrentTime("0:00");
	}
	
	/**
	 * Only starts the ticker; stopTimeBlinking stops it and makes the time visible again.
	 */
	static void startTimeBlinking(Audio74201 audio) {
		if (audio.blinkTicker != null) {
			audio.blinkTicker.start();
		}
	}
	
	static void updateModeIndicators(Audio74201 audio) {
		audio.updateShuffleIndicator(audio.getPlaylistMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}
	
	/**
	 * Starts track 0 without checking pendingAutoPlay; the caller decides whether autoplay
	 * applies.
	 */
	static void applyPendingAutoPlay(Audio74201 audio) {
		audio.playTrack(0);
	}
	
	static boolean clearPendingAutoPlay(Audio74201 audio) {
		audio.pendingAutoPlay = false;
		return false;
	}
	
	static CacheStore clearCacheStore(Audio74201 audio) {
		audio.cacheStore = null;
		return null;
	}
}
