/*
 * Drives an AudioService to play a fixed set of tracks that are defined by resource arrays, and
 * shows them as a list. The playlist is either built directly in onCreate or, when it is
 * expandable, loaded or expanded in the background by Audio74200_PlaylistManager, and the playlist
 * manager receiver then calls applyPlaylist and populateList. Taps on the buttons, list rows,
 * context menu and options menu mostly become intents started on the audio or cache service. The
 * services' broadcasts update the seek bar, title and buttons through package-visible fields and
 * methods used by the receiver classes. playlist, audioService and audioCacheService arrive
 * asynchronously and can be null, so almost every path checks them first.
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
 * Playlist screen for one fixed track set. While started it binds to AudioService and AudioCacheService and registers
 * three broadcast receivers, and onStop undoes both. Shuffle and repeat modes live in the shared
 * preference file "com.selrofen.app.AudioActivity". The list scroll position lives in this
 * activity's own getPreferences file.
 */
public class Audio74200 extends SherlockListActivity implements View.OnClickListener
{
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * in onStart prevents a second registration.
     */
    private Audio74200$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means the style is not resolved yet; onCreate asks ShareHelper.getThemeStyle once, and
     * share text and the action bar reuse the value.
     */
    int themeStyle = -1;
    /**
     * The activity's own playlist. The playlist manager receiver replaces it on load or expand,
     * and it stays null while a background load runs, so every user checks it for null.
     */
    Playlist playlist;
    /**
     * Static, so all instances of this activity share one helper.
     */
    private static ActionBarHelper sThemeHelper = new ActionBarHelper();
    private Audio74200$AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound player service. It is null until the connection object supplies it, and onDestroy sets
     * it back to null. Play, pause, stop and queue changes do nothing without it.
     */
    AudioService audioService;
    /**
     * Bound cache service. When it is null, the download and delete actions fall back to sending
     * intents to AudioCacheService.
     */
    AudioCacheService audioCacheService;
    private Audio74200$SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A single Toast is reused by showToast, so quick repeated mode taps replace the text instead
     * of queueing several toasts.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Holds ListView scroll state from onSaveInstanceState or onRestoreInstanceState until
     * onResume applies it once and clears it.
     */
    private Parcelable listState;
    private CacheSyncTaskAlt cacheSyncTask;
    /**
     * Chooses between background loading, expanding and saving through the playlist manager and a
     * list built directly in onCreate; it is kept in instance state.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    CacheStore cacheStore;
    private MenuItem refreshMenuItem;
    private ImageView backgroundImage;
    boolean blinkVisible;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a completed bind. onStart
     * binds only when both are false, and onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBinding = false;
    boolean serviceBound = false;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and kept in instance state.
     */
    private boolean needRefreshAction;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * When true, the next populateList call with a playlist and a bound service may start track 0
     * and then clears the flag; onCreate resets it to false.
     */
    boolean pendingAutoPlay;
    private static boolean sFirstRun = true;
    private boolean retainingConfig;
    boolean cacheReady = false;
    /**
     * Display rotation read at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int displayRotationValue = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created when the activity is constructed; onPrepareDialog posts its dialog runnables through
     * it.
     */
    private final Handler handler = new Handler();
    
    
    /**
     * The same connection object is used by onStart and playTrack to bind and by onStop to unbind,
     * because unbindService must receive the instance that was bound.
     */
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
    
    
    private ServiceConnection cacheConnection = new CacheServiceConnection3(this);
    
    /**
     * Builds the "listening to" line for a track. When getTitle() is non-empty, any non-empty tags follow
     * in brackets, joined by ", " in album, artist, year order. When getTitle() is empty, getUri() alone is
     * used and no tags are added. Example: getTitle() "Song", album "A", no artist, year "2001" gives
     * "Song (A, 2001)". A null track still yields the listening_to text, with an empty argument.
     */
    private String describeTrack(AudioItem track)
    {
        String description = "";
        
        if (track != null)
        {
            description = track.getTitle();
            
            // A null or empty title falls back to getUri(), and an empty URI leaves the
            // description empty.
            if (description == null || description.length() <= 0)
            {   // No track title - use filename
                String filename = track.getUri();
                
                if (filename != null && filename.length() > 0)
                    description = track.getUri();
                else
                    description = "";
            }
            else
            {   // Track title exists - get tags and append album, artist, and year
                String album = track.getAlbum();
                String artist = track.getArtist();
                String year = track.getYear();
                
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                
                if ((hasAlbum == true) || (hasArtist == true) || (hasYear == true))
                {
                    // Example: with no album, artist "B" and year "1999", this adds " (B, 1999)"
                    // to the title.
                    description += " (";
                    
                    if (hasAlbum == true)
                    {
                        description += album;
                        
                        if (hasArtist == true)
                            description += ", " + artist;
                        
                        if (hasYear == true)
                            description += ", " + year;
                    }
                    else if (hasArtist == true)
                    {
                        description += artist;
                        
                        if (hasYear == true)
                            description += ", " + year;
                    }
                    else if (hasYear == true)
                        description += year;
                    
                    description += ")";
                }
                
                // Only reached on the titled branch; the untitled branch already shows getUri() on its
                // own.
                if (track.hasLink() == true)
                    description += " " + track.getUri();
            }
        }
            
        // The description is the format argument of listening_to, so even an empty description
        // yields the surrounding text.
        return getString(R.string.listening_to, description);
    }
    
    
    /**
     * Checks run in this order, and each failure shows its own long toast: external storage
     * mounted, playlist present, index accepted by isValidIndex(), item's live stream test false, and a phone for
     * TYPE_RINGTONE only. ringtoneType must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM,
     * because the storage and live stream error paths pass it to ringtoneTypeName, which throws for
     * any other value.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // getItem() is called only after isValidIndex() accepts the index, so an out-of-range index ends in
                // the could_not_get_selected_item toast.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                
                if (item != null)
                {
                    if (item.getSource().isLiveStream() == true)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                                     ringtoneTypeName(ringtoneType)),
                                                                     Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // TYPE_RINGTONE needs a phone, while notification and alarm sounds are
                        // allowed on any device. Example: a device without a phone and TYPE_ALARM
                        // still starts the service.
                        if (hasCellularPhone() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                        {
                            // Start service to set ringtone in background
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            
                            // The item, its playlist folder and the type are passed to
                            // SetRingtoneService, which runs separately from the UI. Any
                            // RINGTONE_SET or ERROR broadcast reaches setRingtoneReceiver only
                            // while the activity is started.
                            intent.putExtra("com.selrofen.app.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.selrofen.app.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.selrofen.app.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            
                            startService(intent);
                        }
                        else
                        {   // Cellular phone not available and user tried to set ringtone
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                                         ringtoneTypeName(ringtoneType)),
                                                         Toast.LENGTH_LONG).show();
        }
    }
    
    
    /**
     * Asks the playlist manager to load Audio74200_playlist.json, passing maxAgeMilliSecs as
     * MAX_AGE_MILLISECS. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to the
     * playlist manager receiver. onCreate passes 0 while track info is showing or being fetched
     * and 24 hours otherwise; onRestart passes 24 hours.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        // Retrieve last saved playlist in background
        Intent intent = new Intent("com.selrofen.app.Audio74200.PlaylistManager.action.LOAD", null,
                                                 this, Audio74200_PlaylistManager.class);
        
        intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74200_playlist.json");
        intent.putExtra("com.selrofen.app.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        
        startService(intent);
    }
    
    
    /**
     * Creates the adapter on first use. After that it hands the current playlist to the existing
     * adapter with setPlaylist(), so the ListView keeps a single adapter. It then restores the scroll
     * position stored by savePosition and may start auto-play.
     */
    void populateList(ListView view)
    {
        if (view != null)
        {
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio74200));
            }
            else
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
                
                if (listAdapter != null)
                    listAdapter.setPlaylist(playlist);
            }
            
            // This is the activity-private preference file, not the shared
            // "com.selrofen.app.AudioActivity" file used for the modes. savePosition writes
            // listIndex and listTop here.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                
                // With nothing stored, both values default to 0, which scrolls to the top row with
                // no offset.
                getListView().setSelectionFromTop(listIndex, listTop);
            }
            
            if (pendingAutoPlay == true && playlist != null && audioService != null)
            {
                // The comparison is computed before the idle check, so a null service playlist is
                // compared as well.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                
                // Starts from index 0 when isIdle(), or when isActive() and playlist.isSamePlaylist() fails
                // for the service's list.
                if (audioService.isIdle() == true ||
                    (audioService.isActive() == true && isSamePlaylist == false))
                    playTrack(0);
                
                pendingAutoPlay = false;
            }
        }
    }
    
    
    /**
     * Every mode except SHUFFLE, SEQUENTIAL included, shows the shuffle-off icon.
     */
    private void updateShuffleIndicator(PlaylistMode shuffleMode)
    {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
            }
        }
    }
    
    
    /**
     * Applies the mode to the local playlist and to the service's playlist, refreshes the icon,
     * then stores the mode. For SHUFFLE, shuffle() always runs on the local list. The service list runs
     * shuffle() only when there is no local list or servicePlaylist.hasSameOrder(playlist) is false. A null or
     * empty toastMessage shows nothing, which the options menu paths rely on by passing null.
     */
    private void setShuffleMode(PlaylistMode shuffleMode, String toastMessage)
    {
        Playlist servicePlaylist = null;
        
        if (playlist != null)
        {
            playlist.setPlaylistMode(shuffleMode);
            
            if (shuffleMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        
        if (servicePlaylist != null)
        {
            servicePlaylist.setPlaylistMode(shuffleMode);
            
            if (shuffleMode == PlaylistMode.SHUFFLE)
            {
                boolean regenerateOrder = (playlist != null ?
                                                        (servicePlaylist.hasSameOrder(playlist) == false) :
                                                        true);
                
                if (regenerateOrder == true)
                    servicePlaylist.shuffle();
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        
        // Save the shuffle mode
        SharedPreferences prefs = getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    
    
    /**
     * OFF and any value not listed show the repeat-off icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
            }
        }
    }
    
    
    /**
     * The mode is set on the service itself and on the local list, then the icon is updated and
     * the REPEAT_MODE name is stored for getRepeatMode. A null or empty toastMessage, which the
     * options menu passes, shows nothing.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
        
        updateRepeatIndicator(repeatMode);
        
        // Save the repeat mode
        SharedPreferences prefs = getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }
    
    
    /**
     * The toast is created lazily, and later calls only replace its text before showing it again.
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is playing this activity's list. Example: the service is playing another screen's
     * list with isPlaying true, so showPlay stays true and play shows. Both buttons are looked up
     * lazily and cached.
     */
    void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPlay = true;
        
        if (isPlaying == true)
            showPlay = !isPlayingPlaylist();
        
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
        {
            if (showPlay == true)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }
        
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
        {
            if (showPlay == true)
                pauseButton.setVisibility(View.GONE);
            else
                pauseButton.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * position is used both as the playlist index and as the adapter position, so callers pass the
     * list row plus listOffset. A list adapter must already be installed, which populateList does.
     * Nothing is sent without a selected item and a bound service.
     */
    void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        
        AudioItem selectedItem = (AudioItem) getListAdapter().getItem(position);
        
        if (selectedItem != null && audioService != null)
        {
            // The local list, with its current index already set, becomes the service's queue, and
            // auto-resume is turned off before the explicit play request.
            audioService.setPlaylist(playlist);
            audioService.refresh();
            audioService.setAutoResume(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            
            intent.putExtra("com.selrofen.app.extra.TRACK_INDEX", position);
            
            // The play action names the track by TRACK_INDEX, so the service starts that track
            // rather than whatever was queued.
            startService(intent);
            // Clearing the cached title view makes updateSeekBar set the title from getNowPlayingText() on its
            // next pass.
            titleView = null;
            
            if (serviceBound == false)
            {
                // The flag is set before bindService, so onStart does not bind again and onStop
                // still unbinds if the bind has not completed yet.
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // When already bound, the seek bar and title refresh at once; otherwise that
                // refresh waits for the connection.
                updateSeekBar();
            }
        }
    }
    
    
    /**
     * Hands newList to the service, carrying over the service's place and state where it can.
     * Nothing happens without a bound service or a new list. When the service already holds a list
     * that fails currentList.isIdentical(playlist), newList is taken only if currentList.isSamePlaylist(newList) is true;
     * otherwise the method returns and the service keeps its list.
     */
    void applyPlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist currentList = audioService.getPlaylist();
            
            if (currentList != null)
            {
                Playlist.checkState();
                
                // In the receiver paths activity.playlist has already been set to newList, so
                // there this compares the service's list with the new list itself.
                if (currentList.isIdentical(playlist) == false)
                {   // Different playlists - adopt expanded list but keep place in
                    // currently playing track
                    if (currentList.isSamePlaylist(newList) == true)
                    {
                        // Starts from the old list's index. That index is kept only when it is not
                        // -1 and AudioItem.isSame matches its item with the service's getCurrentItem().
                        int newListIndex = currentList.getCurrentIndex();
                        
                        if (newListIndex == -1 ||
                            AudioItem.isSame(currentList.getItem(newListIndex), audioService.getCurrentItem()) == false)
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            
                            if (currentItem != null)
                            {
                                // Looks up getCurrentItem() in the new list, first with indexOf(item) and then by its
                                // getUri() value; -1 means neither lookup matched.
                                newListIndex = newList.indexOf(currentItem);
                                
                                if (newListIndex == -1)
                                    newListIndex = newList.indexOf(currentItem.getUri());
                            }
                            else
                            {
                                newListIndex = -1;
                            }
                        }
                        
                        // An index that isValidIndex() rejects, including -1, leaves the new list's selection
                        // unchanged.
                        if (newList.isValidIndex(newListIndex) == true)
                            newList.setCurrentIndex(newListIndex);
                    }
                    else
                    {   // No match between current and new lists - keep current list
                        // Leaves the service untouched, including the refresh() call below.
                        return;
                    }
                }
                
                // Carries the service's getState() value onto the new list before the service receives
                // it.
                newList.setPlayerState(audioService.getState());
            }
            
            // A service that held no list receives newList directly, with no index or state
            // carried over.
            audioService.setPlaylist(newList);
            audioService.refresh();
        }
    }
    
    
    /**
     * Builds an empty expandable list without setTracks, unlike the direct build in onCreate, and
     * publishes it as the manager's current playlist. It then asks the manager to expand it from
     * the track resource arrays and save the result to Audio74200_playlist.json. The progress
     * spinner shown here is hidden by the receiver on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent("com.selrofen.app.Audio74200.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio74200_PlaylistManager.class);
        Playlist newList = new PlaylistExpander(this).setPath("Audio74200/playlist_478521_503402_74200")
                                                     .setExpandMode(ExpandMode.AUTOMATIC)
                                                     .setPlaylistMode(getShuffleMode())
                                                     .setRepeatMode(getRepeatMode())
                                                     .setOwnerClass(getClass().getName())
                                                     .build();
    
        if (newList != null)
        {
            // The list must be published before startService, because the manager works on this
            // static current playlist.
            Audio74200_PlaylistManager.setCurrentPlaylist(newList);
            
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio74200_track_files);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio74200_track_titles);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio74200_track_descriptions);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio74200_track_types);
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74200_playlist.json");
            intent.putExtra("com.selrofen.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            
            startService(intent);
            showRefreshProgress();
        }
        else
        {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // When the build fails, the list is still populated from whatever playlist the
            // activity already holds, which may be null.
            populateList(getListView());
        }
    }
    
    
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
            
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        
        // valueOf never returns null, so this fallback runs only when getSharedPreferences returns
        // null.
        if (repeatMode == null)
        {   // Repeat mode not set yet
            if (playlist != null)
                repeatMode = playlist.getRepeatMode();
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }
        
        return repeatMode;
    }
    
    
    final PlaylistMode getShuffleMode()
    {
        PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.selrofen.app.AudioActivity", Context.MODE_PRIVATE);
            
        if (prefs != null)
            shuffleMode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        
        if (shuffleMode == null)
        {   // Shuffle mode not set yet
            if (playlist != null)
                shuffleMode = playlist.getPlaylistMode();
            else if (audioService != null)
                shuffleMode = audioService.getPlaylistMode();
            else
                shuffleMode = PlaylistMode.SEQUENTIAL;
        }
        
        return shuffleMode;
    }
    
    
    /**
     * Stores the first visible row and the pixel offset of its top, which populateList later
     * restores with setSelectionFromTop. Example: row 5 scrolled 20 px above the top edge gives
     * listIndex 5 and listTop -20. An empty list has no child, so the offset is 0.
     */
    private void savePosition()
    {   // Save the list scroll position and player state so that they
        // can be restored later
        int index = getListView().getFirstVisiblePosition();
        View row = getListView().getChildAt(0);
        int top = (row == null) ? 0 : row.getTop();
        
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            
            if (prefsEditor != null)
            {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", top);
                
                if (playlist != null)
                {
                    // Stores the enum name of getPlayerState() and the getCurrentIndex() index next to the scroll position,
                    // only when a playlist exists.
                    prefsEditor.putString("playerState", playlist.getPlayerState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                
                prefsEditor.commit();
            }
        }
    }
    
    
    /**
     * False while unbound or before a playlist exists; otherwise the result of playlist.isSamePlaylist()
     * applied to the service's list.
     */
    final boolean isPlayingPlaylist()
    {
        boolean result = false;
        
        if ((audioService != null) && (playlist != null))
            result = playlist.isSamePlaylist(audioService.getPlaylist());
        
        return result;
    }
    
    
    // Checks whether the cache service holds a local file for the given track
    boolean isTrackCached(String uri)
    {
        // The checks short-circuit, so getPath(uri) runs only with a bound cache service and a non-empty
        // uri. Failing any of them reports the track as not cached.
        return audioCacheService != null && uri != null && uri.length() > 0 &&
               new File(audioCacheService.getPath(uri)).exists();
    }
    
    
    /**
     * The ticker runs BlinkRunnable3 repeatedly while the player is paused; the receiver starts it
     * on Paused and stops it on every other state.
     */
    ProgressTicker3 blinkTicker = new ProgressTicker3(new BlinkRunnable3(this));
    
    
    /**
     * Ends the paused-time blink and shows the time. Does nothing until currentTimeView has been
     * looked up, which setCurrentTime does lazily. startTimeBlinking starts the blink.
     */
    void stopTimeBlinking()
    {
        if ((blinkTicker != null) && (currentTimeView != null))
        {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * A running blink stays running until stopTimeBlinking is called.
     */
    void startTimeBlinking()
    {
        if (blinkTicker != null)
            blinkTicker.start();
    }
    
    
    /**
     * Both icons are read from the stored preferences, so they show the saved modes even when the
     * list holds different ones.
     */
    void refreshModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    
    private boolean hasCellularPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as no
        // phone.
        boolean result = ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        
        return result;
    }
    
    
    /**
     * Picks the share text in this order. First, the service's getNowPlayingText() when isPrepared(), skipping
     * empty text and the no_track placeholder, with getUri() appended when hasLink(). Next, the local
     * playlist's current item through describeTrack when getCurrentIndex() is not -1. Last, a fallback from
     * ShareHelper.getAppName.
     */
    private Intent buildShareIntent()
    {
        String description = "";
        
        if ((audioService != null) && (audioService.isPrepared() == true))
        {
            String nowPlaying = audioService.getNowPlayingText();
            
            if (nowPlaying != null && nowPlaying.length() > 0 && nowPlaying.equals(getString(R.string.no_track)) != true)
                description = getString(R.string.listening_to, nowPlaying);
            
            AudioItem track = audioService.getCurrentItem();
            
            if (track != null)
            {
                if (track.hasLink() == true)
                {
                    if (description.length() > 0)
                        description += " ";
                    
                    description += track.getUri();
                }
            }
        }
        else if (playlist != null)
        {
            if (playlist.getCurrentIndex() != -1)
            {
                AudioItem track = playlist.getCurrentItem();
                
                description = describeTrack(track);
            }
        }
        
        // Also reached when isPrepared() but the text was empty or the placeholder and hasLink() was false.
        if (description.length() == 0)
            description = getString(R.string.listening_to, ShareHelper.getAppName(this, themeStyle));
        
        // onCreateOptionsMenu hands this plain-text ACTION_SEND intent to the ShareActionProvider
        // once, so the provider keeps the text from menu creation time. The share menu item builds
        // a fresh one.
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, description);
        
        return intent;
    }
    
    
    /**
     * updateSeekBar posts this on the seek bar every 1000 ms while the service reports
     * isPlaying().
     */
    Runnable progressRunnable = new ProgressUpdater2(this);
    
    
    /**
     * If the refresh menu item does not exist yet, only the pending flag is set, and
     * onCreateOptionsMenu calls back here once the item exists.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }
    
    
    /**
     * Clears both the spinner and the pending flag, so a request made before the menu existed is
     * dropped as well.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        
        progressPending = false;
    }
    
    
    void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
            seekBar.setProgress(0);
        
        setCurrentTime("0:00");
    }
    
    
    /**
     * Looked up lazily by setCurrentTime; stopTimeBlinking does nothing until it is set.
     */
    TextView currentTimeView;
    
    
    void setCurrentTime(String displayTime)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        
        if (currentTimeView != null)
            currentTimeView.setText(displayTime);
    }
    
    
    private TextView totalTimeView;
    
    
    void setTotalTime(String displayTime)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        
        if (totalTimeView != null)
            totalTimeView.setText(displayTime);
    }
    
    
    /**
     * Maps the three RingtoneManager types to their display strings for the toasts in
     * setAsRingtone.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String ringtoneTypeName;
        
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type ends here, so setAsRingtone's error paths must be given one of
                // the three types.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        
        return ringtoneTypeName;
    }
    
    
    /**
     * Package-visible so that the receiver can move it. onStop clears it, and updateSeekBar looks
     * it up again.
     */
    SeekBar seekBar;
    /**
     * Cleared by playTrack and onStop so that the next updateSeekBar sets the title again from the
     * service's getNowPlayingText().
     */
    private TextView titleView;
    
    
    /**
     * Looks the seek bar up afresh on each call, since onStop clears it. The bar is enabled only
     * while the service plays this activity's playlist. When isPrepared(), the max and total come
     * from getDuration() and the progress from getPosition(), and -1 is shown as "0:00". The next refresh is posted
     * 1000 ms later only while isPlaying(), so updates stop once it turns false.
     */
    final void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
            
                if (audioService.isPrepared())
                {
                    int duration = audioService.getDuration();
                    int currentPosition;
                    
                    // The bar's maximum is the track duration, so progress and the service
                    // position use the same unit.
                    seekBar.setMax(duration);
                
                    if (titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                
                    currentPosition = audioService.getPosition();
                    
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    // The duration is read again for the total-time label, and -1 is shown as
                    // "0:00".
                    duration = audioService.getDuration();
                    
                    if (duration != -1)
                        setTotalTime(TimeFormat.format(duration));
                    else
                        setTotalTime("0:00");
                    
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }
                
                // A new listener is attached on every pass.
                seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
                
                // This runs for prepared and unprepared tracks alike, so the buttons follow the
                // service whenever the bar is enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    
    
    final void setTrackTitle(String title)
    {
        // statusText is recorded even when no title view exists. It is kept in instance state and
        // compared with no_track by the audio service receiver.
        statusText = title;
        
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        
        if (titleView != null)
            titleView.setText(title);
    }
    
    
    /**
     * Publishes the local playlist as the manager's current playlist before starting SAVE, so the
     * manager writes this list to Audio74200_playlist.json. The receiver ignores the
     * PLAYLIST_SAVED reply.
     */
    final void savePlaylist()
    {
        Intent saveIntent = new Intent("com.selrofen.app.Audio74200.PlaylistManager.action.SAVE", null, this, Audio74200_PlaylistManager.class);
        
        saveIntent.putExtra("com.selrofen.app.PlaylistManager.extra.FILENAME", "Audio74200_playlist.json");
        Audio74200_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    
    /**
     * The track info dialog's scroll position and strings are saved in onSaveInstanceState and
     * restored in onCreate, so the dialog content survives recreation; onPrepareDialog shows each
     * string only when it is non-empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before showDialog(3) and cleared when an
     * asset cannot be opened. When it is restored in onCreate, the saved playlist is loaded with a
     * max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running detail fetch; onDestroy cancels it with interruption allowed.
     */
    BackgroundTask infoTask;
    boolean showingTrackInfo;
    /**
     * The last title passed to setTrackTitle.
     */
    String statusText;
    
    
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    
    @Override
    public void onBackPressed()
    {
        // The helper runs before the framework handles the back press.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }
    
    
    /**
     * Play, pause and stop reach the player only through a bound service; without one those taps
     * do nothing. Play resumes at the local list's getCurrentIndex(), or 0 with no playlist.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the local list to the service and refreshes it before the action,
                    // so the service plays from this screen's queue.
                    audioService.setPlaylist(playlist);
                    audioService.refresh();
                    
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
                    
                    intent.putExtra("com.selrofen.app.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    // PLAYER_TYPE 0 matches the value in the bind intent from onStart.
                    intent.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service is playing this list, prev and next go to the service.
                // Otherwise they only move the local selection and redraw rows, without starting
                // playback.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPrevAction(), null,
                                            this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(AdvanceMode.MANUAL);
                    
                    BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                    
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle_box)
            {
                // The toggle is based on the stored mode, not the list's mode, and moves between
                // SEQUENTIAL and SHUFFLE.
                PlaylistMode newMode = (getShuffleMode() == PlaylistMode.SEQUENTIAL ?
                                                                        PlaylistMode.SHUFFLE :
                                                                        PlaylistMode.SEQUENTIAL);
                String toastMessage = (newMode == PlaylistMode.SHUFFLE ?
                                                                getString(R.string.audio_shuffle_is_on) :
                                                                getString(R.string.audio_shuffle_is_off));
                
                setShuffleMode(newMode, toastMessage);
            }
            else if (viewId == R.id.indicator_repeat_box)
            {
                RepeatMode repeatMode = getRepeatMode();
                
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }
    
    
    /**
     * Context menu group ids. Final fields with constant values can serve as case labels in
     * onContextItemSelected, so the values must stay distinct. onCreateContextMenu adds items only
     * from the info, ringtone, notification, alarm and share groups.
     */
    private final int playTrackGroupId = 14;
    private final int playAndStopTrackGroupId = 15;
    private final int seekToTrackStartGroupId = 18;
    private final int stopTrackGroupId = 17;
    private final int pauseTrackGroupId = 16;
    private final int downloadAndPlayTrackGroupId = 11;
    private final int downloadTrackGroupId = 12;
    private final int cancelDownloadTrackGroupId = 13;
    private final int deleteTrackGroupId = 19;
    private final int infoGroupId = 6;
    private final int ringtoneGroupId = 1;
    private final int notificationSoundGroupId = 2;
    private final int shareGroupId = 4;
    private final int alarmSoundGroupId = 3;
    
    
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem item)
    {
        boolean handled = false;
        // The item id is the list row that onCreateContextMenu stored, and listOffset is added
        // back to get the playlist index.
        final int position = item.getItemId();
        
        if (position != -1)
        {
            int entryIndex = listOffset + position;
            
            switch (item.getGroupId())
            {
                case infoGroupId:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(entryIndex);
                    
                    if (audioItem != null)
                    {
                        audioItem.getSource().isLiveStream();
                        
                        // The item is stored before showDialog(3), because onPrepareDialog for the
                        // progress dialog starts the fetch for trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                // Every group listed here is marked handled even when its action is skipped; only
                // unknown groups reach the superclass.
                handled = true;
                break;
                
                case ringtoneGroupId:
                if (ringtoneEnabled == true)
                    setAsRingtone(entryIndex, RingtoneManager.TYPE_RINGTONE);
                
                handled = true;
                break;
                
                case notificationSoundGroupId:
                if (notificationEnabled == true)
                    setAsRingtone(entryIndex, RingtoneManager.TYPE_NOTIFICATION);
                
                handled = true;
                break;
                
                case alarmSoundGroupId:
                if (alarmEnabled == true)
                    setAsRingtone(entryIndex, RingtoneManager.TYPE_ALARM);
                
                handled = true;
                break;
                
                case shareGroupId:
                if (shareEnabled == true)
                {
                    Intent shareIntent = null;
                    
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(entryIndex);
                        
                        if (track != null)
                        {
                            String text = describeTrack(track);
                            
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ShareHelper.getAppName(this, themeStyle));
                            
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                
                handled = true;
                break;
                
                case downloadAndPlayTrackGroupId:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(entryIndex);
                    
                    if (track != null)
                    {
                        // Acts only when isDownloadable() and not a live stream. A bound cache service
                        // is called directly; otherwise the same request is sent by intent with
                        // AUTOPLAY true.
                        if (track.isDownloadable() == true)
                        {
                            boolean isLiveStream = track.getSource().isLiveStream();
                            
                            if (isLiveStream == false)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(track.getUri(), false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.selrofen.app.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                                    
                                    intent.putExtra("com.selrofen.app.extra.FROM_URI", track.getUri());
                                    intent.putExtra("com.selrofen.app.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                
                handled = true;
                break;
                
                // Mirror of the download-and-play case: requestDownload(uri, false, false) when bound, or the same
                // DOWNLOAD action with AUTOPLAY false when not.
                case downloadTrackGroupId:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(entryIndex);
                    
                    if (track != null)
                    {
                        if (track.isDownloadable() == true)
                        {
                            boolean isLiveStream = track.getSource().isLiveStream();
                            
                            if (isLiveStream == false)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.requestDownload(track.getUri(), false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.selrofen.app.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
 
                                    intent.putExtra("com.selrofen.app.extra.FROM_URI", track.getUri());
                                    intent.putExtra("com.selrofen.app.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                
                handled = true;
                break;
                
                case cancelDownloadTrackGroupId:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(entryIndex);
                    
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent fallback.
                    if (track != null)
                        audioCacheService.cancelDownload(track.getUri());
                }
                
                handled = true;
                break;
                
                case playTrackGroupId:
                // Both play groups start the entry through playTrack, which also binds the service
                // if needed.
                playTrack(entryIndex);
                
                handled = true;
                break;
                
                case playAndStopTrackGroupId:
                playTrack(entryIndex);
                handled = true;
                break;
                
                case pauseTrackGroupId:
                // Pause and stop act only when the service plays this list and isCurrentIndex(entryIndex) is
                // true. refresh() and setAutoResume(false) run on the service before the pause or stop action is
                // sent.
                if (audioService != null)
                {
                    if ((playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(entryIndex) == true))
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        
                        startService(intent);
                    }
                }
                
                handled = true;
                break;
                
                case stopTrackGroupId:
                if (audioService != null)
                {
                    if ((playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(entryIndex) == true))
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        
                        startService(intent);
                    }
                }
                
                handled = true;
                break;
                
                // For the entry the service is playing, the service is rewound with seekTo(0) and the
                // cache position is reset. For any other entry only the cache position is reset,
                // which needs the cache service. Rows are redrawn only when one of these ran.
                case seekToTrackStartGroupId:
                if (audioService != null && playlist != null)
                {
                    boolean needsListViewRefresh = false;
                    
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(entryIndex) == true))
                    {
                        audioService.refresh();
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(entryIndex), 0);
                        
                        needsListViewRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(entryIndex), 0);
                        needsListViewRefresh = true;
                    }
                    
                    if (needsListViewRefresh == true)
                    {
                        BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
                        
                        if (listAdapter != null)
                            listAdapter.notifyDataSetChanged();
                    }
                }
                
                handled = true;
                break;
                
                case deleteTrackGroupId:
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(entryIndex);
                    
                    if (track != null)
                    {
                        // With a bound cache service the cache is deleted directly; otherwise a
                        // DELETE intent carrying the URI is started.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(track.getUri());
                        }
                        else
                        {
                            Intent intent = new Intent("com.selrofen.app.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            
                            intent.putExtra("com.selrofen.app.extra.FROM_URI", track.getUri());
                            startService(intent);
                        }
                    }
                }
                
                handled = true;
                break;
            }
        }
        
        if (handled == false)
            handled = super.onContextItemSelected(item);
        
        return handled;
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        
        if (stub != null)
        {   // Inflate music controls
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            
            View inflated = stub.inflate();
            
            if (inflated != null)
            {   // Music controls inflated - set title text color
                TextView view = (TextView) inflated.findViewById(R.id.track_title);
            
                if (view != null)
                {
                    try
                    {
                        // parseColor throws IllegalArgumentException for an unparsable string; the
                        // catch keeps the layout's default color.
                        int textColor = Color.parseColor("#bebebe");
                        
                        view.setTextColor(textColor);
                    }
                    catch (IllegalArgumentException iaErr)
                    {
                        // Use default text color
                    }
                }
            }
            else
            {   // Music controls not inflated - hide
                stub.setVisibility(View.GONE);
            }
        }
        
        // The play and pause buttons are cached here for updatePlayPauseButtons.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        
        if (playButton != null)
            playButton.setOnClickListener(this);
            
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null)
            view.setOnClickListener(this);
        
        view = findViewById(R.id.indicator_repeat_box);
        if (view != null)
            view.setOnClickListener(this);
        
        if (themeStyle == -1)
            themeStyle = ShareHelper.getThemeStyle(this);
        
        ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null)
        {
            ShareHelper.setupActionBar(actionBar, false, sThemeHelper.shouldUseHomeAsUp(this, "classic"));
            ShareHelper.applyTheme(this, actionBar, themeStyle);
        }
        
        ListView listView = getListView();
        
        // The context menu is registered on the list, which is why onCreateContextMenu can cast
        // menuInfo to AdapterContextMenuInfo.
        registerForContextMenu(listView);
        
        backgroundImage = (ImageView) findViewById(R.id.background_image);
        
        if (backgroundImage != null)
        {   // Set the background image
            ImageLoader.load(backgroundImage, getResources(), R.drawable.audio74200_background_image);
        }
        
        View background = findViewById(R.id.background_frosting);
        
        if (background != null)
            background.setBackgroundColor(0x7f333333);
        
        boolean gettingTrackInfo = false;
        
        // Restores the track info dialog data, the title and the menu flags that
        // onSaveInstanceState wrote.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null)
                setTrackTitle(statusText);
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        pendingAutoPlay = false;
        
        // When the manager is idle, an expandable playlist is loaded in the background and a plain
        // one is built and shown at once. When the manager is busy, its broadcast delivers the
        // list later.
        if (Audio74200_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio74200_track_types,
                                            R.array.Audio74200_track_files);
            
            if (playlistExpandable == true)
            {
                needRefreshAction = true;
                
                // Load last saved playlist in background
                long maxAge = (showingTrackInfo == true || gettingTrackInfo == true ?
                               0 : (24 * 60 * 60 * 1000));
                
                loadPlaylist(maxAge);
            }
            else
            {
                PlaylistExpander expander = new PlaylistExpander(this);
                
                playlist = expander.setPath("Audio74200/playlist_478521_503402_74200")
                                   .setTracks(this,
                                       R.array.Audio74200_track_files,
                                       R.array.Audio74200_track_titles,
                                       R.array.Audio74200_track_descriptions,
                                       R.array.Audio74200_track_types)
                                   .setExpandMode(ExpandMode.AUTOMATIC)
                                   .setPlaylistMode(getShuffleMode())
                                   .setRepeatMode(getRepeatMode())
                                   .setOwnerClass(getClass().getName())
                                   .build();
                
                populateList(listView);
            }
        }
        else
        {   // Playlist loading or expanding has already started
            // On a fresh start while the manager is busy, the flags are recomputed; after
            // recreation the restored values are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio74200_track_types, R.array.Audio74200_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // While an expansion runs, the spinner is requested now and cleared by the receiver
            // when expansion reports back.
            if (Audio74200_PlaylistManager.isExpanding(this) == true)
                showRefreshProgress();
        }
        
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleHelper.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        ActionBarHelper2.setup(this);
        
        // Detect display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        
        if (display != null)
            displayRotationValue = display.getRotation();
    }
    
    
    /**
     * Menu item ids are the raw row (info.position), and onContextItemSelected adds listOffset
     * back. No items are added when there is no playlist or isValidIndex() rejects the index. The ringtone
     * entry needs a phone as well as ringtoneEnabled.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View view,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Rows map to playlist entries through listOffset, the same mapping that
        // onContextItemSelected and onListItemClick use.
        int entryIndex = listOffset + info.position;
        
        if ((this.playlist != null) && (playlist.isValidIndex(entryIndex) == true))
        {   // Position is valid
            AudioItem audioItem = playlist.getItem(entryIndex);
            
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                // Each item's id is the raw row position, which onContextItemSelected turns back
                // into the entry.
                menu.add(infoGroupId, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            if ((ringtoneEnabled == true) &&
                (hasCellularPhone() == true))
                menu.add(ringtoneGroupId, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            
            if (notificationEnabled == true)
                menu.add(notificationSoundGroupId, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            
            if (alarmEnabled == true)
                menu.add(alarmSoundGroupId, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            
            if (shareEnabled == true)
                menu.add(shareGroupId, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
        }
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;
        
        // Dialog ids: 0 is the about dialog, 2 shows track details and 3 is the progress dialog
        // shown while details are fetched.
        switch (id)
        {
            case 0: // Build about dialog
            result = AboutDialogs.createAboutDialog(this);
            break;
            case 2: // Build track info dialog
            LayoutInflater factory = LayoutInflater.from(this);
            
            // The inflated view is kept so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                               new DialogOkListener2(this))
                            .setOnCancelListener(new DialogCancelListener4(this))
                            .create();
            break;
            
            case 3: // Build progress dialog
            ProgressDialog progressDialog = new ProgressDialog(this);
            
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new TaskCancelListener(this));
            result = progressDialog;
            break;
            
            default:
            result = super.onCreateDialog(id);
        }
        
        return result;
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        
        // Activity specific options from XML
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The provider gets its share intent once, so its text reflects the track at menu creation
        // time.
        if (shareActionEnabled == true)
        {   // Set up ShareActionProvider's default share intent
            MenuItem shareItem = menu.findItem(R.id.share);
            
            if (shareItem != null)
            {
                ShareActionProvider shareProvider =
                    (ShareActionProvider) shareItem.getActionProvider();
                
                if (shareProvider != null)
                {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(buildShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // Default options menu items
        inflater.inflate(R.menu.default_options_menu, menu);
    
        // The refresh item is kept only for expandable playlists. A progress request made before
        // the item existed is replayed here.
        if (needRefreshAction == true)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            
            if (progressPending == true)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }
    
    
    @Override
    protected void onDestroy()
    {
        // The fetch task is cancelled and the item and service references are dropped. The
        // background image is detached from both its drawable and its background.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        
        trackInfoItem = null;
        audioService = null;
        
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    
    @Override
    protected void onListItemClick(ListView list,
                                   View view,
                                   int position,
                                   long id)
    {
        int entryIndex = listOffset + position;
        
        // A negative playlist index is ignored, so no track is started.
        if (entryIndex >= 0)
            playTrack(entryIndex);
        
        super.onListItemClick(list, view, position, id);
    }
    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
                
                handled = true;
                break;
            
            case R.id.refresh:
                // The scroll position is saved first so that populateList can restore it after the
                // expanded list arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            
            case R.id.share:
                startActivity(buildShareIntent());
                handled = true;
                break;
            
            case R.id.shuffle_mode_on:
                // The shuffle items leave handled false, so after the mode change the item is also
                // passed to ShareHelper.handleOptionsItem and the superclass.
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;
            
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;
            
            // Without a local playlist the repeat item is not handled here and goes on to
            // ShareHelper.handleOptionsItem and the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        
        if (handled == false)
            handled = ShareHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
            
        return handled;
    }
    
    
    private int listOffset;
    
    
    @Override
    protected void onPause()
    {
        LifecycleHelper.onPause(this);
        super.onPause();
        // The scroll position is written on every pause, so populateList can restore it on the
        // next load.
        savePosition();
        retainingConfig = false;
    }
    
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        if (id == 2)            // Dialog is track information
        {
            // Each optional section (artist, album, year, shoutcast, description) shows its
            // heading, divider and text only when its string is non-empty. An empty title shows
            // track_has_no_title instead.
            if ((showingTrackInfo == true) && (trackInfoView != null))
            {   // Set up the dialog
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                
                if (view != null)
                {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        view.setText(trackInfoTitle);
                    else
                        view.setText(getString(R.string.track_has_no_title));
                }
                
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (view != null)
                    {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (view != null)
                    {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (view != null)
                    {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (view != null)
                    {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
                
                headingView = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    
                    if (view != null)
                    {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        
                        // Scroll to saved position in dialog box once laid out
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null)
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    
                    if (line != null)
                        line.setVisibility(View.GONE);
                    
                    if (view != null)
                        view.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)      // Dialog is "Get Track Info" progress dialog
        {
            // Picks a fetcher by source. A live stream uses RemoteInfoTask on getUri(); isAsset() uses
            // MetadataLoadTask on an asset descriptor; anything else uses FileInfoTask on getUri(). The
            // task is stored in infoTask so onDestroy can cancel it.
            AudioItem item = trackInfoItem;
            
            if (item != null)
            {
                boolean isLiveStream = item.getSource().isLiveStream();
                
                if (isLiveStream == true)
                {
                    MetadataCallback callback = new MetadataCallback(this, item);
                    RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                    
                    this.infoTask = infoTask;
                    infoTask.execute(item.getUri());
                }
                else
                {
                    TrackInfoCallback2 callback = new TrackInfoCallback2(this, item);
                    
                    boolean isAsset = item.isAsset();
                    
                    if (isAsset == true)
                    {
                        MetadataLoadTask infoTask = new MetadataLoadTask(callback);
                    
                        this.infoTask = infoTask;
                    
                        try
                        {
                            String assetPath = item.getUri();
                            // A playlist still loading after recreation gives no folder.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            
                            // A non-empty folder is put before the asset path, so "a.mp3" in
                            // folder "f" opens "f/a.mp3".
                            if (folder != null && !("".equals(folder)))
                                assetPath = folder + "/" + assetPath;
                            
                            AssetFileDescriptor assetFd = getAssets().openFd(assetPath);
                    
                            infoTask.execute(assetFd);
                        }
                        catch (IOException ioErr)
                        {
                            ioErr.printStackTrace();
                            this.infoTask = null;
                            trackInfoItem = null;
                            
                            // On failure the task and item are cleared, and ShowDialogRunnable is
                            // posted for the item.
                            if (handler != null)
                                handler.post(new ShowDialogRunnable(this, item));
                        }
                    }
                    else
                    {
                        FileInfoTask infoTask = new FileInfoTask(callback);
                    
                        this.infoTask = infoTask;
                        infoTask.execute(item.getUri());
                    }
                }
            }
            else
            {
                // Without an item, TrackInfoErrorRunnable is posted instead of starting a fetch.
                if (handler != null)
                    handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }
    
    
    /**
     * Each time the menu is shown, it checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            
            if (subMenu != null)
            {
                int menuItemId = -1;
                
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
                    menuItemId = R.id.shuffle_mode_off;
                else
                    menuItemId = R.id.shuffle_mode_on;
                
                MenuItem menuItem = subMenu.findItem(menuItemId);
                
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            
            if (subMenu != null)
            {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId = -1;
                
                switch (repeatMode)
                {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                        
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                        
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                        
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }
                
                MenuItem menuItem = subMenu.findItem(menuItemId);
                
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        
        // For an expandable list, an EXPANDED status expands again and a SAVED status reloads with
        // a 24-hour max age; other statuses do nothing.
        if (playlistExpandable == true)
        {
            LifecycleHelper.onRestart();
            
            PlaylistStatus status = Audio74200_PlaylistManager.getStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);               // 24 hrs
            }
        }
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, which applies it to the list view.
        listState = savedInstanceState.getParcelable("listState");
    }
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        if (listState != null)
        {   // Restore list view scroll position
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        
        LifecycleHelper.onResume(this);
    }
    
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The flag is set when the activity hands over for a configuration change, and onPause
        // resets it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
            
        // The list state is saved and also kept in the field.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
                
        // If in the process of getting track information
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The dialog's scroll offset is saved only while the dialog is showing; the strings below
        // are always written, even when null.
        if (showingTrackInfo == true && trackInfoView != null)
        {   // Save track information current scroll view position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        // Save track information strings
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }
    
    
    @Override
    protected void onStart()
    {
        Intent intent;
        super.onStart();
        
        LifecycleHelper.onStart(this);
        
        ShareHelper.updateActionBar(getSupportActionBar(), themeStyle);
        playerMode = PodcastPreferences.getPlayerType(this);
        
        // The audio and cache services are bound together under one flag pair and unbound together
        // in onStop.
        if (serviceBound == false && serviceBinding == false)
        {   // Bind to service that plays audio
            serviceBinding = true;
            intent = new Intent("com.selrofen.app.audio.action.START", null,
                                this, AudioService.class);
            intent.putExtra("com.selrofen.app.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        
        if (audioServiceReceiver == null)
        {   // Register the audio player service receiver
            IntentFilter filter = new IntentFilter("com.selrofen.app.broadcast.STATE_CHANGED");
            
            filter.addAction("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.POSITION_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.TRACK_CHANGED");
            filter.addAction("com.selrofen.app.broadcast.ERROR");
            // Each filter includes CATEGORY_DEFAULT together with its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new Audio74200$AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                this.registerReceiver(audioServiceReceiver, filter);
        }
        
        if (setRingtoneReceiver == null)
        {   // Register the receiver that will listen for ringtone change
            // notifications from SetRingtoneService
            IntentFilter filter = new IntentFilter("com.selrofen.app.SetRingtoneService.RINGTONE_SET");
            
            filter.addAction("com.selrofen.app.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new Audio74200$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null)
                this.registerReceiver(setRingtoneReceiver, filter);
        }
        
        if (playlistManagerReceiver == null)
        {   // Register the playlist manager receiver
            IntentFilter filter = new IntentFilter("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            
            filter.addAction("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.selrofen.app.Audio74200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.selrofen.app.Audio74200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio74200$PlaylistManagerReceiver(this);            
            if (playlistManagerReceiver != null)
                this.registerReceiver(playlistManagerReceiver, filter);
        }
        
        // The bar is refreshed at once; it stays disabled until the service is connected and
        // playing this list.
        updateSeekBar();
    }
    
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // The list is saved only when it is expandable and the manager is not already saving or
        // expanding.
        if ((playlistExpandable == true) &&
            (Audio74200_PlaylistManager.isSavingOrExpanding(this) == false))
        {   // Save playlist for future use
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Both connections are unbound when either flag is set, and then both flags are cleared so
        // the next onStart binds again.
        if (serviceBound == true || serviceBinding == true)
        {   // Unbind from audio service
            this.unbindService(audioConnection);
            this.unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        
        if (audioServiceReceiver != null)
        {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Views are dropped so that updateSeekBar and setTrackTitle look them up again after
        // restart; any pending refresh spinner is also cleared.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
        
        LifecycleHelper.onStop(this);
    }
    
    
    @Override
    protected void onUserLeaveHint()
    {   // Called when the user leaves the activity
    }
}
