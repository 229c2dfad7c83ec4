/*
 * Runs a list screen for a bundled set of audio tracks. It builds or loads the playlist, shows it
 * in a list, and drives an AudioService with intents for play, pause, stop, previous and next.
 * Playback and cache services are bound in onStart (or by playTrackAt) and unbound in onStop, and
 * three receivers are registered and unregistered in that same pair. The receivers call back into
 * package-visible fields and methods such as playlist, audioService, seekBar, setTrackTitle and
 * refreshControls. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the local and the service's playlist.
 */
package com.selrofen.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio74199 extends SherlockListActivity implements View.OnClickListener {
    private static boolean firstRun;
    /**
     * Shared by all instances; onCreate asks it whether the action bar's home button should act as
     * up.
     */
    private static ActionBarHelper themeHelper;
    static {
        Audio74199.firstRun = true;
        Audio74199.themeHelper = new ActionBarHelper();
    }

    private Audio74199$PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask2 cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. onSaveInstanceState saves it and onCreate restores
     * it, so the description can reopen at the same place.
     */
    int trackInfoScrollY;
    /**
     * Metadata shown by dialog 2. onPrepareDialog hides each section whose field is null or empty.
     * All of these fields survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info dialog 3 is fetching. It is set from context group 6 and saved as
     * GettingTrackInfo. It is cleared when an asset cannot be opened and in onDestroy.
     */
    AudioItem pendingTrack;
    /**
     * Lookup started by onPrepareDialog for dialog 3; onDestroy cancels it.
     */
    BackgroundTask infoTask;
    /**
     * True when the track arrays call for expansion. It decides whether onCreate loads the saved
     * file, whether onStop saves the playlist, and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    boolean autoPlayPending;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareMenuEnabled;
    private boolean shareEnabled;
    /**
     * Menu item whose action view becomes the indeterminate progress; null before the options menu
     * exists or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a showProgress call made while refreshItem was null, so that onCreateOptionsMenu can
     * show progress once the item exists.
     */
    private boolean progressPending;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, which also keeps progress from
     * ever showing.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to list positions to turn them into playlist indices for clicks and context menus.
     */
    private int playlistOffset;
    Playlist playlist;
    CacheStore cacheStore;
    /**
     * These views are looked up on first use and cached. onStop clears seekBar and trackTitleView
     * so they are looked up again. A null trackTitleView also makes refreshControls take the title
     * from the service.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Last text given to setTrackTitle. The receivers compare it with the no-track string, and it
     * is saved as StatusText.
     */
    String statusText;
    /**
     * Null-checked nearly everywhere; onDestroy sets it to null.
     */
    AudioService audioService;
    private Audio74199$AudioServiceReceiver audioReceiver;
    boolean cacheReady;
    /**
     * Used for cache paths, downloads, progress and deletion. When it is null, downloads and
     * deletions go to AudioCacheService as start intents instead.
     */
    AudioCacheService cacheService;
    private Audio74199$SetRingtoneReceiver ringtoneReceiver;
    int themeId;
    private PlayerType sourceType;
    private Toast toast;
    /**
     * serviceConnected and bindRequested together gate binding. onStart binds only when both are
     * false; onStop unbinds when either is true and then clears both.
     */
    boolean serviceConnected;
    private boolean bindRequested;
    boolean blinkVisible;
    private final Handler handler;
    private int rotation;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Started when playback pauses and stopped on other states, so the elapsed time blinks only
     * while paused.
     */
    ProgressTicker3 blinkTicker;
    /**
     * refreshControls posts this to the seek bar after 1000 ms while the service is playing.
     */
    Runnable progressUpdater;
    /**
     * List scroll state. It is saved in onSaveInstanceState, read in onRestoreInstanceState,
     * applied once in onResume and then cleared, so later resumes do not reapply it.
     */
    private Parcelable listState;
    /**
     * Set in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;

    /**
     * Sharing, ringtone, notification and alarm features all start enabled. Both
     * ServiceConnections and the blink and progress runnables are created once here and reused for
     * every bind and post.
     */
    public Audio74199() {
        super();
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareMenuEnabled = true;
        this.shareEnabled = true;
        // -1 means the theme is not resolved yet; onCreate replaces it with ShareHelper.getThemeStyle
        // only while it is still -1.
        this.themeId = -1;
        this.sourceType = PlayerType.STREAM;
        this.toast = null;
        this.serviceConnected = false;
        this.bindRequested = false;
        this.blinkVisible = false;
        this.handler = new Handler();
        // Stays -1 until onCreate reads the display rotation.
        this.rotation = -1;
        this.playerConnection = new PlaybackServiceConnection2(this);
        this.cacheConnection = new CacheServiceConnection2(this);
        this.blinkTicker = new ProgressTicker3(new BlinkTask(this));
        this.progressUpdater = new ProgressUpdater(this);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, appends the URI after
     * a space when the item has a link, and wraps the result in listening_to. For title T, no
     * album, artist A and year Y it gives "T (A, Y)". An untitled item uses its URI alone. A null
     * item wraps an empty string.
     */
    private String formatTrackLabel(AudioItem mi) {
        String trackInfo = "";
        if(mi != null) {
            trackInfo = mi.getTitle();
            if(trackInfo != null && trackInfo.length() > 0) {
                String album = mi.getAlbum();
                String artist = mi.getArtist();
                String year = mi.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    String label = trackInfo + " (";
                    if(hasAlbum) {
                        label = label + album;
                        if(hasArtist) {
                            label = label + ", " + artist;
                        }

                        if(hasYear) {
                            label = label + ", " + year;
                        }
                    } else if(hasArtist) {
                        label = label + artist;
                        if(hasYear) {
                            label = label + ", " + year;
                        }
                    } else if(hasYear) {
                        label = label + year;
                    }

                    label = label + ")";
                    trackInfo = label;
                }

                // Only titled items get the link appended, because an untitled item already shows
                // its URI.
                if(mi.hasLink()) {
                    if(trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }

                    trackInfo = trackInfo + mi.getUri();
                }
            } else {
                String uri = mi.getUri();
                if(uri != null && uri.length() > 0) {
                    trackInfo = mi.getUri();
                } else {
                    trackInfo = "";
                }
            }
        }

        trackInfo = this.getString(R.string.listening_to, new Object[]{trackInfo});
        return trackInfo;
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item present, item
     * not a live stream, and telephony when the type is TYPE_RINGTONE. The first check that fails
     * shows a toast. Otherwise SetRingtoneService is started with the item, the playlist folder
     * and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state, read-only
        // included, blocks the request.
        if("mounted".equals(state)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.getSource().isLiveStream()) {
                        // ringtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, so only those may reach this method.
                        String typeName = this.ringtoneTypeName(type);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{typeName}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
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
            String typeName = this.ringtoneTypeName(type);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{typeName}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio74199_PlaylistManager to read the saved JSON file and passes maxAgeMilliseconds on
     * as an extra. onCreate passes 0 while track info is shown or pending, and the longer limit
     * otherwise.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.selrofen.app.Audio74199.PlaylistManager.action.LOAD", null, this, Audio74199_PlaylistManager.class);
        intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74199_playlist.json");
        intent.putExtra("com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(intent);
    }

    /**
     * Creates the PlaylistAdapter on the first call; later calls only swap in the current
     * playlist. It then restores the scroll spot that savePosition stored under listIndex and
     * listTop, both defaulting to 0. A null list view makes the whole call do nothing, including
     * the auto-play check.
     */
    void refreshListAdapter(ListView lv) {
        if(lv != null) {
            if(this.getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio74199);
                this.setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(index, top);
            }

            // autoPlayPending is cleared only once both the playlist and the service exist, so a
            // call made before the service binds leaves it set for a later call.
            if(this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean playingPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts at track 0 when the service is idle, or when it is active on
                // another playlist. A service already active on this playlist is left as it is.
                if(this.audioService.isIdle() || this.audioService.isActive() && !playingPlaylist) {
                    this.playTrackAt(0);
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Any mode other than SHUFFLE shows the off icon; a missing indicator view skips the update.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            switch(mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
                case SHUFFLE: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist. It then updates
     * the icon, stores the mode name under PLAYLIST_MODE, and shows a toast only for non-empty
     * text. Menu items pass null so the mode changes silently.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {
        if(this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
            // Choosing SHUFFLE reshuffles the local playlist every time, even when it is already
            // in shuffle mode.
            if(mode == PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist currentPlaylist = null;
        if(this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }

        if(currentPlaylist != null) {
            currentPlaylist.setPlaylistMode(mode);
            // The service's playlist is shuffled separately only when there is no local playlist
            // or hasSameOrder reports that its order differs from the local one.
            if(mode == PlaylistMode.SHUFFLE && (this.playlist == null ? true : !currentPlaylist.hasSameOrder(this.playlist))) {
                currentPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences settings = this.getSharedPreferences("com.selrofen.app.AudioActivity", MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit updates the stored value before returning, so the getPlaylistMode calls
                // that follow see the new mode.
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * Unknown modes fall back to the off icon, as OFF does.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            switch(mode) {
                case OFF: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                }
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                }
            }
        }
    }

    /**
     * Both icons follow the modes stored in preferences, not the modes held by either playlist.
     */
    final void updateIndicators() {
        this.updateShuffleIndicator(this.getPlaylistMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Unlike setPlaylistMode, this sets repeat on the service itself rather than on the service's
     * playlist. It then sets the local playlist and stores the mode under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences settings = this.getSharedPreferences("com.selrofen.app.AudioActivity", MODE_PRIVATE);
        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the one on screen instead
     * of queueing behind it.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Pause is shown only when playback has started and the service is on this activity's
     * playlist; otherwise Play is shown. The other button is GONE, so exactly one of the two
     * buttons takes space.
     */
    void updatePlayPauseButtons(boolean isStarted) {
        boolean play = false;
        if(isStarted && this.isPlayingPlaylist()) {
            play = true;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(play) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(play) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is present, the URI is non-empty, and a file exists at the
     * cache service's path for that URI.
     */
    final boolean isCached(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * The index is a playlist index (list position plus playlistOffset). It is set on
     * the playlist before the service is given the playlist.
     */
    void playTrackAt(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // Without a service nothing starts, but the playlist's current index has still moved; a
        // later Play click in onClick starts from it.
        if(this.getListAdapter().getItem(index) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refresh();
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.selrofen.app.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshControls take the title from
            // the service's now-playing text.
            this.trackTitleView = null;
            if(!this.serviceConnected) {
                this.bindRequested = true;
                // bindRequested stops onStart from binding a second time while this request is
                // pending.
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                // Already connected, so the bind is skipped and the controls are refreshed now.
                this.refreshControls();
            }
        }
    }

    // Carries the service's current track and state over to the loaded playlist, then hands it to the service.
    final void syncServicePlaylist(Playlist loaded) {
        if(this.audioService != null && loaded != null) {
            Playlist activePlaylist = this.audioService.getPlaylist();
            if(activePlaylist != null) {
                // Playlist.checkState runs before any comparison between playlists.
                Playlist.checkState();
                // When isIdentical says the service already holds this activity's playlist, index
                // matching is skipped and only the player state is copied.
                if(!activePlaylist.isIdentical(this.playlist)) {
                    // A service holding an unrelated playlist keeps it: the method returns before
                    // setPlaylist, so loaded is not handed over.
                    if(!activePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    int activeIndex = activePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it is set and its item matches the
                    // service's current item. Otherwise the current item is looked up in loaded,
                    // first as an item and then by URI. For example, if the service says index 4
                    // but its current item sits at index 2 in loaded, indexOf gives 2.
                    if(activeIndex == -1 || !AudioItem.isSame(activePlaylist.getItem(activeIndex), this.audioService.getCurrentItem())) {
                        AudioItem activeItem = this.audioService.getCurrentItem();
                        if(activeItem != null) {
                            activeIndex = loaded.indexOf(activeItem);
                            if(activeIndex == -1) {
                                activeIndex = loaded.indexOf(activeItem.getUri());
                            }
                        } else {
                            activeIndex = -1;
                        }
                    }

                    // An index still at -1 after both lookups leaves loaded's current index
                    // unchanged.
                    if(loaded.isValidIndex(activeIndex)) {
                        loaded.setCurrentIndex(activeIndex);
                    }
                }

                // Copied whenever the service had a playlist, including the isIdentical case.
                loaded.setPlayerState(this.audioService.getState());
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.refresh();
        }
    }

    private void setTotalTime(String total) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(total);
        }
    }

    /**
     * Maps the three RingtoneManager types to display names used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = this.getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                name = this.getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                name = this.getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return name;
    }

    void setCurrentTime(String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view is found, so the text still reaches the saved
     * state and the receivers' no-track checks.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist descriptor with the current modes but without setTracks, unlike onCreate's
     * direct build. It publishes the descriptor as the manager's current playlist and asks the
     * manager to expand it from the track arrays and save it to the JSON file. Progress stays
     * visible until the receiver hides it. A null build shows a toast and refreshes the list with
     * the playlist already held.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.selrofen.app.Audio74199.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio74199_PlaylistManager.class);
        Playlist playlist = new PlaylistExpander(this).setPath("Audio74199/playlist_478521_503402_74199")
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode())
                .setRepeatMode(this.getRepeatMode()).setOwnerClass(this.getClass().getName()).build();
        if(playlist != null) {
            Audio74199_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74199_track_files);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74199_track_titles);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74199_track_descriptions);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74199_track_types);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74199_playlist.json");
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshListAdapter(this.getListView());
        }
    }

    /**
     * Reads REPEAT_MODE from the shared settings file, defaulting to OFF. Because getString has a
     * default, mode is null only when no preferences object is returned. The fallbacks then try
     * the playlist, then the service, then OFF. A stored name with no RepeatMode constant makes
     * valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences settings = this.getSharedPreferences("com.selrofen.app.AudioActivity", MODE_PRIVATE);
        if(settings != null) {
            String modeName = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.getRepeatMode();
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default and final
     * fallback.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        SharedPreferences settings = this.getSharedPreferences("com.selrofen.app.AudioActivity", MODE_PRIVATE);
        if(settings != null) {
            String modeName = settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(modeName);
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.getPlaylistMode();
            } else if(this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first visible row and its top offset in pixels, which refreshListAdapter passes
     * to setSelectionFromTop. For example, row 7 scrolled 20 pixels up is stored as 7 and -20.
     * When a playlist exists, its player state and current index are stored too. These go to the
     * activity's own preferences, not the shared settings file.
     */
    private void savePosition() {
        int index = this.getListView().getFirstVisiblePosition();
        View v = this.getListView().getChildAt(0);
        int top = v == null ? 0 : v.getTop();
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if(this.playlist != null) {
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Uses isSamePlaylist, so it can be true when the service holds a different object for the
     * same playlist; it is false whenever either side is missing.
     */
    final boolean isPlayingPlaylist() {
        boolean isPlayingPlaylist;
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            isPlayingPlaylist = true;
        } else {
            isPlayingPlaylist = false;
        }

        return isPlayingPlaylist;
    }

    /**
     * Ends blinking and forces the time visible, so stopping during a hidden phase cannot leave it
     * invisible. It does nothing until currentTimeView has been looked up.
     */
    final void stopTimeBlinking() {
        if(this.blinkTicker != null && this.currentTimeView != null) {
            this.blinkTicker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports true unless the phone type is PHONE_TYPE_NONE. A missing TelephonyManager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager tm = TelephonyManager.class.cast(this.getSystemService("phone"));
        if(tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * With a prepared service, the share text is its now-playing text (unless that is the no-track
     * string), plus the current item's URI when the item has a link. Without one, it comes from
     * formatTrackLabel for the playlist's current item. Empty text falls back to naming the app.
     * The result is a plain-text ACTION_SEND intent.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if(this.audioService != null && this.audioService.isPrepared()) {
            String title = this.audioService.getNowPlayingText();
            if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                shareText = this.getString(R.string.listening_to, new Object[]{title});
            }

            AudioItem mi = this.audioService.getCurrentItem();
            if(mi != null && mi.hasLink()) {
                if(shareText.length() > 0) {
                    shareText += " ";
                }

                shareText += mi.getUri();
            }
        } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.formatTrackLabel(this.playlist.getCurrentItem());
        }

        if(shareText.length() == 0) {
            shareText = this.getString(R.string.listening_to, new Object[]{ShareHelper.getAppName(this, this.themeId)});
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }

    /**
     * Before the refresh item exists, the request is only remembered in progressPending, and
     * onCreateOptionsMenu shows it later.
     */
    private void showProgress() {
        if(this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Also looks up the seek bar when it has not been cached, so a reset works before the first
     * refreshControls.
     */
    final void resetSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Clears progressPending too, so a request made before the menu existed is dropped rather than
     * shown later.
     */
    final void hideProgress() {
        if(this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }

        this.progressPending = false;
    }

    /**
     * Always looks up the seek bar again. The bar is disabled unless the service holds this
     * playlist. When the service is prepared, the bar's max, position, elapsed time and total time
     * come from the service, with -1 shown as 0:00. While it plays, progressUpdater is posted for
     * 1000 ms later. Each call attaches a new SeekBarListener and sets the buttons from isPlaying.
     */
    final void refreshControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            if(this.audioService == null || !this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if(this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Only a cleared title view (by onStop or playTrackAt) takes the service text,
                    // so a title set by a receiver is not overwritten on every refresh.
                    if(this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int pos = this.audioService.getPosition();
                    if(pos != -1) {
                        this.seekBar.setProgress(pos);
                        this.setCurrentTime(TimeFormat.format(pos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if(duration != -1) {
                        this.setTotalTime(TimeFormat.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the playlist from its static current playlist, so that must be set before
     * the SAVE request; the intent carries only the file name.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.selrofen.app.Audio74199.PlaylistManager.action.SAVE", null, this, Audio74199_PlaylistManager.class);
        intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74199_playlist.json");
        Audio74199_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    final void startTimeBlinking() {
        if(this.blinkTicker != null) {
            this.blinkTicker.start();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper is told of the back press before the superclass finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop go to the service as start intents built from
     * its action names. Previous and next go to the service only while it holds this playlist;
     * otherwise they move the local playlist's current index and redraw the list, or show a toast
     * when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Play first hands the service this activity's playlist, then starts at the
                    // playlist's current index (0 without a playlist).
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refresh();
                    Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    i.putExtra("com.selrofen.app.extra.TRACK_INDEX", this.playlist == null ? 0 : this.playlist.getCurrentIndex());
                    i.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
                    this.startService(i);
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.prev) {
                if(this.isPlayingPlaylist()) {
                    Intent i = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else if(this.playlist != null) {
                    this.playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                } else if(this.playlist != null) {
                    this.playlist.moveToNext(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL is treated as shuffle, so the click switches it
                // to SEQUENTIAL.
                if(this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat_box) {
                // The repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. ALL_TRACKS
                // falls through to default, which just returns.
                RepeatMode mode = this.getRepeatMode();
                switch(mode) {
                    case OFF: {
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                    default: {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id holds the row's list position, and adding playlistOffset gives the playlist
        // index; position 3 with offset 2 becomes index 5. The group id picks the action. An id of
        // -1 and unknown groups go to the superclass. Each handled group returns true, even when
        // its checks skip the action.
        int itemId = item.getItemId();
        if(itemId != -1) {
            itemId += this.playlistOffset;
            switch(item.getGroupId()) {
                case 1: {
                    // Groups 1 to 4 are also checked against their enabled flags, because a menu
                    // built earlier may still offer them.
                    if(this.ringtoneEnabled) {
                        this.setRingtoneFromItem(itemId, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if(this.notificationEnabled) {
                        this.setRingtoneFromItem(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if(this.alarmEnabled) {
                        this.setRingtoneFromItem(itemId, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: {
                    if(this.shareMenuEnabled) {
                        Intent intent = null;
                        if(this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if(audioItem != null) {
                                String shareText = this.formatTrackLabel(audioItem);
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{ShareHelper.getAppName(this, this.themeId)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if(track != null) {
                            track.getSource().isLiveStream();
                            // onPrepareDialog for dialog 3 reads pendingTrack to start the lookup,
                            // so it must be set before showDialog.
                            this.pendingTrack = track;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if(track != null && track.isDownloadable() && !track.getSource().isLiveStream()) {
                            // Groups 11 and 12 differ only in the auto-play flag. A present cache
                            // service takes the request directly; otherwise a DOWNLOAD intent goes
                            // to AudioCacheService. Live streams and non-downloadable tracks are
                            // skipped.
                            if(this.cacheService != null) {
                                this.cacheService.requestDownload(track.getUri(), false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.selrofen.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selrofen.app.extra.FROM_URI", track.getUri());
                                downloadIntent.putExtra("com.selrofen.app.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if(track != null && track.isDownloadable() && !track.getSource().isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.requestDownload(track.getUri(), false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.selrofen.app.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.selrofen.app.extra.FROM_URI", track.getUri());
                                downloadIntent.putExtra("com.selrofen.app.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the cache service; no intent is sent when it is null.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem mi = this.playlist.getItem(itemId);
                        if(mi != null) {
                            this.cacheService.cancelDownload(mi.getUri());
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start the selected row through playTrackAt.
                    this.playTrackAt(itemId);
                    break;
                }
                case 15: {
                    this.playTrackAt(itemId);
                    break;
                }
                case 16: {
                    if(this.audioService != null && this.playlist != null) {
                        // Pause (16) and stop (17) act only when the selected row is the current
                        // track of the playlist the service holds; other rows change nothing.
                        boolean playingSelected = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            playingSelected = true;
                        }

                        if(playingSelected) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(i);
                        }
                    }
                    break;
                }
                case 17: {
                    if(this.audioService != null && this.playlist != null) {
                        boolean playingSelected = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            playingSelected = true;
                        }

                        if(playingSelected) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(i);
                        }
                    }
                    break;
                }
                case 18: {
                    if(this.audioService != null && this.playlist != null) {
                        // Rewinds the row. The playing track is sought to 0 and its stored cache
                        // progress set to 0. For any other row, only the stored progress is reset,
                        // which needs the cache service. The list is redrawn only when something
                        // changed.
                        boolean changed = false;
                        boolean playingSelected = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            playingSelected = true;
                        }

                        if(playingSelected) {
                            this.audioService.refresh();
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }

                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            changed = true;
                        }

                        if(changed) {
                            BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemId);
                        if(track != null) {
                            // Deletion goes to the cache service directly, or as a DELETE intent
                            // when the service is null.
                            if(this.cacheService != null) {
                                this.cacheService.deleteCache(track.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.selrofen.app.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.selrofen.app.extra.FROM_URI", track.getUri());
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the layout and the controls stub, wires buttons and indicator boxes to onClick,
        // and applies the theme. It then gets a playlist in one of three ways: loading the saved
        // expanded playlist through the manager, building it directly from the track arrays, or,
        // while the manager is busy, sending nothing. Saved state is read first because the load's
        // age limit and the expandable flag depend on it.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
                if(trackTitle != null) {
                    try {
                        // parseColor throws IllegalArgumentException for a string it cannot parse;
                        // catching it keeps the layout's color.
                        trackTitle.setTextColor(Color.parseColor("#bebebe"));
                    } catch(IllegalArgumentException e) {
                    }
                }
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffle = this.findViewById(R.id.indicator_shuffle_box);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        View repeat = this.findViewById(R.id.indicator_repeat_box);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        if(this.themeId == -1) {
            this.themeId = ShareHelper.getThemeStyle(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if(actionBar != null) {
            ShareHelper.setupActionBar(actionBar, false, Audio74199.themeHelper.shouldUseHomeAsUp(this, "classic"));
            ShareHelper.applyTheme(this, actionBar, this.themeId);
        }

        ListView lv = this.getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        this.registerForContextMenu(lv);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if(this.backgroundImage != null) {
            ImageLoader.load(this.backgroundImage, this.getResources(), R.drawable.audio74199_background_image);
        }

        View frosting = this.findViewById(R.id.background_frosting);
        if(frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // Set when a track-info fetch was in progress when the state was saved, which makes the
        // playlist load below pass 0 as its age limit.
        boolean restoredShowInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrack != null) {
                restoredShowInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // Restoring progressPending lets the next onCreateOptionsMenu show progress again
            // after recreation.
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayPending starts false on every create, so a recreated activity never auto-starts
        // playback.
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent, and progress
        // is shown only for an expansion.
        if(!Audio74199_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio74199_track_types, R.array.Audio74199_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed instead while track info is shown or
                // pending.
                long maxAge = 86400000;
                if(this.showingTrackInfo || restoredShowInfo) {
                    maxAge = 0;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable tracks are built at once from the resource arrays and shown
                // straight away.
                this.playlist = new PlaylistExpander(this).setPath("Audio74199/playlist_478521_503402_74199")
                        .setTracks(this, R.array.Audio74199_track_files, R.array.Audio74199_track_titles,
                                R.array.Audio74199_track_descriptions, R.array.Audio74199_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode())
                        .setRepeatMode(this.getRepeatMode()).setOwnerClass(this.getClass().getName()).build();
                this.refreshListAdapter(lv);
            }
        } else {
            // Without saved state the expandable flag is worked out again; with saved state the
            // restored flags are kept.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio74199_track_types, R.array.Audio74199_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Audio74199_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }

        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = (LinearLayout)this.findViewById(R.id.contentLayout);
        LifecycleHelper.onCreate(this, layout);
        ActionBarHelper2.setup(this);
        // "window" is the value of Context.WINDOW_SERVICE; the rotation is read once per create.
        Display display = WindowManager.class.cast(this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds entries only for a valid playlist index. Item ids carry the list position, not
        // the index, and onContextItemSelected adds playlistOffset back. Group numbers match its
        // cases: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry
        // also needs telephony, and track info needs a non-null item.
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int itemId = info.position + this.playlistOffset;
        if(this.playlist != null && this.playlist.isValidIndex(itemId)) {
            AudioItem track = this.playlist.getItem(itemId);
            if(track != null) {
                menu.setHeaderTitle(track.getTitle());
                menu.add(6, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 0 is the about box, 2 shows track info, and 3 is an indeterminate progress dialog
        // shown while info is fetched. onPrepareDialog fills the contents each time they are
        // shown, and dialog 2 keeps its inflated view in trackInfoView for that.
        Dialog dialog = null;
        switch(id) {
            case 0: {
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogOkListener(this)).setOnCancelListener(new DialogCancelListener3(this)).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogTaskCancelListener(this));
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share provider gets an intent built now, so it describes the track playing when the
        // menu is created. The refresh item is kept, and pending progress shown, only when
        // needRefreshAction is set.
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)item.getActionProvider();
                if(actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = this.createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.showProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup and drops the pending track, the service reference and the
        // background drawables. Unbinding and receivers are handled in onStop.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        if(this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingTrack = null;
        this.audioService = null;
        if(this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Turns the row into a playlist index and plays it; a negative index is ignored.
        int itemIndex = position + this.playlistOffset;
        if(itemIndex >= 0) {
            this.playTrackAt(itemIndex);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not marked handled are offered to ShareHelper and then the superclass; false is
        // returned only when none of them handles the item. The shuffle items never set handled,
        // so after changing the mode they are still passed on.
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                handled = true;
                // The scroll spot is saved before expanding so refreshListAdapter can return to it
                // once the new playlist arrives.
                this.savePosition();
                this.expandPlaylist();
                break;
            }
            case R.id.share: {
                handled = true;
                Intent shareIntent = this.createShareIntent();
                this.startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Without a playlist, repeat items change nothing and are passed on.
                if(this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    handled = true;
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.goto_current_track: {
                // Only a toast is shown for this item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if(!handled && !ShareHelper.handleOptionsItem(this, item) && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and current track on every pause.
        LifecycleHelper.onPause(this);
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section (artist, album, year, shoutcast, description) shows its
        // heading, separator and text only when its field is non-empty, and is GONE otherwise. A
        // missing title shows track_has_no_title.
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null) {
                            // Posted so the saved scroll offset is applied after the dialog's
                            // layout has measured the new text.
                            scroll.post(new ScrollToPositionTask(this, scroll));
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // For dialog 3, starts the lookup for pendingTrack: RemoteInfoTask for live streams,
            // MetadataLoadTask on an asset file descriptor for assets, and FileInfoTask otherwise.
            // A null pendingTrack posts TrackInfoErrorTask instead.
            AudioItem mi = this.pendingTrack;
            if(mi != null) {
                if(mi.getSource().isLiveStream()) {
                    StreamMetadataListener2 callback = new StreamMetadataListener2(this, mi);
                    RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                    this.infoTask = remoteTask;
                    remoteTask.execute(new String[]{mi.getUri()});
                } else {
                    TrackInfoCallback resultHandler = new TrackInfoCallback(this, mi);
                    if(mi.isAsset()) {
                        MetadataLoadTask metaTask = new MetadataLoadTask(resultHandler);
                        this.infoTask = metaTask;
                        try {
                            String assetPath = mi.getUri();
                            // A playlist still loading after recreation gives no folder.
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            // A folder, when there is one, prefixes the asset path: folder F and
                            // URI a open F/a.
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            metaTask.execute(new AssetFileDescriptor[]{afd});
                        } catch(IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingTrack = null;
                            if(this.handler != null) {
                                this.handler.post(new DialogRefreshTask(this, mi));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(resultHandler);
                        this.infoTask = fileTask;
                        fileTask.execute(new String[]{mi.getUri()});
                    }
                }
            } else if(this.handler != null) {
                this.handler.post(new TrackInfoErrorTask(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the stored modes, so the menu follows
        // getPlaylistMode and getRepeatMode; an unknown repeat mode checks the off item.
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if(modeMenuItem != null) {
            SubMenu modeSubMenu = modeMenuItem.getSubMenu();
            if(modeSubMenu != null) {
                PlaylistMode mode = this.getPlaylistMode();
                int modeItemId = mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = modeSubMenu.findItem(modeItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if(repeatSubMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int repeatItemId;
                switch(repeatMode) {
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                    }
                }

                MenuItem item = repeatSubMenu.findItem(repeatItemId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists, an EXPANDED status starts a new expansion, SAVED reloads the
        // file with the 24-hour limit, and any other status does nothing.
        if(this.playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio74199_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Only stores the list state here; onResume applies it.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Set before returning the superclass's object; onPause resets it.
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list scroll, the pending info request, the info dialog's visibility and scroll
        // offset, the info fields, the title text and the progress flags. onCreate reads the same
        // keys back.
        super.onSaveInstanceState(outState);
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        if(this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if(scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        // Binds the playback and cache services once per start, registers each of the three
        // receivers once, and refreshes the controls. Both binds share the bindRequested guard, so
        // onStop undoes them together.
        super.onStart();
        LifecycleHelper.onStart(this);
        ShareHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
        this.sourceType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceConnected && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.selrofen.app.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value onClick sends with its play intent.
            intent.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }

        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrofen.app.broadcast.STATE_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Audio74199$AudioServiceReceiver(this);
            if(this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrofen.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrofen.app.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Audio74199$SetRingtoneReceiver(this);
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrofen.app.Audio74199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrofen.app.Audio74199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrofen.app.Audio74199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrofen.app.Audio74199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrofen.app.Audio74199.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Audio74199$PlaylistManagerReceiver(this);
            if(this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // This can run before the service is bound; refreshControls then only disables the seek
        // bar.
        this.refreshControls();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the cache sync task, unbinds both services, unregisters the receivers, and
        // clears the cached title view and seek bar so the next refreshControls looks them up and
        // resets the title.
        super.onStop();
        if(this.playlistExpandable && !Audio74199_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // A requested bind is unbound too, whether or not its connection has been made.
        if(this.serviceConnected || this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.cacheConnection);
            this.serviceConnected = false;
            this.bindRequested = false;
        }

        if(this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        // Hiding progress here also clears progressPending, so a pending request is not shown
        // again after a restart.
        this.hideProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
