/*
 * Turns AudioService broadcasts into updates of the bound activity's player controls: play and
 * pause buttons, seek bar, current-time label, time blinking and track title. A broadcast is acted
 * on only while the activity's playlist is the one the service is playing, so playback from
 * another playlist never changes this screen. After a state change the list adapter is told to
 * redraw its rows.
 */
package com.selrofen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio74201$AudioServiceReceiver extends BroadcastReceiver {

	/**
	 * Set once in the constructor; the receiver reads and writes the activity's package-private
	 * fields directly.
	 */
	final Audio74201 activity;

	/**
	 * Constructor.
	 * 
	 * @param activity
	 *            the activity whose player controls are updated
	 */
	public Audio74201$AudioServiceReceiver(Audio74201 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (activity.isPlayingPlaylist()) {
			if ("com.selrofen.app.broadcast.STATE_CHANGED".equals(action)) {
				// The extra must name a PlayerState constant, because valueOf throws on null or on
				// an unknown name.
				String state = intent.getStringExtra("com.selrofen.app.extra.STATE");

				// Determine the player State
				PlayerState playerState = PlayerState.valueOf(state);

				// Update the interface based on the player state
				switch (playerState) {
				// A new track is loading, so the title comes from the service, pause shows, and
				// the position resets to 0:00 before any POSITION_CHANGED arrives.
				case Preparing:
					if (activity.audioService != null) {
						activity
								.setTrackTitle(activity.audioService
										.getNowPlayingText());
					}
					Audio74201.updatePlayPauseButtonsOf(activity, true);
					Audio74201.stopTimeBlinking(activity);

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					Audio74201.setCurrentTimeOf(activity, "0:00");

					break;
				case Stopped:
					Audio74201.resetSeekBar(activity);

					Audio74201.updatePlayPauseButtonsOf(activity, false);
					Audio74201.stopTimeBlinking(activity);

					// The title is cleared unless it already shows the no-track string, so that
					// placeholder survives a stop.
					if (activity.statusText != null
							&& !activity.statusText
									.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}

					break;
				case Playing:
					activity.updateSeekBar();

					Audio74201.updatePlayPauseButtonsOf(activity, true);
					Audio74201.stopTimeBlinking(activity);
					break;
				case Paused:
					// A pause keeps the play button showing and makes the current time blink until
					// a Playing, Preparing or Stopped state stops it.
					Audio74201.updatePlayPauseButtonsOf(activity, false);
					Audio74201.startTimeBlinking(activity);
					break;
				default:
					break;
				}

				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.selrofen.app.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					int currentPosition = intent.getIntExtra(
							"com.selrofen.app.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(currentPosition);
					Audio74201.setCurrentTimeOf(activity,
							Audio74201.formatTime(currentPosition));
				}
			} else if ("com.selrofen.app.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.selrofen.app.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no-track string. A non-empty text that
				// arrives while the service is stopped is blanked, unless the title currently
				// shows the no-track string, in which case the new text is shown.
				if ((nowPlayingText == null) || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null
							&& activity.audioService.getState() == PlayerState.Stopped) {
						if (activity.statusText != null
								&& !activity.statusText
										.equals(activity.getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.selrofen.app.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.selrofen.app.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("com.selrofen.app.extra.ERROR_MESSAGE");
				// With no message the title is left as it was.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
