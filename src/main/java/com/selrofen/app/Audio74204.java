/*
 * Drives the list screen through the activity lifecycle. onCreate inflates the playback controls,
 * then asks the playlist manager to load or expand the playlist, or builds it directly from
 * resource arrays. onStart binds both services and registers three receivers, and onStop saves the
 * playlist and undoes that work. Row taps, buttons, options menus and context menus become intents
 * or calls to the playback, cache and ringtone services, while the receivers call back through
 * package-visible fields and static helpers to redraw the seek bar, title, buttons and rows. Track
 * info is fetched by a background task behind progress dialog 3 and shown in dialog 2, and list
 * scroll, player state and current track are kept in the activity's private preferences.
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
 * List screen for one bundled playlist. It binds to AudioService for playback and
 * AudioCacheService for downloads, and listens for broadcasts from both services and the playlist
 * manager. The shuffle and repeat modes are kept in the shared "com.selrofen.app.AudioActivity"
 * preferences and override whatever a loaded playlist carries.
 */
public class Audio74204 extends SherlockListActivity implements View.OnClickListener {
   private static boolean startupFlag = true;
   /**
    * -1 means no style chosen yet; onCreate fills it from ShareHelper.getThemeStyle.
    */
   int themeStyle;
   /**
    * STREAM until onStart replaces it with the value from PodcastPreferences.getPlayerType.
    */
   private PlayerType playerType;
   /**
    * Shared by every instance. onCreate asks it whether the action bar's home button should act as
    * up.
    */
   private static ActionBarHelper themeHelper = new ActionBarHelper();
   /**
    * showToast reuses this one toast and changes its text, so a new message replaces the one
    * showing rather than stacking behind it.
    */
   private Toast toast;
   /**
    * Found again by refreshSeekBar and resetSeekBar. onStop clears it, so a stale view is not
    * reused after a restart.
    */
   SeekBar seekBar;
   TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageView backgroundImage;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * Null before binding and again after onDestroy. Every use is null-checked, because clicks and
    * broadcasts can arrive before the connection completes.
    */
   AudioService audioService;
   /**
    * serviceBound marks a finished bind. bindRequested covers the gap between bindService and the
    * connection callback, and onStop unbinds when either one is set.
    */
   boolean serviceBound;
   private boolean bindRequested;
   /**
    * These feature switches gate the context-menu entries and the share action. The constructor
    * turns all of them on.
    */
   private boolean ringtoneEnabled;
   private boolean notificationEnabled;
   private boolean alarmEnabled;
   private boolean shareEnabled;
   private boolean shareActionEnabled;
   boolean blinkVisible;
   /**
    * This screen's playlist. It is replaced whole when the manager reports a load or an expansion,
    * and it is null until then when the playlist is expandable.
    */
   Playlist playlist;
   /**
    * Created with the activity. It posts the track-info fallback and the error toast after
    * onPrepareDialog returns.
    */
   private final Handler handler;
   private ServiceConnection playerConnection;
   private Audio74204$AudioServiceReceiver audioServiceReceiver;
   AudioCacheService cacheService;
   boolean cacheReady;
   private ServiceConnection cacheConnection;
   private Audio74204$SetRingtoneReceiver ringtoneReceiver;
   private Audio74204$PlaylistManagerReceiver playlistReceiver;
   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Set in onRetainNonConfigurationInstance and cleared in onPause.
    */
   private boolean configChanging;
   /**
    * List scroll state taken from the restored bundle. onResume applies it and clears it.
    */
   private Parcelable listState;
   /**
    * -1 until onCreate reads the default display's rotation.
    */
   private int displayRotation;
   /**
    * When set, refreshList starts track 0 once both a playlist and a bound service exist, and then
    * clears it. onCreate always starts it as false.
    */
   boolean pendingAutoPlay;
   /**
    * The refresh item exists only after onCreateOptionsMenu. A spinner requested before then sets
    * refreshProgressPending, and the spinner is shown once the menu is built.
    */
   private MenuItem refreshMenuItem;
   private boolean refreshProgressPending;
   /**
    * Set for expandable playlists. It keeps the refresh item in the options menu and is saved as
    * NeedRefreshAction.
    */
   private boolean needRefreshAction;
   CacheStore cacheStore;
   /**
    * The item whose info dialog 3 is fetching. It is saved as GettingTrackInfo, so a fetch that
    * was in progress is known again after recreation.
    */
   AudioItem trackInfoItem;
   private View trackInfoView;
   /**
    * The running info task, kept so onDestroy can cancel it.
    */
   BackgroundTask infoTask;
   /**
    * The state of track-info dialog 2: its texts and scroll offset, saved in the instance state so
    * the dialog can be rebuilt after recreation.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   /**
    * The last text given to setTrackTitle. The receiver compares it with the no-track string, and
    * it is saved as StatusText.
    */
   String statusText;
   /**
    * blinkTicker is started on pause and stopped by stopTimeBlinking. seekRunnable is posted on
    * the seek bar one second after a refresh while the service is playing.
    */
   ProgressTicker3 blinkTicker;
   Runnable seekRunnable;
   /**
    * True when the resource arrays describe an expandable playlist. It decides loading in
    * onCreate, saving in onStop and reloading in onRestart.
    */
   private boolean playlistExpandable;
   /**
    * Added to list positions to get playlist indexes. Nothing in this class assigns it, so it
    * stays 0 and each position equals its index.
    */
   private int listOffset;

   /**
    * The connections, the blink ticker and the seek runnable are built here around this activity,
    * so they exist before onStart binds the services.
    */
   public Audio74204() {
      this.themeStyle = -1;
      this.playerType = PlayerType.STREAM;
      this.toast = null;
      this.serviceBound = false;
      this.bindRequested = false;
      this.ringtoneEnabled = true;
      this.notificationEnabled = true;
      this.alarmEnabled = true;
      this.shareEnabled = true;
      this.shareActionEnabled = true;
      this.blinkVisible = false;
      this.handler = new Handler();
      this.displayRotation = -1;
      this.playerConnection = new PlaybackServiceConnectionB(this);
      this.cacheConnection = new CacheServiceConnectionB(this);
      this.blinkTicker = new ProgressTicker3(new BlinkRunnable2(this));
      this.seekRunnable = new ProgressTicker2(this);
   }

   static String formatTime(int millis) {
      return TimeFormat.format(millis);
   }

   /**
    * Wraps item text in the listening_to string: the title, then any of artist, album and year in
    * parentheses, then a space and the URI when the item has a link. A titleless item gives just
    * its URI, and a null item gives an empty fill. Example: title T, artist A, no album and year Y
    * gives T (A, Y).
    */
   private String buildNowPlayingText(AudioItem item) {
      String text;
      if (item != null) {
         text = item.getTitle();
         if (text != null && text.length() > 0) {
            String artist = item.getArtist();
            String album = item.getAlbum();
            String year = item.getYear();
            boolean hasArtist;
            if (artist != null && artist.length() > 0) {
               hasArtist = true;
            } else {
               hasArtist = false;
            }

            boolean hasAlbum;
            if (album != null && album.length() > 0) {
               hasAlbum = true;
            } else {
               hasAlbum = false;
            }

            boolean hasYear;
            if (year != null && year.length() > 0) {
               hasYear = true;
            } else {
               hasYear = false;
            }

            // Append "(artist, album, year)" with only the parts that are present
            if (hasArtist || hasAlbum || hasYear) {
               String details = text + " (";
               if (hasArtist) {
                  details = details + artist;
                  if (hasAlbum) {
                     details = details + ", " + album;
                  }

                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasAlbum) {
                  details = details + album;
                  if (hasYear) {
                     details = details + ", " + year;
                  }
               } else if (hasYear) {
                  details = details + year;
               }

               text = details + ")";
            }

            // Linked items get their URI after a space. The title is non-empty in this branch, so
            // the space is always added.
            if (item.hasLink()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.getUri();
            }
         } else {
            String uri = item.getUri();
            if (uri != null && uri.length() > 0) {
               text = item.getUri();
            } else {
               text = "";
            }
         }
      } else {
         text = "";
      }

      // Even an empty fill is passed through the listening_to format.
      return this.getString(R.string.listening_to, text);
   }

   /**
    * Starts SetRingtoneService for the item at index. The type is one of RingtoneManager's
    * ringtone, notification and alarm types. Every failure path shows a long toast and starts
    * nothing.
    */
   private void setRingtone(int index, int type) {
      // External storage is checked before anything else, so even with no playlist the toast names
      // the requested sound type.
      if ("mounted".equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            // An out-of-range index gives null and shows the could-not-get-item toast.
            if (this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if (item != null) {
               // Live streams are refused for all three sound types.
               if (item.getSource().isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
               } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               } else {
                  // The service receives the item, the playlist's folder and the type. It is
                  // started, not bound, and this method waits for no result.
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.selrofen.app.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.selrofen.app.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                  intent.putExtra("com.selrofen.app.SetRingtoneService.RINGTONE_TYPE", type);
                  this.startService(intent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Asks the playlist manager to read Audio74204_playlist.json, passing maxAgeMillis as
    * MAX_AGE_MILLISECS. The playlist receiver handles the manager's PLAYLIST_LOADED and
    * PLAYLIST_NOT_LOADED replies.
    */
   private void loadPlaylist(long maxAgeMillis) {
      Intent intent = new Intent("com.selrofen.app.Audio74204.PlaylistManager.action.LOAD", null, this, Audio74204_PlaylistManager.class);
      intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74204_playlist.json");
      intent.putExtra("com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(intent);
   }

   /**
    * Creates the adapter on first use and otherwise gives it the current playlist, then restores
    * the scroll saved in private preferences. A null list view makes the whole call do nothing.
    */
   private void refreshList(ListView listView) {
      if (listView != null) {
         if (this.getListAdapter() == null) {
            this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio74204));
         } else {
            // The cast assumes the adapter is the PlaylistAdapter created in the branch above.
            PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
            if (adapter != null) {
               adapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            // listIndex and listTop come from saveListPosition. With nothing saved, both read 0
            // and the list shows its first row at the top.
            int listIndex = preferences.getInt("listIndex", 0);
            int listTop = preferences.getInt("listTop", 0);
            this.getListView().setSelectionFromTop(listIndex, listTop);
         }

         // The flag is cleared once a playlist and a service both exist, whether or not playback
         // actually starts.
         if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // Reads as isIdle() || (isPaused() && !samePlaylist). A paused service on this same
            // playlist is left alone.
            if (this.audioService.isIdle() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }

            this.pendingAutoPlay = false;
         }
      }
   }

   /**
    * Static wrappers such as this one let the receiver classes reach private methods of the
    * activity.
    */
   static void refreshListOf(Audio74204 audio, ListView listView) {
      audio.refreshList(listView);
   }

   /**
    * Any mode other than SHUFFLE shows the off icon.
    */
   private void updateShuffleIndicator(PlaylistMode mode) {
      ImageView indicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         switch (mode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
            case SHUFFLE:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
               break;
            default:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
               break;
         }
      }
   }

   /**
    * Applies the mode to this playlist and to the service's playlist, which may be another object.
    * It then updates the icon, stores the mode under PLAYLIST_MODE, and shows the message when one
    * is given.
    */
   private void setPlaylistMode(PlaylistMode mode, String message) {
      if (this.playlist != null) {
         this.playlist.setPlaylistMode(mode);
         if (mode == PlaylistMode.SHUFFLE) {
            // Choosing SHUFFLE reshuffles this playlist every time, even when shuffle was already
            // on.
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.setPlaylistMode(mode);
         // The service's copy is shuffled too, unless hasSameOrder reports that it already matches
         // this playlist. With no local playlist it is always shuffled.
         if (mode == PlaylistMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            // getPlaylistMode reads this key, so the indicators, the menu checks and later
            // playlists all follow this choice.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * OFF and any mode without its own case show the off icon.
    */
   private void updateRepeatIndicator(RepeatMode mode) {
      ImageView indicator = (ImageView) this.findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         switch (mode) {
            case OFF:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
            case ONE_TRACK:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
               break;
            case ALL_TRACKS:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
               break;
            default:
               indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
               break;
         }
      }
   }

   /**
    * Unlike the shuffle setter, this sets the mode on the service itself rather than on the
    * service's playlist. The local playlist is updated too before the choice is stored under
    * REPEAT_MODE.
    */
   private void setRepeatMode(RepeatMode mode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if (this.playlist != null) {
         this.playlist.setRepeatMode(mode);
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences preferences = this.getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Null or empty messages are ignored. The toast is created on first use with empty text and
    * then reused.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
         }
      }
   }

   /**
    * Exactly one of play and pause is visible. Pause shows only when playing and the service holds
    * this activity's playlist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause;
      if (playing && this.isCurrentPlaylistPlaying()) {
         showPause = true;
      } else {
         showPause = false;
      }

      // The buttons are found on first use, because the controls are inflated from a stub in
      // onCreate.
      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * A URI counts as cached only when the cache service is bound and a file exists at the cache
    * path it gives. With no bound cache service, or an empty URI, the answer is false.
    */
   static boolean isCached(Audio74204 audio, String uri) {
      return audio.cacheService != null && uri != null && uri.length() > 0 && new File(audio.cacheService.getPath(uri)).exists();
   }

   /**
    * Marks index as current, hands the playlist to the service, and starts the service's play
    * action with TRACK_INDEX. If the service is not yet bound, it binds with the same intent.
    * Nothing is sent when the adapter has no item at index or the service is null, yet the current
    * index has already moved.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      // The item is read through the adapter, so the list adapter must already be set before this
      // is called.
      AudioItem item = (AudioItem) this.getListAdapter().getItem(index);
      if (item != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.refresh();
         this.audioService.setAutoResume(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.selrofen.app.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Clearing the title view makes the next refreshSeekBar find it again and set the
         // now-playing title.
         this.trackTitleView = null;
         if (!this.serviceBound) {
            this.bindRequested = true;
            // bindRequested stops onStart from binding again before the connection arrives.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
         } else {
            // When already bound, the seek bar is redrawn right away for the new track.
            this.refreshSeekBar();
         }
      }
   }

   // Points the given playlist at the track the service is currently on, then hands it to the service
   static void syncServicePlaylist(Audio74204 audio, Playlist playlist) {
      // Does nothing without a bound service or a playlist. If the service's playlist is another
      // object for the same list, the current index is copied from it. When that index is -1 or
      // its item no longer matches the service's current item, the item is looked up in the new
      // playlist, first as an item and then by URI. A service playlist for a different list
      // returns early, with no hand-over.
      if (audio.audioService != null && playlist != null) {
         Playlist current = audio.audioService.getPlaylist();
         if (current != null) {
            Playlist.checkState();
            // isIdentical compares against the activity's field, not the argument. The receivers
            // assign the field first and then pass it, so for them the two are the same object.
            if (!current.isIdentical(audio.playlist)) {
               if (!current.isSamePlaylist(playlist)) {
                  return;
               }

               int index = current.getCurrentIndex();
               // Example: the service's playlist says index 3, but its item 3 differs from the
               // service's current item. The current item is then searched in the new playlist as
               // an item, then by its URI, and -1 leaves the new playlist's index alone.
               if (index == -1 || !AudioItem.isSame(current.getItem(index), audio.audioService.getCurrentItem())) {
                  AudioItem currentItem = audio.audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = playlist.indexOf(currentItem);
                     if (index == -1) {
                        index = playlist.indexOf(currentItem.getUri());
                     }
                  } else {
                     index = -1;
                  }
               }

               if (playlist.isValidIndex(index)) {
                  playlist.setCurrentIndex(index);
               }
            }

            // The player state is copied whenever the service has a playlist, including when the
            // index step was skipped because the playlists are identical.
            playlist.setPlayerState(audio.audioService.getState());
         }

         // Also reached when the service holds no playlist at all, and then the service simply
         // takes this one.
         audio.audioService.setPlaylist(playlist);
         audio.audioService.refresh();
      }
   }

   static void updatePlayPauseButtonsOf(Audio74204 audio, boolean playing) {
      audio.updatePlayPauseButtons(playing);
   }

   private void setTotalTimeText(String text) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }
   }

   /**
    * Maps the RingtoneManager type to a display name for toasts. Any other type throws
    * IllegalArgumentException.
    */
   private String getRingtoneTypeName(int type) {
      String name;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            name = this.getString(R.string.ringtone);
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            name = this.getString(R.string.notification_sound);
            break;
         case RingtoneManager.TYPE_ALARM:
            name = this.getString(R.string.alarm_sound);
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }

      return name;
   }

   private void setCurrentTimeText(String text) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }
   }

   /**
    * Static resetters such as this one let helper classes clear activity fields. Each returns the
    * value it stored.
    */
   static AudioItem clearTrackInfoItem(Audio74204 audio) {
      audio.trackInfoItem = null;
      return null;
   }

   /**
    * The text goes into statusText before the view is touched, so it is kept for saving and for
    * the receiver's comparisons even when the title view is missing.
    */
   final void setTrackTitle(String text) {
      this.statusText = text;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(text);
      }
   }

   static boolean autoResumeOnConnect() {
      return false;
   }

   static int resetTrackInfoScroll(Audio74204 audio) {
      audio.trackInfoScrollY = 0;
      return 0;
   }

   /**
    * Builds the bundled playlist with the stored modes and publishes it as the manager's current
    * playlist. It then asks the manager to expand it from the four resource arrays and save the
    * result to Audio74204_playlist.json, with the refresh spinner showing. If the builder returns
    * null, a long toast appears and the list is redrawn from the playlist already held.
    */
   final void expandPlaylist() {
      Intent intent = new Intent("com.selrofen.app.Audio74204.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio74204_PlaylistManager.class);
      Playlist expanded = new PlaylistExpander(this).setPath("Audio74204/playlist_478521_503402_74204").setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClass(this.getClass().getName()).build();
      if (expanded != null) {
         // The playlist receiver reads this same static slot when PLAYLIST_EXPANDED arrives.
         Audio74204_PlaylistManager.setCurrentPlaylist(expanded);
         intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74204_track_files);
         intent.putExtra("com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74204_track_titles);
         intent.putExtra("com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74204_track_descriptions);
         intent.putExtra("com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74204_track_types);
         intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74204_playlist.json");
         intent.putExtra("com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         this.startService(intent);
         this.showRefreshSpinner();
      } else {
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         // Without a new playlist the list is redrawn from the current field, which may be null.
         this.refreshList(this.getListView());
      }
   }

   static BackgroundTask clearInfoTask(Audio74204 audio) {
      audio.infoTask = null;
      return null;
   }

   /**
    * The REPEAT_MODE preference normally decides, and OFF is the default when nothing is stored.
    * The playlist, service and OFF fallbacks apply only when getSharedPreferences returns null.
    * valueOf throws for a stored name that is not a RepeatMode constant.
    */
   final RepeatMode getRepeatMode() {
      RepeatMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.getRepeatMode();
         } else if (this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Follows the same order as getRepeatMode: the PLAYLIST_MODE preference with SEQUENTIAL as its
    * default. The playlist, the service and SEQUENTIAL are tried only when there are no
    * preferences.
    */
   final PlaylistMode getPlaylistMode() {
      PlaylistMode mode = null;
      SharedPreferences preferences = this.getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
      if (preferences != null) {
         mode = PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (this.playlist != null) {
            mode = this.playlist.getPlaylistMode();
         } else if (this.audioService != null) {
            mode = this.audioService.getPlaylistMode();
         } else {
            mode = PlaylistMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * Stores the first visible row and its top offset, which refreshList passes to
    * setSelectionFromTop. It also stores the playlist's player state and current index when a
    * playlist exists. Example: row 5 drawn 12 pixels above the top stores listIndex 5 and listTop
    * -12.
    */
   private void saveListPosition() {
      int firstVisible = this.getListView().getFirstVisiblePosition();
      View firstChild = this.getListView().getChildAt(0);
      int top;
      // An empty list has no child view, so the saved offset is 0.
      if (firstChild == null) {
         top = 0;
      } else {
         top = firstChild.getTop();
      }

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putInt("listIndex", firstVisible);
            editor.putInt("listTop", top);
            if (this.playlist != null) {
               editor.putString("playerState", this.playlist.getPlayerState().name());
               editor.putInt("currentTrack", this.playlist.getCurrentIndex());
            }

            editor.commit();
         }
      }
   }

   static void setCurrentTimeTextOf(Audio74204 audio, String text) {
      audio.setCurrentTimeText(text);
   }

   /**
    * True when the bound service holds a playlist that isSamePlaylist matches with this one,
    * whatever its player state. A paused or stopped service still counts.
    */
   final boolean isCurrentPlaylistPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * The time blink stops only once the current-time label has been looked up, because the label
    * is made visible again at the same time.
    */
   static void stopTimeBlinking(Audio74204 audio) {
      if (audio.blinkTicker != null && audio.currentTimeView != null) {
         audio.blinkTicker.stop();
         audio.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * True when there is no telephony service, or when the device reports a phone type other than
    * PHONE_TYPE_NONE. setRingtone and the context menu gate the ringtone option on this.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * When the service is prepared, uses its now-playing text, dropping the no-track text, plus a
    * linked item's URI. Otherwise it describes this playlist's current item. If both give nothing,
    * it shares listening_to with the app name. The result is a plain-text SEND intent.
    */
   private Intent buildShareIntent() {
      String text = "";
      if (this.audioService != null && this.audioService.isPrepared()) {
         String title = this.audioService.getNowPlayingText();
         // The no-track placeholder leaves the text empty, which leads to the app-name fallback
         // below.
         if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
            text = this.getString(R.string.listening_to, title);
         }

         AudioItem item = this.audioService.getCurrentItem();
         if (item != null && item.hasLink()) {
            if (text.length() > 0) {
               text = text + " ";
            }

            text = text + item.getUri();
         }
      } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
         text = this.buildNowPlayingText(this.playlist.getCurrentItem());
      }

      String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ShareHelper.getAppName(this, this.themeStyle)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      return intent;
   }

   /**
    * Before the options menu exists, the request is only remembered. onCreateOptionsMenu calls
    * back here once it has found the refresh item.
    */
   private void showRefreshSpinner() {
      if (this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
         this.refreshProgressPending = false;
      } else {
         this.refreshProgressPending = true;
      }
   }

   /**
    * Puts the bar and the elapsed-time label back at 0:00. The bar is looked up again if onStop
    * cleared it.
    */
   static void resetSeekBar(Audio74204 audio) {
      if (audio.seekBar == null) {
         audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
      }

      if (audio.seekBar != null) {
         audio.seekBar.setProgress(0);
      }

      audio.setCurrentTimeText("0:00");
   }

   /**
    * Also drops any pending request, so a spinner asked for before the menu existed is not shown
    * later.
    */
   final void hideRefreshSpinner() {
      if (this.refreshMenuItem != null) {
         this.refreshMenuItem.setActionView(null);
      }

      this.refreshProgressPending = false;
   }

   /**
    * Looks up the seek bar on every call. When the service holds this playlist, the bar is
    * enabled; if the service is prepared, the max becomes the duration, the labels show position
    * and duration (-1 shows 0:00), and seekRunnable is posted after 1000 ms while playing. A new
    * seek listener is then installed and the buttons are synced. In every other case the bar is
    * disabled and the labels are left as they are.
    */
   final void refreshSeekBar() {
      this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // A title view cleared by playTrack or onStop brings a fresh now-playing title
               // here.
               if (this.trackTitleView == null) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTimeText(TimeFormat.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTimeText("0:00");
               }

               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTimeText(TimeFormat.format(duration));
               } else {
                  this.setTotalTimeText("0:00");
               }

               if (this.audioService.isPlaying()) {
                  // Posted on the bar, so the runnable runs on the main thread one second from
                  // now.
                  this.seekBar.postDelayed(this.seekRunnable, 1000L);
               }
            } else {
               // A service that is not yet prepared has no duration, so the bar only returns to 0
               // and the labels keep their text.
               this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekListener2(this));
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         } else {
            this.seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Puts this playlist in the manager's static slot and asks the manager to save it as
    * Audio74204_playlist.json. Called after a load and from onStop when no save or expansion is
    * running.
    */
   final void savePlaylistState() {
      Intent intent = new Intent("com.selrofen.app.Audio74204.PlaylistManager.action.SAVE", null, this, Audio74204_PlaylistManager.class);
      intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74204_playlist.json");
      // The slot is filled before startService, so it holds this playlist when the save request
      // starts.
      Audio74204_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(intent);
   }

   static void startTimeBlinking(Audio74204 audio) {
      if (audio.blinkTicker != null) {
         audio.blinkTicker.start();
      }
   }

   /**
    * Both icons follow the stored preferences, not the modes the playlist object carries.
    */
   static void updateModeIndicators(Audio74204 audio) {
      audio.updateShuffleIndicator(audio.getPlaylistMode());
      audio.updateRepeatIndicator(audio.getRepeatMode());
   }

   static void playFirstTrack(Audio74204 audio) {
      audio.playTrack(0);
   }

   static boolean clearPendingAutoPlay(Audio74204 audio) {
      audio.pendingAutoPlay = false;
      return false;
   }

   static CacheStore clearCacheStore(Audio74204 audio) {
      audio.cacheStore = null;
      return null;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      // The helper runs before the default back handling finishes the activity.
      LifecycleHelper.onBackPressed(this);
      super.onBackPressed();
   }

   /**
    * Maps control ids to service actions or to changes on the local playlist. A null view or an
    * unknown id does nothing.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            // Play hands the playlist to the service and resends the current index, or 0 without a
            // playlist. With no bound service, the tap does nothing.
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.refresh();
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.selrofen.app.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               // PLAYER_TYPE is always sent as 0, whatever the playerType field holds.
               intent.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
               this.startService(intent);
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            // While the service holds this playlist, the service moves between tracks itself.
            // Otherwise only the local current index moves and the rows are redrawn.
            if (this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.moveToPrevious();
               BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.moveToNext(AdvanceMode.MANUAL);
               BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle_box) {
            // Any mode other than SEQUENTIAL counts as shuffle on, so a tap turns it off.
            if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
               this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat_box) {
            RepeatMode mode = this.getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
            // each step.
            switch (mode) {
               case OFF:
                  this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * The item id carries the list position and the group id chooses the action, with listOffset
    * added to get the index. onCreateContextMenu adds groups 1 to 4 and 6, and groups 11 to 19 are
    * handled here as well.
    */
   @Override
   public boolean onContextItemSelected(android.view.MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      boolean handled;
      // An item id of -1 is left to the superclass.
      if (itemId != -1) {
         int index = this.listOffset + itemId;
         switch (menuItem.getGroupId()) {
            case 1:
               // Each sound entry is gated by its flag again, matching the check made when the
               // menu was built.
               if (this.ringtoneEnabled) {
                  this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
               }
               break;
            case 2:
               if (this.notificationEnabled) {
                  this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
               }
               break;
            case 3:
               if (this.alarmEnabled) {
                  // Group 3 is the alarm entry, which maps to RingtoneManager.TYPE_ALARM.
                  this.setRingtone(index, RingtoneManager.TYPE_ALARM);
               }
               break;
            case 4:
               if (this.shareEnabled) {
                  Intent intent;
                  if (this.playlist != null) {
                     // Sharing a row builds its text with buildNowPlayingText and uses the same
                     // app-name fallback as buildShareIntent.
                     AudioItem item = this.playlist.getItem(index);
                     if (item != null) {
                        String text = this.buildNowPlayingText(item);
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, ShareHelper.getAppName(this, this.themeStyle)) : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        intent = null;
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                     intent = null;
                  }

                  if (intent != null) {
                     this.startActivity(intent);
                  }
               }
               break;
            case 6:
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(index);
                  if (item != null) {
                     item.getSource().isLiveStream();
                     // Dialog 3 is the progress dialog. onPrepareDialog starts the info task for
                     // this item before it is shown.
                     this.trackInfoItem = item;
                     this.showDialog(3);
                  }
               }
               break;
            case 11:
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(index);
                  // Live streams and items that cannot be downloaded are skipped. Groups 11 and 12
                  // differ only in the autoplay flag.
                  if (item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
                     // Without a bound cache service, the request goes out as a DOWNLOAD intent
                     // carrying the URI and the AUTOPLAY flag.
                     if (this.cacheService != null) {
                        this.cacheService.requestDownload(item.getUri(), false, true);
                     } else {
                        Intent intent = new Intent("com.selrofen.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selrofen.app.extra.FROM_URI", item.getUri());
                        intent.putExtra("com.selrofen.app.extra.AUTOPLAY", true);
                        this.startService(intent);
                     }
                  }
               }
               break;
            case 12:
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(index);
                  if (item != null && item.isDownloadable() && !item.getSource().isLiveStream()) {
                     if (this.cacheService != null) {
                        this.cacheService.requestDownload(item.getUri(), false, false);
                     } else {
                        Intent intent = new Intent("com.selrofen.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selrofen.app.extra.FROM_URI", item.getUri());
                        intent.putExtra("com.selrofen.app.extra.AUTOPLAY", false);
                        this.startService(intent);
                     }
                  }
               }
               break;
            case 13:
               // Cancelling needs the bound cache service. Without one, the selection does
               // nothing.
               if (this.playlist != null && this.cacheService != null) {
                  AudioItem item = this.playlist.getItem(index);
                  if (item != null) {
                     this.cacheService.cancelDownload(item.getUri());
                  }
               }
               break;
            case 14:
               // Groups 14 and 15 both play the chosen row.
               this.playTrack(index);
               break;
            case 15:
               this.playTrack(index);
               break;
            case 16:
               // Pause and stop act only when the service holds this playlist and the row is its
               // current track.
               if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.refresh();
                  this.audioService.setAutoResume(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
               break;
            case 17:
               if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.refresh();
                  this.audioService.setAutoResume(false);
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
               break;
            case 18:
               if (this.audioService != null && this.playlist != null) {
                  boolean changed;
                  // Resets the row. For the service's current track it seeks to 0 and zeroes the
                  // cached progress. For other rows it only zeroes the cache service's progress,
                  // which needs that service bound. The rows are redrawn only when one of these
                  // ran.
                  if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                     this.audioService.refresh();
                     this.audioService.setAutoResume(false);
                     this.audioService.seekTo(0);
                     if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(index), 0);
                     }

                     changed = true;
                  } else if (this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getUri(index), 0);
                     changed = true;
                  } else {
                     changed = false;
                  }

                  if (changed) {
                     BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            case 19:
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(index);
                  if (item != null) {
                     // Deletion goes through the bound cache service, or through a DELETE intent
                     // when it is not bound.
                     if (this.cacheService != null) {
                        this.cacheService.deleteCache(item.getUri());
                     } else {
                        Intent intent = new Intent("com.selrofen.app.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.selrofen.app.extra.FROM_URI", item.getUri());
                        this.startService(intent);
                     }
                  }
               }
               break;
            default:
               // Unknown groups return the superclass result directly and skip handled = true.
               return super.onContextItemSelected(menuItem);
         }

         handled = true;
      } else {
         handled = super.onContextItemSelected(menuItem);
      }

      return handled;
   }

   /**
    * Order matters here. The controls are inflated before listeners are attached, and the instance
    * state is read before the playlist is loaded so the track-info flags can shorten the load's
    * maximum age.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.audio_list);
      ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
      if (stub != null) {
         // The playback controls come from the music_controls layout placed into the stub.
         stub.setLayoutResource(R.layout.music_controls);
         // The inflated controls keep the id from their own layout.
         stub.setInflatedId(View.NO_ID);
         View controls = stub.inflate();
         // If inflation gave no view, the stub is hidden.
         if (controls == null) {
            stub.setVisibility(View.GONE);
         } else {
            TextView titleView = (TextView) controls.findViewById(R.id.track_title);
            if (titleView != null) {
               try {
                  titleView.setTextColor(Color.parseColor("#bebebe"));
               } catch (IllegalArgumentException e) {
                  // keep the default text color
               }
            }
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton) this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
      if (shuffleBox != null) {
         shuffleBox.setOnClickListener(this);
      }

      View repeatBox = this.findViewById(R.id.indicator_repeat_box);
      if (repeatBox != null) {
         repeatBox.setOnClickListener(this);
      }

      // The constructor sets -1, so each new instance reads the style here. The style is not kept
      // in the saved state.
      if (this.themeStyle == -1) {
         this.themeStyle = ShareHelper.getThemeStyle(this);
      }

      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         ShareHelper.setupActionBar(actionBar, false, themeHelper.shouldUseHomeAsUp(this, "classic"));
         ShareHelper.applyTheme(this, actionBar, this.themeStyle);
      }

      ListView listView = this.getListView();
      // Long-pressing a row opens the menu built by onCreateContextMenu.
      this.registerForContextMenu(listView);
      this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
      if (this.backgroundImage != null) {
         ImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.audio74204_background_image);
      }

      View frosting = this.findViewById(R.id.background_frosting);
      if (frosting != null) {
         // A half-transparent dark grey layer over the background image.
         frosting.setBackgroundColor(0x7f333333);
      }

      boolean restoringTrackInfo;
      if (savedInstanceState != null) {
         this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // Track info counts as being restored when an item was being fetched or its dialog was
         // showing.
         restoringTrackInfo = this.trackInfoItem != null ? true : this.showingTrackInfo;
         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      this.pendingAutoPlay = false;
      // When the manager is already loading or expanding, no new request is sent, and the pending
      // result arrives through the playlist receiver.
      if (!Audio74204_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio74204_track_types, R.array.Audio74204_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // The maximum age is 86400000 ms, one day, in the normal case. It is 0 while track
            // info is showing or being restored.
            this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            // A playlist that cannot be expanded is built directly from the four resource arrays
            // and shown at once, without the manager.
            this.playlist = new PlaylistExpander(this).setPath("Audio74204/playlist_478521_503402_74204").setTracks(this, R.array.Audio74204_track_files, R.array.Audio74204_track_titles, R.array.Audio74204_track_descriptions, R.array.Audio74204_track_types).setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwnerClass(this.getClass().getName()).build();
            this.refreshList(listView);
         }
      } else {
         // After recreation the saved flags are kept. A fresh start works them out from the
         // resource arrays.
         if (savedInstanceState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio74204_track_types, R.array.Audio74204_track_files);
         }

         // A running expansion shows the spinner, or queues it until the menu exists.
         if (Audio74204_PlaylistManager.isExpanding(this)) {
            this.showRefreshSpinner();
         }
      }

      // The volume keys control playback volume.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      LifecycleHelper.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
      ActionBarHelper2.setup(this);
      Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
      if (display != null) {
         // The rotation stays -1 when there is no default display.
         this.displayRotation = display.getRotation();
      }
   }

   /**
    * Entries use the row position as their item id and one group per action, and
    * onContextItemSelected adds listOffset back. No entries are added when the index falls outside
    * the playlist.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
      int index = info.position + this.listOffset;
      if (this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            // Track info is offered only when the row's item exists. A missing item gets a generic
            // header.
            menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry also needs telephony. The other entries need only their flags.
         if (this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationEnabled) {
            menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmEnabled) {
            menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareEnabled) {
            menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Id 0 is the about dialog. Id 2 is the track-info viewer that onPrepareDialog fills. Id 3 is
    * the indeterminate progress shown while info is fetched. Other ids go to the superclass.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 0:
            dialog = AboutDialogs.createAboutDialog(this);
            break;
         case 2:
            // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and its scroll position.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogClickListener2(this)).setOnCancelListener(new DialogCancelListener2(this)).create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DownloadCancelListener2(this));
            break;
         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // The share provider receives its intent only when the menu is built, so the shared text
      // reflects that moment.
      if (this.shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
            if (provider != null) {
               provider.setShareHistoryFileName("share_history.xml");
               provider.setShareIntent(this.buildShareIntent());
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      // The default menu is appended after the list menu. The refresh item stays only when
      // needRefreshAction is set.
      inflater.inflate(R.menu.default_options_menu, menu);
      if (this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         // A spinner requested before the menu existed is shown now that the refresh item is
         // known.
         if (this.refreshProgressPending) {
            this.showRefreshSpinner();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Cancels any running info task and drops the references to the service, the pending item and
    * the background image.
    */
   @Override
   protected void onDestroy() {
      LifecycleHelper.onDestroy(this);
      super.onDestroy();
      if (this.infoTask != null) {
         this.infoTask.cancel(true);
         this.infoTask = null;
      }

      this.trackInfoItem = null;
      this.audioService = null;
      if (this.backgroundImage != null) {
         this.backgroundImage.setImageDrawable(null);
         this.backgroundImage.setBackgroundDrawable(null);
         this.backgroundImage = null;
      }
   }

   @Override
   protected void onListItemClick(ListView listView, View view, int position, long id) {
      // listOffset is 0, so the index equals the tapped position.
      int index = this.listOffset + position;
      if (index >= 0) {
         this.playTrack(index);
      }

      super.onListItemClick(listView, view, position, id);
   }

   /**
    * Items that are not handled fall through to ShareHelper and then the superclass. The shuffle
    * entries return false even after acting, so they reach those handlers too.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      switch (item.getItemId()) {
         case R.id.stop:
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }

            handled = true;
            break;
         case R.id.refresh:
            // The scroll position is saved first, so refreshList can restore it when the expanded
            // playlist arrives.
            this.saveListPosition();
            this.expandPlaylist();
            handled = true;
            break;
         case R.id.share:
            this.startActivity(this.buildShareIntent());
            handled = true;
            break;
         case R.id.shuffle_mode_on:
            this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.shuffle_mode_off:
            this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            // Repeat entries act only when a playlist exists. Otherwise they fall through as
            // unhandled.
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.OFF, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.ONE_TRACK, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
               handled = true;
               break;
            }

            handled = false;
            break;
         case R.id.goto_current_track:
            // This entry only shows a toast and moves nothing.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         default:
            handled = false;
            break;
      }

      return handled || ShareHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      // Each pause saves the scroll position, the player state and the current track, and clears
      // configChanging.
      LifecycleHelper.onPause(this);
      super.onPause();
      this.saveListPosition();
      this.configChanging = false;
   }

   /**
    * For dialog 2, copies the stored track-info strings into its view and hides each heading, rule
    * and text group whose value is null or empty. A description also restores the scroll offset.
    * For dialog 3, starts the task that fetches info for trackInfoItem, or posts an error toast
    * when there is no item.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         // Filled only while showingTrackInfo is set and onCreateDialog has inflated the view.
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  // A missing title shows a placeholder instead of hiding the row.
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // Posted, so the scroll offset is applied after this method returns and the
                     // description text is set.
                     scrollView.post(new ScrollRunnable2(this, scrollView));
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         AudioItem item = this.trackInfoItem;
         if (item != null) {
            // Live streams are looked up by URI. Other items are read either from an asset or from
            // a file path.
            if (item.getSource().isLiveStream()) {
               StreamMetadataListenerB loader = new StreamMetadataListenerB(this, item);
               RemoteInfoTask remoteTask = new RemoteInfoTask(loader);
               // Each branch keeps its task in infoTask, so onDestroy can cancel it.
               this.infoTask = remoteTask;
               remoteTask.execute(new String[]{item.getUri()});
            } else {
               TrackInfoHandler2 callback = new TrackInfoHandler2(this, item);
               if (item.isAsset()) {
                  MetadataLoadTask metadataTask = new MetadataLoadTask(callback);
                  this.infoTask = metadataTask;

                  try {
                     String uri = item.getUri();
                     // A playlist still loading after recreation gives no folder.
                     String folder = this.playlist != null ? this.playlist.getFolder() : null;
                     // Example: folder f and uri a.mp3 open f/a.mp3. An empty or null folder opens
                     // the uri as it is.
                     String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                     metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  } catch (IOException e) {
                     e.printStackTrace();
                     this.infoTask = null;
                     this.trackInfoItem = null;
                     if (this.handler != null) {
                        this.handler.post(new TrackInfoFallback2(this, item));
                     }
                  }
               } else {
                  FileInfoTask fileTask = new FileInfoTask(callback);
                  this.infoTask = fileTask;
                  fileTask.execute(new String[]{item.getUri()});
               }
            }
         } else if (this.handler != null) {
            // With no item to look up, an error toast is posted instead.
            this.handler.post(new TrackInfoErrorToast2(this));
         }
      }
   }

   /**
    * Each time the menu is shown, checks the submenu entries that match the stored modes. A repeat
    * mode without its own case checks OFF.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            RepeatMode mode = this.getRepeatMode();
            int checkedId;
            switch (mode) {
               case OFF:
                  checkedId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  checkedId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  checkedId = R.id.repeat_mode_all;
                  break;
               default:
                  checkedId = R.id.repeat_mode_off;
                  break;
            }

            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Applies only to expandable playlists. An EXPANDED status runs the expansion again and SAVED
    * reloads with a one-day age limit, while other statuses do nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         LifecycleHelper.onRestart();
         PlaylistStatus status = Audio74204_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            this.loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // Kept until onResume applies it to the list view.
      this.listState = savedInstanceState.getParcelable("listState");
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Applied once and then cleared, so a later resume does not jump back to it.
      if (this.listState != null) {
         this.getListView().onRestoreInstanceState(this.listState);
         this.listState = null;
      }

      LifecycleHelper.onResume(this);
   }

   @Override
   public Object onRetainNonConfigurationInstance() {
      // Set here and cleared in onPause.
      this.configChanging = true;
      return super.onRetainNonConfigurationInstance();
   }

   /**
    * Saves what onCreate and onRestoreInstanceState read back: list scroll, the track-info item
    * and texts, dialog scroll, the spinner and refresh flags, expandability and the title text.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      this.listState = this.getListView().onSaveInstanceState();
      outState.putParcelable("listState", this.listState);
      if (this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            // The live scroll offset is read only while the info dialog shows. Otherwise the key
            // is left out and onCreate reads 0.
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds the playback service unless it is bound or a bind is pending, and always binds the
    * cache service. It registers each receiver that onStop cleared, then refreshes the seek bar,
    * which stays disabled until the playback service connects.
    */
   @Override
   protected void onStart() {
      super.onStart();
      LifecycleHelper.onStart(this);
      ShareHelper.updateActionBar(this.getSupportActionBar(), this.themeStyle);
      this.playerType = PodcastPreferences.getPlayerType(this);
      // bindRequested stops a second bind from going out while the first connection is pending.
      if (!this.serviceBound && !this.bindRequested) {
         this.bindRequested = true;
         Intent intent = new Intent("com.selrofen.app.audio.action.START", null, this, AudioService.class);
         intent.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache service is bound on every start, matching the unconditional unbind in onStop.
      this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

      if (this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.selrofen.app.broadcast.STATE_CHANGED");
         filter.addAction("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.selrofen.app.broadcast.POSITION_CHANGED");
         filter.addAction("com.selrofen.app.broadcast.TRACK_CHANGED");
         filter.addAction("com.selrofen.app.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Audio74204$AudioServiceReceiver(this);
         if (this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.selrofen.app.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.selrofen.app.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new Audio74204$SetRingtoneReceiver(this);
         if (this.ringtoneReceiver != null) {
            this.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if (this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.selrofen.app.Audio74204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.selrofen.app.Audio74204.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new Audio74204$PlaylistManagerReceiver(this);
         if (this.playlistReceiver != null) {
            this.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.refreshSeekBar();
   }

   /**
    * Undoes onStart. It saves the playlist unless the manager is already saving or expanding,
    * cancels the sync task, unbinds both services, unregisters the receivers and drops cached
    * views so the next start looks them up again.
    */
   @Override
   protected void onStop() {
      super.onStop();
      if (this.playlistExpandable && !Audio74204_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylistState();
      }

      if (this.cacheSyncTask != null) {
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // A bind that is only pending is still undone, using the same connection object that was
      // passed to bindService.
      if (this.serviceBound || this.bindRequested) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindRequested = false;
      }
      this.unbindService(this.cacheConnection);

      if (this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Clearing these makes playTrack and refreshSeekBar find the views again, and set the title
      // again, after a restart.
      this.trackTitleView = null;
      this.seekBar = null;
      // Hiding the spinner also clears refreshProgressPending.
      this.hideRefreshSpinner();
      LifecycleHelper.onStop(this);
   }

   @Override
   protected void onUserLeaveHint() {
   }
}
