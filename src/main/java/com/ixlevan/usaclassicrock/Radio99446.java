/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * by sending intents to a bound AudioService while a bound AudioCacheService tracks downloaded and
 * cached tracks. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by the Radio99446_PlaylistManager service, which reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * three local receivers, and onStop saves the playlist when needed, unbinds and unregisters them.
 * Audio broadcasts update the title, time text, seek bar and play/pause buttons, and start a
 * CacheUpdateTask that reconciles each track's cache state on a background thread. Shuffle and
 * repeat modes are stored in shared preferences and applied to both the activity's and the
 * service's playlist, while track info, ringtone setting with its permission prompts, and sharing
 * are reached from the context and options menus.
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
import android.support.v4.view.MenuItemCompat;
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
import java.util.concurrent.TimeUnit;

public class Radio99446 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	//------------------------------------------------------------------------------------------------------------------
	// Private constants
	//------------------------------------------------------------------------------------------------------------------
	
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
	 * changing one of them drops that saved value across a configuration change.
	 */
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String STATUS_TEXT_KEY = "StatusText";
	
	/**
	 * Preferences file holding the shuffle and repeat modes, read through getPrefs; the list
	 * scroll index, player state and current track go to the activity's own getPreferences file
	 * instead.
	 */
	private static final String AUDIO_SHARED_PREFERENCES_NAME = "com.ixlevan.usaclassicrock.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String LIST_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	
	/**
	 * File name handed to the playlist manager for every load and save and for the load intent
	 * built in download-and-play, so all of them refer to one stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio99446_playlist.json";
	private static final String PLAYLIST_BUILDER_KEY = "Radio99446/radio_playlist_28";
	
	/**
	 * Extras read from the launch intent in onCreate: a track index to auto-play, and a flag that
	 * suppresses the default auto-play of the first track when the activity is opened from the
	 * notification.
	 */
	private static final String AUTO_PLAY_TRACK_INTENT_KEY = "AutoPlayTrack";
	private static final String FROM_NOTIFICATION_INTENT_KEY = "fromNotification";
	
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to continue
	 * or drop the pending ringtone request.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
	
	// permission request codes
	private static final int INTENT_RING = 1;
	/**
	 * These codes serve twice: as permission request codes and as the selector in
	 * requestStoragePermissionAndSet and onRequestPermissionsResult that picks ringtone,
	 * notification or alarm.
	 */
	private static final int INTENT_NOTIFY = 2;
	private static final int INTENT_ALARM = 3;
	
	/**
	 * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls; the wait
	 * dialog's preparation starts the lookup whose result opens the track info dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_WAIT = 3;
	
	// context menu groups
	private static final int AUDIO_RINGTONE_GROUP_ID = 1;
	/**
	 * Context menu group ids choose the action, while each item's id carries the playlist position
	 * it applies to, so onContextItemSelected dispatches on the group and reads the position from
	 * the item id.
	 */
	private static final int AUDIO_NOTIFICATION_SOUND_GROUP_ID = 2;
	private static final int AUDIO_ALARM_SOUND_GROUP_ID = 3;
	private static final int AUDIO_SHARE_GROUP_ID = 4;
	private static final int AUDIO_NOW_PLAYING_INFO_GROUP_ID = 6;
	private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY_ID = 11;
	private static final int MENU_CONTEXT_DOWNLOAD_ID = 12;
	private static final int MENU_CONTEXT_CANCEL_DOWNLOAD_ID = 13;
	private static final int MENU_CONTEXT_PLAY_ID = 14;
	private static final int MENU_CONTEXT_RESUME_ID = 15;
	private static final int MENU_CONTEXT_PAUSE_ID = 16;
	private static final int MENU_CONTEXT_STOP_ID = 17;
	private static final int MENU_CONTEXT_RESET_ID = 18;
	private static final int MENU_CONTEXT_DELETE_FROM_CACHE_ID = 19;

	//------------------------------------------------------------------------------------------------------------------
	// Private static
	//------------------------------------------------------------------------------------------------------------------
	
	private static boolean enabledByDefault = true;
	/**
	 * Static helper shared by every instance, used by isParentReachable to decide whether the
	 * parent activity can be navigated to.
	 */
	private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();

	//------------------------------------------------------------------------------------------------------------------
	// Private member variables - not saved in bundle
	//------------------------------------------------------------------------------------------------------------------
	
	private int toolbarColor;
	/**
	 * Last text written by setTrackTitle, kept even when no title view exists; it is saved in the
	 * bundle and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Becomes true only when bindService for the cache service succeeds, so onStop unbinds only a
	 * binding that was actually made.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The single reconcile task in flight; startCacheUpdate cancels it before starting another and
	 * onStop cancels it.
	 */
	private CacheUpdateTask cacheUpdateTask;
	/**
	 * View inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	//------------------------------------------------------------------------------------------------------------------
	// Private member variables - only relevant if not restarting because of config change
	//------------------------------------------------------------------------------------------------------------------
	
	private boolean autoPlayPending;
	/**
	 * autoPlayPending is true only for a fresh launch that did not come from the notification, and
	 * is cleared once an auto-play decision is taken; configChanging is set in
	 * onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * The refresh menu item, or null while the menu is not yet created or has no refresh action;
	 * startRefreshSpinner uses this null to defer the spinner.
	 */
	private MenuItem refreshMenuItem;
	
	//------------------------------------------------------------------------------------------------------------------
	// Private member variables - relevant for bundles
	//------------------------------------------------------------------------------------------------------------------
	
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the menu existed; it is saved in the bundle so
	 * onCreateOptionsMenu can start the spinner after recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True when the playlist comes from the playlist manager; it decides whether onStop saves the
	 * playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * State of the track info dialog, saved in the bundle so the dialog shows the same content
	 * after the activity is recreated.
	 */
	boolean showingTrackInfo;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being looked up; it is parcelled into the bundle so the lookup starts
	 * again when the restored wait dialog is prepared.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup, cancelled when the wait dialog is cancelled and in onDestroy, and
	 * cleared by every completion path.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri for which isNewHtml returns false, letting a live stream skip the metadata request and
	 * show empty info; volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	
	/**
	 * The activity's playlist; onServiceConnected may replace it with the service's own instance
	 * so that both work on the same object.
	 */
	private Playlist playlist;
	
	//------------------------------------------------------------------------------------------------------------------
	// UI Variables
	//------------------------------------------------------------------------------------------------------------------
	
	private AudioCacheBinding cacheBinding;
	/**
	 * Views looked up lazily on first use; onStop and playTrackAt null some of them so the next
	 * update looks them up and rewrites them.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate resolves the app name's string id.
	 */
	int appNameResId = -1;
	
	//------------------------------------------------------------------------------------------------------------------
	// Other Private member variables - relevant only during activity lifetime
	//------------------------------------------------------------------------------------------------------------------
	
	private int pendingPermissionRequest = -1;
	/**
	 * Request code and playlist position held across the asynchronous permission or settings round
	 * trip; -1 in both means nothing is pending.
	 */
	private int pendingPermissionIndex = -1;
	/**
	 * Read from preferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a quick second message replaces the first rather than
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyToolbarTheme, which onCreate and onToolbarSwatchReady call.
	 */
	private int textColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBinding is set before bindService and serviceBound in onServiceConnected; onStart
	 * binds only when both are false, so a bind still in flight is not repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate the context menu entries and their handlers; with these values only track
	 * info and share are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Toggled by each blinker tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the thread that created the
	 * activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent, or -1; it is reset to -1 after its first use so it does
	 * not replay later.
	 */
	private int autoPlayTrack = -1;
	
	//==================================================================================================================
	// AndromoActivity implementation
	//==================================================================================================================
	
	//------------------------------------------------------------------------------------------------------------------
	// Private methods - override
	//------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99446_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// returning from the system's write settings screen
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
			// Returning from the write-settings screen: with the permission now granted the stored
			// request moves on to the storage permission step, otherwise it is dropped.
			if (canWriteSettings()) {
				// Both values must still be set; a cancelled or declined dialog has already reset
				// them to -1.
				if(pendingPermissionRequest != -1 && pendingPermissionIndex != -1)
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionIndex);
			}
			else {
				// if permission still wasn't granted, don't try to set anything
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		
	
		super.onBackPressed();
	}

	/**
	 * Handles clicks on the media buttons (play, pause, etc.).
	 */
	@Override
	public void onClick(View view) {
		// Guard kept first so getId is never called on null.
		if (view == null)
			return;
		
		int id = view.getId();
		
		if (id == R.id.play) {
			
			// Play needs the bound service; the activity's playlist is handed over first so the
			// PLAY action plays this list and not one the service held before.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The track index sent is the playlist's current index, or 0 with no playlist; for
				// example, with track 4 selected the intent carries TRACK_INDEX 4.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
				startService(serviceIntent);
				
				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			
			// When the service is playing this playlist the previous action goes to the service;
			// otherwise only the local selection moves back and the list is redrawn to move the
			// highlight, without starting playback.
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			
			// Same split as previous: the service advances when it plays this list, otherwise the
			// local selection advances with a MANUAL reason and the list is redrawn.
			if (isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			
			// Toggles between the two shuffle modes using the stored mode, and shows a toast
			// naming the new state.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist or a null mode
			// it starts from OFF, so the first press selects ONE_TRACK.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatModeOff()) {
				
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
		}
	}


	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Item ids carry the playlist position; -1 is not one of this list's items, so the
		// superclass handles it.
		int position = menuItem.getItemId();
		if (position == -1)
			return super.onContextItemSelected(menuItem);
		
		int groupId = menuItem.getGroupId();
		// Track info only records the item and opens the wait dialog; onPrepareDialog for
		// DIALOG_WAIT starts the lookup.
		if (groupId == AUDIO_NOW_PLAYING_INFO_GROUP_ID) {
			
			AudioItem item;
			
			if (playlist != null) {
				
				if ((item = playlist.getItem(position)) != null) {
					
					pendingItem = item;
					showDialog(DIALOG_WAIT);
				}
			}
		} else if (groupId == AUDIO_RINGTONE_GROUP_ID) {
			
			// Setting a sound needs system write-settings access first, then storage permission;
			// requestWriteSettingsPermission stores the position so onActivityResult can continue
			// to the storage step.
			if (ringtoneAllowed) {
				
				if (canWriteSettings())
					requestStoragePermissionAndSet(INTENT_RING, position);
				else
					requestWriteSettingsPermission(INTENT_RING, position);
			}
		} else if (groupId == AUDIO_NOTIFICATION_SOUND_GROUP_ID) {
			
			if (notificationAllowed) {
				
				if (canWriteSettings())
					requestStoragePermissionAndSet(INTENT_NOTIFY, position);
				else
					requestWriteSettingsPermission(INTENT_NOTIFY, position);
			}
		} else if (groupId == AUDIO_ALARM_SOUND_GROUP_ID) {
			
			if (alarmAllowed) {
				
				if (canWriteSettings())
					requestStoragePermissionAndSet(INTENT_ALARM, position);
				else
					requestWriteSettingsPermission(INTENT_ALARM, position);
			}
		} else if (groupId == AUDIO_SHARE_GROUP_ID) {
			
			if (shareAllowed) {
				
				Intent intent = null;
				String text;
				
				if (playlist != null) {
					
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						
						text = buildNowPlayingText(item);
						
						// An item with no title and no uri gives empty text, so a message with the
						// app label is shared instead.
						if (text.length() == 0)
							text = getString(R.string.listening_to, AccentColors.getLabel(this, appNameResId));
						
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				
				if (intent != null)
					startActivity(intent);
			}
		} else if (groupId == MENU_CONTEXT_DOWNLOAD_AND_PLAY_ID) {
			
			// Download-and-play applies only to downloadable tracks that are not live streams, and
			// hands the cache service a pending PLAY intent as its autoplay intent.
			if (playlist != null) {
				
				AudioItem item = playlist.getItem(position);
				
				if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
					
					// A fresh request code per PendingIntent keeps getService from matching an
					// existing pending intent, since pending intents that differ only in extras
					// are treated as the same one.
					int requestCode = IdGenerator.next();
					Playlist currentPlaylist = playlist;
					String title = item.title;
					
					// The play intent carries the track position, player type, playlist id,
					// manager prefix, title when not empty, and a pending load intent for the same
					// playlist file.
					Intent playIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
					
					if (currentPlaylist != null)
						playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", currentPlaylist.id);
					
					playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX", Radio99446_PlaylistManager.getPrefix());
					
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);
					
					Intent loadIntent = Radio99446_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
					
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					
					if (autoplayIntent != null) {
						
						// With the cache service bound the download is requested directly;
						// otherwise the DOWNLOAD action with the same uri, autoplay flag and
						// pending intent starts the service.
						if (audioCacheService != null)
							audioCacheService.downloadFile(item.uri, false, true, autoplayIntent);
						else {
							
							Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
							serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoplayIntent);
							
							startService(serviceIntent);
						}
						
						eventName();
						getActivityTitleForAnalytics();
					} else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
			}
		} else if (groupId == MENU_CONTEXT_DOWNLOAD_ID) {
			
			AudioItem item;
			
			// Same eligibility as download-and-play, but the download is queued without autoplay.
			if (playlist != null && (item = playlist.getItem(position)) != null && item.isDownloadable() && !item.type.isLiveStream()) {
				
				Intent serviceIntent;
				
				if (audioCacheService == null) {
					
					serviceIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", item.uri);
					serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
					
					startService(serviceIntent);
				} else
					audioCacheService.download(item.uri);
			}
		} else if (groupId == MENU_CONTEXT_CANCEL_DOWNLOAD_ID) {
			
			// Cancelling a download needs the bound cache service; unbound, the choice is ignored.
			if (playlist != null && audioCacheService != null) {
				
				AudioItem item = playlist.getItem(position);
				if (item != null)
					audioCacheService.cancelDownload(item.uri);
			}
		} else if (groupId == MENU_CONTEXT_PLAY_ID || groupId == MENU_CONTEXT_RESUME_ID) {
			
			playTrackAt(position);
			eventName();
			getActivityTitleForAnalytics();
		} else if (groupId == MENU_CONTEXT_PAUSE_ID) {
			
			if (audioService != null && playlist != null) {
				
				// Pause applies only when the chosen row is the current track of the playlist the
				// service is playing; any other row is ignored.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
		} else if (groupId == MENU_CONTEXT_STOP_ID) {
			
			if (audioService != null && playlist != null) {
				
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
		} else if (groupId == MENU_CONTEXT_RESET_ID) {
			
			// Reset stops playback when the row is the one playing, and sets the cached size of
			// its uri to 0 when the cache service is bound; the list is redrawn only if something
			// changed.
			if (audioService != null && playlist != null) {
				
				boolean serviceInfoChanged = false;
				
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.stopPlayback();
					
					if (audioCacheService != null)
						audioCacheService.setItemSize(playlist.getUri(position), 0);
					
					serviceInfoChanged = true;
				} else if (audioCacheService != null) {
					
					audioCacheService.setItemSize(playlist.getUri(position), 0);
					serviceInfoChanged = true;
				}
				
				if (serviceInfoChanged) {
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		} else if (groupId == MENU_CONTEXT_DELETE_FROM_CACHE_ID) {
			
			AudioItem item;
			
			// Deletion goes through the bound cache service when present, otherwise through a
			// DELETE intent carrying the uri.
			if (playlist != null && (item = playlist.getItem(position)) != null) {
				
				Intent serviceIntent;
				
				if (audioCacheService == null) {
					
					serviceIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", item.uri);
					
					startService(serviceIntent);
				} else
					audioCacheService.deleteDownloadedFile(item.uri);
			}
		} else
			return super.onContextItemSelected(menuItem);
		
		// Every group handled above reports the item as consumed, even when its guard let nothing
		// happen.
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Local broadcast manager used to register and unregister the three receivers in onStart
		// and onStop.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio99446_activity_title);
		
		// The control bar is inflated into the ViewStub; if inflation yields no view the stub is
		// hidden so no empty space is left.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated layout keeps its own root id.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			
			if (view == null)
				musicControls.setVisibility(View.GONE);
		}
		
		// Each button is looked up only if not already cached, and this activity handles all their
		// clicks in onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null)
			playButton.setOnClickListener(this);
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		
		// The layout from setContentView must contain R.id.recycler, as the next call dereferences
		// the result.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		
		// The app name resource id is resolved once and used as the label in share fallback text.
		if (appNameResId == -1)
			appNameResId = AccentColors.getDefault(this);
		
		// set when track info is being shown or fetched
		boolean trackInfoPending = false;
		
		// Restores dialog, title, spinner and playlist flags; trackInfoPending turns true when the
		// dialog was showing or a lookup was in progress.
		if (savedInstanceState != null) {
			
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			
			if (pendingItem != null)
				trackInfoPending = true;
			
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// A restored status text is written straight back to the title view.
			if (statusText != null)
				setTrackTitle(statusText);
			
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		
		Intent intent = getIntent();
		boolean fromNotification = false;
		
		if (intent != null) {
			
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_INTENT_KEY, -1);
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_INTENT_KEY, false);
		}
		
		// For example, a normal launch gives true; a launch from the notification or a recreation
		// with a saved bundle gives false.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		
		// While the manager is already loading or expanding no new request is sent; on a fresh
		// start the expandability flags are recomputed so the refresh action appears.
		if (Radio99446_PlaylistManager.isLoadingOrExpanding(this)) {
			
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99446_track_types, R.array.Radio99446_track_files);
			
			// show the refresh spinner while the playlist manager is still working
			if (Radio99446_PlaylistManager.isExpanding(this)) {
				
				startRefreshSpinner();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99446_track_types, R.array.Radio99446_track_files);
		
			if (playlistExpandable) {
				
				needRefreshAction = true;
				// The maximum age passed is one day (86,400,000 ms), or 0 when track info is
				// showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? TimeUnit.DAYS.toMillis(1) : 0);
			} else {
				
				// A non-expandable playlist is built at once from the resource arrays, with the
				// builder key, AUTOMATIC source, stored shuffle mode, repeat OFF and the class
				// name as its id.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = PLAYLIST_BUILDER_KEY;
				Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Radio99446_track_files, R.array.Radio99446_track_titles, R.array.Radio99446_track_descriptions, R.array.Radio99446_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				
				// Sets the adapter or swaps in this playlist, restores the scroll position and may
				// auto-play.
				refreshPlaylistView();
			}
		}
		
		// Makes hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// save initial display orientation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is read only when a default display is returned.
		if (display != null)
			displayRotation = display.getRotation();
		
		// ensure the controls are initially the correct color
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// DIALOG_TRACK_INFO builds an alert around the inflated info view; both OK and cancel
		// clear showingTrackInfo so the dialog is not reopened after recreation.
		switch (id) {
			
			case DIALOG_TRACK_INFO:
				
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				Dialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
								
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
								
							showingTrackInfo = false;
						}
					})
					.create();
				
				return dialog;
			
			// The wait dialog's cancel cancels the running lookup and removes the managed dialog,
			// so it is not restored if the activity is recreated.
			case DIALOG_WAIT:
				
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						
						if (infoTask != null) {
							
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_WAIT);
						}
					}
				});
				
				return progress;
		}
		
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share action is pinned to the toolbar with a share icon when sharing is enabled;
		// otherwise it is removed.
		if (showShareAction) {
			
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		
		// The refresh item is kept only when the playlist can be refreshed, and its reference lets
		// the spinner be shown on it.
		if (needRefreshAction) {
			
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			// if the spinner was requested before the menu existed, turn it on now
			if (startProgressWhenReady)
				startRefreshSpinner();
		} else {
			
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		
		super.onDelayedAdLoad();
		
		// The content ad is loaded again into the same container after a delayed ad load.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		
		// Cancelling the lookup keeps its callback from running against a destroyed activity's
		// dialogs.
		if (infoTask != null) {
			
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		
		// Shuffle selections leave handled false, so the superclass also sees them after the mode
		// is changed.
		boolean handled = false;
		int menuItemId = menuItem.getItemId();
		
		if (menuItemId == R.id.goto_current_track) {
			
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (menuItemId == R.id.shuffle_mode_on) {
			
			setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (menuItemId == R.id.shuffle_mode_off) {
			
			setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (menuItemId == R.id.repeat_mode_single) {
			
			if (playlist != null) {
				
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		} else if (menuItemId == R.id.repeat_mode_all) {
			
			if (playlist != null) {
				
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		} else if (menuItemId == R.id.repeat_mode_off) {
			
			if (playlist != null) {
				
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		} else if (menuItemId == R.id.share) {
			
			String text = "";
			
			// While the service is active the share text is listening_to with its now-playing
			// text, skipped when it equals no_track, followed by a space and the current uri when
			// the item is shareable; for example "Song" and uri "u" give listening_to("Song") then
			// " u".
			if (audioService != null && audioService.isActive()) {
				
				String nowPlaying = audioService.getNowPlayingText();
				
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					
					text = getString(R.string.listening_to, nowPlaying);
				}
				
				AudioItem nowPlayingItem = audioService.getCurrentItem();
				
				if (nowPlayingItem != null) {
					if (nowPlayingItem.isShareable()) {
						if (text.length() > 0)
							text = text + " ";
						
						text = text + nowPlayingItem.uri;
					}
				}
			} else {
				
				// Without an active service the text comes from the playlist's current item; an
				// index of -1 means there is no current item and the text stays empty.
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					
					AudioItem nowPlayingItem = playlist.getCurrentItem();
					text = buildNowPlayingText(nowPlayingItem);
				}
			}
			
			// Empty text falls back to a message with the app label, so the share sheet never gets
			// an empty body.
			if (text.length() == 0)
				text = getString(R.string.listening_to, AccentColors.getLabel(this, appNameResId));
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			
			startActivity(shareIntent);
			handled = true;
		} else if (menuItemId == R.id.stop) {
			
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			
			handled = true;
		} else if (menuItemId == R.id.refresh) {
			
			// The scroll position is saved before expanding so the rebuilt list can return to the
			// same row.
			saveListPosition();
			expandPlaylist();
			eventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		
		// Items not handled here go to the superclass.
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Saves the state of the track list, so the list can be restored when this
	 * activity comes back to the foreground.
	 */
	@Override
	public void onPause() {
		
		// The first fully visible row and the playback state are stored on every pause, so
		// restoreScrollPosition finds them after a restart.
		super.onPause();
		
		saveListPosition();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The track info view is refilled on each show; every section (artist, album, year, stream
		// status, description) shows its heading, divider and text only when its value is
		// non-empty and hides all three otherwise.
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			
			if (showingTrackInfo) {
				
				if (trackInfoView != null) {
					
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					// An empty or null title shows the track_has_no_title string instead.
					if (textView != null)
						textView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					
					if (trackArtist != null && trackArtist.length() > 0) {
						
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						
						if (textView != null) {
							
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					headerView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					
					if (trackAlbum != null && trackAlbum.length() > 0) {
						
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						
						if (textView != null) {
							
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					headerView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					
					if (trackYear != null && trackYear.length() > 0) {
						
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						
						if (textView != null) {
							
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						
						if (textView != null) {
							
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					headerView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					
					if (trackDescription != null && trackDescription.length() > 0) {
						
						if (headerView != null)
							headerView.setVisibility(View.VISIBLE);
						
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						
						if (textView != null) {
							
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the dialog is laid out, when
							// the scroll view has the text's height to scroll through.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								
								scrollView.post(new Runnable() {
									
									@Override
									public void run() {
										
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
								
							}
						}
					} else {
						
						if (headerView != null)
							headerView.setVisibility(View.GONE);
						
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					
					return;
				}
			}
		} else if (id == DIALOG_WAIT) {
			
			// The lookup matches the item type: a live stream uses StreamMetadataTask, an asset
			// uses AssetInfoTask on an opened file descriptor, and anything else uses
			// RemoteInfoTask on the uri.
			AudioItem item = pendingItem;
			
			if (item != null) {
				
				if (item.type.isLiveStream()) {
					
					// For example, with lastBadHtml "x" and a stream uri "x", isNewHtml is false
					// and empty info is shown without any request.
					if (isNewHtml(item.uri)) {
						
						pendingItem = item;
						StreamMetadataTask streamTask = new StreamMetadataTask(new Radio99446$15(this, item));
						infoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					} else
						showTrackInfo(item, TrackInfo2.empty());
				} else {
					
					pendingItem = item;
					Radio99446$16 metadataHandler = new Radio99446$16(this, item);
					
					if (item.isAsset()) {
						
						AssetInfoTask assetTask = new AssetInfoTask(metadataHandler);
						infoTask = assetTask;
						
						try {
							
							String assetFile = item.uri;
							
							// The asset path is prefixed with the playlist folder; folder "audio"
							// and uri "a.mp3" give "audio/a.mp3", while a null or empty folder
							// leaves "a.mp3".
							String audioFolder = playlist != null ? playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder))
								assetFile = audioFolder + "/" + assetFile;
							
							AssetFileDescriptor afd = getAssets().openFd(assetFile);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							
							// If the asset cannot be opened the lookup state is cleared and the
							// error callback is posted, so the wait dialog does not stay open.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							
							if (handler != null)
								handler.post(new Radio99446$17(this, item));
						}
					} else {
						
						RemoteInfoTask remoteTask = new RemoteInfoTask(metadataHandler);
						infoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else {
				
				// A wait dialog prepared with no pending item posts a callback at once instead of
				// starting a lookup.
				if (handler != null)
					handler.post(new Radio99446$18(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// if request is cancelled, the result arrays are empty
		switch (requestCode) {
			
			// Each case sets the matching sound type if the first result is granted; the playlist
			// position comes from pendingPermissionIndex because the callback carries none.
			case INTENT_RING:
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionIndex, android.media.RingtoneManager.TYPE_RINGTONE);
				
				break;
			
			case INTENT_NOTIFY:
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
				
				break;
			
			case INTENT_ALARM:
				
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromItem(pendingPermissionIndex, android.media.RingtoneManager.TYPE_ALARM);
				
				break;
			
			default:
				
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		
		// Every result, including codes passed to the superclass, clears the pending request.
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// Only an expandable playlist is refreshed on restart: an EXPANDED status expands again, a
		// SAVED one reloads with a one-day maximum age, and any other status does nothing.
		if (playlistExpandable) {
			
			AdManager.refresh();
			PlaylistStatus status = Radio99446_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else
				if (status == PlaylistStatus.SAVED)
					loadPlaylist(TimeUnit.DAYS.toMillis(1));
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The pending item is parcelled so the lookup restarts when the restored wait dialog is
		// prepared.
		if (pendingItem != null)
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
		
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		
		// The scroll offset is written only while the dialog shows; otherwise no key is stored and
		// onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		
		outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
		
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * Binds the AudioService and registers the receivers so we can be notified of important state changes.
	 *
	 * This activity needs a reference to AudioService so it can get the current track and other track information, so we
	 * bind to the service. We then register receivers so we can be alerted when the track changes or when the play/pause state changes,
	 * so we can update the UI.
	 */
	@Override
	public void onStart() {
		
		super.onStart();
		
		// The player type preference is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceBinding) {
			
			// The flag is set before binding so a second onStart before the connection arrives
			// does not bind twice.
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		
		// bindService returns false when the service cannot be bound, and cacheBound then stays
		// false.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		
		if (audioReceiver == null) {
			
			// Audio service broadcasts for state, now-playing text, position, track change and
			// error, all handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		
		if (ringtoneReceiver == null) {
			
			IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null) {
			
			// Playlist manager broadcasts for loaded, not loaded, saved, expanded and error,
			// handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// audioService is not cleared in onStop, so a restart shows the last known state from the
		// old reference before the new connection arrives.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		
		super.onStop();
		
		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes of the file do not overlap.
		if (playlistExpandable && !Radio99446_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		
		if (cacheUpdateTask != null) {
			
			// The reconcile task is cancelled so it stops at its next per-item check instead of
			// running after the cache service is unbound.
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		
		// The blinking stops here; onServiceConnected starts it again after the next onStart binds.
		if (blinker != null) {
			
			blinker.stop();
			if (timeCurrentView != null)
				timeCurrentView.setVisibility(View.VISIBLE);
		}
		
		// A completed or still pending bind is undone. serviceBinding is reset with it so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (cacheBound) {
			
			// The cache binding is undone only if it was made, and the flag is reset so the next
			// onStart binds again.
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioReceiver != null) {
			
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// These views are dropped so later updates look them up again; a null title view also
		// makes updateNowPlayingUi rewrite the title.
		trackTitleView = null;
		seekBar = null;
		
		// Collapses the spinner and clears any deferred spinner request.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int text)
	{
		// A background of -1 means no swatch color, and the control bar keeps its color; the text
		// color is passed on, where -1 makes applyToolbarTheme fall back to the theme.
		if (background != -1) {
			
			toolbarColor = background;
			
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null)
				linearLayout.setBackgroundColor(toolbarColor);
		}
		
		applyToolbarTheme(text);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// The audio_main layout must hold the music_controls stub, the recycler and the content ad
		// container used in onCreate.
		setContentView(R.layout.audio_main);
	}
	
	//==================================================================================================================
	// Public implementation
	//==================================================================================================================
	
	//------------------------------------------------------------------------------------------------------------------
	// Interface implementation - PlaylistAdapter.ItemClickListener listener method
	//------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Handles user clicking on a track in the playlist.
	 */
	@Override
	public final void onItemClick(int position)
	{
		// A negative position is not a row, for example when the adapter reports no position, so
		// the click is ignored.
		if (position < 0)
			return;
		
		
		playTrackAt(position);
		
		eventName();
		getActivityTitleForAnalytics();
	}

	//------------------------------------------------------------------------------------------------------------------
	// Interface implementation - PlaylistAdapter.ContextMenuListener listener method
	//------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Handle creation of the track list context menu (long-press) and build the list of options to display.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Entries are added only for a valid row; each uses the row's position as its id so
		// onContextItemSelected knows which track to act on.
		if (playlist != null && playlist.isValidIndex(position)) {
			
			AudioItem item = playlist.getItem(position);
			
			if (item != null) {
				
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_NOW_PLAYING_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (ringtoneAllowed) {
				
				// The ringtone entry needs phone service, as a device without telephony has no
				// ringtone to set.
				if (hasPhoneService())
					menu.add(AUDIO_RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed)
				menu.add(AUDIO_NOTIFICATION_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			
			if (alarmAllowed)
				menu.add(AUDIO_ALARM_SOUND_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (shareAllowed)
				menu.add(AUDIO_SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	//==================================================================================================================
	// Private implementation
	//==================================================================================================================
	
	//------------------------------------------------------------------------------------------------------------------
	// Private static methods
	//------------------------------------------------------------------------------------------------------------------
	
	private static String eventName() {
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}
	
	private static boolean isExternalStorageMounted() {
		
		// Setting a sound copies the track to external storage, so that storage must be mounted.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private static Playlist.RepeatMode getRepeatModeOff() {
		
		return Playlist.RepeatMode.OFF;
	}
	
	//------------------------------------------------------------------------------------------------------------------
	// Private methods
	//------------------------------------------------------------------------------------------------------------------
	
	private boolean canWriteSettings() {
		
		// Before Android 6.0 (API 23) write-settings access needs no runtime grant, so the check
		// is true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		
		int resId;
		
		switch (type) {
			
			case android.media.RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			
			case android.media.RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			
			case android.media.RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}
	
	/**
	 * With -1 the text color comes from the toolbar_theme attribute, and if that theme does not
	 * resolve the previous color is kept; the accent color is the theme's secondary color, or the
	 * text color.
	 */
	private void applyToolbarTheme(int swatchTextColor) {
		
		if (swatchTextColor == -1) {
			
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		} else
			textColor = swatchTextColor;
		
		accentColor = textColor;
		
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
			accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), textColor);
		
		// The play, pause and stop icons are tinted and the title and time text colored with the
		// text color, so the controls match the toolbar.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);
		
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);
		
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}
	
	private void setRingtoneFromItem(int index, int type) {
		
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and phone service for the ringtone type; each failure shows its own toast.
		if (isExternalStorageMounted()) {
			
			AudioItem item;
			
			if (playlist != null) {
				
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				else
					item = null;
				
				if (item != null) {
					
					if (!item.type.isLiveStream()) {
						
						// For example, a device without telephony can still set a notification or
						// alarm sound, but a ringtone request shows the Wi-Fi toast.
						if (hasPhoneService() || type != android.media.RingtoneManager.TYPE_RINGTONE) {
							
							// SetRingtoneService receives the item, the playlist folder and the
							// type, and its result comes back through SetRingtoneReceiver.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						} else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}
	
	private void requestStoragePermissionAndSet(int requestCode, int index) {
		
		// The request is stored first because the rationale dialog and the permission callback
		// both finish asynchronously and must know which type and row to set.
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = index;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							switch (which) {
								
								case DialogInterface.BUTTON_POSITIVE:
									// pendingPermissionRequest is the request code, so
									// onRequestPermissionsResult's switch selects the same sound
									// type.
									ActivityCompat.requestPermissions(Radio99446.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
									break;
								
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
						}
					});
			else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
		} else {
			
			// With storage permission already granted the sound is set at once and the pending
			// request cleared.
			switch (requestCode) {
				
				case INTENT_RING:
					setRingtoneFromItem(index, android.media.RingtoneManager.TYPE_RINGTONE);
					break;
				
				case INTENT_NOTIFY:
					setRingtoneFromItem(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
					break;
				
				case INTENT_ALARM:
					setRingtoneFromItem(index, android.media.RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}
	
	private void requestWriteSettingsPermission(int requestCode, int index) {
		
		// The request is stored so onActivityResult can continue after the settings screen
		// returns.
		pendingPermissionRequest = requestCode;
		pendingPermissionIndex = index;
		
		String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					switch (which) {
						
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the system write-settings page for this package; the answer
							// arrives in onActivityResult under REQUEST_MANAGE_WRITE_SETTINGS.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
							startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
							break;
						
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
				}
			});
	}
	
	private void loadPlaylist(long maxAgeMillis) {
		
		// Asks the manager to load the stored playlist file with the given maximum age; the
		// outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.action.LOAD", null, this, Radio99446_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		
		startService(serviceIntent);
	}
	
	private void savePlaylist() {
		
		Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.action.SAVE", null, this, Radio99446_PlaylistManager.class);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// starts, so the service saves this instance.
		Radio99446_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(serviceIntent);
	}
	
	private void restoreScrollPosition() {
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			
			// Scrolls to the row saved by saveListPosition, or the first row when none was saved.
			int index = prefs.getInt(LIST_INDEX_KEY, 0);
			
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences prefs = getPrefs();
		String modeName = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
		// The stored name must be a ShuffleMode constant, as valueOf throws on any other value.
		if (modeName != null)
			mode = Playlist.ShuffleMode.valueOf(modeName);
		
		// Without a stored mode the playlist's mode is used, then the service's, then SEQUENTIAL.
		if (mode == null) {
			
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return mode;
	}
	
	private boolean hasPhoneService() {
		
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		// A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts
		// as none.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private boolean isPlayingCurrentPlaylist() {
		
		// True only when both exist and the service holds a playlist the activity's playlist
		// reports as the same.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Play the track at the specified position in the list view.
	 *
	 * @param position the position of the track in the list view
	 */
	private void playTrackAt(int position) {
		// The selection is set before the item is read, and the item comes from the adapter, so a
		// row the adapter cannot supply starts nothing.
		if (playlist != null)
			playlist.setCurrentIndex(position);
		
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		
		AudioItem item;
		
		if (adapter != null)
			item = (AudioItem) adapter.getItem(position);
		else
			item = null;
		
		if (item != null) {
			
			if (audioService != null) {
				
				// The service gets this playlist and autoStart false, then the PLAY intent carries
				// the row position.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
				startService(intent);
				
				// Nulling the title view makes updateNowPlayingUi rewrite the title for the new
				// track.
				trackTitleView = null;
				
				// When not yet bound the same intent is used to bind, and onServiceConnected then
				// updates the UI.
				if (!serviceBound) {
					
					serviceBinding = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else
					updateNowPlayingUi();
			}
		}
	}
	
	private void saveListPosition() {
		
		if (layoutManager != null) {
			
			// NO_POSITION, for an empty or unlaid list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					
					editor.putInt(LIST_INDEX_KEY, index);
					
					if (playlist != null) {
						
						// With a playlist the playback state name and current index are stored
						// too; commit writes synchronously before onPause returns.
						editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	private SharedPreferences getPrefs() {
		
		return getSharedPreferences(AUDIO_SHARED_PREFERENCES_NAME, MODE_PRIVATE);
	}
	
	private void setPlaybackMode(Playlist.ShuffleMode mode, String message) {
		
		// The mode is set on both the activity's and the service's playlist, since they can be
		// different objects, and then stored in preferences.
		if (playlist != null)
			playlist.shuffleMode = mode;
		
		Playlist audioPlaylist = null;
		
		if (audioService != null)
			audioPlaylist = audioService.getPlaylist();
		
		if (audioPlaylist != null) {
			
			audioPlaylist.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		
		// Menu callers pass null, so only the shuffle button shows a toast.
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	private boolean isNewHtml(String uri) {
		
		// A null uri counts as not new.
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Update the Views on the screen to reflect which track is playing.
	 */
	private void updateNowPlayingUi() {
		// Nothing is updated unless the service is playing this playlist; a position of -1 shows
		// "0:00".
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.isActive()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				
				// While playing, progressUpdater is scheduled after one second and keeps
				// rescheduling itself while the service plays.
				if (audioService.isPlaying() && timeCurrentView != null)
					timeCurrentView.postDelayed(progressUpdater, 1000);
			} else
				setTimeText("0:00");
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying) {
		
		// The play button is hidden and the pause button shown only when playback is running on
		// this playlist; otherwise the reverse.
		boolean playingThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		
		if (playButton != null) {
			
			if (playingThisPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		
		if (pauseButton != null) {
			
			if (playingThisPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void setTrackTitle(String trackTitle) {
		
		// statusText is stored before any view lookup, so the bundle keeps the text even when the
		// title view is missing.
		statusText = trackTitle;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void setTimeText(String timeText) {
		
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}
	
	private void resetProgress() {
		
		// The seek bar is reset if present, and the time text always returns to "0:00".
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null)
			seekBar.setProgress(0);
		
		setTimeText("0:00");
	}
	
	private void startBlinking() {
		
		if (blinker != null)
			blinker.start();
	}
	
	private void stopBlinking() {
		
		// Stopping needs the time view so its visibility can be restored and it is not left
		// invisible mid-blink.
		if (blinker != null && timeCurrentView != null) {
			
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runnable that updates the progress bar and updates the current position text view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Each run shows the service position on the seek bar and time text, with -1 shown as
			// "0:00", and posts itself again after 1000 ms while the service is playing.
			if (audioService != null) {
				if (seekBar != null) {
					
					int position = audioService.getPosition();
					
					if (position != -1) {
						
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					
					// reschedule if we're still playing
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				} else {
					
					int position = audioService.getPosition();
					// if a track isn't loaded, the position will be -1
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					
					// reschedule if we're still playing
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * This Runnable handles the "blinking" of the time current TextView when the playback has been paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkVisible; when it was true the view is made visible and the next
			// tick hides it.
			if (timeCurrentView != null) {
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				
				blinkVisible = !blinkVisible;
			}
		}
	});

	private void expandPlaylist() {
		
		// Expansion sends a playlist with the same key, source, modes and id as the one onCreate
		// builds, plus the resource array ids, through the manager's static setter.
		Intent serviceIntent = new Intent("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99446_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_BUILDER_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		
		Radio99446_PlaylistManager.setCurrentPlaylist(expander.build());
		
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99446_track_files);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99446_track_titles);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99446_track_descriptions);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99446_track_types);
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
		serviceIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(serviceIntent);
		// The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast, or onStop stops
		// it.
		startRefreshSpinner();
	}

	private void startRefreshSpinner() {
		
		if (refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		
		// For example, before the menu exists refreshMenuItem is null and the flag becomes true;
		// onCreateOptionsMenu then calls this again, and with the item present it resets to false.
		startProgressWhenReady = refreshMenuItem == null;
	}

	private void stopRefreshSpinner() {
		
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		
		startProgressWhenReady = false;
	}

	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;
		
		// The adapter is created once and afterwards given the new playlist, so the RecyclerView
		// keeps one adapter.
		if (playlistView.getAdapter() == null)
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99446));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScrollPosition();
		
		if (playlist != null && audioService != null) {
			// Auto-play runs when the service is stopped, or paused on a different playlist,
			// because && binds tighter than ||; a service paused on this playlist keeps its paused
			// track.
			if (autoPlayTrack >= 0) {
				boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame)
					playTrackAt(autoPlayTrack);
				
				// The requested index is used once; autoPlayPending is cleared only when a
				// decision was made, so without a service the request waits for
				// onServiceConnected.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistsAreSame = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistsAreSame)
					playTrackAt(0);
			} else
				return;
			
			autoPlayPending = false;
		}
	}

	/**
	 * For example, title "Song", album "Live", artist "Band", year "1970" and a shareable uri give
	 * "Song (Live, Band, 1970)", a space and the uri, before wrapping in listening_to. Without a
	 * title only the uri is used. With neither, or a null item, the result is empty so callers
	 * use their fallback.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		
		if (item != null) {
			
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Album, artist and year join in that order inside parentheses with ", "; for
				// example only artist "Band" and year "1970" give "Song (Band, 1970)".
				if (hasAlbum || hasArtist || hasYear) {
					
					title += " (";
					
					if (hasAlbum) {
						
						title += album;
						
						if (hasArtist) {
							
							title += ", ";
							title += artist;
						}
						
						if (hasYear) {
							
							title += ", ";
							title += year;
						}
					} else if (hasArtist) {
						
						title += artist;
						
						if (hasYear) {
							
							title += ", ";
							title += year;
						}
					} else if (hasYear) {
						
						title += year;
					}
					
					title += ")";
				}
				
				// The title is non-empty here, so a shareable item always gets a space before its
				// uri.
				if (item.isShareable()) {
					
					if (title.length() > 0) {
						
						title += " ";
					}
					
					title += item.uri;
				}
				
				nowPlaying = title;
			} else {
				
				String mediaUrl = item.uri;
				
				if (mediaUrl != null && mediaUrl.length() > 0)
					nowPlaying = item.uri;
			}
		}
		
		if (nowPlaying.length() > 0)
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		
		return nowPlaying;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The mode goes to the service and the playlist, then to preferences, where
		// PlaylistManagerReceiver reads it when a new playlist arrives.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		
		if (playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(String message) {
		
		if (message != null && message.length() > 0) {
			// The Toast is created once with empty text and reused.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		
		// OK and cancel share one listener, which tells them apart by the which argument;
		// dismissing the dialog otherwise goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(
			android.R.string.ok, listener).setNegativeButton(
				android.R.string.cancel, listener).setOnCancelListener(
					cancelListener).create().show();
	}
	
	// A new update replaces one still running, which is cancelled between items.
	private void startCacheUpdate() {
		
		if (cacheUpdateTask != null)
			cacheUpdateTask.cancel(true);
		cacheUpdateTask = new CacheUpdateTask();
		// The activity reference must be set before execute, as doInBackground reads every field
		// through it.
		cacheUpdateTask.activity = this;
		cacheUpdateTask.execute();
	}
	
	// The track-info callbacks Radio99446$16 and $17 call these three around filling the fields:
	// the lookup is over, the dialog opens scrolled to the top, and it is built afresh.
	void beforeShowingTrackInfo() {
		infoTask = null;
		pendingItem = null;
	}
	
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}
	
	void onShowingTrackInfoChanged() {
		removeDialog(DIALOG_TRACK_INFO);
	}
	
	// A failed lookup closes the wait dialog and shows the error dialog.
	void showTrackInfoError() {
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					removeDialog(DIALOG_WAIT);
					showDialog(4);
				}
			});
		}
	}
	
	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The lookup state is cleared at once, and the dialog work is posted to the handler so it
		// runs on the thread that created the activity.
		infoTask = null;
		pendingItem = null;
		
		if (handler != null) {
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					removeDialog(DIALOG_WAIT);
					
					String shoutcast;
					
					// The comparison is by reference, so only the instance TrackInfo2.empty()
					// returns counts as no info.
					if (info != null && info != TrackInfo2.empty()) {
						
						String eol = System.getProperty("line.separator");
						
						// With real info the title is the item title, two line breaks and the song
						// title; for example "Radio" and "Tune" give "Radio", a blank line, then
						// "Tune".
						trackTitle = info.getSongTitle().length() > 0 ?
							item.title + eol + eol + info.getSongTitle() :
							item.title;
						
						// A status of 0 shows offline and any other value online, followed by
						// lines for current and unique listeners, peak, maximum and bitrate.
						shoutcast = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
							getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
							getString(R.string.metadata_bitrate, info.bitrate));
					} else {
						
						trackTitle = item.title;
						shoutcast = "";
					}
					
					trackShoutcast = shoutcast;
					// Artist, album and year are cleared, so those sections stay hidden for this
					// lookup.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					
					// showDialog runs onPrepareDialog, which fills the view from the fields just
					// set.
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * Hands the new playlist to the audio service, keeping the current track selected if the service is already
	 * playing an equivalent playlist.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// In both callers the playlist field already refers to newPlaylist; without a service or a
		// new playlist nothing happens.
		if (audioService != null && newPlaylist != null) {
			
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null) {
				
				Playlist.isDebugEnabled();
				
				// When the service's playlist does not match and is not the same as the new one,
				// the method returns without handing it over.
				if (!servicePlaylist.matches(playlist)) {
					
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					// The service's index is kept only when it points at the item the service
					// reports as current; otherwise that item is looked up in the new playlist,
					// first as an item, then by uri.
					int currentIndex = servicePlaylist.getCurrentIndex();
					
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							
							currentIndex = newPlaylist.indexOf(currentItem);
							
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(currentItem.uri);
						} else
							currentIndex = -1;
					}
					
					// For example, a current item at row 5 of the new list selects 5; an item
					// found by neither lookup gives -1, and the selection is left as it was.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				
				// The new playlist takes the service's playback state so rows show the right play
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	//------------------------------------------------------------------------------------------------------------------
	// Private inner classes
	//------------------------------------------------------------------------------------------------------------------
	
	final class CacheUpdateTask extends AsyncTask
	{
		/**
		 * Set by startCacheUpdate before execute; every access to the activity's services and
		 * playlist goes through it.
		 */
		Radio99446 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			
			// whether any cached items changed state and the list needs to be refreshed
			boolean refreshCache = false;
			// Read once, so a list swapped on the main thread does not change this pass.
			Playlist playlist = activity.playlist;
			
			// Both the playlist and the bound cache service are needed; without them nothing is
			// reconciled and false is returned.
			if (playlist != null && activity.audioCacheService != null) {
				
				// Files are checked only while keep-cached is on. Otherwise fileExists stays
				// false: persistent entries lose persistence and downloaded ones fall back to
				// NONE.
				boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
				boolean autoDownloadAllowed = PlaybackCacheHelper.isAutoDownloadEnabled();
				
				if (activity.audioService != null) {
					
					boolean isPlayingCurrentPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another playlist, isNowPlaying is computed against
					// AudioItem.empty().
					AudioItem nowPlaying = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					boolean isNowPlaying;
					
					int count = playlist.size();
					
					for (int i = 0; i < count; i++) {
						
						AudioItem item = null;
						String url = null;
						CacheItem cacheItem;
						
						// Cancellation is checked before each item, so a replaced or cancelled
						// task stops between items.
						if (isCancelled())
							break;
						
						item = playlist.getItem(i);
						
						if (item == null)
							continue;
						
						url = item.uri;
						
						isNowPlaying = item.isSameAs(nowPlaying);
						
						// Only uris with a cache entry are reconciled, and each change sets
						// refreshCache so the list is redrawn.
						if (activity.audioCacheService.hasItem(url)) {
							
							cacheItem = activity.audioCacheService.getCacheItem(url);
							
							if (cacheItem.persistent) {
								
								boolean fileExists = false;
								
								if (keepCached) {
									
									if (activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										
										fileExists = file.exists();
									}
								}
								
								if (!fileExists) {
									
									activity.audioCacheService.setItemPersistent(url, false);
									refreshCache = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								
								boolean fileExists = false;
								
								if (keepCached) {
									
									if (activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										
										fileExists = file.exists();
									}
								}
								
								if (fileExists)
									activity.audioCacheService.setItemPersistent(url, true);
								else
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								
								refreshCache = true;
							}
							
							CacheItem.CacheState currentStatus = cacheItem.state;
							
							// With auto-download on, a QUEUED entry starts downloading if the
							// track is downloadable and not live; a PLAYING or STREAMING entry for
							// any track other than the one playing becomes STOPPED.
							if (autoDownloadAllowed && currentStatus == CacheItem.CacheState.QUEUED) {

								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.download(item.uri);
							} else if (currentStatus == CacheItem.CacheState.PLAYING ||
								currentStatus == CacheItem.CacheState.STREAMING) {

								if (!isPlayingCurrentPlaylist || !isNowPlaying) {

									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									refreshCache = true;
								}
							}
						}
						
						// The current track takes STREAMING, PLAYING or PAUSED from the service;
						// in any other state continue leaves its entry unchanged.
						if (isPlayingCurrentPlaylist && isNowPlaying) {
							
							CacheItem.CacheState newStatus;
							
							if (activity.audioService.isPlaying()) {
								
								if (activity.audioService.isStreaming()) {
									
									newStatus = CacheItem.CacheState.STREAMING;
								} else {
									
									newStatus = CacheItem.CacheState.PLAYING;
								}
							} else if (activity.audioService.isPaused())
								newStatus = CacheItem.CacheState.PAUSED;
							else
								continue;
							
							activity.audioCacheService.setItemStatus(url, newStatus);
							refreshCache = true;
						}
					}
				} else {
					
					// Without the audio service only the file checks run, and no play states are
					// touched.
					int count = playlist.size();
					
					for (int i = 0; i < count; i++) {
						
						AudioItem item = null;
						String url = null;
						CacheItem cacheItem;
						
						if (isCancelled())
							break;
						
						item = playlist.getItem(i);
						
						if (item == null)
							continue;
						
						url = item.uri;
						
						if (activity.audioCacheService.hasItem(url)) {
							
							cacheItem = activity.audioCacheService.getCacheItem(url);
							
							if (cacheItem.persistent) {
								
								boolean fileExists = false;
								
								if (keepCached) {
									
									if (activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										
										fileExists = file.exists();
									}
								}
								
								if (!fileExists) {
									
									activity.audioCacheService.setItemPersistent(url, false);
									refreshCache = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								
								boolean fileExists = false;
								
								if (keepCached) {
									
									if (activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0) {
										
										File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
										
										fileExists = file.exists();
									}
								}
								
								if (fileExists)
									activity.audioCacheService.setItemPersistent(url, true);
								else
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								
								refreshCache = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				
				AudioCacheService cacheService = activity.audioCacheService;
			}
			
			// The Boolean result reaches onPostExecute on the main thread.
			return refreshCache;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refreshCache = (Boolean) result;
			
			// The list is redrawn only when the task was not cancelled and some entry changed.
			if (!isCancelled() && refreshCache && activity.playlistView != null) {
				
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------
	// Private class to receive important broadcasts from AudioService, set the status text view, and update
	// the progress bar as needed.
	//------------------------------------------------------------------------------------------------------------------
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			
			// Broadcasts are ignored unless the service is playing this playlist, so another
			// list's playback does not change these controls.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
				
				String state = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
				intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
				
				// The state extra must name a PlaybackState constant; valueOf throws on null or an
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Playing:
						
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
					
					case Paused:
						
						updatePlayPauseButtons(false);
						startBlinking();
						
						break;
					
					case Stopped:
						
						resetProgress();
						
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// On stop the title is cleared only when it holds real text, not null or
						// the no_track string.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;
						
						setTrackTitle("");
						
						break;
					
					// While preparing, the pause button shows and progress resets to zero.
					case Preparing:
						
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null)
							seekBar.setProgress(0);
						
						setTimeText("0:00");
						
						break;
					
					default:
						break;
				}
				
				// Rows are redrawn after every state change so their play indicators match.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// The cache states follow the new playback state.
				startCacheUpdate();
			} else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
				
				int position;
				
				if (seekBar != null) {
					
					// The seek position extra defaults to 0 when absent.
					position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					
					position = intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes no_track; when the service is stopped and the title holds
				// real text, the title is cleared instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				
				// if we have a status text and we're stopped, clear it instead of showing the new text
				else if (audioService != null &&
					audioService.getState() == AudioService.PlaybackState.Stopped &&
					statusText != null &&
					!statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				
				setTrackTitle(nowPlayingText);
			} else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
				
				final String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
				
				// Errors replace the title text; a broadcast without a message is ignored.
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------
	// Private class to receive broadcasts from AudioCacheService.
	//------------------------------------------------------------------------------------------------------------------
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------
	// Private ServiceConnection class to bind us to the AudioService.
	//------------------------------------------------------------------------------------------------------------------
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// get reference to the service. We need it to get the info we need to update the Views when a track starts.
			ServiceBinder radioBinder = (ServiceBinder) service;
			// The binder's serviceRef provides the service; serviceBound is set before the UI
			// update so later calls see the binding.
			audioService = (AudioService) radioBinder.serviceRef.get();
			
			serviceBound = true;

			// now that we have the service, get the UI showing the proper track and playing/stopped state.
			updateNowPlayingUi();
			
			// A service paused on this playlist starts the time blinking at once.
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();
			

			if (playlist != null && audioService != null) {
				
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					
					// if the service is playing the same playlist, use the service's copy
					if (playlist.isSameAs(servicePlaylist)) {
						
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					
					// if the service playlist is missing or is empty, set it to be the activity's playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				
				// As in refreshPlaylistView, this plays only when the service is stopped, or paused
				// on a different playlist. Both requests are cleared so refreshPlaylistView does
				// not start it again.
				boolean autoPlayAllowed = audioService.isStopped() ||
					audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (autoPlayAllowed)
						playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (autoPlayAllowed)
						playTrackAt(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only serviceBound is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// get reference to the service.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			
			cacheBound = true;
			
			// The cache switches to the shared cache file and merges this activity's file before
			// reconciling, so the task sees the merged entries.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio99446_cache.dat");
			startCacheUpdate();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			cacheBinding = null;
		}
	};
	
	//------------------------------------------------------------------------------------------------------------------
	// Private class to handle ringtone notifications.
	//------------------------------------------------------------------------------------------------------------------
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------
	// Private class to handle playlist broadcasts.
	//------------------------------------------------------------------------------------------------------------------
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// On load, isCurrentPlaylist is computed from the old playlist before it is replaced:
			// true when the service has no playlist or the same one, false without a service.
			if ("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				Playlist newPlaylist = null;
				
				boolean isCurrentPlaylist = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					isCurrentPlaylist = false;
				
				// The stored repeat mode defaults to OFF, and valueOf throws on an unknown stored
				// name.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				
				newPlaylist = Radio99446_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					
					// The loaded playlist takes the stored repeat and shuffle modes, is merged
					// with the service, shown, and written back through savePlaylist.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					mergeServicePlaylist(playlist);
					
					refreshPlaylistView();
					savePlaylist();
					
					// set the service's playlist to the new playlist
					if (isCurrentPlaylist) {
						
						// When the service was on the old list it now gets the new instance.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlayingUi();
					
					// A service paused on this playlist restarts the time blinking.
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			} else if ("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				
				// A playlist that could not be loaded is rebuilt by expanding it.
				expandPlaylist();
			} else if ("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				
				// Handled like a load, except that no save is sent because the manager saves after
				// expanding.
				boolean isCurrentPlaylist = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					isCurrentPlaylist = false;
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				
				Playlist newPlaylist = Radio99446_PlaylistManager.getCurrentPlaylist();
				
				if (newPlaylist != null) {
					
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					
					mergeServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					// set the service's playlist to the new playlist
					if (isCurrentPlaylist) {
						
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// The spinner stops even when no playlist came back.
				stopRefreshSpinner();
			} else if ("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				
			} else if ("com.ixlevan.usaclassicrock.Radio99446.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// Only an ERROR_EXPANDING status stops the spinner; the status must name a
				// PlaylistStatus constant, since valueOf throws otherwise.
				String statusName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						
						default:
							break;
					}
				}
			}
		}
	}
}
