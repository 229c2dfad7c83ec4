/*
 * Lists audio tracks with playback, seek, shuffle and repeat controls, and drives playback through
 * a bound AudioService. onStart binds the player and cache services and registers three broadcast
 * receivers, and onStop undoes both. The receivers write back into package-private fields such as
 * seekBar, statusText and playlist. The playlist is either built at once from resource arrays or,
 * when expandable, loaded and expanded by Audio65453_PlaylistManager, which passes it over through
 * a static current playlist and broadcasts. Shuffle and repeat choices live in shared preferences,
 * which getPlaylistMode and getRepeatMode read on every call.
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

public class Audio65453 extends SherlockListActivity implements View.OnClickListener {


    /**
     * Ids for the managed dialogs. onCreateDialog builds each one, and onPrepareDialog fills it
     * every time showDialog shows it.
     */
    static final int DIALOG_ABOUT = 0;
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The path given to PlaylistExpander both when onCreate builds the list directly and for the
     * empty list expandPlaylist hands to the manager. Both routes therefore name the same
     * playlist.
     */
    private final static String PLAYLIST_ID = "Audio65453/playlist_478521_503402_65453";


    /**
     * The file name the playlist manager loads from, saves to, and saves to after expanding.
     */
    private final static String PLAYLIST_FILENAME = "Audio65453_playlist.json";

    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static ActionBarHelper themeHelper = new ActionBarHelper();
    /**
     * -1 means not yet resolved. onCreate fills it once from ShareHelper, and the later theme and
     * share calls pass it on.
     */
    int themeStyle = -1;

    private static boolean showPlaylistHints = true;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Created with the activity, so the runnables it posts (the track-info fallback and the error
     * toast) run on the thread that created it.
     */
    private final Handler handler = new Handler();

    /**
     * Kept so showToast reuses one Toast, and a new message replaces the text of the one already
     * shown.
     */
    private Toast toast = null;
    /**
     * The display rotation read in onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Null before a service is available and again after onDestroy. Most uses here check it for
     * null first.
     */
    AudioService audioService;
    /**
     * When null, download and delete requests go out as service intents instead of direct calls.
     */
    AudioCacheService audioCacheService;
    boolean cacheReady;
    /**
     * Cleared in onStop. While it is false, onStart and playTrack issue a bind.
     */
    boolean serviceConnected = false;
    /**
     * Set when a bind is issued and cleared in onStop, connected or not, so onStart does not bind
     * a second time while a bind is outstanding.
     */
    private boolean serviceBindRequested = false;

    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved
     * across recreation, and the receivers compare it with the no_track string.
     */
    String statusText;

    /**
     * The local playlist. It is null until onCreate builds it or the manager delivers one, so
     * callers check it.
     */
    Playlist playlist;

    /**
     * The ringtone, notification, alarm and share flags gate both which entries
     * onCreateContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of giving it a share
     * intent.
     */
    private boolean shareActionEnabled = true;

    /**
     * Added to each list position to get a playlist index, in the item click, context menu and
     * context item handlers.
     */
    private int listOffset;

    private Audio65453$AudioServiceReceiver audioServiceReceiver;
    private Audio65453$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True from onRetainNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh item found in onCreateOptionsMenu. It is null before the menu exists or when the
     * action is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before refreshMenuItem existed. onCreateOptionsMenu then
     * shows it, and the flag is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * The list scroll state, captured in onSaveInstanceState and applied once in onResume.
     */
    private Parcelable listState;

    /**
     * The content of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its fields.
     */
    private View trackInfoView;
    /**
     * The track info values are saved and restored with the instance so the dialog can be filled
     * again after recreation. Empty values hide their rows.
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
     * The item whose info was requested. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the lookup, and cleared when an asset fails to open or in
     * onDestroy.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, cancelled in onDestroy.
     */
    BackgroundTask currentTask;

    CacheStore cacheStore;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheRefreshTask cacheSyncTask;
    private Audio65453$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The connection for the cache service bind in onStart. It is unbound together with the player
     * in onStop.
     */
    private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
    boolean blinkVisible = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper is notified before the default back handling runs.
        LifecycleHelper.onBackPressed(this);

        super.onBackPressed();

    }

    /**
     * Routes taps on the player controls and mode indicators by view id. A null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        // The playlist is handed to the service first so TRACK_INDEX refers to
                        // this list. Without a playlist, index 0 is sent.
                        audioService.setPlaylist(playlist);
                        audioService.refresh();

                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio65453.this, audioService.getClass());
                        intent.putExtra("com.selrofen.app.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                case R.id.pause:

                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio65453.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio65453.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list, the service moves the track. Otherwise
                    // only the local current index moves and the rows are redrawn, with a toast
                    // when there is no playlist at all.
                    if(isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null,
                                Audio65453.this, audioService.getClass());
                        startService(intent);
                    }
                    else if(playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null,
                                Audio65453.this, audioService.getClass());
                        startService(intent);
                    }
                    else if(playlist != null) {
                        playlist.moveToNext(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                     }
                    break;
                case R.id.indicator_shuffle_box:
                    // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle turns it
                    // off.
                    if(getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                       setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                       setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat_box:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                    // toast naming the new mode.
                    RepeatMode mode = getRepeatMode();
                    switch(mode) {
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id carries the list position that onCreateContextMenu used, so adding listOffset
     * gives the playlist index; with an offset of 2, position 3 acts on track 5. The group id
     * picks the action. An id of -1 and any unknown group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if(index != -1) {
            index += listOffset;

            switch(item.getGroupId()) {
                case 1:
                    // The flags are checked again here, so an entry does nothing while its flag is
                    // off.
                    if(ringtoneAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if(notificationAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if(alarmAllowed) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if(shareAllowed) {
                        // A share intent is built only when the item exists. Otherwise a toast is
                        // shown and nothing is started.
                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem audio = playlist.getItem(index);
                            if(audio != null) {
                                String shareText = buildTrackLabel(audio);
                                if(shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ShareHelper.getAppName(this, themeStyle));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }

                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if(playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if(audio != null) {
                            audio.getSource().isLiveStream();
                            // The lookup itself starts in onPrepareDialog, which reads
                            // pendingTrackInfoItem when the progress dialog is shown.
                            pendingTrackInfoItem = audio;
                            showDialog(DIALOG_GETTING_TRACK_INFO);

                        }
                    }
                    break;
                case 11:
                    if(playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        // Only downloadable items that are not live streams are fetched. With the
                        // cache service bound, the request goes to it directly; otherwise a
                        // DOWNLOAD intent starts it. Group 11 asks for autoplay and group 12 does
                        // not, and the last requestDownload argument matches the AUTOPLAY extra.
                        if(audio != null && audio.isDownloadable() && !audio.getSource().isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.requestDownload(audio.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.selrofen.app.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrofen.app.extra.FROM_URI",
                                        audio.getUri());
                                intent.putExtra("com.selrofen.app.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                   }
                    break;
                case 12:
                    if(playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if(audio != null && audio.isDownloadable() && !audio.getSource().isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.requestDownload(audio.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("com.selrofen.app.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrofen.app.extra.FROM_URI",
                                        audio.getUri());
                                intent.putExtra("com.selrofen.app.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                   }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. There is no intent fallback.
                    if(playlist != null && audioCacheService != null) {
                        AudioItem audio = playlist.getItem(index);
                        if(audio != null) {
                            audioCacheService.cancelDownload(audio.getUri());
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both just play the chosen track.
                    playTrack(index);
                	break;
                case 15:
                    playTrack(index);
                	break;
                case 16:
                    if(audioService != null && playlist != null) {
                        // Pause and stop act only when the service holds this list and the index
                        // is its current track. Auto-resume is switched off before the action is
                        // sent.
                        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if(isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio65453.this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    break;
                case 17:
                    if(audioService != null && playlist != null) {
                        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if(isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio65453.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if(audioService != null && playlist != null) {
                        // Rewind: the service's current track seeks to 0 and its stored cache
                        // progress is zeroed. For any other track, only the stored progress is
                        // zeroed, which needs the cache service. The rows are redrawn only if
                        // something changed.
                        boolean updated = false;
                        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if(isCurrentTrack) {
                            audioService.refresh();
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            updated = true;
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                        }
                        else {
                            if(audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                                updated = true;
                            }
                        }
                        if(updated) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(playlist != null) {
                        AudioItem audio = playlist.getItem(index);
                        if(audio != null) {
                            // Deletes the cached copy through the bound service, or through a
                            // DELETE intent when none is bound.
                            if(audioCacheService != null) {
                                audioCacheService.deleteCache(audio.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.selrofen.app.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selrofen.app.extra.FROM_URI",
                                        audio.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the screen, wires the controls, applies the theme and restores saved track-info and
     * title state. It then gets a playlist, either by asking the manager to load or expand it or
     * by building it from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // The controls are inflated into the stub. If inflation gives no view, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id set in their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if(inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                    TextView trackTitle = (TextView)
                            inflatedView.findViewById(R.id.track_title);
                    if(trackTitle != null) {
                        try {
                            // parseColor throws IllegalArgumentException for a string it rejects.
                            // The exception is swallowed, so the layout's own colour stays.
                            trackTitle.setTextColor(Color.parseColor("#bebebe"));
                        }
                        catch(IllegalArgumentException e) {

                        }
                    }

            }
        }

        // The buttons are cached in fields that updatePlayPauseButtons also fills lazily. Any
        // control missing from the layout is skipped.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if(btn != null) {
            btn.setOnClickListener(this);
        }
        View box = findViewById(R.id.indicator_shuffle_box);
        if(box != null) {
            box.setOnClickListener(this);
        }
        box = findViewById(R.id.indicator_repeat_box);
        if(box != null) {
            box.setOnClickListener(this);
        }

        // Resolved only while still at the -1 default.
        if(themeStyle == -1) {
            themeStyle = ShareHelper.getThemeStyle(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            ShareHelper.setupActionBar(
                    actionBar,
                        false,
                    themeHelper.shouldUseHomeAsUp(this, "classic"));

            ShareHelper.applyTheme(this, actionBar, themeStyle);
        }
        ListView listView = getListView();
        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if(backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(),
                    R.drawable.audio65453_background_image);
        }
        View frostingPanel = findViewById(R.id.background_frosting);
        if(frostingPanel != null) {

                // An ARGB colour with alpha 0x7f, so the panel is about half transparent over the
                // background image.
                frostingPanel.setBackgroundColor(0x7f333333);
        }
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote under the same keys. trackInfoPending is true
        // when a lookup was running or the info dialog was showing.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (pendingTrackInfoItem != null || showingTrackInfo);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on every create. refreshList plays track 0 only while it is true.
        pendingAutoPlay = false;
        // When the manager is neither loading nor expanding, an expandable playlist is loaded from
        // its saved file. A plain one is built here at once and shown.
        if(!Audio65453_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Audio65453_track_types,
                            R.array.Audio65453_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long expireMillis;
                // 86400000 ms is 24 hours and is passed to the manager as MAX_AGE_MILLISECS. 0 is
                // passed instead while track info is pending or showing.
                if(!showingTrackInfo && !trackInfoPending) {
                    expireMillis = 86400000L;
                }
                else {
                    expireMillis = 0;
                }
                loadPlaylist(expireMillis);

            }
            else {
                playlist =
                        new PlaylistExpander(this)
                                .setPath(PLAYLIST_ID)
                                .setTracks(
                                        this,
                                        R.array.Audio65453_track_files,
                                        R.array.Audio65453_track_titles,
                                        R.array.Audio65453_track_descriptions,
                                        R.array.Audio65453_track_types)
                                .setExpandMode(ExpandMode.AUTOMATIC)
                                .setPlaylistMode(getPlaylistMode())
                                .setRepeatMode(getRepeatMode())
                                .setOwnerClass(getClass().getName()).build();
                refreshList(listView);
            }
        }
        else {
            // While the manager is busy, only a fresh start works out expandability again; after
            // recreation the restored values stand. The progress indicator is requested if an
            // expansion is running.
            if(savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Audio65453_track_types,
                                R.array.Audio65453_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio65453_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys then change music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

         ActionBarHelper2.setup(this);

        WindowManager windowManager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }
    }


    /**
     * Entries are built only for a valid playlist index. Each entry uses the raw list position as
     * its item id and a group id as its action, which onContextItemSelected reads back. The track
     * info entry needs a real item, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + listOffset;

        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && hasPhoneService()) {
                menu.add(1, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The managed dialog mechanism calls this once per dialog id, and onPrepareDialog fills the
     * contents later. Unknown ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {

            case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
                break;
            case DIALOG_TRACKINFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogClickListener(this)).setOnCancelListener(
                        new DialogCancelListener(this)).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DownloadCancelListener(Audio65453.this));
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;

        }
        return dialog;
    }

    /**
     * The share provider gets a share intent built now, so its text reflects the track at menu
     * creation. The default options are inflated after the list's own. The refresh item is kept
     * only when needRefreshAction is set, and any progress requested before the menu existed is
     * applied to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)
                        item.getActionProvider();
                if(shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent intent = createShareIntent();
                    shareProvider.setShareIntent(intent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }





    /**
     * Cancels the info task and drops references to the service and to the background image's
     * drawables, so they are not held after destruction.
     */
    @Override
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);


        super.onDestroy();

        if(currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;


        if(backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }



    }


    /**
     * Negative indexes are ignored. Since the position is never negative, they can only come from
     * a negative listOffset.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + listOffset;
        if(index >= 0) {

            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Items handled here return true. Anything else goes to ShareHelper and then to the
     * superclass. The shuffle items set the mode but leave handled false, so they also pass on.
     * The repeat items count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        boolean actionProcessed = false;
        switch(item.getItemId()) {

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio65453.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                handled = true;
                Intent intent = createShareIntent();
                startActivity(intent);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if(handled) {
            actionProcessed = true;
        }
        else if(ShareHelper.handleOptionsItem(this, item)) {
            actionProcessed = true;
        }
        return actionProcessed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll position for refreshList to restore, and ends the retaining window
     * opened in onRetainNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the inflated view from the trackInfo fields. Nothing is done
     * unless showingTrackInfo is set and the view exists. Each optional section's heading, divider
     * line and text are shown only for a non-empty value and set to GONE otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == DIALOG_TRACKINFO) {
            if(!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView textView = (TextView)trackInfoView.findViewById(
                    R.id.title_text);
            if(textView != null) {
                // The title row never hides. An empty title shows track_has_no_title.
                if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    textView.setText(trackInfoTitle);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if(trackInfoYear != null && trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if(textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll runnable is queued on the scroll view so it runs after the
                    // current setup has finished.
                    ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if(scrollView != null) {
                        scrollView.post(new ScrollRunnable(
                                Audio65453.this, scrollView));
                    }
                }
            }
            else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if(textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == DIALOG_GETTING_TRACK_INFO) {
            // For the progress dialog, starts the lookup for pendingTrackInfoItem. Live streams go
            // to RemoteInfoTask with their URI, assets are opened as file descriptors for
            // MetadataLoadTask, and other items go to FileInfoTask with their URI. The task
            // becomes currentTask so onDestroy can cancel it.
            AudioItem audioItem = pendingTrackInfoItem;
            if(audioItem != null) {
                if(audioItem.getSource().isLiveStream()) {
                    StreamMetadataListener metadataListener =
                            new StreamMetadataListener(this, audioItem);
                    RemoteInfoTask infoTask =
                            new RemoteInfoTask(metadataListener);
                    currentTask = infoTask;
                    infoTask.execute(audioItem.getUri());
                }
                else {
                    TrackInfoHandler infoHandler =
                            new TrackInfoHandler(this, audioItem);
                    if(audioItem.isAsset()) {
                        MetadataLoadTask task =
                                new MetadataLoadTask(infoHandler);
                        currentTask = task;
                        try {
                            String filename = audioItem.getUri();
                            // A playlist still loading after recreation gives no folder.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // An empty folder leaves the name as it is. Folder "tracks" and URI
                            // "a.mp3" give "tracks/a.mp3".
                            if(folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd =
                                    getAssets().openFd(filename);
                            task.execute(afd);
                        }
                        catch(IOException e) {
                            // A failed open clears the pending state and posts TrackInfoFallback
                            // instead of running a task.
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new TrackInfoFallback(
                                        this, audioItem));
                            }
                        }
                    }
                    else {
                        FileInfoTask task = new FileInfoTask(infoHandler);
                        currentTask = task;
                        task.execute(audioItem.getUri());
                    }
                }
            }
            else {
                // With no pending item, an error toast is posted instead.
                if(handler != null) {
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }


    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown. A repeat mode the switch does not match falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                PlaylistMode mode = getPlaylistMode();
                int id = (mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                item = subMenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Brings expandable lists up to date on return. An EXPANDED status runs the expansion again,
     * and a SAVED status reloads the file with the same 24-hour MAX_AGE_MILLISECS as onCreate.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            LifecycleHelper.onRestart();
            PlaylistStatus status = Audio65453_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);

            }
        }
    }



    /**
     * Only the list scroll state is taken here. onResume applies it and then drops it, so it is
     * used once.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }



    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate and onRestoreInstanceState read. The info
     * dialog's scroll offset is measured and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if(pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services once per start, guarded by serviceConnected and serviceBindRequested so
     * a bind still pending is not repeated. Each receiver is registered only while its field is
     * null, and onStop unregisters and nulls it, so a start and stop pair registers each receiver
     * once. updateSeekBar runs last to reflect a service that is already connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);
        ShareHelper.updateActionBar(getSupportActionBar(), themeStyle);
        sourceType = PodcastPreferences.getPlayerType(this);
        if(!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            // PLAYER_TYPE 0 is the same value the play button sends.
            Intent intent = new Intent("com.selrofen.app.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selrofen.app.broadcast.STATE_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio65453$AudioServiceReceiver(this);
            if(audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selrofen.app.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selrofen.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio65453$SetRingtoneReceiver(this);
            if(setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrofen.app.Audio65453.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrofen.app.Audio65453.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio65453$PlaylistManagerReceiver(this);
            if(playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if(playlistExpandable && !Audio65453_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens once a bind was requested, connected or not. Both flags are cleared so
        // the next onStart binds again.
        if(serviceConnected || serviceBindRequested) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so later calls look them up again. Hiding the progress also
        // clears refreshProgressPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Title "Song" with artist "A" and album "C" gives "Song (A, C)". With only a year
     * "X" it gives "Song (X)". A linked item gets " " plus its URI appended. Without a title the
     * URI is used, or "". The result is always wrapped in listening_to.
     */
    private String buildTrackLabel(AudioItem item) {
        String title = "";
        if(item != null) {
            title = item.getTitle();
            if(title != null && title.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear =
                        (year != null && year.length() > 0);
                if(hasArtist || hasAlbum || hasYear) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if(hasArtist) {
                        sb.append(artist);
                        if(hasAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if(hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if(hasAlbum) {
                        // Without an artist, album "C" and year "Y" give "Song (C, Y)".
                        sb.append(album);
                        if(hasYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }
                    else if(hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                if(item.hasLink()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.getUri();
                }
            }
            else {
                // Untitled items fall back to the URI and never get the link appended.
                String filename = item.getUri();
                title = (filename != null && filename.length() > 0 ?
                        item.getUri() : "");
            }
        }
        return getString(R.string.listening_to, title);
    }




    /**
     * A prepared service supplies the text: its now-playing line unless it is empty or no_track,
     * then the current item's URI when that item has a link. Without a prepared service,
     * buildTrackLabel describes the local current item. If all that leaves nothing, the app name
     * is shared inside listening_to.
     */
    private Intent createShareIntent() {
        String shareText = "";
        if(audioService != null && audioService.isPrepared()) {
            String track = audioService.getNowPlayingText();
            if(track != null && track.length() > 0 &&
                    !track.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, track);
            }
            AudioItem item = audioService.getCurrentItem();
            if(item != null && item.hasLink()) {
                if(shareText.length() > 0) {
                    shareText += " ";
                }
                shareText += item.getUri();
            }
        }
        else {
            if(playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildTrackLabel(playlist.getCurrentItem());
            }
        }
        if(shareText.length() == 0) {
            shareText = getString(R.string.listening_to, ShareHelper.getAppName(this, themeStyle));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        return intent;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE means none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Needs mounted external storage and a valid item that is not a live stream; a ringtone also
     * needs phone service. The item, the playlist folder and the type go to SetRingtoneService,
     * whose RINGTONE_SET and ERROR actions are what setRingtoneReceiver is registered for. Each
     * refusal shows a toast naming the problem.
     */
    private void setAsRingtone(int index, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if(playlist != null) {
                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if(item != null) {
                    if(item.getSource().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.selrofen.app.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.selrofen.app.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getFolder());
                        intent.putExtra("com.selrofen.app.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String typeStr = getRingtoneTypeLabel(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels. Any other value throws
     * IllegalArgumentException; the only caller, setAsRingtone, receives just these three from
     * onContextItemSelected.
     */
    private String getRingtoneTypeLabel(int type) {
        String typeStr;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeStr;
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll position saved by saveListPosition, using row 0 at offset 0 when none was saved.
     * If autoplay is pending and both a service and a playlist exist, it plays track 0 when the
     * service is idle or busy with another list, and clears the flag in either case.
     */
    void refreshList(ListView listView) {
        if(listView != null) {
            if(getListAdapter() == null) {
                PlaylistAdapter adapter =
                        new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio65453);
                setListAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter =
                        (PlaylistAdapter)getListAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            if(pendingAutoPlay && playlist != null && audioService != null) {
                boolean sameList =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isIdle() ||
                        (audioService.isActive() &&
                        !sameList)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Modes other than SHUFFLE and SEQUENTIAL show the off icon.
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list, shuffling it when switching to SHUFFLE, then to the
     * service's list. It updates the icon and stores the mode name under PLAYLIST_MODE, which
     * getPlaylistMode reads back.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastText) {

        if(playlist != null) {
            playlist.setPlaylistMode(mode);
            if(mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null ?
                audioService.getPlaylist() : null);
        if(audioPlaylist != null) {
            audioPlaylist.setPlaylistMode(mode);
            if(mode == PlaylistMode.SHUFFLE) {
                // The service list is shuffled unless hasSameOrder reports it in the local list's
                // order. With no local list, it is always shuffled.
                boolean shuffleIt = (playlist != null ?
                        !audioPlaylist.hasSameOrder(playlist) : true);
                if(shuffleIt) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.selrofen.app.AudioActivity",
                MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView =
                (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the mode on the service and the local list, updates the icon and stores the mode name
     * under REPEAT_MODE for getRepeatMode. A null or empty toast text shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.selrofen.app.AudioActivity",
                                MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Reuses one Toast built on first use with empty text. Null or empty messages are dropped.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible when both views exist. Pause shows only while this
     * activity's list is playing, so a service playing another list still shows play.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI and an existing file at the cache path
     * the service gives for that URI.
     */
    boolean isTrackCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands the new playlist to the service, keeping its current track selected.
    void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if(audioPlaylist != null) {
                Playlist.checkState();
                // When the service's list differs from the local one, the new list is handed over
                // only if it is the same playlist. The index comes from the service's own current
                // index when that still points at the item it plays. Otherwise the new list is
                // searched for that item, then for its URI. An index that is not valid in the new
                // list leaves the list's selection unchanged.
                if(!audioPlaylist.isIdentical(playlist)) {
                    if(!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = audioPlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.isSame(audioPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(serviceItem.getUri());
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state even when its index was kept.
                newPlaylist.setPlayerState(audioService.getState());
            }
            // With no service playlist, the new list is set without any index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.refresh();
        }
    }

    /**
     * Needs both the ticker and the time view. Without the view, nothing is stopped.
     */
    void stopTimeBlinking() {
        if(blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void startTimeBlinking() {
        if(blinkTicker != null) {
            blinkTicker.start();
        }
    }

    /**
     * Looks up the seek bar if it is not cached, then shows zero progress and 0:00.
     */
    void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Selects the index locally. If the adapter has an item there and a service exists, it hands
     * the list to the service with auto-resume off and starts playing that index. The title view
     * is dropped so it is looked up again. Without a connection, the same play intent is used to
     * bind and serviceBindRequested is set so onStop unbinds; otherwise the seek bar is refreshed
     * at once.
     */
    void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.selrofen.app.extra.TRACK_INDEX", index);
            
            startService(intent);
            trackTitleView = null;
            if(!serviceConnected) {
                serviceBindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The ticker whose runnable drives the blinking of the time while paused. It is started and
     * stopped through startTimeBlinking and stopTimeBlinking.
     */
    ProgressTicker3 blinkTicker =
        new ProgressTicker3(new BlinkRunnable(this));
    /**
     * updateSeekBar posts this one second ahead while the service is playing.
     */
    Runnable progressTick = new ProgressTicker(this);

    boolean pendingAutoPlay;

    /**
     * Views are found lazily by their setters. trackTitleView is nulled in onStop and playTrack,
     * and is looked up again on next use.
     */
    private TextView trackTitleView;
    TextView currentTimeView;
    private TextView totalTimeView;
    private ImageView backgroundImage;
    private ImageButton playButton, pauseButton;

    private void setTotalTime(String totalTimeStr) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(totalTimeStr);
        }
    }

    void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even without a title view, so the text still survives recreation.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only when both a service and a local list exist and isSamePlaylist says the service
     * holds this list.
     */
    final boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The stored name wins, defaulting to OFF. valueOf throws IllegalArgumentException if a stored
     * name is not a RepeatMode. The playlist and the service are asked only when no preferences
     * object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.selrofen.app.AudioActivity", MODE_PRIVATE);
        if(prefs != null) {
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.getRepeatMode();
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL. valueOf throws for a name that is not a
     * PlaylistMode. The fallbacks run only when no preferences object is returned.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        SharedPreferences prefs =
                getSharedPreferences("com.selrofen.app.AudioActivity",
                MODE_PRIVATE);
        if(prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(name);
        }
        if(playlistMode == null) {
            if(playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            }
            else if(audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first visible row and its top offset in pixels; row 5 scrolled 12 px past the top
     * gives 5 and -12, which refreshList passes to setSelectionFromTop. With no child view, the
     * offset is 0. With a playlist, its player state name and current index are saved too.
     */
    private void saveListPosition() {
        int index = getListView().getFirstVisiblePosition();

        View view = getListView().getChildAt(0);
        int top = (view == null ? 0 : view.getTop());
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if(playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing maxAge as MAX_AGE_MILLISECS. The answer
     * arrives at playlistManagerReceiver: PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.selrofen.app.Audio65453.PlaylistManager.action.LOAD", null, this, Audio65453_PlaylistManager.class);
        intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    final void savePlaylist() {
        Intent intent = new Intent(
                "com.selrofen.app.Audio65453.PlaylistManager.action.SAVE", null, this, Audio65453_PlaylistManager.class);
        intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The list is published through the manager's static slot before the service starts, since
        // the intent carries only the file name.
        Audio65453_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Publishes an empty list carrying the path and current modes, asks the manager to fill it
     * from the track resource arrays and save it afterwards, and shows refresh progress.
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status later hides the progress. If no list can be
     * built, a toast appears and the current list is shown again.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(

                "com.selrofen.app.Audio65453.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio65453_PlaylistManager.class);
        Playlist emptyPlaylist = new PlaylistExpander(this)
            .setPath(PLAYLIST_ID)
            .setExpandMode(ExpandMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setOwnerClass(getClass().getName()).build();
        if(emptyPlaylist != null) {
            Audio65453_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
            intent.putExtra(
                    "com.selrofen.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio65453_track_files);

            intent.putExtra(
                    "com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio65453_track_titles);
            intent.putExtra(
                    "com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio65453_track_descriptions);
            intent.putExtra(
                    "com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio65453_track_types);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            refreshList(getListView());
         }
    }

    /**
     * Before the options menu exists, only the request is recorded. onCreateOptionsMenu applies it
     * once the refresh item is found.
     */
    private void showRefreshProgress() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    /**
     * Also clears the pending request, so a menu created later shows no progress.
     */
    final void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    SeekBar seekBar;
    /**
     * Looks the bar up afresh on each call. The bar is enabled only when the service plays this
     * list. If the service is prepared, the bar's max becomes the duration, and the progress and
     * both time labels follow the service, with -1 shown as 0:00. progressTick is then queued a
     * second later while playing. The listener and the play/pause buttons are refreshed each time.
     * Another list, or no service, just disables the bar.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, as
                    // after onStop or playTrack drop it.
                    if(trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int playProgress = audioService.getPosition();
                    if(playProgress != -1) {
                        seekBar.setProgress(playProgress);
                        setCurrentTime(TimeFormat.format(playProgress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressTick, 1000);
                    }
                }

                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * The connection used for the player bind in onStart and playTrack, and for the matching
     * unbind in onStop.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection(this);

}
