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
 * Acts as the click listener for the control bar buttons and as the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this activity to the adapter in those roles.
 */
public class Radio99439 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener {
  /**
   * Set from the binder in onServiceConnected. Unbinding in onStop does not clear it; only
   * onDestroy does, so a non-null value does not by itself mean the connection is live.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  /**
   * -1 means not chosen yet; onCreate replaces it with the default accent. It is used only to get
   * the label for the fallback share text.
   */
  int themeColor = -1;
  private int toolbarColor;
  /**
   * Item whose details are being fetched behind DIALOG_GETTING_TRACK_INFO. It is saved as a
   * parcelable, so a recreated activity runs the lookup again when the managed progress dialog is
   * prepared again.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * Lookup in progress, kept so that the progress dialog's cancel and onDestroy can cancel it;
   * each result path clears it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Stream url whose last metadata lookup failed. isNewUrl rejects it, so asking again for the
   * same station shows the item's own details without a new query. It is written inside a lookup
   * callback and read on the main thread.
   */
  volatile String lastFailedUrl;
  /**
   * True while the details dialog is up. Its OK and cancel clear it, it is saved across
   * recreation, and onCreate uses it to pick the playlist load age.
   */
  boolean showingTrackInfo;
  /**
   * Sections of the details dialog, filled by setTrackInfo or showTrackTags and read by
   * onPrepareDialog; a null or empty value hides that whole section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * Scroll offset of the details dialog. onSaveInstanceState captures it, onPrepareDialog
   * reapplies it after layout, and it is reset to 0 for each new lookup.
   */
  int trackInfoScrollY;
  private CacheSyncTask cacheSyncTask;
  private boolean configRetained;
  private MenuItem refreshMenuItem;
  /**
   * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
   * then expands the item once it has found it.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; it is set only for an expandable playlist.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private Playlist playlist;
  private AudioCacheBinding cacheBinding;
  /**
   * True on a fresh launch that did not come from a notification. The first of onServiceConnected
   * or refreshPlaylistView to run with both a playlist and a service plays track 0 and clears it.
   */
  private boolean autoPlayPending;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * These flags decide which entries onCreateItemContextMenu adds and which ones
   * onContextItemSelected acts on.
   */
  private boolean notificationAllowed = false;
  private boolean ringtoneAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  private boolean shareMenuVisible = true;
  /**
   * Last text placed in the title view. It is kept so it can be saved and restored and compared
   * with the no_track string.
   */
  private String statusText;
  /**
   * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track position, carried across
   * the permission and write-settings round trips. -1 means nothing is pending, and the two are
   * always reset together.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionTrack = -1;

  /**
   * Sets the track at position as the sound named by requestCode once write access to external
   * storage is held. Without it, the code either explains first in a dialog whose OK asks the
   * system, or asks directly. The answer comes to onRequestPermissionsResult with the same code,
   * which is why the pending pair is stored before anything else.
   */
  private void requestSetRingtone(int requestCode, int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = position;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The listener runs later, so it reads the stored field; at that point the
                    // field holds the same code that was passed in.
                    ActivityCompat.requestPermissions(Radio99439.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
                    break;

                  default:
                    // The negative button shares this listener, so any button other than OK drops
                    // the pending request.
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(final DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
              }
            });
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    }
    else {
      // Permission is already held, so the code maps straight to its RingtoneManager type; for
      // example 2 gives TYPE_NOTIFICATION. Other codes do nothing.
      switch (requestCode) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * On the user's OK this opens the system page that grants this package write-settings access.
   * The result comes back to onActivityResult with code 50, which continues with the pending pair.
   */
  private void requestWriteSettings(int requestCode, int position) {
    pendingPermissionRequest = requestCode;
    pendingPermissionTrack = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialogInterface, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                // The package uri names this app, so the settings page opens on this app's entry.
                intent.setData(Uri.parse("package:com.ixlevan.usaclassicrock"));

                startActivityForResult(intent, 50);
                break;

              default:
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialogInterface) {
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }
        });
  }

  /**
   * Before Android 6 (M) this permission is granted at install, so true is assumed; from M onward
   * Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean result = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  /**
   * OK and Cancel both go to the one click listener, which tells them apart by its which argument.
   * Dismissing with back or an outside touch goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener);

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Codes 1 to 3 set the pending track as ringtone, notification or alarm, but only if the first
   * grant result is GRANTED. An empty result array, as from an interrupted request, does nothing.
   * Other codes go to the base class, and the pending pair is cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionRequest = -1;
    pendingPermissionTrack = -1;
  }

  /**
   * Code 50 is the return from the write-settings page. If access is now granted and both pending
   * values are set, the flow goes on to the storage permission step; otherwise the pending request
   * is dropped. The base class still receives every result.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
            requestSetRingtone(pendingPermissionRequest, pendingPermissionTrack);
          }
        }
        else {
          pendingPermissionRequest = -1;
          pendingPermissionTrack = -1;
        }
        break;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Lower-cases the literal, giving radio_event.
   */
  private static String buildEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Example: title "Song", album "A", no artist, year "1970" gives "Song (A, 1970)". A shareable
   * item then has a space and its uri appended. With no title the uri alone is used. The result
   * goes through the listening_to format, and is empty when the text is empty.
   */
  private String buildListeningText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // With no album, artist or year the bare title is used, without brackets.
        if (hasAlbum || hasArtist || hasYear) {
          StringBuilder sb;

          sb = new StringBuilder();
          sb.append(title);
          sb.append(" (");

          // The fields present appear in the order album, artist, year, separated by ", ". Artist
          // "B" and year "1970" alone give "Song (B, 1970)".
          if (hasAlbum) {
            sb.append(album);
            if (hasArtist) {
              sb.append(", ");
              sb.append(artist);
            }
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          }
          else if (hasArtist) {
            sb.append(artist);
            if (hasYear) {
              sb.append(", ");
              sb.append(year);
            }
          }
          else if (hasYear) {
            sb.append(year);
          }

          sb.append(")");

          title = sb.toString();
        }

        if (item.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }

        text = title;
      }
      else {
        String link = item.uri;
        if (link != null && link.length() > 0) {
          text = item.uri;
        }
      }
    }

    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Reuses one Toast so that a new message replaces the one on screen instead of queueing behind
   * it. Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Applies the mode to this activity's playlist and to the service's playlist, which may be a
   * separate object. It then stores the mode name under PLAYLIST_MODE, where getPlayMode and the
   * playlist receivers read it back. commit writes synchronously on the calling thread.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }

    Playlist ps = null;
    if (audioService != null) {
      ps = audioService.getPlaylist();
    }
    if (ps != null) {
      ps.shuffleMode = shuffleMode;
    }

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern for repeat, except the service is told through setRepeatMode rather than by
   * setting a field. The value goes to REPEAT_MODE, which PlaylistManagerReceiver reads again on
   * every load.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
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
   * Ids of the managed dialogs built in onCreateDialog. Dialog 4, the failure message that
   * showTrackInfoError shows, falls through to the base class's onCreateDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

  /**
   * False for null or for the url that last failed, so a live stream lookup is retried only for a
   * different url.
   */
  private boolean isNewUrl(String url) {
    return (url != null && !url.equals(lastFailedUrl));
  }

  private static boolean enabled = true;
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack launch extra, or -1 for none. It takes priority over
   * autoPlayPending and is used at most once.
   */
  private int autoPlayTrack = -1;
  /**
   * ARGB ints; an alpha of 0xdf is 223/255, about 87% opaque white, until applyToolbarTheme
   * replaces them.
   */
  private int textColor = 0xdfffffff;
  private int toolbarTextColor = 0xdfffffff;
  /**
   * serviceBinding is set when bindService is called and serviceBound when the connection arrives.
   * onStart binds only if neither is set; onStop unbinds if either is set and then clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Holds the return value of bindService, so it is true from the call onward, before the
   * connection arrives.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  private TextView trackTitleView;

  /**
   * On connect, if the service already holds a non-empty list that is the same as this activity's,
   * that list is adopted, with its current index and state; otherwise the service is given this
   * activity's list. Any pending auto play runs after that.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binding = (ServiceBinder) service;
      audioService = (AudioService) binding.serviceRef.get();
      serviceBound = true;

      isTimeDisplayEnabled();
      syncPlayerUi();

      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist ps = audioService.getPlaylist();
        if (ps != null && ps.size() != 0) {
          // The service's copy wins so the rows show its current track and state, and the adapter
          // is switched to it.
          if (playlist.isSameAs(ps)) {
            playlist = ps;
            audioService.playerType = 3;
            audioService.setAutoStart(isCachingEnabled());
            isCachingEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(ps);
            }
          }
        }
        else {
          // The service has no playlist or an empty one, so this activity's list becomes the
          // service's.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(isCachingEnabled());
        }
        isCachingEnabled();

        // Auto play starts only when the service is stopped, or paused on a different list. For
        // example, a service paused on this same playlist gives false, so reopening the screen
        // leaves that paused session alone.
        boolean canAutoPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (canAutoPlay) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binding = (ServiceBinder) service;
      audioCacheService = (AudioCacheService) binding.serviceRef.get();
      cacheBound = true;

      // Points the cache service at the shared audio_cache.dat store and merges this screen's
      // Radio99439_cache.dat entries into it. It then starts a sync so the cache states match
      // playback.
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio99439_cache.dat");
      startCacheSync();
      isCachingEnabled();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheBinding = null;
      isCachingEnabled();
    }
  };

  /**
   * Handles the audio service's local broadcasts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // A broadcast is dropped unless the service holds this activity's playlist, so playback
      // started from another screen leaves this control bar alone.
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.STATE");
        intent.getIntExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // On stop the progress and buttons reset, and the title is blanked unless it already
          // shows the no_track text.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setCurrentTime("0:00");
            break;

          case Playing:
            isSeekBarEnabled();
            isTimeDisplayEnabled();
            syncPlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // While paused, blinkTask makes the time text blink until playback resumes or stops.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }

        // Rows show playback state, so every state change redraws the whole list and starts a new
        // cache sync.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        // The cache states follow the new playback state.
        startCacheSync();
      }
      else if ("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED".equals(action)) {
        // The same position value drives both the seek bar and the time text. The seek bar branch
        // runs only after resetProgress has looked the bar up.
        if (seekBar != null) {
          int position =
              intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          isTimeDisplayEnabled();
          int position =
              intent.getIntExtra("com.ixlevan.usaclassicrock.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // A null or empty text is shown as the no_track string.
        isNowPlayingTextEnabled();
        String nowPlayingText = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.NOW_PLAYING_TEXT");
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else {
          // While the service is stopped, a new text is replaced by a blank title unless the title
          // currently shows no_track.
          AudioService s = audioService;
          if (s != null && s.getState() == AudioService.PlaybackState.Stopped) {
            // Keep the title blank while playback is stopped
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      }
      else if ("com.ixlevan.usaclassicrock.broadcast.ERROR".equals(action)) {
        // Show errors
        String text = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  /**
   * statusText is recorded even when the view is not found, so the text is still saved and
   * restored.
   */
  private void setTrackTitle(String status) {
    statusText = status;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * The only place the seek bar is looked up by id; onStop drops the reference again.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Also forces the time visible, since the blink may have stopped in its invisible phase. Nothing
   * happens until currentTimeView has been looked up.
   */
  private void stopBlinking() {
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  private static boolean isSeekBarEnabled() {
    return false;
  }

  private static boolean isTimeDisplayEnabled() {
    return true;
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  // A new sync replaces one still running, which is cancelled between items.
  private void startCacheSync() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // owner must be set before execute, because doInBackground reads every field through it.
    cacheSyncTask.owner = this;
    cacheSyncTask.execute();
  }

  private static boolean isCachingEnabled() {
    return false;
  }

  /**
   * True only when the cache service is bound and the file it maps the name to exists on disk. A
   * null or empty name gives false without touching the disk.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Exactly one of play and pause is visible: pause while this playlist is playing, play
   * otherwise. Playback on another playlist therefore still shows play here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = (playing && isPlayingThisPlaylist());

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, item found, not a live
   * stream, and for TYPE_RINGTONE a phone radio. The first check that fails shows its toast and
   * stops. When all pass, the item, its playlist folder and the type are sent to
   * SetRingtoneService.
   */
  private void setRingtone(int position, int type) {
    if (isExternalStorageMounted()) {
      AudioItem item = null;
      Playlist p = playlist;
      if (p != null) {
        if (p.isValidIndex(position)) {
          item = p.getItem(position);
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }

      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
          return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent;
        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as no
   * phone.
   */
  private boolean hasTelephony() {
    boolean hasTelephony;
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony == null) {
      hasTelephony = true;
    } else {
      int phoneType = telephony.getPhoneType();
      switch (phoneType) {
        case TelephonyManager.PHONE_TYPE_NONE:
          hasTelephony = false;
          break;
        default:
          hasTelephony = true;
          break;
      }
    }
    return hasTelephony;
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    return Environment.MEDIA_MOUNTED.equals(state);
  }

  /**
   * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
   * other.
   */
  private String ringtoneTypeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      isCachingEnabled();
    }
  }

  /**
   * -1 for either color means none was found. The control bar then keeps its background and the
   * text color comes from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int bgcolor, int textcolor) {
    if (bgcolor != -1) {
      toolbarColor = bgcolor;
      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(textcolor);
  }

  /**
   * With -1, the primary text color is read from the toolbar theme attribute; if that attribute is
   * absent, textColor keeps its previous value. The chosen color tints the play, pause and stop
   * icons and both text views, and toolbarTextColor is derived as its secondary shade.
   */
  private void applyToolbarTheme(int textcolor) {
    if (textcolor == -1) {
      // Get the primary text color from the theme being used
      int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        textcolor = ThemeUtils.getTextColor(
            ThemeUtils.getThemedContext(this, toolbarThemeResId));
        textColor = textcolor;
      }
    }
    else {
      textColor = textcolor;
    }

    // Get the secondary text color from the theme being used
    toolbarTextColor = textColor;
    int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      toolbarTextColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.getThemedContext(this, toolbarThemeResId), textColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tt = (TextView) findViewById(R.id.track_title);
    if (tt != null) {
      tt.setTextColor(textColor);
    }
    TextView ct = (TextView) findViewById(R.id.time_current);
    if (ct != null) {
      ct.setTextColor(textColor);
    }
    ImageView stop = (ImageView) findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * LOADED and EXPANDED both take the shared static playlist, apply repeat and shuffle from
   * preferences, merge in the service's current track through updateFromService and redraw; only
   * LOADED also saves the list back. NOT_LOADED starts an expansion, and EXPANDED or
   * ERROR_EXPANDING ends the refresh spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced, so it compares the service with the old list.
        // A service with no playlist counts too, so it takes the new one.
        boolean isPlayingThisPlaylist = (audioService != null)
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        // Every load takes repeat from the saved REPEAT_MODE setting and shuffle from getPlayMode,
        // whatever the saved file held.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getPlayMode();
        Playlist p = Radio99439_PlaylistManager.getSharedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateFromService(playlist);
          refreshPlaylistView();
          savePlaylist();
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isSeekBarEnabled();
          isTimeDisplayEnabled();
          syncPlayerUi();
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
          isCachingEnabled();
        }
      }
      else if ("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expansion reports back through PLAYLIST_EXPANDED or ERROR.
        expandPlaylist();
      }
      else if ("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlayingThisPlaylist = (audioService != null)
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSameAs(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
            getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        Playlist.ShuffleMode shuffleMode = getPlayMode();

        Playlist p = Radio99439_PlaylistManager.getSharedPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          updateFromService(playlist);
          refreshPlaylistView();
          if (isPlayingThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCachingEnabled();
        }

        hideRefreshAction();
      }
      else if ("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      }
      else if ("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws for a status name that PlaylistStatus does not define.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Brings the service's position into a freshly loaded list. If the service's list matches this
   * one, only the playback state is copied. If it is the same list but does not match, the current
   * index is carried over first. A service on an unrelated playlist makes the method return early
   * and keep that playlist; in the other cases the service is given the new list.
   */
  private void updateFromService(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist ps = audioService.getPlaylist();
      if (ps != null) {
        Playlist.isDebugEnabled();
        if (!ps.matches(this.playlist)) {
          if (!ps.isSameAs(playlist)) {
            return;
          }

          // Carry over the track the service is currently on
          int index = ps.getCurrentIndex();
          // The service's index is trusted only when it points at its current item. Otherwise the
          // item is searched for in the new list, first as an item and then by uri. For example,
          // if it is found at 5, the new list's index becomes 5; if it is not found, the index
          // stays unchanged.
          if (index == -1 || !AudioItem.areSame(ps.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = playlist.indexOf(current);
              if (index == -1) {
                index = playlist.indexOf(current.uri);
              }
            }
            else {
              index = -1;
            }
          }

          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  /**
   * Walks the playlist off the main thread and returns Boolean true when any cache entry changed,
   * which makes onPostExecute redraw the list. With a player present it also marks the current
   * item PLAYING, STREAMING or PAUSED; without one it only fixes persistence.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio99439 owner;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean result = false;
      // Read once, so a list replaced or a service cleared on the main thread does not change
      // this pass.
      Playlist list = owner.playlist;
      AudioService player = owner.audioService;

      if (list != null && owner.audioCacheService != null) {
        // networkAvailable holds the auto download setting; only when it is true are QUEUED items
        // handed to download.
        boolean keepCached = PlaybackCacheHelper.isKeepCachedEnabled();
        boolean networkAvailable = PlaybackCacheHelper.isAutoDownloadEnabled();

        if (player != null) {
          // A player on another list gets the empty item as currentItem, so no row is treated as
          // current.
          boolean thisPlaylist = list.isSameAs(player.getPlaylist());

          AudioItem currentItem = thisPlaylist ? player.getCurrentItem() : AudioItem.empty();

          int playlistCount = list.size();
          // isCancelled is checked before each item, so a sync that has been replaced stops within
          // one item.
          for (int i = 0; i < playlistCount && !isCancelled(); i++) {
            AudioItem item = list.getItem(i);
            if (item != null) {
              String key = item.uri;

              boolean currentItemFile = item.isSameAs(currentItem);

              // Check existing item
              if (owner.audioCacheService.hasItem(key)) {
                CacheItem itemData = owner.audioCacheService.getCacheItem(key);
                // A persistent entry stays persistent only while files are kept and its file is
                // present. A downloaded, non-persistent entry is made persistent under those
                // conditions and is otherwise reset to NONE.
                if (itemData.persistent) {
                  if (!(keepCached && owner.cachedFileExists(itemData.fileName))) {
                    owner.audioCacheService.setItemPersistent(key, false);
                    result = true;
                  }
                }
                else if (itemData.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCached && owner.cachedFileExists(itemData.fileName)) {
                    owner.audioCacheService.setItemPersistent(key, true);
                  }
                  else {
                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }

                  result = true;
                }

                CacheItem.CacheState state = itemData.state;

                // Only downloadable, non-live items are started, and only from the QUEUED state as
                // read from itemData.
                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.download(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  // An entry left PLAYING or STREAMING after playback moved to another item or
                  // list becomes STOPPED.
                  if (!thisPlaylist || !currentItemFile) {
                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                    result = true;
                  }
                }
              }

              // Check playback state for current item of current playlist
              if (thisPlaylist && currentItemFile) {
                // This runs after the checks above, so the current item's status ends up matching
                // playback even if it was just reset to NONE. A stopped player leaves the status
                // as it is.
                if (player.isPlaying()) {
                  if (player.isStreaming()) {
                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                  }
                  result = true;
                }
                else if (player.isPaused()) {
                  owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        }
        else {
          // With no player, only persistence is reconciled: a persistent entry keeps it while
          // files are kept and its file exists, and a non-persistent entry is touched only when
          // DOWNLOADED.
          int playlistCount = list.size();
          for (int i = 0; i < playlistCount && !isCancelled(); i++) {
            AudioItem item = list.getItem(i);
            if (item != null) {
              String key = item.uri;

              // Check existing item
              if (owner.audioCacheService.hasItem(key)) {
                CacheItem itemData = owner.audioCacheService.getCacheItem(key);
                if (itemData.persistent) {
                  if (keepCached && owner.cachedFileExists(itemData.fileName)) {
                    continue;
                  }
                  owner.audioCacheService.setItemPersistent(key, false);
                }
                else {
                  if (itemData.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCached && owner.cachedFileExists(itemData.fileName)) {
                    owner.audioCacheService.setItemPersistent(key, true);
                  }
                  else {
                    owner.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                  }
                }

                result = true;
              }
            }
          }
        }
      }
      else if (owner.playlist != null) {
        AudioCacheService service = owner.audioCacheService;
      }

      return result;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object data) {
      Boolean result = (Boolean) data;

      // Runs on the main thread. A cancelled task skips the redraw, and result is unboxed from the
      // Boolean that doInBackground returned.
      if (!isCancelled() && result && owner.playlistView != null) {
        RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio99439_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Boolean indicating if this activity is a detail activity.
   *
   * @return {@code true} if this activity is a detail activity;
   * {@code false} otherwise.
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * This activity's array of parent class names.
   *
   * @return The array of parent activity classes.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected void onUserLeaveHint() {
    // Intentionally empty
  }

  /**
   * Builds the control bar from a ViewStub, wires the buttons, restores track-info and menu state,
   * decides on auto play, and then gets the playlist. If the manager is already loading or
   * expanding, this instance only waits for its broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio99439_activity_title);

    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
      viewStub.setInflatedId(View.NO_ID);
      View controls = viewStub.inflate();
      if (controls == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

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

    // Used without a null check, so the audio_main layout must contain R.id.recycler.
    playlistView = (RecyclerView) findViewById(R.id.recycler);
    playlistView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AccentColors.getDefault(this);
    }

    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // These keys match those written in onSaveInstanceState; lastFailedUrl is stored under
      // LastBad7Html.
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");

      pendingTrackInfoItem =
          (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A lookup that was running when state was saved is done again when the restored progress
      // dialog is prepared.
      if (pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    // Only a fresh launch that did not come from a notification auto plays; a rotation or a
    // notification tap leaves playback as it is.
    if (savedInstanceState == null && !fromNotification) {
      autoPlayPending = true;
    } else {
      autoPlayPending = false;
    }

    if (!Radio99439_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio99439_track_types,
          R.array.Radio99439_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // Sent as MAX_AGE_MILLISECS: 86400000 ms is 24 hours. While a details dialog is showing or
        // being fetched, 0 is passed instead.
        loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
      } else {
        // Fixed playlist: built synchronously from the files, titles, descriptions and types
        // arrays, with repeat off and the saved shuffle mode.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Radio99439/radio_playlist_21";
        pe = pe.fromResources(this, R.array.Radio99439_track_files,
            R.array.Radio99439_track_titles,
            R.array.Radio99439_track_descriptions,
            R.array.Radio99439_track_types);
        pe.source = Playlist.PlaylistSource.AUTOMATIC;
        pe.shuffleMode = getPlayMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.id = getClass().getName();
        playlist = pe.build();

        refreshPlaylistView();
      }
    } else {
      // A recreated activity keeps the flags it restored; only a fresh one recomputes them.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio99439_track_types,
            R.array.Radio99439_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio99439_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // Volume keys will adjust correct volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    applyToolbarTheme(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Saves scroll position and player state at every pause, so restoreScrollPosition has a value
   * after any restart.
   */
  @Override
  public void onPause() {
    super.onPause();

    savePlayerState();

    configRetained = false;
  }

  private void savePlayerState() {
    if (layoutManager != null) {
      // Stores the first fully visible row, or 0 when no row is fully visible. This file is the
      // per-activity getPreferences store, not getPrefs.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }

      SharedPreferences pref = getPreferences(MODE_PRIVATE);
      if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Registration below is skipped when a receiver is already set, and onStop clears each one, so
    // repeated starts do not register twice.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to AudioService
    if (!(serviceBound || serviceBinding)) {
      serviceBinding = true;

      Intent bindIntent = new Intent("com.ixlevan.usaclassicrock.audio.action.START",
          null, this, AudioService.class);
      bindIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
      bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // The bind intent carries the START action and player type 3, the same type every later call
      // sets on the service.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.broadcast.STATE_CHANGED");
      filter.addAction("com.ixlevan.usaclassicrock.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.ixlevan.usaclassicrock.broadcast.POSITION_CHANGED");
      filter.addAction("com.ixlevan.usaclassicrock.broadcast.TRACK_CHANGED");
      filter.addAction("com.ixlevan.usaclassicrock.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.ixlevan.usaclassicrock.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    syncPlayerUi();
  }

  /**
   * Pulls the current state from the service instead of waiting for a broadcast: time from
   * getPosition, with -1 shown as 0:00, the title only when the view has not been looked up yet,
   * and a progress tick one second later while playing. Does nothing unless the service holds this
   * playlist.
   */
  private void syncPlayerUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.isActive()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
      else {
        setCurrentTime("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Posts itself again after 1000 ms while the service is playing, so the chain ends on its own at
   * pause or stop. It posts through the seek bar when that exists, otherwise through
   * currentTimeView.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          isTimeDisplayEnabled();
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * True whenever the service holds this playlist, whether it is playing, paused or stopped.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null
        && playlist != null
        && playlist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * The details view is inflated each time the dialog is created and kept in trackInfoView for
   * onPrepareDialog and onSaveInstanceState. Cancelling the progress dialog stops the lookup and
   * removes the dialog, so it is built fresh next time.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialogInterface, int button) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            });

        dialog = builder.create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        dialog = progress;
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Called before each showing. For the details dialog it fills every section from the trackInfo
   * fields, hiding heading, line and text together when a field is empty. For the progress dialog,
   * preparing it is what starts the lookup: stream metadata for live streams, the file's tags for
   * assets and remote files.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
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

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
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

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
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

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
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

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the new description has been laid out;
                // scrolling earlier would find nothing to scroll.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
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
        break;

      case DIALOG_GETTING_TRACK_INFO:
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A url that failed before skips the query and shows the item's own details straight
            // away.
            if (isNewUrl(item.uri)) {
              pendingTrackInfoItem = item;
              TrackInfoTaskCallback infoListener =
                  new TrackInfoTaskCallback() {
                    @Override
                    public void onComplete(String artist, String album, String year, String html) {
                      showTrackInfo(item, TrackInfo2.parse(html));
                    }

                    @Override
                    public void onError(String html) {
                      // No answer (the task gives the url back) shows the item alone. Anything
                      // else marks the url as failed and shows the failure message.
                      if (html != null && html.equals(item.uri)) {
                        showTrackInfo(item, TrackInfo2.empty());
                      } else {
                        lastFailedUrl = item.uri;
                        showTrackInfoError();
                      }
                    }
                  };
              StreamMetadataTask task = new StreamMetadataTask(infoListener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
            else {
              showTrackInfo(item, TrackInfo2.empty());
            }
          }
          else {
            pendingTrackInfoItem = item;
            TrackInfoTaskCallback infoListener =
                new TrackInfoTaskCallback() {
                  @Override
                  public void onComplete(String artist, String album, String year, String html) {
                    showTrackTags(item, artist, album, year);
                  }

                  @Override
                  public void onError(String html) {
                    showTrackInfoError();
                  }
                };
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(infoListener);
              trackInfoTask = task;
              try {
                String path = item.uri;
                String dir = playlist != null ? playlist.folder : null;
                if (dir != null && !"".equals(dir)) {
                  // Folder "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder
                  // opens the uri as it is.
                  path = dir + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(afd);
              }
              catch (IOException ex) {
                ex.printStackTrace();
                // When openFd throws, the lookup ends. The dialog's removal is posted so it
                // happens after the dialog that is being prepared has been shown.
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  });
                }
              }
            }
            else {
              RemoteInfoTask task = new RemoteInfoTask(infoListener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        }
        else {
          // With no item to look up, the progress dialog is removed again through the handler.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;

      default:
        break;
    }
  }

  /**
   * Sets the manager's shared playlist to one that carries only key, source, modes and id. It then
   * asks the manager service to expand it from the resource arrays and save it to
   * Radio99439_playlist.json. The spinner shows until EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio99439_PlaylistManager.class);

    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.key = "Radio99439/radio_playlist_21";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlayMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();

    Radio99439_PlaylistManager.setSharedPlaylist(builder.build());
    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio99439_track_files);
    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio99439_track_titles);
    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio99439_track_descriptions);
    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio99439_track_types);
    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME",
        "Radio99439_playlist.json");
    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

    startService(intent);

    showRefreshAction();
  }

  /**
   * Order of precedence: the saved PLAYLIST_MODE, then the current playlist's mode, then the
   * service's, then SEQUENTIAL. An unknown saved name is caught and skipped.
   */
  private Playlist.ShuffleMode getPlayMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences settings = getPrefs();
    String savedMode = (settings != null ? settings.getString("PLAYLIST_MODE", null) : null);
    if (savedMode != null) {
      try {
        shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
      }
      catch (IllegalArgumentException ex) {
        shuffleMode = null;
      }
    }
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
   * Before the menu exists this only sets startProgressWhenReady, so onCreateOptionsMenu expands
   * the item later.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Clears the task fields at once but posts the dialog switch to the handler instead of doing it
   * inside the callback.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, info);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewUrl(item.uri);
        }
      });
    }
  }

  // A file's tags: the item's title and description with the file's artist, album and year.
  private void showTrackTags(final AudioItem item, final String artist, final String album,
      final String year) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        trackInfoTitle = item.title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
      }
    });
  }

  // The lookup failed: the progress dialog gives way to the failure message, dialog 4.
  private void showTrackInfoError() {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        showDialog(4);
      }
    });
  }

  private void setTrackInfo(AudioItem item, TrackInfo2 info) {
    String shoutcast;
    // TrackInfo2.empty() is compared by identity: that exact value, or null, counts as having no
    // metadata.
    if (info != null && info != TrackInfo2.empty()) {
      String nl = System.getProperty("line.separator");
      if (info.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + nl + nl + info.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      // For example, item title "KXYZ" and song "Hello" give the title "KXYZ", a blank line, then
      // "Hello". The section below lists status (online when status is non-zero), listeners, peak,
      // maximum and bitrate, one per line.
      shoutcast =
          getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
              nl +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
              nl +
              getString(R.string.metadata_peak_listeners, info.peakListeners) +
              nl +
              getString(R.string.metadata_max_listeners, info.maxListeners) +
              nl +
              getString(R.string.metadata_bitrate, info.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is forced onto the toolbar with its icon when shown; otherwise it is removed
    // from the menu.
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is applied now that refreshMenuItem is known.
      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.share:
        String message = "";
        // Share text order: the service's now-playing text plus a shareable item's uri, then the
        // playlist's current item, then a listening_to line with the label for themeColor.
        if (audioService != null &&
            audioService.isActive()) {
          String text = audioService.getNowPlayingText();
          if (text != null && text.length() > 0 &&
              !text.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, text);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isShareable()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        } else if (playlist != null) {
          // Without an active service, the share uses the playlist's current item, if one is set.
          if (playlist.getCurrentIndex() != -1) {
            message = buildListeningText(playlist.getCurrentItem());
          }
        }
        // An empty message falls back to the label AccentColors gives for themeColor.
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AccentColors.getLabel(this, themeColor));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(intent);

        handled = true;
        break;

      case R.id.refresh:
        // Saves the scroll position before the list is rebuilt.
        savePlayerState();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent actionIntent = null;
          actionIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(actionIntent);
        }
        handled = true;
        break;

      // handled stays false for the shuffle items, so the base class also receives them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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

      default:
        break;
    }

    return (handled ? handled : super.onOptionsItemSelected(item));
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is saved only while a lookup is pending; onCreate treats its presence as a lookup
    // to resume.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the details dialog is showing. Otherwise no value
    // is written, and onCreate then reads 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null) {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);

    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved at each stop, except while the manager is already saving or
    // expanding.
    if (playlistExpandable && !Radio99439_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // A running sync is cancelled so it does not touch the cache service after the unbind below.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // The blink restarts from onServiceConnected after the next bind if still paused.
    if (blinkTask != null) {
      blinkTask.stop();
    }
    if (currentTimeView != null) {
      currentTimeView.setVisibility(View.VISIBLE);
    }

    // Either flag triggers the unbind, which also covers a bind still waiting for its connection.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropped view references are looked up again by id on next use.
    trackTitleView = null;
    seekBar = null;

    hideRefreshAction();
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.action.SAVE", null,
        this, Radio99439_PlaylistManager.class);

    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99439_playlist.json");

    // The manager reads the playlist from its shared static slot, not from the intent, so the slot
    // is set just before the SAVE request.
    Radio99439_PlaylistManager.setSharedPlaylist(playlist);

    startService(intent);
  }

  /**
   * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAgeMillis is
   * passed through to the manager.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99439.PlaylistManager.action.LOAD", null,
        this, Radio99439_PlaylistManager.class);

    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", "Radio99439_playlist.json");
    intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Shared file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the per-activity
   * preferences used by savePlayerState.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.ixlevan.usaclassicrock.AudioActivity", MODE_PRIVATE);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * For an expandable playlist, the manager's last status decides: EXPANDED runs expansion again,
   * SAVED reloads with the 24 hour limit, and any other status leaves the list as it is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Radio99439_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Creates the adapter on first use, otherwise points it at the current playlist. Then it
   * restores the scroll position and runs pending auto play under the same rule as the service
   * connection.
   */
  private void refreshPlaylistView() {
    if (playlistView == null) {
      return;
    }

    // The adapter gets this activity as its context, click listener and context-menu listener.
    if (playlistView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this,
          this, this,
          playlist, R.layout.audio_list_row_radio99439);
      playlistView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Go to last known position, if available
    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      // Auto play is consumed here only when the service is already bound; otherwise
      // onServiceConnected does it.
      if (autoPlayTrack >= 0) {
        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }

  }

  private void restoreScrollPosition() {
    SharedPreferences pref = getPreferences(MODE_PRIVATE);
    if (pref != null) {
      int pos = pref.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }
  }

  /**
   * Sets the index on the playlist, then acts only if the adapter has an item at position and the
   * service is bound. In that case it sends the PLAY action with TRACK_INDEX after turning off
   * auto start, and drops trackTitleView so that syncPlayerUi fetches the title again.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioItem item = null;
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(position);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent actionIntent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      actionIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
      startService(actionIntent);

      trackTitleView = null;

      // If the connection is not up yet, the play intent is also used as the bind intent.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(actionIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        syncPlayerUi();
      }
    }
  }

  /**
   * Flips on every blink tick: the time view is visible on one tick and invisible on the next.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so everything posted to it runs
   * there.
   */
  private final Handler handler = new Handler();

  /**
   * Each run of this Runnable flips the time view between visible and invisible; it does nothing
   * before currentTimeView is looked up.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        // Update blinking state
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * The group id carries the action (6 details, 1 to 3 sounds, 4 share) and the item id carries
   * the row position, which onContextItemSelected reads back.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * A negative position, meaning no row, is ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    // Interpret as switch to position
    playTrack(position);

    buildEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          Intent actionIntent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          // Play resumes from the playlist's current index, or from 0 when there is no playlist.
          int index = (playlist != null ? playlist.getCurrentIndex() : 0);
          actionIntent.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", index);
          actionIntent.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
          startService(actionIntent);

          buildEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent actionIntent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(actionIntent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent actionIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(actionIntent);
        }
      }
      else if (id == R.id.prev) {
        // With the service on this playlist, previous and next go to the service. Otherwise only
        // the local playlist's current index moves and the rows redraw.
        if (isPlayingThisPlaylist()) {
          Intent actionIntent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
          startService(actionIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent actionIntent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(actionIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = playlistView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles from the saved or current mode as getPlayMode reports it, not from the service.
        if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        if (playlist != null && playlist.repeatMode != null) {
          repeatMode = playlist.repeatMode;
        }
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
        // step. A missing playlist counts as OFF.
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;

          default:
            break;
        }
      }
    }
  }

  /**
   * The item id is the row position. -1 marks an item not built by onCreateItemContextMenu, which
   * goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    final int position = item.getItemId();
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    Intent cmdIntent = null;
    Intent actionIntent = null;
    switch (item.getGroupId()) {
      case 1:
        if (ringtoneAllowed) {
          // Write-settings access is checked first; only after it is held does requestSetRingtone
          // ask for storage permission.
          if (canWriteSettings()) {
            requestSetRingtone(1, position);
          }
          else {
            requestWriteSettings(1, position);
          }
        }
        break;

      case 2:
        if (notificationAllowed) {
          if (canWriteSettings()) {
            requestSetRingtone(2, position);
          }
          else {
            requestWriteSettings(2, position);
          }
        }
        break;

      case 3:
        if (alarmAllowed) {
          if (canWriteSettings()) {
            requestSetRingtone(3, position);
          }
          else {
            requestWriteSettings(3, position);
          }
        }
        break;

      case 4:
        if (shareAllowed) {
          if (this.playlist != null) {
            AudioItem selected = playlist.getItem(position);
            if (selected != null) {
              String listening = buildListeningText(selected);
              // An item that gives no text falls back to the listening_to line with the themeColor
              // label.
              if (listening.length() == 0) {
                listening = getString(R.string.listening_to, AccentColors.getLabel(
                    Radio99439.this, themeColor));
              }

              cmdIntent = new Intent(Intent.ACTION_SEND);
              cmdIntent.setType("text/plain");
              cmdIntent.putExtra(Intent.EXTRA_TEXT, listening);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (cmdIntent != null) {
            startActivity(cmdIntent);
          }
        }
        break;

      case 6:
        if (this.playlist != null) {
          AudioItem selected = playlist.getItem(position);
          if (selected != null) {
            pendingTrackInfoItem = selected;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      case 11:
        if (this.playlist != null) {
          AudioItem selected = playlist.getItem(position);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            // Each pending intent gets a fresh IdGenerator id as its request code, so the two do
            // not replace each other or earlier ones with the same intent.
            final int pendingIntentId = IdGenerator.next();
            PendingIntent autoPlayIntent = null;

            Playlist playlist = this.playlist;
            String trackTitle = selected.title;

            // Create autoplay intent
            Intent startPlayer = new Intent("com.ixlevan.usaclassicrock.audio.action.PLAY",
                null, this, AudioService.class);
            startPlayer.putExtra("com.ixlevan.usaclassicrock.extra.TRACK_INDEX", position);
            startPlayer.putExtra("com.ixlevan.usaclassicrock.extra.PLAYER_TYPE", 3);
            if (playlist != null) {
              startPlayer.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_ID", playlist.id);
            }
            startPlayer.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_MANAGER_PREFIX",
                Radio99439_PlaylistManager.getActionPrefix());

            if (trackTitle != null && !trackTitle.isEmpty()) {
              startPlayer.putExtra("com.ixlevan.usaclassicrock.extra.TITLE", trackTitle);
            }

            // Let the player reload the playlist when it starts
            Intent loadPlaylist =
                Radio99439_PlaylistManager.createLoadIntent(this, "Radio99439_playlist.json");
            startPlayer.putExtra("com.ixlevan.usaclassicrock.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

            autoPlayIntent = PendingIntent.getService(this,
                pendingIntentId, startPlayer, 0);

            if (autoPlayIntent != null) {
              // When bound, the cache service is called directly; when not bound, the same request
              // goes out as a DOWNLOAD intent carrying the autoplay pending intent.
              if (audioCacheService != null) {
                audioCacheService.downloadFile(selected.uri, false, true, autoPlayIntent);
              }
              else {
                Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(downloadIntent);
              }
              buildEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this,
                  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12: {
        if (this.playlist != null) {
          AudioItem selected = playlist.getItem(position);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            String uriString = selected.uri;

            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", uriString);
              downloadIntent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);

              startService(downloadIntent);
            }
            else {
              audioCacheService.download(uriString);
            }
          }
        }
      }
        break;

      case 13:
        if (this.playlist != null && audioCacheService != null) {
          AudioItem selected = playlist.getItem(position);
          if (selected != null) {
            String uriString = selected.uri;
            audioCacheService.cancelDownload(uriString);
          }
        }
        break;

      case 14:
      case 15:
        // Play
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause
        if (audioService != null && this.playlist != null) {
          boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // Pause and stop act only on the row that is the current track of this playlist while
          // the service holds it.
          if (thisPlaylist && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            actionIntent = new Intent(audioService.getPauseAction(),
                null, this, audioService.getClass());
            startService(actionIntent);
          }
        }
        break;

      case 17:
        // Stop
        if (audioService != null && this.playlist != null) {
          boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (thisPlaylist && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            actionIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
            startService(actionIntent);
          }
        }
        break;

      case 18:
        // Stop and reset the cached item
        if (audioService != null && this.playlist != null) {
          boolean thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
          boolean needUpdate = false;
          if (thisPlaylist && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Playback stops right away through the service rather than through an intent, before
            // the cached size is reset to 0.
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(position), 0);
            }
            needUpdate = true;
          } else if (audioCacheService != null) {
            // A row that is not current only has its cached size reset to 0.
            audioCacheService.setItemSize(playlist.getUri(position), 0);
            needUpdate = true;
          }

          if (needUpdate) {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        if (this.playlist != null) {
          AudioItem selected = playlist.getItem(position);
          if (selected != null) {
            String uriString = selected.uri;
            // When not bound, deletion is requested through a DELETE intent to the cache service.
            if (audioCacheService == null) {
              Intent deleteIntent = new Intent("com.ixlevan.usaclassicrock.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", uriString);

              startService(deleteIntent);
            } else {
              audioCacheService.deleteFile(uriString);
            }
          }
        }
        break;

      default:
        // Groups not listed above go to the base class.
        handled = super.onContextItemSelected(item);
        break;
    }

    return handled;
  }
}
