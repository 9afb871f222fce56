/*
 * Runs a radio playlist screen that binds to an audio playback service and an audio cache service,
 * and listens for local broadcasts from them and from a playlist manager service. Those broadcasts
 * keep a playlist, its RecyclerView and a play/pause/stop control row in step. When the track
 * resources are expandable, the playlist comes from the manager, which loads or expands a JSON
 * file and hands the result back through its static current playlist; otherwise it is built
 * directly from resource arrays. Binding and receiver registration happen in onStart and are
 * undone in onStop, and auto-play runs in whichever of service connection or playlist arrival
 * comes second. Track info dialogs, ringtone/notification/alarm requests with their permission
 * steps, sharing and cache-state syncing hang off the list's context menu and the options menu.
 */
package com.ixlevan.usaclassicrock;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu callback, so list rows and buttons all route back into this activity.
 */
public class Radio99440 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Text shown by the track info dialog (id 2); the show methods fill these, onPrepareDialog
	 * copies them into views, and onSaveInstanceState/onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView, captured only while the dialog is showing
	 * and reapplied by a posted scrollTo after the description is set.
	 */
	int trackInfoScrollY;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
    }

	private static boolean enabled;
	static { enabled = true; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * Gate which entries onCreateItemContextMenu adds and which groups onContextItemSelected acts
	 * on; with these values only the share entry (besides track info) appears. shareMenuEnabled
	 * separately decides whether the options menu keeps its share action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * -1 means not yet chosen; onCreate fills it from AccentColors.getDefault, and share falls
	 * back to the label for this id when no track text exists.
	 */
	int appNameId = -1;

	private Playlist playlist;
	/**
	 * Item whose info lookup is pending; non-null while the progress dialog (id 3) is up, cleared
	 * when the lookup ends or is cancelled, and saved as GettingTrackInfo so a recreated activity
	 * resumes the lookup.
	 */
	AudioItem trackInfoItem;

	/**
	 * True when the track resources need the playlist manager; decides between load/expand and
	 * direct building, and whether onStop and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a spinner request made while refreshMenuItem did not exist yet, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean refreshSpinning;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean autoPlayPending; // TRUE when service will auto-play when bound
	private int autoPlayTrack = -1; // -1 means none

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Last text given to setTrackTitle, kept even when no title view exists; the Stopped handling
	 * compares it with the no_track string before blanking the title.
	 */
	private String statusText;
	private TextView trackTitleView; // cached to improve performance
	private TextView timeCurrentView; // cached to improve performance
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Flips on each blink tick, so successive ticks alternate the time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; the track info methods post their dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set from bindService's return value in onStart and to true on connection; cleared in onStop
	 * after unbinding.
	 */
	private boolean cacheBound;

	/**
	 * Evaluates to "radio_event"; the callers in this activity do not use the returned value.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99440_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

// ===== Audio Service =====

	private boolean serviceBinding = false;
	/**
	 * serviceBinding marks a bind in flight and serviceBound a live connection; onStart checks
	 * both so it does not bind twice, and onStop unbinds when either is set, even before the
	 * connection arrives.
	 */
	private boolean serviceBound = false;

	/**
	 * Obtained through the binder's serviceRef; it stays set after unbinding and disconnection and
	 * is cleared only in onDestroy, so the null checks elsewhere cover only the time before the
	 * first connection.
	 */
	private AudioService audioService;

	/**
	 * On connection the service's playlist and this activity's playlist are reconciled, then any
	 * pending auto-play is carried out if the service is free to switch.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Runs before reconciliation, so it only shows progress when the service already holds
			// a playlist the same as this one.
			updateNowPlayingUi();

			// A paused service keeps the time display blinking after the activity comes back.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) blinkTimer.start();
			}

			// Without a playlist nothing is reconciled and auto-play waits for refreshPlaylistView
			// to run it once the playlist arrives.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service's non-empty playlist matches this one and is adopted;
				// the service has none or an empty one and is given this one; or it holds a
				// different non-empty playlist, which is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// After a resume or service restart, the activity's playlist should match the service's playlist
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance makes this activity and the service
						// share one Playlist object, so its current index and modes stay common to
						// both.
						playlist = servicePlaylist;
						// Every hand-off of a playlist in this activity sets playerType to 3 and
						// turns auto-start off next to it.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no usable playlist, so give it this activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// The service may switch only when stopped, or when paused on another playlist; a
				// service playing anything, or paused on this playlist, is not interrupted.
				boolean canAutoPlay = audioService.isStopped()
						|| (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit AutoPlayTrack index from the launching intent wins over plain
				// auto-play and consumes both flags, whether or not it could play.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// Plain auto-play starts the first row; for example a fresh launch with a stopped
				// service plays index 0.
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its old reference.
			serviceBound = false;
		}
	};

	/**
	 * Refreshes title, elapsed time, progress polling and the play/pause buttons from the service,
	 * but only when the service holds a playlist the same as this one.
	 */
	private void updateNowPlayingUi() {
		if (audioService == null || !isPlaylistPlaying()) return;

		if (audioService.isActive()) {
			// The title is read only while the view is not cached, that is right after playTrackAt
			// or onStop has cleared it, so broadcast-driven titles are not overwritten on every
			// refresh.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			// A position of -1 means none is known and is shown as 0:00.
			int position = audioService.getPosition();
			if (position != -1) {
				setTimeText(TimeFormatter.format(position));
			}
			else {
				setTimeText("0:00");
			}
			// setTimeText has just cached timeCurrentView, so the poller can be posted on it; it
			// reschedules itself every 1000 ms while playback continues.
			if (audioService.isPlaying()) {
				if (timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
		else {
			setTimeText("0:00");
		}
		// Buttons follow the live playing flag even when the service is merely active but paused.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playing this playlist; otherwise play shows, which also covers a
		// service playing another playlist.
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Handles playback broadcasts from the audio service; every action is ignored while the
	 * service's playlist is not the same as this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistPlaying()) return;
			if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
				// The player type extra is read but not used.
				intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState constant, since Enum.valueOf
				// throws for anything else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the new title and the pause button at once, stops any
					// blinking and resets the seek bar and time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					// Stopped resets progress and buttons; the title is blanked unless it already
					// reads no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar); // cache to improve performance
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// For example a stream title "Song" becomes empty, while a no_track
						// message stays.
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) { // make it go away
								setTrackTitle("");
							}
						}
						break;
					// Playing restarts progress polling through updateNowPlayingUi and makes the
					// time steadily visible again.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (timeCurrentView != null) {
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused keeps the time but blinks it until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// Rows can show playback state, so every state change redraws the list.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// The cache states follow the new playback state.
				startCacheSync();
			}
			else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position feeds the seek bar and the time text; without a seek bar only
				// the text changes.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text shows no_track; non-empty text is blanked when the service
				// is stopped and the title is not already no_track, so a stopped player does not
				// keep showing an old title.
				String text = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) { // make it go away
								text = "";
							}
						}
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text); // shows track when playing, stream title when stopped after playing a track
			}
			else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do
			}
			else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
				// An error broadcast without a message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The cache connection switches the service to the shared audio_cache.dat, merges this
	 * screen's Radio99440_cache.dat into it, then syncs item states; the sync runs last so it
	 * works on the merged entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio99440_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag and handle are cleared; audioCacheService keeps its reference, so
			// cache calls elsewhere still reach the old instance.
			cacheBound = false;
			cacheServiceHandle = null;
		}
	};

	/**
	 * The blink runnable only toggles visibility; BlinkTimer decides when it runs, and a missing
	 * time view makes each tick do nothing.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView == null) {
				return;
			}
			if (blinkVisible) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Polls the service position once a second while it plays and stops rescheduling itself as
	 * soon as the service reports not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A -1 position is still handed to the seek bar but shown as 0:00 in the text.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// Only a playing service schedules the next tick, so pausing or stopping ends
					// the loop until updateNowPlayingUi posts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Without a seek bar the same loop runs on the time view alone.
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

// ===== Audio Cache Service =====

	private AudioCacheService audioCacheService;
	/**
	 * Cleared on cache disconnection; nothing else here sets it.
	 */
	private AudioCacheBinding cacheServiceHandle;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * False for an unbound cache service or a null or empty name; otherwise checks that the cache
	 * service's path for the name exists on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

// ===== Playlist Manager =====

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the playlist manager's load, expand, save and error broadcasts; the loaded or
		 * expanded playlist is read from the manager's static current playlist, not from the
		 * intent.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it asks whether the service
				// holds no playlist or one the same as the old playlist.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				// Repeat mode falls back to OFF when no REPEAT_MODE preference has been stored.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				Playlist restored = Radio99440_PlaylistManager.getCurrentPlaylist(); // should be the one that was just loaded
				if (restored != null) {
					// The loaded playlist replaces the old one even if the service was playing a
					// different one; updateService then decides whether the service gets it too.
					playlist = restored;
					// Repeat is taken from the saved REPEAT_MODE setting and shuffle from
					// getPlaybackOrder(), overriding whatever modes the stored file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Order matters: the service is synced first, then the list redraws, the
					// playlist is saved again with the overridden modes, and finally the service
					// is updated when it held this playlist.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Also restarts the blink below when the service is paused on this playlist.
					updateNowPlayingUi(); // required to show position
					if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) blinkTimer.start();
					}
				}
			}
			else if ("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist is not in permanent storage, so build it again
				expandPlaylist();
			}
			else if ("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-off as for a loaded playlist but without an immediate save, since the
				// expand request already asked the manager to save after expanding.
				boolean updateService = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				// A null result still stops the spinner below, leaving the old playlist in place.
				Playlist expanded = Radio99440_PlaylistManager.getCurrentPlaylist();
				if (expanded != null) {
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops whether or not an expanded playlist was found.
				stopRefreshAnimation();
			}
			else if ("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do
			}
			else if ("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant; only ERROR_EXPANDING has
				// an effect, stopping the spinner started by expandPlaylist.
				String statusName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, carrying over the service's current item where the playlists match
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Both callers assign the playlist field to newPlaylist before calling, so the matches
		// test below compares the service's playlist with the new one.
		if (audioService == null || newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.isDebugEnabled();
			// When the service playlist does not match, it must at least be isSameAs the new one;
			// otherwise the method returns without handing anything to the service.
			if (!servicePlaylist.matches(playlist)) {
				if (!servicePlaylist.isSameAs(newPlaylist)) {
					return;
				}
				// The service's index is trusted only if its item is the service's current item;
				// otherwise the current item is looked up in the new playlist first as an item,
				// then by uri.
				int servicePlayIndex = servicePlaylist.getCurrentIndex();
				// For example a service at index 3 whose current item now sits at index 5 in the
				// new playlist ends up with index 5; if neither lookup finds it, the index stays
				// -1 and is not applied.
				if (servicePlayIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlayIndex), audioService.getCurrentItem())) {
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null) {
						servicePlayIndex = newPlaylist.indexOf(serviceItem);
						if (servicePlayIndex == -1) {
							servicePlayIndex = newPlaylist.indexOf(serviceItem.uri);
						}
					}
					else {
						servicePlayIndex = -1;
					}
				}
				// An invalid index, such as -1, leaves the new playlist's own current index
				// unchanged.
				if (newPlaylist.isValidIndex(servicePlayIndex)) {
					newPlaylist.setCurrentIndex(servicePlayIndex);
				}
			}
			// Copying the service state lets the list show the right playing or paused row before
			// any broadcast arrives.
			newPlaylist.playbackState = audioService.getState();
		}
		// Reached when the service has no playlist, when the playlists match, and after index
		// recovery; only the early return above skips it.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
	 * returns false, which hides and blocks the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Setting an item as a sound requires mounted external storage.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

// ===== Metadata task (URL) =====

	volatile String lastBadHtml;

	/**
	 * Holds the url of the last stream whose metadata lookup failed or was empty; isNewHtml
	 * refuses that url, so the same stream is not queried again until another one fails. The field
	 * is saved as LastBad7Html.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

// ===== Controls =====

	@Override
	public void onClick(View v) {
		// Views without an id listed here are ignored.
		if (v == null) return;
		switch (v.getId()) {
			// Play hands this playlist to the service and starts it at the current index, or 0
			// when there is no playlist.
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// The service's own action and class build the intent, so the command goes to
					// the same service class that was bound.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// start at current track, if any, or top of list if none has been selected
					intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
					this.startService(intent);

					// The analytics values are computed and discarded.
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			// While the service holds this playlist, previous is done by the service; otherwise
			// only the local selection moves and rows redraw, and with no playlist a toast reports
			// it.
			case R.id.prev: {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					// Moves selection without playing, so the next play starts from the new
					// current index.
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Same split as previous, with a manual advance when the service is elsewhere.
			case R.id.next: {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Any mode other than SEQUENTIAL, including SHUFFLE, switches to SEQUENTIAL; the
			// stored preference wins over the playlist's mode when reading the current one.
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the
			// playlist's mode or OFF when none is set.
			case R.id.indicator_repeat: {
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	/**
	 * Starts the manager's expand step; results arrive as PLAYLIST_EXPANDED or ERROR broadcasts,
	 * and PLAYLIST_NOT_LOADED also lands here.
	 */
	private void expandPlaylist() {

		// The application context is used, so the request does not hold on to this activity.
		Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99440_PlaylistManager.class);
		// The playlist built here carries key, source, id and modes, and goes to the manager
		// through setCurrentPlaylist before the intent is sent.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Radio99440/radio_playlist_22";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaybackOrder();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// Repeat is built as OFF, but the PLAYLIST_EXPANDED handler replaces it with the stored
		// REPEAT_MODE.
		Radio99440_PlaylistManager.setCurrentPlaylist(expander.build());
		// The four resource arrays are passed by id, not by content.
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99440_track_files);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99440_track_titles);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99440_track_descriptions);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99440_track_types);

		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99440_playlist.json");
		// Expansion also saves to Radio99440_playlist.json, so a later load can find the result.
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// If the refresh menu item is not created yet, the spinner request is remembered in
		// refreshSpinning.
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON with the given age limit; onCreate passes 86,400,000
	 * ms (24 hours) or 0, and onRestart passes 24 hours. Replies arrive as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.action.LOAD", null, this, Radio99440_PlaylistManager.class);
		loadIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99440_playlist.json");
		loadIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * The save intent carries only the file name, so the playlist travels through
	 * setCurrentPlaylist, which is set before the service starts.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.action.SAVE", null, this, Radio99440_PlaylistManager.class);
		saveIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99440_playlist.json");
		Radio99440_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

// ===== UI =====

	private void refreshPlaylistView() {
		// Without a list view there is no adapter, and auto-play is skipped here.
		if (playlistView == null) return;

		// The adapter is created once; later calls only swap its playlist.
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99440));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		// Scrolls to the index that savePlaylistState stored on pause or refresh.
		restoreListPosition();

		// Auto-play needs both a playlist and a bound service; whichever arrives second, this
		// method or onServiceConnected, runs it.
		if (playlist == null || audioService == null) return;

		// Mirrors the onServiceConnected rules: an explicit track first, else index 0 if auto-play
		// is pending, each only when the service is stopped or paused on another playlist.
		if (autoPlayTrack >= 0) {
			boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else {
			// Nothing is pending, so there is nothing to clear.
			if (!autoPlayPending) return;
			boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
				playTrackAt(0);
			}
		}
		autoPlayPending = false;
	}

	/**
	 * Defaults used until applyToolbarTheme replaces them in onCreate or when the toolbar swatch
	 * is ready.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;

	/**
	 * Background of the control row, set only when a swatch color was parsed.
	 */
	private int toolbarColor;

	/**
	 * Rotation of the default display when the activity was created.
	 */
	private int displayRotation = -1;

	/**
	 * Chooses an accent color and tints the control buttons and the title and time text with it.
	 */
	private void applyToolbarTheme(int preferredAccent) {
		// -1 means no app color; the accent then comes from the toolbar theme's text color, and
		// stays unchanged if no toolbar theme attribute resolves.
		if (preferredAccent == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			accentColor = preferredAccent;
		}

		// The toolbar text color starts as the accent and becomes the theme's secondary color for
		// it when a toolbar theme exists; the views below use accentColor.
		toolbarTextColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
		}

		// Required to ensure correct button color
		ImageView playImage = (ImageView) findViewById(R.id.play);
		// SRC_IN keeps each icon's shape while replacing its color with the accent.
		if (playImage != null) {
			playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleText = (TextView)findViewById(R.id.track_title);
		if (trackTitleText != null) {
			trackTitleText.setTextColor(accentColor);
		}
		TextView trackTimeText = (TextView)findViewById(R.id.time_current);
		if (trackTimeText != null) {
			trackTimeText.setTextColor(accentColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Called once the toolbar colors are known; a parsed color of -1 leaves the control row
	 * background alone.
	 */
	@Override
    protected void onToolbarSwatchReady(int parsedColor, int appColor) {
		if (parsedColor != -1) {
			toolbarColor = parsedColor;
			LinearLayout musicRow = (LinearLayout) findViewById(R.id.music_controls);
			if (musicRow != null) {
				musicRow.setBackgroundColor(toolbarColor);
			}
		}
		// appColor may be -1, which falls back to the toolbar theme's text color.
		applyToolbarTheme(appColor);
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Looks up and caches the time view on first use; without one in the layout the text is
	 * dropped.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current); // cache to improve performance
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException, so callers pass only those three.
	 */
	private String getSoundTypeName(int soundType) {
		int resourceId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return getString(resourceId);
	}

	/**
	 * statusText is stored before the view lookup, so the text survives recreation even when no
	 * title view exists yet.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title); // cache to improve performance
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Negative positions from the adapter are ignored; any other position plays that row.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;

		playTrackAt(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the row, hands this playlist to the service and sends a play command for that index.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// Needs playlistView; the item comes from the adapter, so an out-of-range position returns
		// null and nothing is played, though the playlist index was already set.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(position) : null;

		if (item != null && audioService != null) {
			// The service receives this playlist before the play command, so the index in the
			// intent refers to it.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false); // make sure we don't auto-play if we were just waiting to finish preparing

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next updateNowPlayingUi read the new
			// track's title from the service.
			trackTitleView = null;
			// Without a connection the play intent itself is used to bind; onServiceConnected then
			// refreshes the UI.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * Stores the top fully visible row, plus the playlist's playback state name and current index,
	 * in this activity's private preferences.
	 */
	private void savePlaylistState() {
		if (layoutManager == null) return;
		int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		// NO_POSITION, for example with an empty list, is stored as 0.
		if (firstVisiblePosition == RecyclerView.NO_POSITION) firstVisiblePosition = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are on disk before onPause returns.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the listIndex that savePlaylistState stored; 0 when none.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * True whenever the service holds a playlist isSameAs this one, whether it is playing, paused
	 * or stopped.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

// ===== Track Info =====

	TrackInfoTask trackInfoTask;

	/**
	 * Managed dialogs: 2 is the track info sheet and 3 the indeterminate progress shown during a
	 * lookup; other ids, such as 4 shown by showTrackInfoError, go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: // track info
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
				// time dialog 2 is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface, int which) {
								// Clearing the flag stops onSaveInstanceState and onCreate from
								// reopening the sheet later.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3: { // getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup and removes the
				// dialog, so the next showDialog(3) builds a fresh one; with no task running
				// nothing happens.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	// A file's tags: the item's title and description with the file's artist, album and year.
	private void showTrackTags(final AudioItem item, final String artist, final String album,
			final String year) {
		// Task fields are cleared at once, and the dialog work is posted to the handler, which
		// runs it on the main thread.
		trackInfoTask = null;
		trackInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				trackInfoTitle = item.title;
				trackInfoArtist = artist;
				trackInfoAlbum = album;
				trackInfoYear = year;
				trackInfoShoutcast = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	// The lookup failed: the progress dialog gives way to the failure message, dialog 4.
	private void showTrackInfoError() {
		// Both dialog calls are posted, so the progress dialog is removed before dialog 4 is
		// shown.
		trackInfoTask = null;
		trackInfoItem = null;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				showDialog(4);
			}
		});
	}

	/**
	 * Builds the info sheet for a stream from parsed metadata, or from the item alone when info is
	 * null or the empty instance.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Compared by reference with TrackInfo2.empty(), so only that exact instance
					// counts as empty.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title the item title is followed by a blank line and the
						// song; for example "Station" and "Tune" give "Station", an empty line,
						// then "Tune".
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
						// Five lines, in this order: online status, current/unique listeners, peak,
						// max, and bitrate.
						trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						// Without metadata only the item title shows, and the stream section is
						// hidden because its text is empty.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams have no tag fields, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// The returned value is not used.
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True while the info sheet is meant to be up; onPrepareDialog does not fill dialog 2 while it
	 * is false.
	 */
	boolean showingTrackInfo;
	View trackInfoView;

	/**
	 * Runs on every showDialog: id 2 fills the sheet from the trackInfo fields, and id 3 starts
	 * the lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView tv;
		View heading, line;
		switch (id) {
			case 2:
				// Also guards a dialog reshown after its buttons cleared the flag.
				if (!showingTrackInfo) {
					break;
				}
				if (trackInfoView == null) {
					break;
				}

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or null title shows the track_has_no_title text.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each section's heading, divider and text are shown together when its field is
				// non-empty and hidden together otherwise; album, year, stream and description
				// below follow the same pattern.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				// The stream section holds the five-line status text built in showTrackInfo.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the new text is laid out;
						// trackInfoScrollY is 0 for a fresh sheet and the saved value after
						// recreation.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				break;
			case 3:
				// A local copy keeps the callbacks on this item even if trackInfoItem is cleared
				// meanwhile.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					// Live streams get server metadata instead of file tags.
					if (item.type.isLiveStream()) { // stream
						// A url equal to lastBadHtml skips the network and shows the item alone.
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							StreamMetadataTask streamTask = new StreamMetadataTask(new TrackInfoTaskCallback() {
								@Override
								public void onComplete(String artist, String album, String year, String html) {
									// An unparsable or empty answer marks the url bad but still
									// shows whatever was parsed.
									TrackInfo2 info = TrackInfo2.parse(html);
									if (info == null || info == TrackInfo2.empty()) {
										lastBadHtml = item.uri; // don't ask this stream again
									}
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String html) {
									// No answer (the task gives the url back) shows the item alone.
									// Anything else marks the url as bad and shows the failure.
									if (html != null && html.equals(item.uri)) {
										showTrackInfo(item, TrackInfo2.empty());
									} else {
										lastBadHtml = item.uri;
										showTrackInfoError();
									}
								}
							});
							// Kept so cancelling the progress dialog or destroying the activity
							// can cancel it.
							trackInfoTask = streamTask;
							streamTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
						break;
					}
					// Files get artist, album and year tags from an asset or remote task sharing
					// one callback.
					trackInfoItem = item;
					TrackInfoTaskCallback listener = new TrackInfoTaskCallback() {
						@Override
						public void onComplete(String artist, String album, String year, String html) {
							showTrackTags(item, artist, album, year);
						}

						@Override
						public void onError(String html) {
							showTrackInfoError();
						}
					};
					// Assets are opened here, on the calling thread, and the descriptor is handed
					// to the task.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// A playlist folder prefixes the name; for example folder "music" and
							// uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e) {
							// Any IOException from openFd falls back to showing the item with
							// empty info rather than an error dialog.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else { // remote
						// Remote items are looked up by uri.
						RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{item.uri});
					}
				}
				else {
					// With nothing to look up, the progress dialog is simply removed.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

// ===== Options menu =====

	private Playlist.ShuffleMode getPlaybackOrder() {
		// Order of precedence: the stored PLAYLIST_MODE preference, then the playlist's mode, then
		// the service's mode, then SEQUENTIAL; a stored name must match a ShuffleMode constant.
		String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the order to this playlist and to the service's playlist, stores it for future
	 * playlists, and shows the message only when it is non-empty.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
		// ShuffleMode is part of the playlist, so we set the current one, and also whatever
		// playlist is being used in the audio service, if any
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		// When the service shares this playlist object, both assignments set the same instance.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getAppPreferences();
		// make mode permanent and use stored mode when creating new playlist
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Future expansions and loads read this value through getPlaybackOrder.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat goes to the service through setRepeatMode and to this playlist's field, and is stored
	 * as REPEAT_MODE, which the manager broadcasts later apply to loaded playlists.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAppPreferences();
		// make mode permanent and use stored mode when creating new playlist
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	private void showToast(String message) {
		if (message == null || message.length() == 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
	 * per-activity preferences that hold list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items not handled here, and the shuffle items, which return false on purpose here, fall
	 * through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			// This item reports no current track whatever the playback state.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// List position is saved first, so the redrawn list returns to it after the expansion.
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat items act only with a playlist loaded; otherwise they go to the superclass.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String shareText = "";
				// An active service shares its now-playing text, unless it is no_track, followed
				// by the item's uri when the item allows sharing.
				if (audioService != null && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					// For example a now-playing text of "Song" becomes the listening_to text
					// filled with "Song".
					if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without an active service the playlist's selected item is described instead.
					shareText = buildTrackDescription(playlist.getCurrentItem());
				}
				// Empty text falls back to listening_to with the app label.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AccentColors.getLabel(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			// Shuffle changes are applied and toasted nowhere, and still passed to the superclass.
			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Title with whatever of artist, album and year exist, then the url for linked items, all
	 * wrapped in the listening_to text. For example, title "Song", artist "A" and year "1975" give
	 * "Song (A, 1975)". With no title, only the url is used. With neither, the result is empty.
	 */
	private String buildTrackDescription(AudioItem item) {
		// Empty unless there is a title or a uri.
		String description = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			description = item.title;
			// Extras go in a parenthesis in artist, album, year order; for example album "Hits"
			// and year "1975" without artist give "Song (Hits, 1975)".
			if (hasArtist || hasAlbum || hasYear) {
				String parenthetical = description + " (";
				if (hasArtist) {
					parenthetical += artist;
					if (hasAlbum) {
						parenthetical += ", ";
						parenthetical += album;
					}
					if (hasYear) {
						parenthetical += ", ";
						parenthetical += year;
					}
				}
				else if (hasAlbum) {
					parenthetical += album;
					if (hasYear) {
						parenthetical += ", ";
						parenthetical += year;
					}
				}
				else if (hasYear) {
					parenthetical += year;
				}
				parenthetical += ")";
				description = parenthetical;
			}
			// For shareable items the uri follows after a space.
			if (item.isShareable()) {
				description = (description.length() > 0 ? description + " " : description) + item.uri;
			}
		}
		else if (item != null && item.uri != null && item.uri.length() > 0) {
			// Without a title, the bare uri is used, and the shareable check does not apply.
			description = item.uri;
		}
		// Only non-empty text is wrapped in listening_to, so callers can test for empty and choose
		// their own fallback.
		if (description.length() > 0) {
			description = getString(R.string.listening_to, description);
		}
		return description;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share becomes an always-visible action with its own icon when enabled; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists; a spin requested before the menu
		// existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Coming back from the stopped state resyncs an expandable playlist with the manager's stored
	 * status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Radio99440_PlaylistManager.readStatus(this);
			// EXPANDED status triggers a fresh expansion; SAVED reloads the file if it is under 24
			// hours old; other statuses leave the playlist as it is.
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000L);
			}
		}
	}

	private boolean retainingInstance;

    /**
     * Flags a configuration change in progress; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
	public void onPause() {
		super.onPause();

		// Saves the list position on every pause, so restoreListPosition has it after recreation.
		savePlaylistState();

		retainingInstance = false;
	}

	/**
	 * Tears down what onStart set up, after saving an expandable playlist and stopping background
	 * work.
	 */
	@Override
    public void onStop() {
		super.onStop();

		// The save is skipped while the manager is still saving or expanding.
		if (playlistExpandable && !Radio99440_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// A running cache sync is cancelled; the cache connection below restarts one after the
		// next bind.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The blink restarts from onServiceConnected after the next bind if still paused.
		if (blinkTimer != null) {
			// The time is made steadily visible so it doesn't stay hidden mid-blink.
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Unbinding also covers a bind still in flight, which is why serviceBinding is checked.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Each receiver is unregistered and nulled, so onStart registers fresh ones.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared so they are looked up again; the title refresh in
		// updateNowPlayingUi depends on this.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Before Android M writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/**
	 * A pending sound request: type 1 ringtone, 2 notification, 3 alarm, -1 none, plus the list
	 * index; the type also serves as the permission request code.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Asks the user to grant write-settings; OK opens the system screen for this package with
	 * request code 50, and any other button or cancel clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestType, int listPosition) {
		pendingRequestType = requestType;
		pendingItemIndex = listPosition;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
						// The result comes back in onActivityResult under request code 50.
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Second step of setting a sound: ensures storage permission, then hands the item to
	 * setItemAsSound with the matching RingtoneManager type.
	 */
	private void requestStoragePermissionForSetting(int requestType, int listPosition) {
		pendingRequestType = requestType;
		pendingItemIndex = listPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system wants a rationale, a dialog explains first and its OK button makes
			// the request; the pending fields carry the type and index until the result arrives.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio99440.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}
			// The request type is the request code, so onRequestPermissionsResult maps 1, 2 and 3
			// back to the sound type.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}
		// already been granted
		switch (requestType) {
			// Permission already granted: the sound is set at once and the pending request
			// cleared.
			case 1:
				setItemAsSound(listPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setItemAsSound(listPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setItemAsSound(listPosition, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener buttonClickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonClickListener)
				.setNegativeButton(android.R.string.cancel, buttonClickListener)
				.setOnCancelListener(cancelListener)
				.create();
		alertDialog.show();
	}

	/**
	 * Returning from the write-settings screen continues to the storage step only if writing is
	 * now allowed and a request is pending; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) { // write settings screen
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingItemIndex != -1) {
					requestStoragePermissionForSetting(pendingRequestType, pendingItemIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A denied permission only clears the pending request; the pending fields are cleared after
	 * every code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Registered in onStart for the ringtone service's result and error broadcasts; both branches
	 * do nothing.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony when a ringtone is asked for; each failure shows its own toast.
	 */
	private void setItemAsSound(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The ringtone service receives the item, the playlist folder for locating it,
					// and the sound type.
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					this.startService(ringtoneIntent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

// ===== Service Receivers and Binding =====

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * Created in onCreate, so it exists before onStart registers the receivers and before onStop
	 * unregisters them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Binds both services and registers the three receivers, each guarded so repeated starts don't
	 * duplicate them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind uses the START action with player type 3.
			Intent intent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Holds bindService's result, so a failed bind leaves the flag false and is retried on
			// the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// All receivers go through the local broadcast manager, so they only see broadcasts sent
		// in this app's process.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED"); // for scrubber
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99440.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// On a restart audioService still holds the reference from the earlier binding, so this
		// can refresh the controls before the new connection arrives.
		updateNowPlayingUi();
	}

	// Handler for long-click context menu, i.e. "right-click".

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int listIndex) {
        // An invalid index produces no entries; each entry's item id carries the list index and
        // its group id the action.
        if (playlist == null || !playlist.isValidIndex(listIndex)) return;
        AudioItem item = playlist.getItem(listIndex);
        // A null item gets a generic header and no track info entry, but the other entries are
        // still added.
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            // Group 6 opens track info for this index.
            contextMenu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

	/**
	 * The item id is the list index, so -1 means the entry didn't come from
	 * onCreateItemContextMenu and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int listPosition = item.getItemId();
		if (listPosition == -1) {
			return super.onContextItemSelected(item);
		}
		// Groups 11 to 19 cover downloading, playback and cache actions on the row.
		int groupId = item.getGroupId();
		AudioItem audioItem;
		switch (groupId) {
			// Setting trackInfoItem before showDialog(3) is what lets onPrepareDialog start the
			// lookup.
			case 6: // track info
				if (playlist != null) {
					audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						trackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Sound groups go through write-settings first when needed, then storage permission,
			// and finally setItemAsSound.
			case 1: // ringtone
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSetting(1, listPosition);
					}
					else {
						requestWriteSettingsPermission(1, listPosition);
					}
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSetting(2, listPosition);
					}
					else {
						requestWriteSettingsPermission(2, listPosition);
					}
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionForSetting(3, listPosition);
					}
					else {
						requestWriteSettingsPermission(3, listPosition);
					}
				}
				break;
			case 4: // share
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(listPosition);
						if (track != null) {
							String shareText = buildTrackDescription(track);
							// Empty track text falls back to listening_to with the app label.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AccentColors.getLabel(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download-then-play: builds the service play intent and wraps it, together with a
			// manager load intent for the saved JSON, into PendingIntents the cache service can
			// fire after downloading.
			case 11: // download and play
				if (playlist != null) {
					audioItem = playlist.getItem(listPosition);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// system does not treat it as an existing one with other extras.
						int requestCode = IdGenerator.next();
						Playlist managedPlaylist = playlist;
						String managedItemTitle = audioItem.title;
						Intent managerIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
						managerIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", listPosition);
						managerIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
						if (managedPlaylist != null) {
							managerIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", managedPlaylist.id);
						}
						managerIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99440_PlaylistManager.getActionPrefix());
						if (managedItemTitle != null && !managedItemTitle.isEmpty()) {
							managerIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", managedItemTitle);
						}
						// The load intent is nested so the playlist can be reloaded from
						// Radio99440_playlist.json when the play intent fires.
						Intent loadIntent = Radio99440_PlaylistManager.buildLoadIntent(this, "Radio99440_playlist.json");
						managerIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, managerIntent, 0);
						if (autoplayIntent != null) {
							// A bound cache service downloads directly; otherwise a DOWNLOAD
							// intent with the same uri and autoplay intent starts the service.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads without playing, through the bound service or a DOWNLOAD intent with
			// AUTOPLAY false.
			case 12: // download only
				if (playlist != null) {
					audioItem = playlist.getItem(listPosition);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.download(audioItem.uri);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs a bound cache service; otherwise nothing is sent.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the row.
			case 14:
			case 15: // play
				playTrackAt(listPosition);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause and stop act only when the service holds this playlist and the row is its
				// current item.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Release stops playback when the row is the service's current item and zeroes the
			// cached size; for other rows it only zeroes the size, and only a bound cache service
			// makes that count as a change.
			case 18: // release
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(listPosition), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(listPosition), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the row's downloaded file through the bound cache service, or by a DELETE
			// intent when none is bound.
			case 19: // delete cached file
				if (playlist != null) {
					audioItem = playlist.getItem(listPosition);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteDownloadedFile(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its checks stopped it from doing anything.
		return true;
	}

	/**
	 * The running cache sync, replaced by startCacheSync and cancelled in onStop.
	 */
	private CacheUpdateTask cacheTask;

	// A new sync replaces one still running, which is cancelled between items.
	private void startCacheSync() {
		// The cancelled task checks isCancelled between items, so it may finish the item it is on.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheUpdateTask();
		// The task reaches everything through this reference, reading the playlist and services
		// from its background thread.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * Walks the playlist off the main thread and brings each item's cache entry in line with the
	 * keep-cached and auto-download settings and with what the service is playing, returning
	 * whether anything changed.
	 */
	final class CacheUpdateTask extends AsyncTask {

		Radio99440 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			Playlist list = activity.playlist;
			// No playlist or no bound cache service means nothing to sync and a result of false.
			if (list == null || activity.audioCacheService == null) {
				return updated;
			}

			// Settings are read once per run, so a change during the walk takes effect on the next
			// sync.
			boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
			boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();

			AudioService service = activity.audioService;
			if (service != null) {
				// The playlist we have matches the one the service is using
				boolean matchingPlaylistPlaying = list.isSameAs(service.getPlaylist());
				// When the service plays another playlist, AudioItem.empty() is compared against
				// each item instead of the service's current item.
				AudioItem currentItem = matchingPlaylistPlaying ? service.getCurrentItem() : AudioItem.empty();
				int size = list.size();
				// Cancellation is checked before each item, ending the walk early.
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem item = list.getItem(i);
					if (item == null) continue;
					String url = item.uri;
					boolean isCurrentItem = item.isSameAs(currentItem);
					// Entries unknown to the cache service skip the persistence and download
					// rules, but can still be marked as the current item below.
					if (activity.audioCacheService.hasItem(url)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
						// Clear persistent flag if the file is gone
						if (cacheItem.persistent) {
							// A persistent entry stays persistent only while files are kept and its
							// file exists.
							if (!(keepCached && activity.cachedFileExists(cacheItem.fileName))) {
								// For example a persistent entry with keep-cached off, or with its
								// file gone, loses the persistent flag.
								activity.audioCacheService.setItemPersistent(url, false);
								updated = true;
							}
						}
						// Otherwise mark a downloaded item persistent if its file is there, and none if it isn't
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							// A downloaded entry becomes persistent if files are kept and it
							// exists, else it drops to NONE; both count as a change.
							if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
								activity.audioCacheService.setItemPersistent(url, true);
							}
							else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
						// Uses the state read at the start of this item.
						CacheItem.CacheState state = cacheItem.state;
						// Auto-download starts queued items, but only downloadable files, not live
						// streams; this does not count as a change.
						if (autoDownload && state == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.download(item.uri);
							}
						}
						// Otherwise set items that are not current to stopped
						else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								&& (!matchingPlaylistPlaying || !isCurrentItem)) {
							// A stale PLAYING or STREAMING mark on any row other than the
							// service's current one becomes STOPPED.
							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
							updated = true;
						}
					}
					// The current item is marked STREAMING or PLAYING while playing, PAUSED while
					// paused, and left unmarked otherwise; for example a paused stream gets
					// PAUSED.
					if (matchingPlaylistPlaying && isCurrentItem) {
						if (service.isPlaying()) {
							if (service.isStreaming()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
							}
							else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
							}
						}
						else {
							// A stopped or preparing service skips the mark and the change flag.
							if (!service.isPaused()) {
								continue;
							}
							activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
						}
						updated = true;
					}
				}
			}
			else {
				// Without a service only the persistence and downloaded rules apply; no playback
				// marks change.
				int size = list.size();
				for (int i = 0; i < size && !isCancelled(); ++i) {
					AudioItem item = list.getItem(i);
					if (item == null) continue;
					String url = item.uri;
					if (activity.audioCacheService.hasItem(url)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
						// A persistent entry whose file is kept and present is left untouched and
						// not counted.
						if (cacheItem.persistent) {
							if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
								continue;
							}
							activity.audioCacheService.setItemPersistent(url, false);
						}
						else {
							// Entries neither persistent nor downloaded are skipped.
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (keepCached && activity.cachedFileExists(cacheItem.fileName)) {
								activity.audioCacheService.setItemPersistent(url, true);
							}
							else {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
							}
						}
						updated = true;
					}
				}
			}

			// Boxed to a Boolean, which onPostExecute unboxes.
			return updated;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean)result;
			// The list redraws only when the run was not cancelled, changed something, and the
			// activity still has a list view.
			if (!isCancelled() && updated && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Saves the pending lookup, the bad stream url, the info sheet's contents and scroll, the
	 * spinner and refresh flags, expandability and the title text; onCreate reads them back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only a lookup in progress is saved, which makes onCreate treat the state as getting
		// track info.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is captured only while the sheet is showing; otherwise the last stored value
		// is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// A spinning refresh is saved as a request to start the spinner once the action exists.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);

		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    /**
     * Restoration is done in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any running lookup so its callbacks don't post dialogs for a destroyed activity, and
	 * drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		// Cleared only here, so after onStop the reference survives until the activity is
		// destroyed.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Expands the refresh item's action view when the item exists; otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			// For example an expansion started from onCreate, before the menu is built, spins once
			// the menu appears.
			refreshSpinning = true;
		}
	}

	/**
	 * The pending request is cleared even when no menu item exists.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up views and controls, restores saved state, decides auto-play, and then either
	 * requests the playlist from the manager or builds it from resources.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Must exist before onStart registers receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio99440_activity_title);

        // The control row is inflated into the stub; if inflation yields no view the stub is
        // hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated root keep the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            View inflatedTree = controls.inflate();
			if (inflatedTree == null) {
				controls.setVisibility(View.GONE);
			}
        }

		// Play, pause and stop all route to onClick; prev, next and the indicators are handled
		// there only if something else sets this activity as their listener.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list view is used without a null check here and in playTrackAt, so the layout must
		// provide R.id.recycler.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Chosen once; a later onCreate on the same instance keeps it.
		if (appNameId == -1) appNameId = AccentColors.getDefault(this);

		boolean gettingTrackInfo;
		boolean clickedFromNotification;

		// The sheet flag and a saved pending item both count as getting track info, which later
		// sets the load age to 0.
		if (state != null) {
			gettingTrackInfo = state.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = state.getString("LastBad7Html");
			trackInfoItem = (AudioItem) state.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) gettingTrackInfo = true;

			trackInfoTitle = state.getString("TrackInfoTitle");
			trackInfoAlbum = state.getString("TrackInfoAlbum");
			trackInfoArtist = state.getString("TrackInfoArtist");
			trackInfoYear = state.getString("TrackInfoYear");
			trackInfoShoutcast = state.getString("TrackInfoShoutcast");
			trackInfoDescription = state.getString("TrackInfoDescription");
			trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

			// The saved title is shown again immediately, before any broadcast arrives.
			statusText = state.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = state.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = state.getBoolean("NeedRefreshAction");

			playlistExpandable = state.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

        Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent names no track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			clickedFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else {
			clickedFromNotification = false;
		}

		// Auto-play only on a fresh start that didn't come from the notification
		autoPlayPending = state == null && !clickedFromNotification;

		// While the manager is loading or expanding, no new load is started. Only the expandable
		// flag and the spinner are restored.
		if (!Radio99440_PlaylistManager.isLoadingOrExpanding(this)) {
			// An expandable playlist is loaded from the saved file; the age limit is 24 hours
			// normally and 0 when the info sheet is up or its lookup pending.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99440_track_types, R.array.Radio99440_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
				requestPlaylistLoad(maxAge);
			}
			else {
				// A playlist that can't be expanded is built straight from the four resource
				// arrays with the stored shuffle order and repeat OFF.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Radio99440/radio_playlist_22";
				Playlist.PlaylistExpander withResources = expander.fromResources(this,
						R.array.Radio99440_track_files,
						R.array.Radio99440_track_titles,
						R.array.Radio99440_track_descriptions,
						R.array.Radio99440_track_types);
				withResources.source = Playlist.PlaylistSource.AUTOMATIC;
				withResources.shuffleMode = getPlaybackOrder();
				withResources.repeatMode = Playlist.RepeatMode.OFF;
				withResources.id = getClass().getName();
				playlist = withResources.build();
				// Shows the list at once and may auto-play if the service is already bound.
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, a fresh start recomputes expandability and the refresh
			// action; a recreated one keeps the restored values.
			if (state == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99440_track_types, R.array.Radio99440_track_files);
			}
			// An expansion in progress shows the spinner, deferred until the menu exists.
			if (Radio99440_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad goes into contentAdLayout; onDelayedAdLoad loads it again.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// The rotation at creation is stored in displayRotation.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes the accent follow the toolbar theme until a swatch arrives.
		applyToolbarTheme(-1);
    }

	/**
	 * Reloads the content ad into the same layout after the superclass's delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Back handling is left entirely to the superclass.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
