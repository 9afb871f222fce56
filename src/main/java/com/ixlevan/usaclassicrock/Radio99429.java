/*
 * Drives one audio playlist screen. It binds to AudioService for playback and to AudioCacheService
 * for downloads, and keeps the track list, controls, seek bar and time label in step with both.
 * The playlist is either built straight from resource arrays or, when expandable, obtained from
 * Radio99429_PlaylistManager, which answers LOAD, EXPAND and SAVE requests with local broadcasts
 * to PlaylistManagerReceiver. onStart binds both services and registers three receivers, onStop
 * undoes those bindings and registrations, and in between the service callbacks and broadcasts
 * update shared fields such as playlist, audioService and statusText. Per-track context actions
 * cover playback, downloads, sharing, a track-info lookup run through managed dialogs, and setting
 * a track as a ringtone, notification or alarm sound after a two-step permission flow.
 */
package com.ixlevan.usaclassicrock;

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
 * The activity is its own click, row-click and context-menu listener, so onClick, onItemClick and
 * onCreateItemContextMenu receive events from both the control buttons and the PlaylistAdapter
 * rows.
 */
public class Radio99429 extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Codes for the three sound actions. Each also serves as the storage permission request code, so
   * onRequestPermissionsResult maps 1, 2 and 3 to sound types 1, 2 and 4.
   */
  private static final int REQUEST_PERMISSION_RINGTONE = 1;
  private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;

  /**
   * Managed dialog ids passed to showDialog; onCreateDialog builds each dialog and onPrepareDialog
   * fills it. Id 4, shown when a lookup fails, goes to super.onCreateDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Preference key under which the shuffle mode is stored by name in the getPrefs file;
   * getPlaylistMode reads it back.
   */
  private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

  /**
   * The list shown on screen. Once the service connects, this may be swapped for the service's own
   * instance when both are the same playlist, so index and state changes are seen on both sides.
   */
  private Playlist playlist;
  /**
   * True when tracks come through Radio99429_PlaylistManager instead of straight from resources.
   * It gates the refresh action, the save in onStop and the reload in onRestart.
   */
  private boolean playlistExpandable;

  /**
   * Refresh menu item, null while the menu is not built or refresh is hidden; the refresh progress
   * methods expand or collapse its action view.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshProgress ran before the menu existed, so onCreateOptionsMenu can show the
   * progress once the item is there.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh item stays in the options menu; saved and restored across recreation.
   */
  private boolean refreshNeeded;

  /**
   * Swatch colour from onToolbarSwatchReady, used as the background of the playback controls.
   */
  private int toolbarColor;
  protected RecyclerView trackList;

  protected LinearLayoutManager layoutManager;

  /**
   * -1 until onCreate replaces it with AccentColors.getDefault; its label is the fallback share
   * text when no track text can be built.
   */
  int accentColor;

  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private AudioCacheBinding connectionTask;
  /**
   * Running cache sync; startCacheSync replaces it and onStop cancels it.
   */
  private CacheSyncTask cacheTask;

  /**
   * Which sound and share entries the track context menu offers. onContextItemSelected checks the
   * same flags again before acting.
   */
  private boolean ringtoneAllowed;
  private boolean notificationAllowed;
  private boolean alarmAllowed;
  private boolean shareAllowed;
  /**
   * Whether the share action stays in the options menu, pinned to the action bar.
   */
  private boolean shareMenuVisible;

  /**
   * Sound action and track that wait on the write-settings or storage permission step, both -1
   * when nothing waits. They outlive the dialog or the system screen so the result callbacks know
   * what to finish.
   */
  private int pendingPermissionRequest;
  private int pendingPermissionTrack;

  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Last text put in the title view. It is saved across recreation and compared with the no_track
   * string when playback stops.
   */
  private String statusText;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is used once, by
   * whichever of onServiceConnected and refreshPlaylistView first runs with both a service and a
   * playlist.
   */
  private int autoPlayTrack;
  /**
   * True only for a fresh launch that was not opened from a notification; the first track then
   * plays once the service and the playlist are both ready.
   */
  private boolean autoPlayOnStart;
  private boolean configRetained;

  /**
   * Item whose info is being looked up. It is set before the progress dialog, saved across
   * recreation so onPrepareDialog restarts the lookup, and cleared on a result or on cancel.
   */
  AudioItem pendingItem;
  /**
   * True while the track info dialog is open; the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, captured on save and applied again once the dialog has laid
   * out.
   */
  int trackInfoScrollY;
  /**
   * Sections of the info dialog; onPrepareDialog hides the heading, line and text of any section
   * whose value is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Running metadata lookup, kept so that a dialog cancel or onDestroy can stop it.
   */
  TrackInfoTask metadataTask;
  /**
   * URI of the last stream whose page lookup failed, written by the lookup's failure callback.
   * isNewHtml uses it so that URI is not fetched again and the item is shown without extra info
   * instead.
   */
  volatile String lastBadHtml;

  private static boolean enabled = true;

  /**
   * Shared checker behind isParentReachable.
   */
  private static AndromoActivity.ParentChecker parentChecker;

  static {
    parentChecker = new AndromoActivity.ParentChecker();
  }

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private SeekBar seekBar;

  /**
   * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as a bind
   * is issued, so onStart does not bind twice while the connection is pending and onStop still
   * unbinds it.
   */
  private boolean serviceBound;
  private boolean bindRequested;
  private AudioService audioService;
  private PlayerType playerType;

  /**
   * Bound cache service, null until cacheConnection connects. Code that needs it either skips its
   * work or sends an intent to AudioCacheService instead.
   */
  private AudioCacheService audioCacheService;
  /**
   * Holds the bindService result from onStart and becomes true again on connect, so a bind that
   * failed is tried again on the next onStart.
   */
  private boolean cacheBound;
  private LocalBroadcastManager broadcastManager;

  private Toast toast;

  private int primaryColor;
  private int secondaryColor;

  // Toggled by the blink timer while playback is paused.
  private boolean timeVisible;
  /**
   * Posts work to the thread that constructs the activity, which is the main thread; dialog
   * changes coming from lookup callbacks go through it.
   */
  private final Handler handler = new Handler();
  private int displayRotation;

  /**
   * Connection to AudioService. On connect it refreshes the controls, resumes the blinking if this
   * playlist is paused, reconciles the two playlists and runs any pending autoplay.
   */
  private ServiceConnection audioConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
          // The binder carries a reference to the service, and get may return null; the checks
          // below allow for that.
          audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
          serviceBound = true;
          updatePlayerUi();

          if (audioService != null
              && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }

          // A non-empty service playlist that isSameAs this one replaces the local instance, so
          // both share index and state. An empty or missing one receives this playlist instead. A
          // different non-empty playlist is left alone.
          if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null && servicePlaylist.size() != 0) {
              if (playlist.isSameAs(servicePlaylist)) {
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) adapter.setPlaylist(servicePlaylist);
              }
            } else {
              audioService.setPlaylist(playlist);
              audioService.playerType = 3;
              audioService.setAutoStart(false);
            }

            // An explicit track from the launching intent wins over start-of-list autoplay.
            // Returning here stops both from firing, and both flags are cleared so a later
            // reconnect does not start playback again. As in refreshPlaylistView, playback starts
            // only when the service is stopped, or paused on a different playlist.
            boolean canAutoPlay =
                audioService.isStopped()
                    || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));

            if (autoPlayTrack >= 0) {
              if (canAutoPlay) playTrack(autoPlayTrack);
              autoPlayTrack = -1;
              autoPlayOnStart = false;
              return;
            }

            if (autoPlayOnStart) {
              if (canAutoPlay) playTrack(0);
              autoPlayOnStart = false;
            }
          }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          serviceBound = false;
        }
      };

  /**
   * Connection to AudioCacheService. Binding it triggers the first cache sync, so cached states
   * are reconciled as soon as the service is reachable.
   */
  private ServiceConnection cacheConnection =
      new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
          audioCacheService =
              (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
          cacheBound = true;
          // The cache service is set to the shared file first and then given this screen's own
          // file, and only then does the sync start, so the sync reads the cache as it was set up
          // here.
          audioCacheService.switchToFile("audio_cache.dat");
          audioCacheService.loadAndMerge("Radio99429_cache.dat");
          startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
          cacheBound = false;
          connectionTask = null;
        }
      };

  /**
   * Each tick flips the time label between visible and invisible; timeVisible holds the state to
   * apply on the next tick.
   */
  private BlinkTimer progressBlinker =
      new BlinkTimer(
          new Runnable() {
            @Override
            public final void run() {
              if (currentTimeView != null) {
                if (timeVisible) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);

                timeVisible = !timeVisible;
              }
            }
          });

  /**
   * Refreshes the seek bar and the time once a second. It reschedules itself on a view only while
   * the service reports playing, so a pause or stop ends the loop. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater =
      new Runnable() {
        @Override
        public final void run() {
          if (audioService == null) {
            return;
          }

          if (seekBar != null) {
            int position = audioService.getPosition();

            if (position != -1) {
              seekBar.setProgress(position);
              setCurrentTime(TimeFormatter.format(position));
            } else {
              seekBar.setProgress(position);
              setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
              seekBar.postDelayed(Radio99429.this.progressUpdater, 1000L);
            return;
          }

          int position = audioService.getPosition();

          if (position != -1) setCurrentTime(TimeFormatter.format(position));
          else setCurrentTime("0:00");

          if (audioService.isPlaying())
            currentTimeView.postDelayed(Radio99429.this.progressUpdater, 1000L);
        }
      };

  /**
   * Defaults: no sound actions offered, share on, nothing pending (-1), no autoplay track (-1) and
   * no accent colour (-1) until onCreate sets one.
   */
  public Radio99429() {
    ringtoneAllowed = false;
    notificationAllowed = false;
    alarmAllowed = false;
    shareAllowed = true;
    shareMenuVisible = true;

    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;

    playerType = PlayerType.STREAM;
    autoPlayTrack = -1;
    displayRotation = -1;
    toast = null;

    // applyToolbarColors overwrites both values from a given text colour or from the toolbar
    // theme.
    primaryColor = -536870913;
    secondaryColor = -536870913;
    accentColor = -1;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio99429_activity_title);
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Return from the system write-settings screen. If access is now granted, a pending sound action
   * moves on to the storage permission step; otherwise the pending action is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
            setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
        }
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // -1 means no swatch colour was found, so the controls background is left as it is.
    if (swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {}

  /**
   * Playback buttons send intents to the bound service and return silently when none is bound.
   * Previous and next can also move the local index, and the indicators change shuffle and repeat.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    Intent intent = null;

    // Play first hands this playlist to the service, so the TRACK_INDEX extra refers to it; with
    // no playlist, index 0 is sent.
    if (id == R.id.play) {
      if (audioService == null) {
        return;
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

      intent.putExtra(
          "com.ixlevan.usaclassicrock.extra.TRACK_INDEX",
          playlist != null ? playlist.getCurrentIndex() : 0);

      intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
      startService(intent);
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    } else if (id == R.id.pause) {
      if (audioService == null) {
        return;
      }

      intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
      startService(intent);
    } else if (id == R.id.stop) {
      if (audioService == null) {
        return;
      }

      intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
      startService(intent);
    } else if (id == R.id.prev) {
      if (isPlayingPlaylist()) {
        intent =
            new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }

        playlist.previous();
        RecyclerView.Adapter adapter;
        adapter = trackList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    } else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }

        playlist.advance(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter;
        adapter = trackList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE. The current mode comes from getPlaylistMode, so a
      // stored preference decides which way it flips.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast. With no
      // playlist it starts from OFF, so the first tap gives ONE_TRACK.
      Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

      switch (mode) {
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

  /**
   * Each entry's group id is its action code and its item id is the row position, which
   * onContextItemSelected reads back to find the track. An invalid position gets no entries. The
   * ringtone entry also needs a phone radio.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null) return;
    if (!playlist.isValidIndex(position)) return;
    AudioItem item = playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else menu.setHeaderTitle(R.string.audio_context_menu_title);

    if (ringtoneAllowed && isPhoneDevice())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

    if (notificationAllowed)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

    if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

    if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  /**
   * Dispatches on the group id, using the position stored as the item id. An id of -1 and unknown
   * groups go to the superclass. Every known group returns true, even when a guard stops the
   * action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1) return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      // Sound actions first need write-settings access, which is only gated from API 23, and then
      // storage permission. Either step may stop for a dialog and resume later in a result
      // callback.
      case 1:
        if (!ringtoneAllowed) break;
        if (canWriteSettings()) setSoundWithPermission(REQUEST_PERMISSION_RINGTONE, position);
        else requestWriteSettings(REQUEST_PERMISSION_RINGTONE, position);
        break;

      case 2:
        if (!notificationAllowed) break;
        if (canWriteSettings()) setSoundWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
        else requestWriteSettings(REQUEST_PERMISSION_NOTIFICATION_SOUND, position);
        break;

      case 3:
        if (!alarmAllowed) break;
        if (canWriteSettings()) setSoundWithPermission(REQUEST_PERMISSION_ALARM_SOUND, position);
        else requestWriteSettings(REQUEST_PERMISSION_ALARM_SOUND, position);
        break;

      // Shares the item's now-playing text, or the accent label when that text is empty. A missing
      // playlist or item only shows a toast.
      case 4:
        {
          if (!shareAllowed) break;
          Intent intent = null;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String text = getNowPlayingText(audioItem);

              if (text.length() == 0)
                text =
                    getString(
                        R.string.listening_to, AccentColors.getLabel(this, accentColor));

              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) startActivity(intent);
          break;
        }

      // Only records the item and opens the progress dialog; onPrepareDialog starts the actual
      // lookup.
      case 6:
        {
          if (playlist == null) break;
          AudioItem audioItem = playlist.getItem(position);

          if (audioItem != null) {
            pendingItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
          break;
        }

      // Download followed by playback: a PLAY intent for this position, with player type 3, the
      // playlist id, the manager prefix and the title, rides along with the download as its
      // autoplay intent. Live streams and items that cannot be downloaded are skipped.
      case 11:
        {
          if (playlist == null) break;
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem == null) break;
          if (!audioItem.isDownloadable()) break;
          if (audioItem.type.isLiveStream()) break;

          // Fresh request codes keep each PendingIntent distinct, since the platform reuses an
          // existing pending intent whose request code and intent match.
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = playlist;
          String title = audioItem.title;

          Intent playIntent =
              new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);

          if (currentPlaylist != null)
            playIntent.putExtra(
                "com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", currentPlaylist.id);

          playIntent.putExtra(
              "com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
              Radio99429_PlaylistManager.getActionPrefix());

          if (title != null && !title.isEmpty())
            playIntent.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", title);

          // A pending LOAD request for the playlist file is carried inside the play intent as its
          // PLAYLIST_LOAD_INTENT extra.
          Intent loadIntent =
              Radio99429_PlaylistManager.createLoadIntent(this, "Radio99429_playlist.json");
          playIntent.putExtra(
              "com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

          // The play intent goes either straight to the bound cache service's downloadFile or,
          // when that service is not bound, inside a DOWNLOAD intent with AUTOPLAY set.
          if (pendingIntent != null) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
            } else {
              Intent downloadIntent =
                  new Intent(
                      "com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);
              downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(downloadIntent);
            }

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
          }

          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
              .show();
          break;
        }

      // Download without autoplay, sent through the bound service or as a DOWNLOAD intent with
      // AUTOPLAY false. Live streams and items that cannot be downloaded are skipped.
      case 12:
        {
          if (playlist == null) break;
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem == null) break;
          if (!audioItem.isDownloadable()) break;
          if (audioItem.type.isLiveStream()) break;

          if (audioCacheService == null) {
            Intent intent =
                new Intent(
                    "com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
            startService(intent);
            break;
          }

          audioCacheService.download(audioItem.uri);
          break;
        }

      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
        {
          if (playlist == null || audioCacheService == null) break;
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem == null) break;
          audioCacheService.cancelDownload(audioItem.uri);
          break;
        }

      // Both groups play the track at this position.
      case 14:
      case 15:
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      // Pause and stop act only when this row is the service's current track in this same
      // playlist, so another list or another track is never touched.
      case 16:
        if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          startService(
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        if (audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist())
            && playlist.isCurrentIndex(position)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          startService(
              new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      // Resets the item's cached size to 0, first stopping playback if it is the track playing
      // now. The list is redrawn only when something changed. Without a bound cache service, a
      // track that is not current is left as it is.
      case 18:
        {
          if (audioService == null || playlist == null) break;
          boolean changed = false;

          if (playlist.isSameAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();

            if (audioCacheService != null)
              audioCacheService.setItemSize(playlist.getUri(position), 0);

            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(position), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
          break;
        }

      // Deletes the downloaded file, through the bound service or else through a DELETE intent.
      case 19:
        {
          if (playlist == null) break;
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem == null) break;

          if (audioCacheService == null) {
            Intent intent =
                new Intent(
                    "com.ixlevan.usaclassicrock.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", audioItem.uri);
            startService(intent);
            break;
          }

          audioCacheService.deleteDownloadedFile(audioItem.uri);
          break;
        }

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Builds the controls and the list, restores saved state, reads the launch extras and then
   * either loads the playlist or waits for the manager's broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio99429_activity_title);

    // The controls are inflated into a stub; if inflation yields nothing the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID leaves the inflated root with the id given in its layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) stub.setVisibility(View.GONE);
    }

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

    if (playButton != null) playButton.setOnClickListener(this);

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) pauseButton.setOnClickListener(this);

    if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
    if (stopButton != null) stopButton.setOnClickListener(this);

    // A fixed size lets the list skip relayout of itself when only the item contents change.
    trackList = (RecyclerView) findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    if (accentColor == -1) accentColor = AccentColors.getDefault(this);

    boolean fetchMetadata = false;
    boolean fromNotification = false;

    // Restores the dialog, title and refresh state written by onSaveInstanceState under the same
    // keys.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      fetchMetadata = showingTrackInfo;

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending lookup or an open dialog means fresh data is needed, which sets the saved
      // playlist's maximum age to 0 below.
      if (pendingItem != null) fetchMetadata = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();

    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // The first track autoplays only on a fresh launch that was not opened from a notification;
    // recreation and notification taps leave playback as it is.
    autoPlayOnStart = savedInstanceState == null && !fromNotification;

    // With the manager idle, an expandable playlist is loaded from its saved file if it is under
    // one day old (86,400,000 ms), and a fixed one is built straight from the resource arrays.
    // With the manager busy, its broadcast will deliver the playlist, so only the flags and the
    // spinner are set here.
    if (!Radio99429_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable =
          Playlist.isExpandable(
              this, R.array.Radio99429_track_types, R.array.Radio99429_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;
        long expirationMillis = 86400000L;

        if (showingTrackInfo || fetchMetadata) {
          expirationMillis = 0L;
        }

        loadPlaylistIfStale(expirationMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Radio99429/radio_playlist_11";

        expander =
            expander.fromResources(
                this,
                R.array.Radio99429_track_files,
                R.array.Radio99429_track_titles,
                R.array.Radio99429_track_descriptions,
                R.array.Radio99429_track_types);

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        refreshNeeded =
            playlistExpandable =
                Playlist.isExpandable(
                    this, R.array.Radio99429_track_types, R.array.Radio99429_track_files);
      }

      if (Radio99429_PlaylistManager.isExpanding(this)) showRefreshProgress();
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
        // its fields and its scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        dialog =
            builder
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                      // Clearing the flag on OK and on cancel stops the dialog from being restored
                      // after recreation.
                      @Override
                      public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                      }
                    })
                .create();

        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        // Cancelling stops the lookup and removes the dialog so the next showDialog builds it
        // anew. With no running task the dialog just closes.
        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                if (metadataTask != null) {
                  metadataTask.cancel(true);
                  metadataTask = null;
                  pendingItem = null;
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }
            });
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Share is pinned to the action bar or removed. Refresh is kept only when refreshNeeded is set,
   * and a progress request made before the menu existed is shown now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuVisible) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else menu.removeItem(R.id.share);

    // The refresh item is remembered so the refresh progress methods can expand or collapse its
    // action view later.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (progressWhenReady) showRefreshProgress();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any lookup so no result comes back after destruction, and drops the item and the
   * service reference.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items that set handled return true. Items that leave it false, including the shuffle items and
   * repeat items with no playlist, return the superclass result.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.share:
        {
          handled = true;
          String text = "";

          // While the service is active, shares its now-playing text unless that is the no_track
          // string, plus the URI when the item is shareable. Otherwise it shares the local current
          // item's text, and it falls back to the accent label when all of these are empty.
          if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();

            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
              text = getString(R.string.listening_to, title);

            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null && audioItem.isShareable()) {
              if (text.length() > 0) text += " ";
              text += audioItem.uri;
            }
          } else if (playlist != null && playlist.getCurrentIndex() != -1)
            text = getNowPlayingText(playlist.getCurrentItem());

          if (text.length() == 0)
            text = getString(R.string.listening_to, AccentColors.getLabel(this, accentColor));

          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          intent.putExtra(Intent.EXTRA_TEXT, text);
          startActivity(intent);
          break;
        }

      // Saves the scroll position first, then asks the manager to expand the playlist again.
      case R.id.refresh:
        handled = true;
        saveListPosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;

      // The shuffle items change the mode without a toast.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

        break;

      // Stop goes to the bound service; with none bound, the item is still marked as handled.
      case R.id.stop:
        handled = true;

        if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      default:
        break;
    }

    if (handled) return true;

    return super.onOptionsItemSelected(item);
  }

  /**
   * Each pause saves the list scroll position, the playback state and the current index.
   */
  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    configRetained = false;
  }

  /**
   * Fills the managed dialogs each time they are shown: the info dialog from the trackInfo fields,
   * and the progress dialog by starting the lookup for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Each section (artist, album, year, stream status and description) shows its heading,
        // line and text only when its value is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
          View heading = null;
          View line = null;
          View text = null;

          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
              titleText.setText(trackInfoTitle);
            else titleText.setText(getString(R.string.track_has_no_title));
          }

          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          text = trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);

            if (line != null) line.setVisibility(View.VISIBLE);

            if (text != null) {
              ((TextView) text).setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);

            if (line != null) line.setVisibility(View.GONE);

            if (text != null) text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);

            if (line != null) line.setVisibility(View.VISIBLE);

            if (text != null) {
              ((TextView) text).setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);

            if (line != null) line.setVisibility(View.GONE);

            if (text != null) text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);

            if (line != null) line.setVisibility(View.VISIBLE);

            if (text != null) {
              ((TextView) text).setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);

            if (line != null) line.setVisibility(View.GONE);

            if (text != null) text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);

            if (line != null) line.setVisibility(View.VISIBLE);

            if (text != null) {
              ((TextView) text).setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);

            if (line != null) line.setVisibility(View.GONE);

            if (text != null) text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);

            if (line != null) line.setVisibility(View.VISIBLE);

            if (text != null) {
              ((TextView) text).setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              // Scrolling is posted so it runs after the dialog has laid out and the content has
              // its height; that is how a saved offset comes back after rotation.
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null) {
                scrollView.post(
                    new Runnable() {
                      @Override
                      public final void run() {
                        scrollView.scrollTo(0, trackInfoScrollY);
                      }
                    });
              }

              return;
            }
          } else {
            if (heading != null) heading.setVisibility(View.GONE);

            if (line != null) line.setVisibility(View.GONE);

            if (text != null) text.setVisibility(View.GONE);
          }
        }
        break;

      // Starts the lookup that matches the item's type. Each path ends in showTrackInfo,
      // showTrackTags or showTrackInfoError, which clear the task and item and replace this
      // dialog.
      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = pendingItem;

        if (item != null) {
          // Live streams fetch a status page unless this URI failed last time, in which case the
          // item is shown at once with empty info.
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              pendingItem = item;

              StreamMetadataTask htmlLoader =
                  new StreamMetadataTask(
                      new TrackInfoTaskCallback() {
                        @Override
                        public final void onComplete(String artist, String album, String year, String html) {
                          // TrackInfo2.parse turns the fetched page into the status figures that
                          // showTrackInfo lists.
                          showTrackInfo(item, TrackInfo2.parse(html));
                        }

                        @Override
                        public final void onError(String html) {
                          // No answer (the task gives the URL back) shows the item alone. Anything
                          // else marks the URL as bad and shows the failure.
                          if (html != null && html.equals(item.uri)) {
                            showTrackInfo(item, TrackInfo2.empty());
                          } else {
                            lastBadHtml = item.uri;
                            showTrackInfoError();
                          }
                        }
                      });

              metadataTask = htmlLoader;
              htmlLoader.execute(new String[] {item.uri});
            } else showTrackInfo(item, TrackInfo2.empty());
          } else {
            pendingItem = item;

            TrackInfoTaskCallback metadataListener =
                new TrackInfoTaskCallback() {
                  @Override
                  public final void onComplete(String artist, String album, String year, String html) {
                    showTrackTags(item, artist, album, year);
                  }

                  @Override
                  public final void onError(String html) {
                    showTrackInfoError();
                  }
                };

            // Asset items read their tags from the packaged file; other items use RemoteInfoTask
            // on the URI.
            if (item.isAsset()) {
              AssetInfoTask assetFetchTask = new AssetInfoTask(metadataListener);
              metadataTask = assetFetchTask;

              try {
                String url = item.uri;
                String assetPath = url;

                // The playlist folder, when set, prefixes the asset path; for example, folder
                // "music" and URI "a.mp3" open "music/a.mp3".
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                  assetPath = playlist.folder + "/" + url;

                // If the asset cannot be opened, the catch below shows the item with empty info
                // instead of an error.
                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                // Using execute instead of
                // executeOnExecutor.
                assetFetchTask.execute(new AssetFileDescriptor[] {fd});
              } catch (IOException e) {
                e.printStackTrace();
                metadataTask = null;
                pendingItem = null;

                // Posted so the removal and the new dialog run after this prepare call has
                // returned.
                if (handler != null) {
                  handler.post(
                      new Runnable() {
                        @Override
                        public final void run() {
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                          showTrackInfo(item, TrackInfo2.empty());
                        }
                      });
                }
              }
            } else {
              RemoteInfoTask shoutcastFetchTask = new RemoteInfoTask(metadataListener);
              metadataTask = shoutcastFetchTask;
              shoutcastFetchTask.execute(new String[] {item.uri});
            }
          }
        } else if (handler != null) {
          // With no pending item there is nothing to fetch, so the dialog is removed once this
          // call returns.
          handler.post(
              new Runnable() {
                @Override
                public final void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              });
        }

        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * A result of 0 is PERMISSION_GRANTED. The request code picks the sound type: 1 ringtone, 2
   * notification, 4 alarm. The pending fields are cleared for every code, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    switch (requestCode) {
      case REQUEST_PERMISSION_RINGTONE:
        if (results.length > 0 && results[0] == 0) setAsSound(pendingPermissionTrack, 1);

        break;

      case REQUEST_PERMISSION_NOTIFICATION_SOUND:
        if (results.length > 0 && results[0] == 0) setAsSound(pendingPermissionTrack, 2);

        break;

      case REQUEST_PERMISSION_ALARM_SOUND:
        if (results.length > 0 && results[0] == 0) setAsSound(pendingPermissionTrack, 4);

        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, results);
        break;
    }

    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * For an expandable playlist, refreshes the ad and reads the manager status: EXPANDED triggers a
   * fresh expansion, and SAVED reloads the file if it is older than one day.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    PlaylistStatus playlistStatus;

    if (playlistExpandable) {
      AdManager.refresh();
      playlistStatus = Radio99429_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
      else if (playlistStatus == PlaylistStatus.SAVED) loadPlaylistIfStale(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match the reads in onCreate. The scroll offset is written only while the info dialog
   * is open with its view; otherwise onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds both services and registers the receivers, then refreshes the controls.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    // bindRequested is set before the connection arrives, so a second onStart does not bind again.
    // BIND_AUTO_CREATE creates the service if it is not running.
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent =
          new Intent(
              "com.ixlevan.usaclassicrock.audio.action.START", null, Radio99429.this, AudioService.class);
      intent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // cacheBound takes the bindService result, so a bind that fails is tried again on the next
    // onStart.
    if (!cacheBound)
      cacheBound =
          bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Each receiver is registered only when its field is null. onStop unregisters and nulls all
    // three, so each start registers them once, through the local broadcast manager.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");

      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter(
              "com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_LOADED");

      intentFilter.addAction(
          "com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction(
          "com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
    }

    // Brings the controls up to date when the service is already bound; on a first bind,
    // onServiceConnected does this.
    updatePlayerUi();
  }

  /**
   * Undoes onStart: it saves an expandable playlist, cancels the sync, stops the blinking,
   * unbinds, unregisters and drops cached views.
   */
  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved unless the manager is already saving or expanding it.
    if (playlistExpandable && !Radio99429_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // onServiceConnected starts the blinking again after the next bind if still paused.
    if (progressBlinker != null) progressBlinker.stop();
    if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);

    // bindRequested also covers a bind still waiting for its connection, so that one is released
    // too.
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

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

    // Cached views are dropped so they are looked up again; with trackTitleView null,
    // updatePlayerUi rewrites the now-playing title.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Yields "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  private void applyToolbarColors(int textColor) {
    // -1 means no text colour was given, so the primary colour comes from the toolbar theme. If
    // that theme attribute is missing, the earlier primary colour stays.
    if (textColor == -1) {
      int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

      if (attr != 0) {
        primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
      }
    } else {
      primaryColor = textColor;
    }

    // The secondary colour starts as the primary one and is replaced by the theme's value when the
    // theme attribute exists.
    secondaryColor = primaryColor;
    int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

    if (attr != 0) {
      secondaryColor =
          ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
    }

    // The primary colour tints the play, pause and stop icons and colours the title and time text.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(primaryColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(primaryColor);

    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Below API 23, writing system settings needs no runtime grant, so this returns true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Counts the device as a phone unless a TelephonyManager reports PHONE_TYPE_NONE; with no
   * manager at all it is also treated as a phone.
   */
  private boolean isPhoneDevice() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Shared preference file for the shuffle and repeat modes, separate from the per-activity file
   * used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * True only with a bound cache service, a non-empty path, and an existing file at the path the
   * service maps it to.
   */
  private boolean isCachedFileAvailable(String path) {
    return audioCacheService != null
        && path != null
        && path.length() > 0
        && new File(audioCacheService.getFilePath(path)).exists();
  }

  // Stops the paused-state blinking and leaves the time visible.
  private void stopBlinking() {
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (progressBlinker != null) progressBlinker.start();
  }

  /**
   * Looks up the seek bar again if onStop dropped it, then sets both the bar and the time to zero.
   */
  private void resetProgress() {
    if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * a phone device for a ringtone. Each failure shows a toast and stops. soundType is 1, 2 or 4;
   * getSoundTypeName throws for any other value.
   */
  private void setAsSound(int position, int soundType) {
    if (isExternalStorageMounted()) {
      if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

      AudioItem audioItem = null;

      if (playlist.isValidIndex(position)) audioItem = playlist.getItem(position);

      if (audioItem == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
            .show();
        return;
      }

      if (audioItem.type.isLiveStream()) {
        Toast.makeText(
                this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG)
            .show();
        return;
      }

      if (!isPhoneDevice() && soundType == 1) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }

      // SetRingtoneService does the work with the item, the playlist folder and the type;
      // SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
      Intent intent = new Intent(this, SetRingtoneService.class);
      intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", audioItem);
      intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", soundType);
      startService(intent);
    } else {
      Toast.makeText(
              this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * The pending fields are stored first because the permission answer arrives later, in
   * onRequestPermissionsResult, which needs the track.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = trackIndex;

    // A non-zero check result means storage access is not granted yet.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
        != 0) {
      // When the system asks for an explanation, a confirm dialog comes first: OK requests the
      // permission with the stored code, and Cancel or dismissal drops the pending action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(
                        Radio99429.this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        pendingPermissionRequest);

                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
              }
            });
        return;
      }

      // The request code comes back in onRequestPermissionsResult, which finishes the action with
      // pendingPermissionTrack.
      ActivityCompat.requestPermissions(
          this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }

    // Permission already granted: the action runs at once and the pending fields are cleared.
    switch (requestCode) {
      case REQUEST_PERMISSION_RINGTONE:
        setAsSound(trackIndex, 1);
        break;

      case REQUEST_PERMISSION_NOTIFICATION_SOUND:
        setAsSound(trackIndex, 2);
        break;

      case REQUEST_PERMISSION_ALARM_SOUND:
        setAsSound(trackIndex, 4);
        break;

      default:
        break;
    }

    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Keeps the action pending and asks whether to open the write-settings screen; declining or
   * dismissing drops the action.
   */
  private void requestWriteSettings(int requestCode, int trackIndex) {
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = trackIndex;
    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                // The package URI opens the settings page for this app, and REQUEST_WRITE_SETTINGS
                // brings the return to onActivityResult.
                intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                return;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    // The same click listener handles OK and Cancel and tells them apart by which.
    builder
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Sends an EXPAND request and shows the spinner; the result arrives as PLAYLIST_EXPANDED or as
   * an ERROR broadcast.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent(
            "com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio99429_PlaylistManager.class);

    // The manager is first given a playlist built with this screen's key, id and modes but without
    // the resource arrays. The EXPAND intent then carries the arrays and the file name and asks
    // for a save after expanding.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Radio99429/radio_playlist_11";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();

    Radio99429_PlaylistManager.setLoadedPlaylist(expander.build());

    intent.putExtra(
        "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio99429_track_files);
    intent.putExtra(
        "com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio99429_track_titles);
    intent.putExtra(
        "com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio99429_track_descriptions);
    intent.putExtra(
        "com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio99429_track_types);
    intent.putExtra(
        "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99429_playlist.json");
    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
    showRefreshProgress();
  }

  /**
   * The outcome arrives as PLAYLIST_LOADED, handled by adopting the playlist, or as
   * PLAYLIST_NOT_LOADED, handled by expanding it afresh.
   */
  private void loadPlaylistIfStale(long maxAge) {
    Intent intent =
        new Intent(
            "com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.action.LOAD",
            null,
            this,
            Radio99429_PlaylistManager.class);

    intent.putExtra(
        "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99429_playlist.json");
    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
   * or stopped.
   */
  private boolean isPlayingPlaylist() {
    return (audioService != null)
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Maps 1, 2 and 4 to the ringtone, notification and alarm sound names; any other value throws.
   */
  private String getSoundTypeName(int soundType) {
    int resId;

    switch (soundType) {
      case 1:
        resId = R.string.ringtone;
        break;

      case 2:
        resId = R.string.notification_sound;
        break;

      case 4:
        resId = R.string.alarm_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    return getString(resId);
  }

  /**
   * Does nothing unless the service holds this playlist. An inactive service shows 0:00; an active
   * one updates the time and starts the ticker while playing.
   */
  private void updatePlayerUi() {
    if (audioService == null || !isPlayingPlaylist()) {
      return;
    }

    if (!audioService.isActive()) {
      setCurrentTime("0:00");
    } else {
      // The title is refreshed only when trackTitleView was dropped, by onStop or by playTrack.
      if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
      int currentPosition = audioService.getPosition();

      if (currentPosition != -1) setCurrentTime(TimeFormatter.format(currentPosition));
      else setCurrentTime("0:00");

      // Starts the once-a-second ticker while playing; the ticker stops itself when playback
      // stops.
      if (audioService.isPlaying() && currentTimeView != null)
        currentTimeView.postDelayed(progressUpdater, 1000L);
    }

    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * Pause shows only while this playlist is playing, and play shows otherwise. Each button is
   * looked up again if it was lost.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingPlaylist();

    if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showPause) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (!showPause) pauseButton.setVisibility(View.GONE);
      else pauseButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Also keeps the text in statusText for restoring and for the stop checks.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(title);
  }

  private void setCurrentTime(String time) {
    if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);

    if (currentTimeView != null) currentTimeView.setText(time);
  }

  /**
   * The playlist is passed through the manager's static slot, and the SAVE intent then names the
   * JSON file it is written to.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent(
            "com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.action.SAVE",
            null,
            Radio99429.this,
            Radio99429_PlaylistManager.class);

    intent.putExtra(
        "com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99429_playlist.json");
    Radio99429_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on first use or swaps in the current playlist, restores the scroll
   * position and then runs any pending autoplay.
   */
  private void refreshPlaylistView() {

    if (trackList == null) return;

    if (trackList.getAdapter() == null) {
      PlaylistAdapter adapter;
      adapter =
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99429);

      trackList.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    restoreListPosition();

    // Autoplay runs only with a bound service. An explicit track wins over track 0, and either
    // plays only when the service is stopped or paused on another playlist. Without a service the
    // flags wait for onServiceConnected.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameAsPlayer = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlayer))
          playTrack(autoPlayTrack);

        autoPlayTrack = -1;
      } else {
        if (!autoPlayOnStart) {
          return;
        }

        boolean sameAsPlayer = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !sameAsPlayer)) playTrack(0);
      }

      autoPlayOnStart = false;
    }
  }

  /**
   * Plays a row: sets the local index, hands the playlist to the service and sends PLAY with the
   * index.
   */
  private void playTrack(int trackIndex) {
    Intent intent = null;

    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter;
    adapter = (PlaylistAdapter) trackList.getAdapter();
    AudioItem audioItem = null;

    // The item is read through the adapter; a position with no item, or no bound service, starts
    // nothing.
    if (adapter != null) audioItem = (AudioItem) adapter.getItem(trackIndex);

    if (audioItem != null && audioService != null) {

      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Dropping the title view makes updatePlayerUi rewrite the now-playing title.
      trackTitleView = null;

      // If not yet bound, it binds with the play intent, and onServiceConnected then refreshes the
      // controls.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  // Copies the current playback position of the service into a newly loaded playlist.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null) return;

    Playlist servicePlaylist = audioService.getPlaylist();

    if (servicePlaylist != null) {
      Playlist.isDebugEnabled();

      // Callers set the playlist field to newPlaylist first, so this compares the service's
      // playlist with the new one. On a mismatch, only a service playlist that isSameAs the new
      // one has its index carried over; otherwise the method returns without handing anything to
      // the service.
      if (!servicePlaylist.matches(playlist)) {
        if (!servicePlaylist.isSameAs(newPlaylist)) return;

        int index = servicePlaylist.getCurrentIndex();

        // The service's index is trusted only if its item is the service's current item. Otherwise
        // the current item is searched in the new playlist, first as an item and then by URI.
        // Example: the service is at index 3 on a different item, the item is found at index 5 of
        // the new list, and 5 becomes current.
        if (index == -1
            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();

          if (currentItem != null) {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1) index = newPlaylist.indexOf(currentItem.uri);
          } else {
            index = -1;
          }
        }

        if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
      }

      newPlaylist.playbackState = audioService.getState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 3;
  }

  /**
   * Shows a stream's info. With null or empty info there is only the item title and description.
   * Otherwise the title gains the song title after two line breaks, and the status section lists
   * online state, current and unique listeners, peak, maximum and bitrate. Artist, album and year
   * are blanked.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 track) {
    metadataTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              String info;
              String lineSeparator;

              if (track == null || track == TrackInfo2.empty()) {
                trackInfoTitle = item.title;
                info = "";
              } else {
                lineSeparator = System.getProperty("line.separator");

                if (track.getSongTitle().length() > 0)
                  trackInfoTitle =
                      item.title + lineSeparator + lineSeparator + track.getSongTitle();
                else trackInfoTitle = item.title;

                // A non-zero status reads as online.
                info =
                    getString(
                        track.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);

                info +=
                    lineSeparator
                        + getString(
                            R.string.metadata_current_listeners,
                            track.currentListeners,
                            track.uniqueListeners);

                info += lineSeparator + getString(R.string.metadata_peak_listeners, track.peakListeners);

                info += lineSeparator + getString(R.string.metadata_max_listeners, track.maxListeners);
                info += lineSeparator + getString(R.string.metadata_bitrate, track.bitrate);
              }

              trackInfoShoutcast = info;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
              isNewHtml(item.uri);
            }
          });
    }
  }

  // A file's tags: the item's title and description with its artist, album and year.
  private void showTrackTags(
      final AudioItem item, final String artist, final String album, final String year) {
    metadataTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              trackInfoTitle = item.title;
              trackInfoShoutcast = "";
              trackInfoArtist = artist;
              trackInfoAlbum = album;
              trackInfoYear = year;
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          });
    }
  }

  // The lookup failed: the progress dialog gives way to the failure message, dialog 4.
  private void showTrackInfoError() {
    metadataTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(
          new Runnable() {
            @Override
            public final void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              showDialog(4);
            }
          });
    }
  }

  /**
   * False for a null URI or for the last URI whose lookup failed.
   */
  private boolean isNewHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * Expands the refresh item's action view if the menu exists; otherwise it sets progressWhenReady
   * so onCreateOptionsMenu shows the progress later.
   */
  private void showRefreshProgress() {
    boolean isWaiting = true;

    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      isWaiting = false;
    }

    progressWhenReady = isWaiting;
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    progressWhenReady = false;
  }

  /**
   * Applies the mode to the service and to the playlist, then stores its name under REPEAT_MODE,
   * which PlaylistManagerReceiver reads back when a playlist arrives. commit writes synchronously.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) audioService.setRepeatMode(repeatMode);

    if (playlist != null) playlist.repeatMode = repeatMode;

    SharedPreferences prefs = getPrefs();
    SharedPreferences.Editor editor;

    if (prefs != null) {
      editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Sets shuffle on this playlist and on the service's playlist, which may be a different one,
   * then stores the name for getPlaylistMode.
   */
  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) playlist.shuffleMode = shuffleMode;

    Playlist servicePlaylist = null;

    if (audioService != null) servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

    SharedPreferences prefs = getPrefs();
    SharedPreferences.Editor editor;

    if (prefs != null) {
      editor = prefs.edit();

      if (editor != null) {
        editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());

        editor.commit();
      }
    }

    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * Reuses one Toast, so a quick second message replaces the first instead of queuing behind it.
   */
  private void showToast(String message) {
    if (message == null || message.length() <= 0) {
      return;
    }

    if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  /**
   * The stored preference wins. Without it, the mode comes from this playlist, then from the
   * service, then SEQUENTIAL. Names are written with name(), so valueOf reads them back.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    String savedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
    if (savedMode != null) mode = Playlist.ShuffleMode.valueOf(savedMode);

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Builds the share text. Example: title "A" with no artist, album "B" and year "1999" gives "A
   * (B, 1999)". A remote item also gets its URL appended. With no title the URL alone is used, and
   * with neither the result is empty. Otherwise it is wrapped in the listening_to string.
   */
  private String getNowPlayingText(AudioItem item) {
    String title = "";

    if (item != null) {
      String name = item.title;

      if (name == null) {
        name = "";
      }

      if (name.length() > 0) {
        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        title = name;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        if (artist != null && artist.length() > 0) hasArtist = true;
        else hasArtist = false;

        if (album != null && album.length() > 0) hasAlbum = true;
        else hasAlbum = false;

        if (year != null && year.length() > 0) hasYear = true;
        else hasYear = false;

        // Example: artist "X" and year "1999" with no album gives "A (X, 1999)", and an album
        // alone gives "A (B)".
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";

          if (hasArtist) {
            title += artist;
            if (hasAlbum) title += ", " + album;
            if (hasYear) title += ", " + year;
          } else if (hasAlbum) {
            title += album;

            if (hasYear) title += ", " + year;
          } else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        if (item.isShareable()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
      } else {
        String url = item.uri;

        if (url != null && url.length() > 0) title = item.uri;
      }
    }

    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }

  /**
   * Reads the first fully visible row that saveListPosition stored in this activity's own
   * preferences and scrolls there, or to 0 by default.
   */
  private void restoreListPosition() {
    int listIndex = 0;
    SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

    if (sharedPreferences != null) {
      listIndex = sharedPreferences.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Besides the row index, it stores the playlist's playback state name and current index. Nothing
   * is written before the layout manager exists.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

      // NO_POSITION means no row is fully visible, so 0 is stored.
      if (firstVisiblePosition == RecyclerView.NO_POSITION) {
        firstVisiblePosition = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();

        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);

          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position < 0) return;

    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  // A new sync replaces one still running, which is cancelled between items.
  private void startCacheSync() {
    if (cacheTask != null) cacheTask.cancel(true);
    // The task copies the playlist and service references at start, so later swaps of those fields
    // do not reach a running sync.
    cacheTask = new CacheSyncTask();
    cacheTask.activity = this;
    cacheTask.playlist = playlist;
    cacheTask.audioService = audioService;
    cacheTask.execute();
  }

  /**
   * Background pass that brings the cache service's entries in line with the playlist and
   * playback; its result says whether the rows need redrawing.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio99429 activity;
    Playlist playlist;
    AudioService audioService;

    @Override
    protected final void onCancelled() {}

    /**
     * Redraws only when the task was not cancelled and something changed; the result is the
     * Boolean from doInBackground.
     */
    @Override
    protected final void onPostExecute(Object result) {

      Boolean changed;
      changed = (Boolean) result;

      if (!isCancelled() && changed && activity.trackList != null) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }

    /**
     * Walks every track that the cache service knows, checking for cancellation before each item.
     * With a service it also syncs download and playback states; without one it only reconciles
     * the persistent and downloaded states.
     */
    @Override
    protected final Object doInBackground(Object[] params) {

      int numberOfTracks;
      boolean changed = false;

      if (playlist != null && activity.audioCacheService != null) {

        boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
        boolean autoDownload = PlaybackCacheHelper.isAutoDownloadEnabled();
        boolean playingPlaylist = false;

        AudioItem currentItem = null;

        if (audioService != null) {

          playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

          // When the service plays another playlist, the current item is an empty item, so no
          // track of this one counts as current.
          if (playingPlaylist) {
            currentItem = audioService.getCurrentItem();
          } else {
            currentItem = AudioItem.empty();
          }

          numberOfTracks = playlist.size();

          for (int i = 0; i < numberOfTracks; i++) {

            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = playlist.getItem(i);

            if (audioItem != null) {
              String itemUrl = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);

              if (activity.audioCacheService.hasItem(itemUrl)) {

                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                // An entry stays persistent only while keep-cached is on and its file exists.
                // Example: with keep-cached off, a persistent entry loses the flag, and a
                // DOWNLOADED one drops to NONE below.
                if (cacheItem.persistent) {
                  boolean available =
                      keepCached && activity.isCachedFileAvailable(cacheItem.fileName);

                  if (!available) {
                    activity.audioCacheService.setItemPersistent(itemUrl, false);
                    changed = true;
                  }
                } else {
                  CacheItem.CacheState state = cacheItem.state;

                  // A downloaded entry becomes persistent if its file is kept; otherwise it
                  // returns to NONE.
                  if (state == CacheItem.CacheState.DOWNLOADED) {
                    boolean available =
                        keepCached && activity.isCachedFileAvailable(cacheItem.fileName);

                    if (available) {
                      activity.audioCacheService.setItemPersistent(itemUrl, true);
                    } else {
                      activity.audioCacheService.setItemStatus(
                          itemUrl, CacheItem.CacheState.NONE);
                    }

                    changed = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;

                // Queued items download when auto-download is on. Entries marked PLAYING or
                // STREAMING that are not the current track of the service's playlist are set to
                // STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING
                    || state == CacheItem.CacheState.STREAMING) {
                  if (!playingPlaylist || !isCurrent) {

                    activity.audioCacheService.setItemStatus(
                        itemUrl, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current track's entry follows the service: STREAMING or PLAYING while playing,
              // PAUSED when paused; a stopped service leaves it unchanged.
              if (playingPlaylist && isCurrent) {

                if (audioService.isPlaying()) {

                  if (audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(
                        itemUrl, CacheItem.CacheState.STREAMING);
                    changed = true;

                  } else {
                    activity.audioCacheService.setItemStatus(
                        itemUrl, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the persistent and downloaded states are reconciled, with the
          // same rules as above.
          numberOfTracks = playlist.size();

          for (int i = 0; i < numberOfTracks; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem audioItem = playlist.getItem(i);

            if (audioItem != null) {
              String itemUrl = audioItem.uri;

              if (activity.audioCacheService.hasItem(itemUrl)) {

                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);

                if (cacheItem.persistent) {
                  // Removes references to nonexistent files.
                  boolean available =
                      keepCached && activity.isCachedFileAvailable(cacheItem.fileName);

                  if (!available) {
                    activity.audioCacheService.setItemPersistent(itemUrl, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Marks downloaded files that still exist as persistent.
                  boolean available =
                      keepCached && activity.isCachedFileAvailable(cacheItem.fileName);

                  if (available) {
                    activity.audioCacheService.setItemPersistent(itemUrl, true);
                  } else {
                    activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService external = activity.audioCacheService;
      }

      return changed;
    }
  }

  /**
   * Service broadcasts are ignored unless the service holds this playlist, so playback of another
   * list does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingPlaylist()) return;

      if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
        AudioService.PlaybackState state;

        String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
        intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
        // The state arrives as an enum name and is read back with valueOf.
        state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          case Preparing:
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");

            break;

          // Stopped zeroes the progress and blanks the title unless it already shows the no_track
          // text.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();

            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");

            break;

          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused keeps the last time on screen but makes it blink.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        // Every state change redraws the rows, which show per-track state.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();

        // The cache states follow the new playback state.
        startCacheSync();

        return;
      }

      // A missing seek position counts as 0.
      if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition =
              intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition =
              intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);

          setCurrentTime(TimeFormatter.format(seekPosition));
        }

        return;
      }

      // An empty text shows no_track. With the service stopped and a title other than no_track on
      // screen, the new text is blanked instead.
      if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");

        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          title = "";
        }

        setTrackTitle(title);
        return;
      }

      if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
        return;
      }

      if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");

        if (errorMessage != null) setTrackTitle(errorMessage);

        return;
      }
    }
  }

  /**
   * Adopts playlists delivered by the manager, falls back to expanding when a load fails, and
   * hides the spinner when an expansion finishes or fails.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        boolean handToService = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        // Decided before the playlist field changes: the new playlist goes to the service only
        // when a service is bound and holds either no playlist or one that isSameAs the old local
        // one.
        if (audioService == null
            || (audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSameAs(playlist))) {
          handToService = false;
        }

        // The repeat mode comes from its preference, OFF by default, and the shuffle mode from
        // getPlaylistMode.
        repeatMode =
            Playlist.RepeatMode.valueOf(
                Radio99429.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        shuffleMode = Radio99429.this.getPlaylistMode();

        Playlist loadedPlaylist = Radio99429_PlaylistManager.getLoadedPlaylist();

        if (loadedPlaylist != null) {
          // A freshly loaded playlist gets the current shuffle mode and the saved repeat mode, and
          // is saved again.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();
          savePlaylist();

          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlayerUi();

          if (audioService != null
              && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }

        return;
      }

      // A failed load falls back to a full expansion.
      if ("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {

        expandPlaylist();
        return;
      }

      // Same hand-over as a load, but without a save, since EXPAND was sent with
      // SAVE_AFTER_EXPANDING. The spinner is hidden even when no playlist arrived.
      if ("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        boolean handToService = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        if (audioService == null
            || (audioService.getPlaylist() != null
                && !audioService.getPlaylist().isSameAs(playlist))) {
          handToService = false;
        }

        repeatMode =
            Playlist.RepeatMode.valueOf(
                Radio99429.this.getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        shuffleMode = Radio99429.this.getPlaylistMode();

        Playlist newPlaylist = Radio99429_PlaylistManager.getLoadedPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshPlaylistView();

          if (handToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        hideRefreshProgress();
        return;
      }

      if ("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        return;
      }

      // Only ERROR_EXPANDING is acted on, by hiding the spinner; valueOf throws if the status name
      // is not a PlaylistStatus constant.
      if ("com.ixlevan.usaclassicrock.Radio99429.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName =
            intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");

        if (statusName != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
        return;
      }

      if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
}
