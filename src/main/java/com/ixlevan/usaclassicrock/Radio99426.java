/*
 * Runs one radio playlist screen. It lists the tracks in a RecyclerView, drives a bound
 * AudioService through start-service intents (play, pause, stop, previous, next) and mirrors the
 * service's state back into the seek bar, clock, title and buttons from local broadcasts. The
 * playlist is either built at once from resource arrays in onCreate or, when it has expandable
 * entries, loaded, expanded and saved by Radio99426_PlaylistManager, whose broadcasts replace the
 * shared playlist field and relink it to the service. A bound AudioCacheService and CacheSyncTask
 * reconcile each track's cache record with the files on disk and with what is playing. onStart
 * binds both services and registers the receivers, and onStop undoes each step, so view updates
 * arrive only between the two. Menus add sharing, track info dialogs fed by background metadata
 * tasks, and a two-stage permission flow that ends in SetRingtoneService.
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
 * Implements both PlaylistAdapter listener interfaces and is passed as this to the adapter
 * constructor in refreshPlaylistView. It also receives clicks from the play, pause and stop
 * buttons wired in onCreate, so row clicks, row context menus and control clicks all land in this
 * class.
 */
public class Radio99426 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * -1 marks the accent color as not yet resolved; onCreate replaces it with
	 * AccentColors.getDefault. Both share actions use its label as fallback text when no track
	 * text can be built.
	 */
	private int accentColor = -1;
	/**
	 * Last toolbar swatch color, painted onto the music_controls background by
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play, pause and stop icons and for the title and time text. applyToolbarTheme
	 * overwrites it with the passed text color or with one resolved from the toolbar_theme
	 * attribute.
	 */
	private int toolbarThemeColor = -536870913;
	private int secondaryThemeColor = -536870913;

	/**
	 * Content view of the track info dialog: created in onCreateDialog, filled in onPrepareDialog,
	 * and read for its scroll offset in onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's ScrollView. It is saved as TrackInfoScrollY and reapplied
	 * after layout in onPrepareDialog, and it is reset to 0 whenever a new result is shown.
	 */
	int trackInfoScrollY;
	/**
	 * These texts feed the track info dialog. showTrackInfo fills them, onPrepareDialog hides any
	 * section whose text is null or empty, and each one round-trips through the saved instance
	 * state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; non-null means a lookup is in progress. It is saved as
	 * the GettingTrackInfo parcelable, and onCreate treats a restored one as an open info dialog.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, kept so that onDestroy and cancelling the progress dialog can cancel
	 * it. It is set back to null once a result has been shown.
	 */
	TrackInfoTask currentMetadataTask;
	/**
	 * Declared volatile so a value written on one thread is visible on others. isNewMetadataHtml
	 * compares stream URLs against it, and it is kept across recreation under the LastBad7Html
	 * key.
	 */
	volatile String lastMetadataHtml;

	/**
	 * Intent actions sent to Radio99426_PlaylistManager. Results come back as the PLAYLIST_*
	 * broadcasts handled by PlaylistManagerReceiver.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.action.EXPAND";

	/**
	 * MEDIA_FOLDER and TRACK_MAP_FILE are joined as Radio99426/radio_playlist_8 to key the
	 * playlist builder. PLAYLIST_FILE is the FILENAME extra of every load, save and expand
	 * request, and CACHE_FILE is passed to loadAndMerge once the cache service binds.
	 */
	private static final String MEDIA_FOLDER = "Radio99426";
	private static final String TRACK_MAP_FILE = "radio_playlist_8";
	private static final String PLAYLIST_FILE = "Radio99426_playlist.json";
	private static final String CACHE_FILE = "Radio99426_cache.dat";

	/**
	 * Context menu group id for sharing. Groups 1 to 3 are the permission request codes and 6 is
	 * track info, so each group selects one branch in onContextItemSelected.
	 */
	private static final int CONTEXT_MENU_SHARE = 4;

	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it about the material parent.
	 */
	private static AndromoActivity.ParentChecker appHelper = new AndromoActivity.ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from the activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return appHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (ACTION_SET_RINGTONE_COMPLETE.equals(action))
			{
			}
			else if (ACTION_SET_RINGTONE_ERROR.equals(action))
			{
			}
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop on the local broadcast manager, so these
	 * handlers touch the views only while the activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore broadcasts while another playlist is playing
			if (!isPlaylistPlaying())
			{
				return;
			}

			// The state extra must hold a PlaybackState constant name. valueOf throws
			// NullPointerException when the extra is missing and IllegalArgumentException when the
			// name is unknown.
			if (ACTION_STATE_CHANGED.equals(action))
			{
				AudioService.PlaybackState newState;

				String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
				newState = AudioService.PlaybackState.valueOf(stateName);

				switch (newState)
				{
					// Preparing resets the seek bar and clock to zero before any position arrives.
					// The blink timer is stopped here because a previous pause may have left it
					// running.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true shows the pause button, but updateControlButtons still
						// requires the service to be on this playlist.
						updateControlButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);  // in case it was blinking
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// onStop clears seekBar, so it is looked up again here before being reset.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControlButtons(false);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);  // in case it was blinking
						}
						// Don't want to clear the track title if we are showing an error message
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// syncPlaybackState restarts the one-second progressUpdater that moves the
					// seek bar while playing.
					case Playing:
						syncPlaybackState();
						updateControlButtons(true);
						if (blinkTimer != null && currentTimeView != null)
						{
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);  // in case it was blinking
						}
						break;
					// While paused the clock flashes: the blink timer keeps toggling its
					// visibility until a later state change stops it.
					case Paused:
						updateControlButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
				}
				// Relies on recyclerView, which onCreate assigns before onStart registers this
				// receiver.
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();  // Repaint the current item in the playlist view to reflect the new player state
				}
				// The cache states follow the new playback state.
				startCacheSync();
			}
			else if (ACTION_POSITION_CHANGED.equals(action))
			{
				// Both branches show the same time text; only the seek bar update needs the cached
				// view. A missing extra is read as position 0.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if (ACTION_NOWPLAYING_TEXT_CHANGED.equals(action))
			{
				// An empty or missing text becomes the no_track string. A non-empty text that
				// arrives while the service is stopped is replaced by an empty title when
				// statusText is set to anything other than no_track.
				String title = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						// The track title is an error message - leave it there
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if (ACTION_TRACK_CHANGED.equals(action))
			{
			}
			else if (ACTION_AUDIO_ERROR.equals(action))
			{
				// The error text becomes the title and so also statusText. The Stopped branch and
				// the now-playing branch test statusText before they blank the title.
				String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// The track-info callbacks Radio99426$16 and $17 call these three around filling the fields:
	// the lookup is over, the dialog opens scrolled to the top, and nothing else is pending.
	void cancelListeningTimeout()
	{
		currentMetadataTask = null;
		pendingTrackItem = null;
	}

	void showDescription()
	{
		trackInfoScrollY = 0;
	}

	void updateListeningTimeout()
	{
	}

	/**
	 * Takes a lookup result, or the TrackInfo2.empty() instance for none. The task fields are
	 * cleared at once on the calling thread, while the dialog work is posted to handler, which was
	 * created with the activity and so runs its work on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackResult)
	{
		currentMetadataTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// removeDialog, not dismiss, is used, so the next showDialog for the progress
					// dialog builds a new one through onCreateDialog.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String info;

					// TrackInfo2.empty() is compared by reference, so only that exact instance
					// counts as no results.
					if (trackResult != null && trackResult != TrackInfo2.empty())
					{
						// Got results
						String nl = System.getProperty("line.separator");
						// The song title goes after a blank line. Example: item title Station and
						// song title Hey give Station, two line separators, then Hey.
						if (trackResult.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + nl + nl + trackResult.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Any nonzero status counts as online. The five formatted lines (status,
						// listeners, peak, max, bitrate) are joined with the platform line
						// separator.
						String status = getString(trackResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String listeners = getString(R.string.metadata_current_listeners, Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners));
						String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners));
						String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners));
						String bitRate = getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));
						info = status + nl + listeners + nl + peakListeners + nl + maxListeners + nl + bitRate;
					}
					else
					{
						// No results
						trackInfoTitle = item.title;
						info = "";
					}

					// Artist, album and year are blanked so onPrepareDialog hides those sections.
					// Only the title, the stream lines and the item's own description remain.
					trackInfoShoutcast = info;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// showingTrackInfo must be set before showDialog, because onPrepareDialog
					// fills the views only while it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
					isNewMetadataHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Refreshes the title, clock and buttons from the service, but only while it plays this
	 * activity's playlist. The title is set only when trackTitleView is not cached yet, which
	 * playTrackAt forces by clearing it. A position of -1 shows 0:00, and progressUpdater is
	 * scheduled one second out only while playing.
	 */
	private void syncPlaybackState()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.isActive())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String time = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(time);
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			updateControlButtons(audioService.isPlaying());
		}
	}

	/**
	 * Moves the local current index, hands this playlist to the service with auto-start off, then
	 * starts the service with its play action and the TRACK_INDEX extra. If the service is not
	 * bound yet, the same intent is also used to bind and bindPending records the wait so onStop
	 * still unbinds; otherwise the display is synced at once.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, not the playlist. With no adapter nothing is played,
		// even though the index has already moved.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			// The player type value 3 is the same one used in onStart's bind intent and in every
			// other hand-over to the service in this class.
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			service.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
			startService(service);
			trackTitleView = null;
			if (!serviceBound)
			{
				bindPending = true;
				bindService(service, audioConnection, BIND_AUTO_CREATE);
			}
			else
			{
				syncPlaybackState();
			}
		}
	}

	/**
	 * Keys written here are read back in onCreate under the same names. The info dialog's scroll
	 * offset is taken from the live ScrollView only while that dialog is showing; otherwise no
	 * offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A pending lookup is saved so the recreated activity knows an info request was under way.
		// onCreate then counts the info as showing, and that forces a zero max age when it asks
		// the manager for the playlist.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastMetadataHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the listening_to share text. A titled item gives e.g. title "Song", artist "A", year
	 * "1975" -> "Song (A, 1975)". Album only -> "Song (LP)". With no title the URI is used alone,
	 * and with no title and no URI the result is empty, so callers use their fallback.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// The result is either the listening_to resource wrapped around the built text or an empty
		// string; an empty text is returned unwrapped.
		String shareText = "";
		if (item != null)
		{
			String title = item.title;
			if (title == null || title.length() <= 0)
			{
				// No title - use the URI
				if (item.uri != null && item.uri.length() > 0)
				{
					shareText = item.uri;
				}
			}
			else
			{
				// Have title - format other available information
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of artist, album and year is
				// non-empty. The present parts are joined with commas in that order.
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
						{
							title += ", " + album;
							if (haveYear)
							{
								title += ", " + year;
							}
						}
						else
						{
							if (haveYear)
							{
								title += ", " + year;
							}
						}
					}
					else // have album
					{
						if (haveAlbum)
						{
							title += album;
							if (haveYear)
							{
								title += ", " + year;
							}
						}
						else // have year only
						{
							if (haveYear)
							{
								title += year;
							}
						}
					}
					title += ")";
				}

				shareText = title;
				// For a shareable item the URI follows after one space. Example: Song (A) becomes
				// Song (A), a space, then the item's URI.
				if (item.isShareable())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += item.uri;
				}
			}
		}
		return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
	}

	/**
	 * Lower-cases the literal, so the result is radio_event.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Looks up the time_current view lazily and caches it; when the layout has no such view, the
	 * text is dropped.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	// Toggles the visibility of the current time display while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// Each tick shows the view when blinkState is set and hides it otherwise, then flips the
		// flag, so the clock alternates between visible and invisible. Stopping the timer can
		// leave the view hidden, which is why each stop site forces it back to VISIBLE.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	private boolean blinkState = false;

	// Refreshes the playback position once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		// Reposts itself after 1000 ms while the service reports playing, on the seek bar when it
		// is cached and on the time view otherwise, so the chain ends by itself once playback
		// stops. A position of -1 is shown as 0:00.
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * The passed flag counts only when the service is on this playlist, so a different playlist
	 * playing elsewhere still leaves the play button showing here. Play and pause swap visibility,
	 * so when both exist one of them is visible.
	 */
	private void updateControlButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * statusText keeps the last title even while the view is missing. It is saved as StatusText,
	 * and the broadcast handling compares it with the no_track string before blanking the title.
	 */
	private void setTrackTitle(String newTitle)
	{
		statusText = newTitle;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * What the menu holds depends on flags set before inflation: share is pinned as an
	 * always-shown action with its icon when shareMenuVisible is set and removed otherwise, and
	 * refresh exists only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// No sharing - remove the Share option
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured for the spinner, and a spin requested before the menu
		// existed (progressStartPending) starts now. Without the refresh action the field is
		// cleared, so showRefreshSpinner can only record the request.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * playback state name and current index. commit writes synchronously, so the values are stored
	 * before returning. Called from onPause and before a refresh; restoreScrollPosition reads back
	 * only listIndex.
	 */
	private void saveScrollPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the saved row, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll row and runs any pending autoplay.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// First time - need to assign an adapter
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99426));
		}
		else
		{
			// Update the data that the adapter is using
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		// Autoplay needs both a playlist and the service, so whichever comes last, this method or
		// onServiceConnected, starts it. An explicit autoPlayTrack wins over autoPlayPending,
		// which plays row 0, and both are cleared whether or not playback started. Example: a
		// fresh launch without an AutoPlayTrack extra while the service is stopped plays row 0.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !isPlayingPlaylist))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Set in onCreate and then dereferenced without null checks by the receivers, playTrackAt and
	 * the click handlers.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means no track was requested; otherwise this is the row index from the AutoPlayTrack
	 * extra.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from a notification; cleared once autoplay has
	 * been considered.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Set in onServiceConnected from the binder's reference and cleared in onDestroy. Most methods
	 * null-check it because it stays unset until the bind completes.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is expected to be a ServiceBinder; any other binder type throws
			// ClassCastException here. The reference can be empty, which is why audioService is
			// null-checked below.
			ServiceBinder audioBinder = (ServiceBinder) binder;
			audioService = (AudioService) audioBinder.serviceRef.get();
			// playTrackAt checks this flag to decide between binding and syncing, and onStop
			// checks it to decide whether to unbind.
			serviceBound = true;
			syncPlaybackState();

			// onStop stopped the blink timer, so a service found paused on this playlist restarts
			// the flashing clock here.
			if (audioService != null)
			{
				if (isPlaylistPlaying())
				{
					if (audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}

			// Reconciles the two playlists. An empty service playlist is replaced by the local
			// one. An equivalent one is adopted, so the list shows the service's own instance with
			// its index and state. A different playlist is left alone, so this screen does not
			// take over another list.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Link up to the local playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Prefer the service's playlist
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
					if (a != null)
					{
						a.setPlaylist(playlist);
					}
				}

				// A requested autoplay runs at most once. Both flags are cleared here and in
				// refreshPlaylistView, whichever gets service and playlist first. As there, it only
				// starts when the service is stopped, or paused on a different playlist.
				boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * True only when the service is bound and its playlist isSameAs this one. Broadcasts and the
	 * previous and next buttons use it to leave another playlist's playback alone.
	 */
	private boolean isPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Read by the UI thread and by CacheSyncTask in the background. It is replaced by playlist
	 * loads, expansions and adoption of the service's instance.
	 */
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;

	/**
	 * True when the resource track list has expandable entries. It picks between the synchronous
	 * build and the PlaylistManager path in onCreate, and it enables saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Each code serves as context menu group id, runtime permission request code and selector of
	 * the ringtone type, so one value follows a request through all three steps.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;

	/**
	 * Request code that brings the return from the write settings screen to onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * The request in progress and its track row; -1 means none. Both are set before any dialog or
	 * request appears and cleared when the flow ends through cancel, denial or completion.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Second stage of setting a sound: it checks the external storage write permission. When that
	 * is missing, a rationale dialog or a direct request follows and onRequestPermissionsResult
	 * finishes the job with the stored fields. When it is present, the sound is set at once and
	 * the fields are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int trackIndex)
	{
		// Were we already given permission?
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// No
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel - abandon request
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								// The request reuses the stored permissionRequestCode, so the
								// result callback can tell which sound type was asked for.
								case DialogInterface.BUTTON_POSITIVE:
									// OK - request the permission
									ActivityCompat.requestPermissions(
											Radio99426.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);
									break;
								default:
									// Dismissed - abandon request
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								// Back button or touch outside - abandon the permission request
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed - just issue the request
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Permission was already granted - go ahead and set the ringtone
			switch (requestCode)
			{
			// The three group codes map one to one onto RingtoneManager types; any other code sets
			// nothing but still clears the pending state.
			case PERMISSION_REQUEST_SET_RINGTONE:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_REQUEST_SET_ALARM:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Clean up
			this.permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one click listener that tells them apart by its which argument. Back or a
	 * touch outside goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Callback for result of permission request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// An empty grantResults array counts as denied. The sound type comes from the request
		// code, and the track comes from pendingTrackIndex, which was stored when the request was
		// made.
		switch (requestCode)
		{
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_REQUEST_SET_ALARM:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Same exit path for all possible outcomes - clean up
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * First stage for every sound type. Writing system settings is not granted through
	 * requestPermissions, so after the user agrees, the settings screen for this app is opened and
	 * the outcome is checked in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Ask for permission to write system settings
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel - forget about the whole thing
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// OK - open the system settings screen for this app
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the settings screen on this app's own entry.
							intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
							break;
						default:
							// Dismissed - forget about the whole thing
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Back button or touch outside - forget about the whole thing
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The result code is ignored and canWriteSettings is asked again. If writing is now allowed,
	 * the saved code and row move on to the storage permission stage, which overwrites the same
	 * two fields.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
			// Return from requesting write settings permission
			if (canWriteSettings())
			{
				// Yes
				if (permissionRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Permission was denied
				// Clean up
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The flag is set before delegating, and onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Decides whether the context menu offers Share and whether that entry is acted on.
	 */
	private boolean shareContextEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether share is pinned as an action or removed.
	 */
	private boolean shareMenuVisible = true;

	// Whether the context menu offers setting a track as ringtone
	private boolean ringtoneMenuEnabled = false;

	// Whether the context menu offers setting a track as notification sound
	private boolean notificationMenuEnabled = false;

	// Whether the context menu offers setting a track as alarm sound
	private boolean alarmMenuEnabled = false;

	// Whether the refresh action is shown, and whether its spinner should start once it is available
	private boolean needRefreshAction;
	private boolean progressStartPending;
	private MenuItem refreshMenuItem;

	/**
	 * One Toast is reused, so a new message replaces the text already shown instead of queueing
	 * another toast.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Background pass that repairs each track's cache record against the files on disk and the
	 * service's playback. It returns whether anything changed, so onPostExecute can repaint the
	 * list. owner must be set before execute, as startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		Radio99426 owner;

		@Override
		protected void onPostExecute(Boolean anyPlaylistNeedsUpdating)
		{
			// Repaints only for an uncancelled run that changed something, and only while the list
			// view exists.
			if (!isCancelled() && anyPlaylistNeedsUpdating && owner.recyclerView != null)
			{
				RecyclerView.Adapter a = owner.recyclerView.getAdapter();
				if (a != null)
				{
					a.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... v)
		{
			boolean anyPlaylistNeedsUpdating = false;
			// Without a playlist or a bound cache service there is nothing to check, and false
			// leaves the list as it is.
			if (owner.playlist == null || owner.audioCacheService == null)
			{
				if (owner.playlist != null)
				{
					AudioCacheService acs = owner.audioCacheService;
				}
				return anyPlaylistNeedsUpdating;
			}

			// keepCached decides whether downloaded files may stay flagged persistent;
			// autoDownload decides whether queued downloads are resumed.
			boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
			boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();
			// The UI thread may replace the playlist or clear the service while this runs, so the
			// loops work on the references taken here.
			final Playlist list = owner.playlist;
			final AudioService audio = owner.audioService;

			// With a service, each row is checked for stale persistent or downloaded flags, queued
			// downloads, and playing states left over from earlier playback.
			if (audio != null)
			{
				boolean playing = list.isSameAs(audio.getPlaylist());
				// When the service plays another playlist, nowPlaying is the empty item, so no row
				// counts as the current track.
				AudioItem nowPlaying = playing ? audio.getCurrentItem() : AudioItem.empty();
				int n = list.size();
				for (int i = 0; i < n && !isCancelled(); i++)
				{
					AudioItem item = list.getItem(i);
					if (item != null)
					{
						String url = item.uri;
						boolean nowPlayingTrack = item.isSameAs(nowPlaying);
						if (owner.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
							// Check for status errors
							if (cacheItem.persistent)
							{
								// Marked as cached - clear the flag if the file is missing
								if (!(keepCached && owner.isCachedFilePresent(cacheItem.fileName)))
								{
									// Example: a persistent item whose file was deleted, or any
									// persistent item while keepCached is off, loses its
									// persistent flag here.
									owner.audioCacheService.setItemPersistent(url, false);
									anyPlaylistNeedsUpdating = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A downloaded item that is not persistent becomes persistent when
								// keeping is on and its file exists, and drops back to NONE
								// otherwise; in both cases the list needs a repaint.
								if (keepCached && owner.isCachedFilePresent(cacheItem.fileName))
								{
									owner.audioCacheService.setItemPersistent(url, true);
								}
								else
								{
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								anyPlaylistNeedsUpdating = true;
							}

							// Check auto-caching
							CacheItem.CacheState currentState = cacheItem.state;
							// Queued items are requeued only while auto-download is possible (a
							// network is there), and never for live streams or uncacheable items.
							if (autoDownload && currentState == CacheItem.CacheState.QUEUED)
							{
								// Resume auto-caching
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									owner.audioCacheService.download(item.uri);
								}
							}
							else if ((currentState == CacheItem.CacheState.PLAYING ||
									currentState == CacheItem.CacheState.STREAMING)
									&& (!playing || !nowPlayingTrack))
							{
								// Clear inconsistent status
								owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
								// A row still marked PLAYING or STREAMING that is not the current
								// track of a playing list is set to STOPPED.
								anyPlaylistNeedsUpdating = true;
							}
						}
						// The current track's state is then taken from the service, whether or not
						// the cache knew the item: STREAMING or PLAYING while playing, PAUSED
						// while paused, and unchanged otherwise.
						if (playing && nowPlayingTrack)
						{
							if (audio.isPlaying())
							{
								if (audio.isStreaming())
								{
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
								}
								else
								{
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
								}
								anyPlaylistNeedsUpdating = true;
							}
							else if (audio.isPaused())
							{
								owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								anyPlaylistNeedsUpdating = true;
							}
						}
					}
				}
			}
			else
			{
				// No audio service
				int n = list.size();
				// Without a service only the persistent and downloaded checks run. The continue
				// statements skip rows that already agree, so anyPlaylistNeedsUpdating is set only
				// for rows that were changed.
				for (int i = 0; i < n && !isCancelled(); i++)
				{
					AudioItem item = list.getItem(i);
					if (item != null)
					{
						String url = item.uri;
						if (owner.audioCacheService.hasItem(url))
						{
							CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
							// Check for status errors
							if (cacheItem.persistent)
							{
								if (keepCached && owner.isCachedFilePresent(cacheItem.fileName))
								{
									continue;
								}
								owner.audioCacheService.setItemPersistent(url, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (keepCached && owner.isCachedFilePresent(cacheItem.fileName))
								{
									owner.audioCacheService.setItemPersistent(url, true);
								}
								else
								{
									owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
							}
							anyPlaylistNeedsUpdating = true;
						}
					}
				}
			}
			return anyPlaylistNeedsUpdating;
		}
	}

	/**
	 * A null or empty file name counts as absent; otherwise the cache service maps the name to a
	 * path, and that path is checked on disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio99426_activity_title);
	}

	private static final String ACTION_PLAYLIST_ERROR = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.broadcast.ERROR";
	/**
	 * Carries a PlaylistStatus constant name on ERROR broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS";

	private static final String ACTION_PLAYLIST_LOADED = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.ixlevan.usaclassicrock.Radio99426.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/*
	 * This BroadcastReceiver gets messages from the PlaylistManager service.
	 * The local playlist copy is updated here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// handToService is computed before playlist is replaced, while it still names the old
			// list: the service is reattached when it has no playlist or was on the old one.
			// Repeat comes from REPEAT_MODE (OFF when unset) and shuffle from getPlaylistMode.
			if (ACTION_PLAYLIST_LOADED.equals(action))
			{
				// Playlist load succeeded
				// Fetch a copy of the new playlist
				boolean handToService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				// getLoadedPlaylist reads the manager's static slot, the same one that
				// savePlaylist and expandPlaylist fill.
				Playlist newPlaylist = Radio99426_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// linkPlaylistToService carries the current index and playback state over
					// before the list is redrawn; savePlaylist then writes the new list back
					// through the manager.
					linkPlaylistToService(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackState();

					if (audioService != null)
					{
						if (isPlaylistPlaying())
						{
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								if (blinkTimer != null)
								{
									blinkTimer.start();
								}
							}
						}
					}
				}
			}
			else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
			{
				// Playlist load failed - get the items from resources instead
				expandPlaylist();
			}
			else if (ACTION_PLAYLIST_EXPANDED.equals(action))
			{
				// Playlist wholesale update succeeded
				// Replace the cached copy
				boolean handToService = audioService != null && (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeat = Playlist.RepeatMode.valueOf(getPlayerPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				// The same swap as after a load, except no save is requested here: the expand
				// request already asked the manager to save afterwards.
				Playlist newPlaylist = Radio99426_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					linkPlaylistToService(playlist);
					refreshPlaylistView();
					// If the music was playing, re-link it to the new playlist
					if (handToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The spinner is hidden even when no expanded playlist came back.
				hideRefreshSpinner();
			}
			else if (ACTION_PLAYLIST_SAVED.equals(action))
			{
			}
			else if (ACTION_PLAYLIST_ERROR.equals(action))
			{
				// PlaylistStatus.valueOf throws on an unknown name. Only ERROR_EXPANDING has a
				// visible effect, ending the refresh spinner.
				String statusName = intent.getStringExtra(EXTRA_STATUS);
				if (statusName != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
					switch (playlistStatus)
					{
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Carries the service's current track and state over to a freshly loaded playlist and links it to the service
	private void linkPlaylistToService(Playlist newPlaylist)
	{
		// When the service already has a playlist that does not match the current one, the new
		// list is linked only if it isSameAs the service's list; otherwise the method returns and
		// the service keeps its own. The service's index is kept if it still points at the
		// service's current item; failing that, the item is searched in the new list, then its
		// URI.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isDebugEnabled();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 3, but its current item sits at row 5 of the
					// new list. indexOf returns 5, and that becomes the new list's current index.
					// When both searches give -1, isValidIndex fails and the index is left alone.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem current = audioService.getCurrentItem();
						if (current != null)
						{
							index = newPlaylist.indexOf(current);
							if (index == -1)
							{
								index = newPlaylist.indexOf(current.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied whenever the service had a playlist,
				// including the matching case that skips the index search.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color came; the text color is applied in either case.
		if (color != -1)
		{
			// Save it for later
			toolbarColor = color;

			// Attempt to apply it now
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	private void applyToolbarTheme(int contentColor)
	{
		// Save theme color for later
		if (contentColor == -1)
		{
			// -1 asks for the color to be resolved from the toolbar_theme attribute. If that
			// attribute resolves to 0, toolbarThemeColor keeps its previous value.
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				contentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				toolbarThemeColor = contentColor;
			}
		}
		else
		{
			toolbarThemeColor = contentColor;
		}

		// Assume a secondary color
		secondaryThemeColor = toolbarThemeColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryThemeColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarThemeColor);
		}

		// The tint is applied only to the play, pause, title, time and stop views that exist at
		// this moment.
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView track = (TextView) findViewById(R.id.track_title);
		if (track != null)
		{
			track.setTextColor(toolbarThemeColor);
		}

		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(toolbarThemeColor);
		}

		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * serviceBound is set in onServiceConnected, and bindPending covers the gap between
	 * bindService and the connection. onStop unbinds when either is set, because a bind request
	 * has to be matched by an unbind even before it connects.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * View caches looked up lazily. onStop drops seekBar and trackTitleView, so they are looked up
	 * again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private AudioCacheBinding cacheQueue;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * On connect, switchToFile runs before loadAndMerge, and the cache sync starts only after
	 * both, so the sync reads the records as they stand after the merge.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge(CACHE_FILE);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			cacheQueue = null;
		}
	};

	/**
	 * Non-null means registered: onStart creates and registers each receiver once, and onStop
	 * unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 * The result hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager t = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return t == null || t.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * True only for MEDIA_MOUNTED; read-only, removed or unmounted storage counts as unavailable.
	 */
	private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Starts SetRingtoneService to set the selected track as ringtone, notification or alarm sound.
	 *
	 * @param index - position of the selected track in the current playlist
	 * @param type  - RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
	 *              or RingtoneManager.TYPE_ALARM
	 */
	private void setRingtoneFromTrack(int index, int type)
	{
		// Can't do anything without external storage
		if (isStorageMounted())
		{
			// Can't do anything if there is no playlist
			if (playlist != null)
			{
				// Is the index a valid offset into the playlist?
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					// Is it a streaming track?
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service gets the item, the playlist's folder and the sound type.
						// SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// There is no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type but the three RingtoneManager constants; the
	 * callers here pass only those.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int labelId;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			labelId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			labelId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			labelId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * From Build.VERSION_CODES.M on, Settings.System.canWrite reports whether the user has allowed
	 * this app to write system settings.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			// Before API 23 no runtime permission is needed
			result = true;
		}
		else
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * The playlist travels through the manager's static setLoadedPlaylist slot, which is filled
	 * before the service starts; the intent itself carries only the action and the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(ACTION_SAVE_PLAYLIST, null, this, Radio99426_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Radio99426_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, stops the blink timer with the clock left visible, unbinds both services,
	 * unregisters the three receivers, drops cached views, and collapses the refresh spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable &&
				!Radio99426_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// onServiceConnected starts the blinking again after the next bind if still paused.
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
		if (currentTimeView != null)
		{
			currentTimeView.setVisibility(View.VISIBLE);
		}

		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	private void showRefreshSpinner()
	{
		// With the menu item present, its action view is expanded as the spinner. Otherwise only
		// progressStartPending is set, and onCreateOptionsMenu starts the spinner once the item
		// exists.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else
		{
			// Start it once the menu item exists
			progressStartPending = true;
		}
	}

	/**
	 * progressStartPending is cleared in both cases, so a spin requested before the menu existed
	 * is cancelled as well.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	private static final String ACTION_STATE_CHANGED = "com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED";
	private static final String ACTION_POSITION_CHANGED = "com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED";
	private static final String ACTION_NOWPLAYING_TEXT_CHANGED = "com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String ACTION_TRACK_CHANGED = "com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED";
	private static final String ACTION_AUDIO_ERROR = "com.ixlevan.usaclassicrock.broadcast.ERROR";
	private static final String ACTION_SET_RINGTONE_COMPLETE = "com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.ixlevan.usaclassicrock.SetRingtoneService.ERROR";

	/**
	 * Created while the activity is constructed, so posted work runs on the main thread. Metadata
	 * results and their failure callbacks go through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private String statusText;

	/**
	 * Order matters here. The controls stub is inflated before the buttons are looked up, and the
	 * RecyclerView is set up before any playlist is shown. Saved state is restored before the
	 * playlist path is chosen, because showingInfo and playlistExpandable feed that choice.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio99426_activity_title);

		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// With setInflatedId(NO_ID), the inflated controls root keeps the id from its own
			// layout.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(ViewStub.NO_ID);
			View result = controlsStub.inflate();

			if (result == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// This Activity uses a RecyclerView.

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView must exist in audio_main, because it is dereferenced here and later without
		// null checks.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			// Get it from resources
			accentColor = AccentColors.getDefault(this);
		}

		boolean showingInfo = false;

		// A pending lookup counts as showing info even if the dialog flag was false, and that
		// later forces a zero max age.
		if (savedInstanceState != null)
		{
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				showingInfo = true;
			}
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
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// A fresh launch that did not come from a notification requests autoplay; recreation
			// or a notification launch does not. An AutoPlayTrack extra, when given, names the row
			// to play instead of row 0.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// While the manager is already loading or expanding, no new request is sent; the receiver
		// takes the result when it arrives. On a fresh start the expandable flags are recomputed,
		// because none were restored.
		if (Radio99426_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99426_track_types, R.array.Radio99426_track_files);
			if (Radio99426_PlaylistManager.isExpanding(this))
				showRefreshSpinner();
		}
		else
		{
			// A track list with no expandable entries is built synchronously from the four
			// resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99426_track_types, R.array.Radio99426_track_files);
			if (!playlistExpandable)
			{
				// Set up the playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = MEDIA_FOLDER + "/" + TRACK_MAP_FILE;
				builder = builder.fromResources(
						this,
						R.array.Radio99426_track_files,
						R.array.Radio99426_track_titles,
						R.array.Radio99426_track_descriptions,
						R.array.Radio99426_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
			else
			{
				// Has refreshable items - have PlaylistManager load it asynchronously
				needRefreshAction = true;
				// Expire the saved copy immediately if track info is being shown or fetched
				long maxAge = !showingTrackInfo && !showingInfo ? 24 * 60 * 60 * 1000L : 0L;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. It is sent as the
				// MAX_AGE_MILLISECS extra.
				loadPlaylist(maxAge);
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme resolve the tint from the toolbar theme until a swatch color
		// arrives.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only the manager-backed playlist is refreshed on restart. An EXPANDED status triggers a
		// new expansion from resources, a SAVED status reloads the file with the one-day max age,
		// and any other status changes nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Radio99426_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes the
	 * receiver expand the list from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		// Starts the PlaylistManager service to load the playlist asynchronously
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Radio99426_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager's static slot with a playlist built without resource arrays but with this
	 * screen's key, id and modes. It then passes the resource array ids so the service fills the
	 * list and saves it to PLAYLIST_FILE. The spinner runs until an EXPANDED or ERROR_EXPANDING
	 * broadcast, or onStop.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(ACTION_EXPAND_PLAYLIST, null, getApplicationContext(), Radio99426_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = MEDIA_FOLDER + "/" + TRACK_MAP_FILE;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio99426_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99426_track_files);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99426_track_titles);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99426_track_descriptions);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99426_track_types);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playbackSource = PodcastPreferences.getPlayerType(this);

		// Binds only when neither bound nor already waiting, so repeated starts do not stack bind
		// requests. The START action and player type 3 go with the bind intent.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent service = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
			service.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
			bindService(service, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			// cacheBound takes bindService's return value, so it becomes true as soon as the bind
			// is accepted, before onServiceConnected.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start on the local broadcast manager,
		// with CATEGORY_DEFAULT added to its filter.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
			filter.addAction(ACTION_NOWPLAYING_TEXT_CHANGED);
			filter.addAction(ACTION_POSITION_CHANGED);
			filter.addAction(ACTION_TRACK_CHANGED);
			filter.addAction(ACTION_AUDIO_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(ACTION_SET_RINGTONE_COMPLETE);
			ringtoneFilter.addAction(ACTION_SET_RINGTONE_ERROR);
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			playlistFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			playlistFilter.addAction(ACTION_PLAYLIST_SAVED);
			playlistFilter.addAction(ACTION_PLAYLIST_EXPANDED);
			playlistFilter.addAction(ACTION_PLAYLIST_ERROR);
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		// Brings the controls up to date at once if the service is still bound; otherwise
		// onServiceConnected does it.
		syncPlaybackState();
	}

	private SharedPreferences getPlayerPrefs()
	{
		// REPEAT_MODE and PLAYLIST_MODE are kept in this preferences file.
		return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A saved PLAYLIST_MODE wins. Without one, the current playlist's mode is used, then the
	 * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPlayerPrefs();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null)
		{
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The shuffle items are left unconsumed so the base activity handles them too; the repeat
	 * items take effect only with a playlist. The chosen mode is applied after the switch, without
	 * a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode newShuffleMode = null;
		Playlist.RepeatMode newRepeatMode = null;

		boolean consumed = false;

		// Handle item selection
		int itemId = item.getItemId();
		switch (itemId)
		{
		case R.id.shuffle_mode_on:
			consumed = false;  // allow AndromoActivity to process it
			newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		case R.id.shuffle_mode_off:
			consumed = false;  // allow AndromoActivity to process it
			newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				consumed = true;
				newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				consumed = true;
				newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				consumed = true;
				newRepeatMode = Playlist.RepeatMode.OFF;
			}
			break;
		// The scroll row is saved first, so refreshPlaylistView can restore it once the expanded
		// list arrives.
		case R.id.refresh:
		{
			consumed = true;
			saveScrollPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		break;
		case R.id.share:
		{
			consumed = true;

			// Send an ACTION_SEND intent
			Intent shareIntent = null;
			String shareText = "";

			// With an active service, the now-playing text is shared unless it is the no_track
			// string, followed by the current item's URI when that item is shareable. Example:
			// text Song and a shareable item give listening_to wrapped around Song, then a space
			// and the URI.
			if (audioService != null && audioService.isActive())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, title);
				}
				AudioItem nowPlaying = audioService.getCurrentItem();
				if (nowPlaying != null && nowPlaying.isShareable())
				{
					if (shareText.length() > 0)
					{
						shareText += " ";
					}
					shareText += nowPlaying.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				// Build the string based on the metadata of the current track
				AudioItem nowPlaying = playlist.getCurrentItem();
				// Without an active service, the playlist's current item is described through
				// buildNowPlayingText.
				shareText = buildNowPlayingText(nowPlaying);
			}

			// When no text could be built, the accent color's label fills in.
			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
			}

			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

			if (shareIntent != null)
			{
				startActivity(shareIntent);
			}
		}
		break;
		case R.id.stop:
		{
			consumed = true;
			if (audioService != null)
			{
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		break;
		// Only shows the no_current_track message; the list is not scrolled.
		case R.id.goto_current_track:
		{
			consumed = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		break;
		default:
			break;
		}

		// Repeat is checked first, but each selection sets at most one of the two modes.
		if (newRepeatMode != null)
		{
			// Set repeat mode
			setRepeatMode(newRepeatMode, null);
		}
		else if (newShuffleMode != null)
		{
			// Set shuffle mode
			setShuffleMode(newShuffleMode, null);
		}

		// Unconsumed items, including both shuffle items, fall through to the base class.
		return consumed || super.onOptionsItemSelected(item);
	}

	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Each entry carries the row position as its item id and its action as its group id;
	 * onContextItemSelected decodes both. The ringtone entry needs telephony as well as its own
	 * flag.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(PERMISSION_REQUEST_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(PERMISSION_REQUEST_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(PERMISSION_REQUEST_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareContextEnabled)
			{
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position; -1 goes to the base class.
		int position = item.getItemId();

		if (position == -1)
			return super.onContextItemSelected(item);

		Intent service;

		switch (item.getGroupId())
		{
		// This only records the item and shows the progress dialog; onPrepareDialog for that
		// dialog starts the lookup.
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem trackItem = playlist.getItem(position);
				if (trackItem != null)
				{
					pendingTrackItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		// Each sound type needs write settings first and external storage second. When writing is
		// not yet allowed, the settings-screen flow runs instead.
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (ringtoneMenuEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
				}
				else
				{
					// Don't have permission yet - ask for permission
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
				}
			}
			break;

		case PERMISSION_REQUEST_SET_NOTIFICATION:
			if (notificationMenuEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
				}
				else
				{
					// Don't have permission yet - ask for permission
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
				}
			}
			break;

		case PERMISSION_REQUEST_SET_ALARM:
			if (alarmMenuEnabled)
			{
				if (canWriteSettings())
				{
					setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, position);
				}
				else
				{
					// Don't have permission yet - ask for permission
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
				}
			}
			break;

		case CONTEXT_MENU_SHARE:
		{
			if (shareContextEnabled)
			{
				Intent shareIntent = null;

				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null)
					{
						// Uses the same text builder as the options menu share, with the accent
						// label as fallback.
						String shareText = buildNowPlayingText(selectedItem);
						if (shareText.length() == 0)
						{
							shareText = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
		}
		break;

		// Builds the play request as a PendingIntent and hands it to the cache download with
		// autoplay set. The play intent also carries a PendingIntent that reloads the playlist
		// from PLAYLIST_FILE. IdGenerator gives each PendingIntent its own request code, so
		// neither is matched to an earlier one.
		case 11:
		{
			// Download and play
			if (playlist != null)
			{
				AudioItem newItem = playlist.getItem(position);
				if (newItem != null && newItem.isDownloadable() && !newItem.type.isLiveStream())
				{
					PendingIntent autoPlayIntent;
					int requestCode = IdGenerator.next();
					Playlist currentList = playlist;
					String title = newItem.title;
					// The play request carries the row, player type, playlist id, the manager
					// prefix and, when there is one, the track title.
					service = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
					service.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
					service.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
					if (currentList != null)
					{
						service.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", currentList.id);
					}
					service.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99426_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty())
					{
						service.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
					}
					Intent playlistLoadIntent = Radio99426_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE);
					int playlistLoadReqCode = IdGenerator.next();
					PendingIntent pendingIntent = PendingIntent.getService(this, playlistLoadReqCode, playlistLoadIntent, 0);
					service.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
					autoPlayIntent = PendingIntent.getService(this, requestCode, service, 0);
					if (autoPlayIntent != null)
					{
						// With a bound cache service the download is requested directly; otherwise
						// a DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
						// the service.
						if (audioCacheService != null)
						{
							audioCacheService.downloadFile(newItem.uri, false, true, autoPlayIntent);
						}
						else
						{
							service = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							service.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", newItem.uri);
							service.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
							service.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(service);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else
					{
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		break;

		// Download only; live streams and items that are not downloadable are ignored.
		case 12:
		{
			// Download to the cache
			if (playlist != null)
			{
				AudioItem newItem = playlist.getItem(position);
				if (newItem != null && newItem.isDownloadable() && !newItem.type.isLiveStream())
				{
					if (audioCacheService == null)
					{
						service = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						service.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", newItem.uri);
						service.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
						startService(service);
					}
					else
					{
						audioCacheService.download(newItem.uri);
					}
				}
			}
		}
		break;

		// Cancelling needs a bound cache service; without one nothing happens.
		case 13:
			if (playlist != null && audioCacheService != null)
			{
				AudioItem newItem = playlist.getItem(position);
				if (newItem != null)
				{
					audioCacheService.cancelDownload(newItem.uri);
				}
			}
			break;

		case 14:
		case 15:
		{
			playTrackAt(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		break;

		// Pause and stop act only when the service is on this playlist and the row is its current
		// track.
		case 16:
		{
			// Pause the selected track if it is the current one
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		break;

		case 17:
		{
			// Stop the selected track if it is the current one
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
		}
		break;

		// When the row is the service's current track, playback is stopped first; then the row's
		// cached size is set to 0 if the cache service is bound. The list is repainted after
		// either step.
		case 18:
		{
			if (audioService != null && playlist != null)
			{
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(position), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemSize(playlist.getUri(position), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if (a != null)
					{
						a.notifyDataSetChanged();
					}
				}
			}
		}
		break;

		// Deletes through the bound cache service, or through a DELETE intent when it is not
		// bound.
		case 19:
			// Remove from the cache
			if (playlist != null)
			{
				AudioItem newItem = playlist.getItem(position);
				if (newItem != null)
				{
					if (audioCacheService == null)
					{
						service = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						service.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", newItem.uri);
						startService(service);
					}
					else
					{
						audioCacheService.deleteDownloadedFile(newItem.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Each handled group reports the item as consumed, even when its checks led to no action.
		return true;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
		{
			return;
		}

		playTrackAt(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v)
	{
		Intent service;
		if (v != null)
		{
			switch (v.getId())
			{
			// Play hands this playlist to the service and starts its current index, or index 0
			// when there is no playlist.
			case R.id.play:
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					service.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					service.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
					startService(service);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				break;
			// Previous and next go to the service only while it plays this playlist. Otherwise
			// only the local index moves and the list repaints; playback is not started.
			case R.id.prev:
				if (isPlaylistPlaying())
				{
					service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(service);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying())
				{
					service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if (a != null)
						{
							a.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, with a toast naming
			// the new state.
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode)
				{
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
	 * Applies the mode to the service and the local playlist, stores it as REPEAT_MODE so later
	 * playlist loads reapply it, and shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMsg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0)
		{
			showToast(statusMsg);
		}
	}

	/**
	 * The service's playlist is updated separately because it can be a different object from the
	 * local one. The mode is stored as PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (statusMsg != null && statusMsg.length() > 0)
		{
			showToast(statusMsg);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
		// Not doing anything special here
	}

	/**
	 * Read again from preferences in each onStart.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saving the scroll row here lets refreshPlaylistView restore it later.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Cancels a running metadata task, then drops the pending item and the service reference
	 * before the base class tears down.
	 */
	@Override
	public void onDestroy()
	{
		// If a metadata loader is running, stop it
		if (currentMetadataTask != null)
		{
			currentMetadataTask.cancel(true);
			currentMetadataTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * True while the info dialog should show its content. showTrackInfo sets it, OK or cancel
	 * clears it, and it is saved as ShowingTrackInfo.
	 */
	boolean showingTrackInfo;

	/**
	 * These are managed dialogs. The info dialog inflates a new trackInfoView each time it is
	 * created, and cancelling the progress dialog also cancels the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_SHOW_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Without a running task, the cancel only closes the dialog and leaves
					// pendingTrackItem unchanged.
					if (currentMetadataTask != null)
					{
						currentMetadataTask.cancel(true);
						currentMetadataTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
		}
		break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
		case DIALOG_SHOW_TRACK_INFO:
			// Each section is shown only for non-empty text, and a missing title shows
			// track_has_no_title.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistDivider = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistDivider != null)
						artistDivider.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumDivider = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumDivider != null)
						albumDivider.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearDivider = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearDivider != null)
						yearDivider.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastDivider != null)
						shoutcastDivider.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null)
						{
							// scrollTo is posted so it runs after layout, when the restored offset
							// can take effect. The offset is restored only when the description
							// section is shown.
							scroll.post(new Runnable()
							{
								@Override
								public void run()
								{
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionDivider != null)
						descriptionDivider.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case DIALOG_GETTING_TRACK_INFO:
			// Opening the progress dialog starts the lookup for pendingTrackItem. Stream URLs go
			// to StreamMetadataTask, assets to AssetInfoTask with an opened file descriptor, and
			// other files to RemoteInfoTask.
			AudioItem item = pendingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// It's a streaming track - fetch the stream's status information
					if (isNewMetadataHtml(item.uri))
					{
						pendingTrackItem = item;
						Radio99426$15 callback = new Radio99426$15(this, item);
						StreamMetadataTask loader = new StreamMetadataTask(callback);
						currentMetadataTask = loader;
						loader.execute(new String[]{item.uri});
					}
					else
					{
						// A stream whose URL equals lastMetadataHtml is not fetched again. The
						// empty result shows only the item's own title and description.
						showTrackInfo(item, TrackInfo2.empty());
					}
				}
				else
				{
					// It's a file
					pendingTrackItem = item;
					Radio99426$16 callback = new Radio99426$16(this, item);
					if (item.isAsset())
					{
						// It's a local asset
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						currentMetadataTask = assetTask;
						try
						{
							String filename = item.uri;
							// Assets are opened at folder/uri. Example: folder music and uri a.mp3
							// give music/a.mp3; a null or empty folder uses the uri alone.
							String folder = playlist != null ? playlist.folder : null;
							String path;
							if (folder == null || "".equals(folder))
							{
								path = filename;
							}
							else
							{
								path = folder + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// An asset that cannot be opened clears the lookup state, and the
							// failure callback is posted instead of running the task.
							e.printStackTrace();
							currentMetadataTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Radio99426$17(this, item));
							}
						}
					}
					else
					{
						// It's a remote file
						RemoteInfoTask fetchTask = new RemoteInfoTask(callback);
						currentMetadataTask = fetchTask;
						fetchTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// With no item to look up, a callback is posted instead.
				if (handler != null)
				{
					handler.post(new Radio99426$18(this));
				}
			}
			break;
		}
	}

	// A new sync replaces one still running, which is cancelled between items.
	private void startCacheSync()
	{
		// The old task stops at its next isCancelled check between rows, and the new one reads the
		// current playlist and services.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	private boolean isNewMetadataHtml(String url)
	{
		// A null URL counts as not new.
		return url != null && !url.equals(lastMetadataHtml);
	}
}
