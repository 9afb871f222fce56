/*
 * Keeps an in-memory map of cached audio downloads keyed by source URI, tied to a named cache
 * file. Loading, saving, downloading and out-of-file updates run in separate helper services: this
 * service starts each one with an Intent, and each reports back through local broadcasts. Four
 * inner receivers, registered in onCreate and unregistered in onDestroy, handle those reports.
 * They share the current map, its filename, the static map registry, the saving and loading
 * guards, the pending-download set and the foreground counter. A save is due when lastLoadTime is
 * later than lastSaveTime.
 */
package com.ixlevan.usaclassicrock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/* ----------------------------------------------------------------------- */

public class AudioCacheService extends Service implements AudioCacheBinding
{
  /**
   * Registry of maps by cache filename, static so it outlives any one service instance; created on
   * first registration, and null until then, which getCacheMap treats as empty. ConcurrentHashMap
   * rejects null keys and values, which is why registerCacheMap filters both.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Filename whose map is cacheMap; stays empty until switchToFile or setCurrentCache names one,
   * and the DOWNLOADED path compares it with the broadcast's cache filename.
   */
  private String  currentFilename = "";

  /**
   * Attached to each map this service creates or adopts, so deletions reported by a map become
   * DELETED broadcasts or an ERROR broadcast with the formatted message.
   */
  private AudioCacheMap.DeleteListener deleteListener =
      new AudioCacheMap.DeleteListener()
      {
        @Override
        public final void onDeleted(String from, String path, boolean success)
        {
          if (success)
            broadcastDeleted(from, path);
          else
            broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
        }
      };

  /**
   * Field initializers run in textual order, so deleteListener is already set when this default
   * map is built; moving this line above it would hand the map null.
   */
  private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
  /**
   * Set in onCreate; every broadcast helper and receiver registration dereferences it, so none of
   * them may run before onCreate.
   */
  LocalBroadcastManager broadcastManager;
  /**
   * Receives each status change after the STATUS_CHANGE broadcast, when non-null.
   */
  private AudioCacheBinding.StatusListener statusListener;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;


  /**
   * Number of showForegroundNotification calls not yet matched by a finished, cancelled or failed
   * download; the receivers clamp it at zero, and reaching zero triggers a save and
   * stopForeground.
   */
  private int  activeDownloads;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * When non-empty, the saver receiver loads this file once the current save ends, and loadCache
   * clears it when it starts that file.
   */
  private String  pendingFilename = "";
  /**
   * Time of the last confirmed save; with lastLoadTime it decides hasUnsavedChanges.
   */
  private long lastSaveTime;
  /**
   * Stamped on every item status change and after each accepted load, so any change made after the
   * last confirmed save counts as unsaved.
   */
  private long lastLoadTime;
  /**
   * Name of the file whose save is in flight; saveCache refuses a second save of the same name,
   * and the saver receiver ignores reports for any other name.
   */
  private String savingFilename;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the file whose load is in flight; loadCache skips a repeat request for it, and the
   * loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR handling only acts on this name.
   */
  private String loadingFilename;
  private AudioCacheUpdaterReceiver updaterReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * URIs queued or downloading through this service; lazily created and set back to null once
   * emptied, so null means none are pending.
   */
  private Set<String> pendingDownloads;


  /**
   * Every call raises the counter, and all calls reuse one notification id, so one notification is
   * shown however many downloads run; each call needs a matching decrement in a receiver.
   */
  private void showForegroundNotification(Notification notification)
  {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }




  /**
   * Register a cache map given its filename, or unregister it if the map is null.
   */

  public static void registerCacheMap(String filename, AudioCacheMap map)
  {
    // An empty or null name is ignored, because the registry cannot hold a null key.
    if (filename == null || filename.length() == 0)
      return;

    if (cacheMaps == null)
      cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

    if (cacheMaps != null)
    {
      // A null map unregisters the name, since a ConcurrentHashMap cannot hold null values.
      if (map != null)
      {
        cacheMaps.put(filename, map);
      }
      else
      {
        cacheMaps.remove(filename);
      }
    }
  }




  /**
   * Get a cache map given its filename.
   */

  public static AudioCacheMap getCacheMap(String filename)
  {
    AudioCacheMap  map = null;

    // Returns null for an empty name, an unknown name or a registry not yet created; callers such
    // as setCurrentCache treat null as "load it".
    if (filename != null && filename.length() > 0 && cacheMaps != null)
      map = cacheMaps.get(filename);

    return map;
  }




  /**
   * Records in private preferences, under "notfound_" plus the filename (for "old.cache" the key
   * is "notfound_old.cache"), that this file need not be merged again; loadAndMerge reads the same
   * key.
   */
  private static void markNotFound(Context context, String filename)
  {
    if( filename!=null && filename.length() > 0 )
    {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor;

      if (prefs != null && (editor = prefs.edit()) != null)
      {
        editor.putBoolean("notfound_" + filename, true);
        // apply writes the preference asynchronously; the in-memory value is visible to the next
        // read at once.
        editor.apply();
      }
    }
  }




  /**
   * Capacity passed to every AudioCacheMap constructed here.
   */
  static int getDefaultCacheSize()
  {
    return 1024;
  }




  //--------------------------------------------------------------------------------------

  private void saveCache(String filename, AudioCacheMap map)
  {
    // Skips a null or empty name, a null map, or a save already in flight for the same name; a
    // save for a different name replaces savingFilename, so only that later file's saver reports
    // will then match.
    if( filename!=null && filename.length()>0 && map!=null && !filename.equals(savingFilename) )
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);

      // Registered before the saver starts, because the Intent carries only the filename and the
      // map must be reachable by that name through getCacheMap.
      registerCacheMap(filename, map);
      intent.putExtra("com.ixlevan.usaclassicrock.extra.FILENAME", filename);
      savingFilename = filename;
      // On Android O and later this starts the saver as a foreground service, which must then call
      // startForeground promptly itself.
      ContextCompat.startForegroundService(this, intent);
    }
  }




  /**
   * Make the cache map of the given filename the current one.
   * If it is not registered yet, create a default cache map and start
   * loading it from its file.
   */

  private void setCurrentCache(String filename, boolean loadNew)
  {
    // A registered map for the file takes precedence; only when none exists is a map created or
    // reused and the file loaded.
    AudioCacheMap map = getCacheMap(filename);

    if (map == null)
    {
      // With no registered map, the current map (with loadNew) or else an empty default map
      // becomes current at once and its file is loaded in the background. When LOADED arrives for
      // the current file, setCurrentCache runs again with loadNew true.
      if (!loadNew || cacheMap == null)
        cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      // Without this listener, status changes on the map would not stamp lastLoadTime or be
      // broadcast, and edits would never count as unsaved.
      cacheMap.statusListener = statusCallback;
      registerCacheMap(filename, cacheMap);
      loadCache(filename);
    }
    else
    {
      // An adopted map gets this service's listeners, replacing any it carried.
      map.deleteListener = deleteListener;
      map.statusListener = statusCallback;

      // With loadNew, the outgoing map's entries are merged into the registered map through
      // mergeFrom before it becomes current; nothing is merged when both are the same object.
      if( loadNew && cacheMap!=null && map!=cacheMap )
        map.mergeFrom(cacheMap);

      cacheMap = map;
    }

    currentFilename = filename;
  }




  /**
   * Saves the current map under currentFilename only when a status change came after the last
   * confirmed save; the save is asynchronous, so lastSaveTime moves only when the saver reports
   * SAVED.
   */
  private void saveIfChanged()
  {
    if( hasUnsavedChanges() )
    {
      long curTime = System.currentTimeMillis();

      saveCache(currentFilename, cacheMap);
    }
  }




  /**
   * Tells local listeners that a requested URI is already on disk at toPath, so no download was
   * started.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlevan.usaclassicrock.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", fromUri);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }


  //--------------------------------------------------------------------------



  private boolean hasUnsavedChanges()
  {
    // Both times start at zero, so this is false until the first status change. Example: a change
    // at 5000 after a save confirmed at 4000 gives true, and a confirmation at 6000 makes it false
    // again.
    return( lastLoadTime>lastSaveTime );
  }




  /**
   * Built once and reused; content text and progress set by earlier callers stay on the builder
   * until overwritten. The "audio_cache" id matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
    {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(Notification.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }

    return notificationBuilder;
  }




  /**
   * Every map status change marks the cache as changed, announces the change locally and then
   * notifies any bound listener, in that order.
   */
  private AudioCacheBinding.StatusListener statusCallback =
      new AudioCacheBinding.StatusListener()
      {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status)
        {
          lastLoadTime = System.currentTimeMillis();
          broadcastStatusChange(key, status);

          if (statusListener != null)
            statusListener.onStatusChanged(key, status);
        }
      };



  @Override
  public IBinder onBind(Intent intent)
  {
    // Each bind gets a new ServiceBinder around this service instance.
    return new ServiceBinder<>(this);
  }




  @Override
  public void onCreate()
  {
    super.onCreate();


    // Must come before the receiver registrations below, which all go through broadcastManager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from Android O; the channel is low importance, silent,
    // badge-free and hidden on the lock screen, and earlier versions ignore the channel id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel audioCacheChannel =
          new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);

      audioCacheChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      audioCacheChannel.setShowBadge(false);
      audioCacheChannel.enableLights(false);
      audioCacheChannel.enableVibration(false);

      notificationManager.createNotificationChannel(audioCacheChannel);
    }


    // A null map or the shared AudioCacheMap.EMPTY is replaced, because setting the listener next
    // would otherwise change the shared instance.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
    {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }

    cacheMap.statusListener = statusCallback;


    // Each receiver is registered once, and each filter takes only the actions of one helper
    // service.
    if( downloaderReceiver==null )
    {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.FileDownloader.broadcast.DOWNLOADED");

      filter.addAction("com.ixlevan.usaclassicrock.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ixlevan.usaclassicrock.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.ixlevan.usaclassicrock.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ixlevan.usaclassicrock.FileDownloader.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();

      if (downloaderReceiver!=null)
        broadcastManager.registerReceiver(downloaderReceiver, filter);
    }

    if( saverReceiver==null )
    {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.AudioCacheSaver.broadcast.SAVED");

      filter.addAction("com.ixlevan.usaclassicrock.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ixlevan.usaclassicrock.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();

      if( saverReceiver!=null )
      {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Reset so the first saveCache call is not refused by a stale name.
        savingFilename = "";
      }
    }

    if( loaderReceiver==null )
    {
      IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.AudioCacheLoader.broadcast.LOADED");

      filter.addAction("com.ixlevan.usaclassicrock.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.ixlevan.usaclassicrock.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ixlevan.usaclassicrock.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();

      if( loaderReceiver!=null )
      {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        // Reset so the first loadCache call is not refused by a stale name.
        loadingFilename = "";
      }
    }

    if( updaterReceiver==null )
    {
      // Reports from AudioCacheUpdater, which records downloads in cache files other than the
      // current one.
      IntentFilter filter = new IntentFilter("com.ixlevan.usaclassicrock.AudioCacheUpdater.broadcast.SAVED");

    filter.addAction("com.ixlevan.usaclassicrock.AudioCacheUpdater.broadcast.CANCELLED");
    filter.addAction("com.ixlevan.usaclassicrock.AudioCacheUpdater.broadcast.ERROR");
    filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    updaterReceiver = new AudioCacheUpdaterReceiver();

      if( updaterReceiver!=null )
      {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }

  }




  @Override
  public void onDestroy()
  {
    // Receivers go first so no helper report can reach this instance while it is shutting down.
    if( downloaderReceiver!=null )
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }

    if( saverReceiver!=null )
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // Clearing the name here means an earlier save of the same file cannot make saveCache refuse
      // the final save below.
      savingFilename = "";
    }

    if( loaderReceiver!=null )
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }

    if( updaterReceiver!=null )
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // The final save starts the saver through the static registry, which outlives this instance.
    saveIfChanged();

    if (cacheMap != null)
    {
      // The map stays in the registry, so its listeners are cut to stop it calling back into this
      // destroyed service.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }




  @Override
  public void onLowMemory()
  {
    super.onLowMemory();
  }




  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Each action reads its own extras; START and SET_ITEM only ensure that the service is
    // running.
    String action = intent.getAction();

    if( action.equals("com.ixlevan.usaclassicrock.AudioCache.action.START") )
    {
      // nothing to do
    }
    else if (action.equals("com.ixlevan.usaclassicrock.AudioCache.action.SAVE_CACHE"))
    {
      String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FILENAME");

      // With no FILENAME extra, the current file is saved.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;

      // With ONLY_IF_CHANGED set, the save runs only when there are unsaved changes; saveItem
      // saves the current map under whatever name results.
      if (!intent.getBooleanExtra("com.ixlevan.usaclassicrock.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
        saveItem(filename);
    }
    else if (action.equals("com.ixlevan.usaclassicrock.AudioCache.action.LOAD_CACHE"))
    {
      String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FILENAME");

      // With no FILENAME extra, the current file is reloaded; loadCache still refuses a file
      // already being loaded.
      if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
        filename = currentFilename;

      loadCache(filename);
    }
    else if (action.equals("com.ixlevan.usaclassicrock.AudioCache.action.SET_ITEM"))
    {
      // nothing to do
    }
    else if (action.equals("com.ixlevan.usaclassicrock.AudioCache.action.DOWNLOAD"))
    {
      String  from = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.ixlevan.usaclassicrock.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);
      PendingIntent intentX = intent.getParcelableExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT");

      // The OVERWRITE extra becomes the force argument, which skips the already-downloaded check.
      downloadFile(from, overwrite, autoplay, intentX);
    }
    else if (action.equals("com.ixlevan.usaclassicrock.AudioCache.action.DELETE"))
    {
      String  from = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FROM_URI");

      deleteDownloadedFile(from);
    }

    // The system does not recreate this service after killing it, unless more start requests are
    // pending.
    return START_NOT_STICKY;
  }




  @Override
  public void onTaskRemoved(Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }




  @Override
  public boolean onUnbind(Intent intent)
  {
    // Returning true makes the system call onRebind when clients bind again after all have
    // unbound.
    return true;
  }




  public void setItemStatus(String filename, CacheItem.CacheState status)
  {
    // Item setters and getters below fall back to no-ops or empty values once onDestroy has
    // cleared cacheMap.
    if (cacheMap != null)
    {
      cacheMap.setItemStatus(filename, status);
    }
  }




  public void setItemPersistent(String filename, boolean persistent)
  {
    if (cacheMap != null)
    {
      cacheMap.setItemPersistent(filename, persistent);
    }
  }




  /**
   * Set the size of an item in the current cache map.
   * @param key
   * @param bytes
   */

  public void setItemSize(String key, int bytes)
  {
    if (cacheMap != null)
    {
      cacheMap.setItemSize(key, bytes);
    }
  }




  public void setItemSizeAndStatus(String key, int bytes, CacheItem.CacheState status)
  {
    if (cacheMap != null)
    {
      cacheMap.setItemSizeAndStatus(key, bytes, status);
    }
  }




  /**
   * Download a file given its url, without overwriting and without autoplay.
   * @param fromUri
   */

  public boolean download(String fromUri)
  {
    return downloadFile(fromUri, false, false, null);
  }




  public void cancelDownload(String fromUri)
  {
    // Only a QUEUED or DOWNLOADING item is cancelled; the downloader's later CANCELLED report
    // updates the status and counters in FileDownloaderReceiver.
    if (cacheMap != null && fromUri != null && fromUri.length() > 0)
    {
      CacheItem.CacheState state = cacheMap.getItemStatus(fromUri);

      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
      {
        Intent  intent = new Intent("com.ixlevan.usaclassicrock.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

        intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", fromUri);
        intent.putExtra("com.ixlevan.usaclassicrock.extra.TIMESTAMP", System.currentTimeMillis());
        // The current cache filename lets the receiver see the report as belonging to the current
        // map.
        intent.putExtra("com.ixlevan.usaclassicrock.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }




  private void saveItem(String key)
  {
    // The key here is a cache filename; the current map is saved under that name.
    saveCache(key, cacheMap);
  }




  /**
   * Queue the download of a file given its url.
   * Returns true if the file is already cached, already pending or queued now.
   */

  public boolean downloadFile(String from_uri,
                               boolean force,
                               boolean autoplay,
                               PendingIntent autoIntent)
  {
    // A URI already tracked returns true at once, so repeated requests neither restart the
    // download nor raise activeDownloads twice.
    if( isPendingDownload(from_uri) )
      return true;

    if (cacheMap != null && from_uri != null && from_uri.length() > 0)
    {
      // Unless forced, a downloaded entry whose file still exists is marked READY and announced;
      // if the file has vanished, it is downloaded again.
      if (!force && cacheMap.isDownloaded(from_uri))
      {
        String pathname = cacheMap.getFilePath(from_uri);

        if( new File(pathname).exists() )
        {
          cacheMap.setItemStatus(from_uri, CacheItem.CacheState.READY);
          broadcastAlreadyInCache(from_uri, pathname);
          return true;
        }
      }

      // Without a network nothing is queued and false is returned, leaving the item's status as it
      // was.
      if (NetworkState.isAvailable())
      {
        String path;
        // Setting QUEUED goes through statusCallback, so the queued item also counts as an unsaved
        // change.
        cacheMap.setItemStatus(from_uri, CacheItem.CacheState.QUEUED);
        // The cache directory is created before any path in it is handed out.
        new File(cacheMap.getCacheDirectory()).mkdirs();
        path = cacheMap.getTempPath(from_uri);
        cacheMap.setTempPath(from_uri, path);

        Intent  intent = new Intent(this, FileDownloader.class);

        intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", from_uri);
        // TO_PATH is the final file path; the temporary path is kept only in the map.
        intent.putExtra("com.ixlevan.usaclassicrock.extra.TO_PATH", cacheMap.getFilePath(from_uri));
        intent.putExtra("com.ixlevan.usaclassicrock.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.ixlevan.usaclassicrock.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.ixlevan.usaclassicrock.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoIntent != null)
          intent.putExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT", autoIntent);

        intent.putExtra("com.ixlevan.usaclassicrock.extra.OVERWRITE", force);
        {
          ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

          unacceptableMimeTypes.add("text/html");
          intent.putStringArrayListExtra("com.ixlevan.usaclassicrock.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        }

      // The count rises before the downloader starts. Example: two different URIs give a count of
      // 2; the first DOWNLOADED brings it to 1 and keeps the notification, and the second brings
      // it to 0, saves and stops foreground.
      showForegroundNotification(getNotificationBuilder()
                                     .setContentText("")
                                     .build());
        startService(intent);
        // Tracking starts after startService; a repeat request for this URI now returns early.
        trackPendingDownload(from_uri);

        return true;
      }
    }

    return false;
  }




  /** Get the directory of the current cache map. */

  public String getCacheDirectory()
  {
    if( cacheMap!=null )
      return cacheMap.getCacheDirectory();

    // An empty string means no map is loaded.
    return "";
  }




  public void loadAndMerge(String filename)
  {
    // The name is dereferenced before any check, so callers must not pass null.
    if (filename.length() > 0)
    {
      boolean alreadyTried = false;

      if (filename.length() > 0)
      {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        // A file already recorded as not found, or already merged, is not requested again.
        if (prefs != null)
          alreadyTried = prefs.getBoolean("notfound_" + filename, false);
      }

      // The current file is never merged into itself; loadingFilename is not set, so this request
      // does not block a normal loadCache.
      if (!alreadyTried && !filename.equals(currentFilename))
      {
        Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.ixlevan.usaclassicrock.extra.FILENAME", filename);
        // MERGE_AND_DELETE makes the loader receiver merge the result into the current map and
        // then delete the source file.
        intent.putExtra("com.ixlevan.usaclassicrock.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }




  /**
   * Start loading a cache map from its file, unless that file is
   * already being loaded.
   * @param filename
   */


  void loadCache(String filename)
  {
    // A request for the file already loading is dropped, so repeated LOAD_CACHE commands start one
    // load.
    if( filename!=null && filename.length() > 0 && !filename.equals(loadingFilename))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);

      intent.putExtra("com.ixlevan.usaclassicrock.extra.FILENAME", filename);
      loadingFilename = filename;
      startService(intent);

      // Starting the pending file here keeps the saver receiver from starting it a second time.
      if( filename.equals(pendingFilename) )
        pendingFilename = "";
    }
  }




  /**
   * All helpers below send through LocalBroadcastManager, so only receivers in this app process
   * see them, each with CATEGORY_DEFAULT.
   */
  void broadcastDownloaded(String from, String to)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlevan.usaclassicrock.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", from);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }




  void broadcastLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlevan.usaclassicrock.AudioCache.broadcast.LOADED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }




  void broadcastDeleted(String from, String to)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlevan.usaclassicrock.AudioCache.broadcast.DELETED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", from);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.TO_PATH", to);
    broadcastManager.sendBroadcast(intent);
  }




  void broadcastCancelled(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlevan.usaclassicrock.AudioCache.broadcast.CANCELLED");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }




  void broadcastErrorMessage(String from, String message)
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlevan.usaclassicrock.AudioCache.broadcast.ERROR");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.FILE", from);
    broadcastManager.sendBroadcast(intent);
  }




  /**
   * Carries no message and an empty FILE, for failures with no details.
   */
  void broadcastError()
  {
    Intent intent = new Intent();
    intent.setAction("com.ixlevan.usaclassicrock.AudioCache.broadcast.ERROR");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.ixlevan.usaclassicrock.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }


  void broadcastStatusChange(String filename, CacheItem.CacheState status)
  {
    Intent  intent = new Intent();
    intent.setAction("com.ixlevan.usaclassicrock.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    // Sends the state as its enum name; status must not be null.
    intent.putExtra("com.ixlevan.usaclassicrock.extra.STATUS", status.name());
    intent.putExtra("com.ixlevan.usaclassicrock.extra.FILE", filename);
    broadcastManager.sendBroadcast(intent);
  }




  public void switchToFile(String filename)
  {
    // The name is dereferenced first, so null is not accepted.
    if( filename.length() > 0 )
    {
      if (cacheMap != null)
      {
        if( filename.equals(currentFilename) )
          return;

        // With no current name, the in-memory map is kept and registered under the new name
        // instead of being discarded, and entries from the file are merged when it loads.
        if( currentFilename==null || currentFilename.length()<=0 )
        {
          setCurrentCache(filename, true);
          return;
        }

        // The outgoing map is registered and saved under its own name before the switch. Example:
        // switching from "a" to an unregistered "b" saves a's map, then makes a fresh map current
        // and loads "b".
        registerCacheMap(currentFilename, cacheMap);
        saveItem(currentFilename);
      }

      // loadNew false gives the new file a fresh or registered map with nothing merged; this path
      // also runs when cacheMap is null.
      setCurrentCache(filename, false);
    }
  }




  private void trackPendingDownload(String from_uri)
  {
    // ArraySet ignores duplicate adds, so a URI is tracked once however often it is reported.
    if( pendingDownloads==null )
      pendingDownloads = new ArraySet<String>();

    pendingDownloads.add(from_uri);
  }




  boolean isPendingDownload(String from_uri)
  {
    return( pendingDownloads!=null && from_uri!=null && pendingDownloads.contains(from_uri) );
  }




  public boolean deleteDownloadedFile(final String uri)
  {
    boolean handled = false;

    // Deletion needs a current map, a non-empty URI, an available network and an entry marked
    // downloaded; otherwise false is returned and nothing changes.
    if (cacheMap != null && uri != null && uri.length() > 0
        && NetworkState.isAvailable()
        && cacheMap.isDownloaded(uri))
    {
      final String  path = cacheMap.getFilePath(uri);

      if (path != null && path.length() > 0)
      {
        // An existing file is deleted in the background, and the map is updated only in the
        // completion callback.
        if (new File(path).exists())
        {
          new FileDeleteTask(new FileDeleteTask.DeleteCallback()
          {
            @Override
            public final void onComplete(boolean success)
            {
              if (success)
              {
                // On success the entry loses its persistent flag and returns to READY before
                // DELETED is broadcast.
                cacheMap.setItemPersistent(uri, false);
                cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
                broadcastDeleted(uri, path);
              }
              else
              {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
              }
            }
          }).execute(path);
        }
        else
        {
          // A file already missing just has its entry reset, with no broadcast.
          cacheMap.setItemPersistent(uri, false);
          cacheMap.setItemStatus(uri, CacheItem.CacheState.READY);
        }
      }

      // True means the request was accepted, not that the file has been deleted yet.
      handled = true;
    }

    return handled;
  }




  public CacheItem getCacheItem(String key)
  {
    CacheItem item;

    if (cacheMap != null)
      item = cacheMap.getCacheItem(key);
    else
      item = CacheItem.empty();

    return item;
  }




  public boolean hasItem(String key)
  {
    boolean result = false;

    if (cacheMap != null)
      result = cacheMap.hasItem(key);

    return result;
  }




  public boolean isDownloaded(String key)
  {
    boolean result = false;

    if (cacheMap != null)
      result = cacheMap.isDownloaded(key);

    return result;
  }




  public String getFilePath(String key)
  {
    String item = "";

    if (cacheMap != null)
      item = cacheMap.getFilePath(key);

    return item;
  }




  public String getItemName(String key)
  {
    String item = "";

    if (cacheMap != null)
      item = cacheMap.getItemName(key);

    return item;
  }




  /* ---------------------------------------------------------------------- */
  /** Receives the broadcasts of the FileDownloader. */
  /* ---------------------------------------------------------------------- */

  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String  action = intent.getAction();
      String  filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.AUDIO_CACHE_FILENAME");
      boolean current = false;

      // A report counts as current when its cache filename equals currentFilename; otherwise each
      // branch acts only if the current map already holds the URI.
      if( filename!=null && filename.equals(currentFilename) )
        current = true;

      if( "com.ixlevan.usaclassicrock.FileDownloader.broadcast.DOWNLOADING".equals(action) )
      {
        String  from_uri = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FROM_URI");

        if( from_uri!=null && from_uri.length()>0 )
        {
          if( current || cacheMap.hasItem(from_uri) )
          {
            String  to_path = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.TO_PATH");

            // Setting DOWNLOADING stamps lastLoadTime through statusCallback, like any status
            // change.
            cacheMap.setItemStatus(from_uri, CacheItem.CacheState.DOWNLOADING);

            // Tracks the URI even when it was requested elsewhere; this path does not raise
            // activeDownloads, which is why later decrements clamp at zero.
            trackPendingDownload(from_uri);

            Intent  downloading = new Intent();
            // Re-sent under the AudioCache action, so clients listen to this service rather than
            // to the downloader.
            downloading.setAction("com.ixlevan.usaclassicrock.AudioCache.broadcast.DOWNLOADING");
            downloading.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            downloading.putExtra("com.ixlevan.usaclassicrock.extra.FROM_URI", from_uri);
            downloading.putExtra("com.ixlevan.usaclassicrock.extra.TO_PATH", to_path);
            broadcastManager.sendBroadcast(downloading);
          }
        }
      }

      if( "com.ixlevan.usaclassicrock.FileDownloader.broadcast.DOWNLOADED".equals(action) )
      {
        String  from_uri = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FROM_URI");

        if( from_uri!=null && from_uri.length()>0 )
        {
          if( current || cacheMap.hasItem(from_uri) )
          {
            String  to_path = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.TO_PATH");

            // A finished download becomes persistent and DOWNLOADED before any autoplay intent
            // fires.
            cacheMap.setItemPersistent(from_uri, true);
            cacheMap.setItemStatus(from_uri, CacheItem.CacheState.DOWNLOADED);

            if (intent.getBooleanExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false))
            {
              PendingIntent autoIntent = intent.getParcelableExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT");

              if (autoIntent != null)
              {
                try
                {
                  // A cancelled PendingIntent is skipped without affecting the rest of the
                  // handling.
                  autoIntent.send();
                }
                catch (PendingIntent.CanceledException ex)
                {
                  // the autoplay intent is no longer wanted
                }
              }
            }

            // Computed before the URI leaves pendingDownloads; removing it first would make
            // isPendingDownload false and the count would never drop.
            boolean doNotification = ( current || isPendingDownload(from_uri) );

            if( pendingDownloads!=null )
            {
              pendingDownloads.remove(from_uri);
              if( pendingDownloads.isEmpty() )
                pendingDownloads = null;
            }

            broadcastDownloaded(from_uri, to_path);

            if( doNotification )
            {
              // Saved before stopForeground, so the last download's status is written once no
              // download remains.
              activeDownloads--;
              if( activeDownloads<=0 )
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }

          // Runs after the block above, so a download for another file that the current map also
          // holds updates both maps.
          if( !current )
          {
            // the download belongs to another cache file, so let the updater record it there
            String  to_path = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.TO_PATH");

            if( filename!=null && !filename.isEmpty()
                && from_uri!=null && !from_uri.isEmpty()
                && to_path!=null && !to_path.isEmpty() )
            {
              Intent updater = new Intent("com.ixlevan.usaclassicrock.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

              // Copying the downloader's extras passes AUTOPLAY and AUTOPLAY_INTENT on, and the
              // updater's SAVED report gives them back to AudioCacheUpdaterReceiver.
              if( intent!=null )
                updater.putExtras(intent.getExtras());

              updater.putExtra("com.ixlevan.usaclassicrock.extra.AUDIO_CACHE_FILENAME", filename);
              updater.putExtra("com.ixlevan.usaclassicrock.extra.KEY", from_uri);
              updater.putExtra("com.ixlevan.usaclassicrock.extra.PATH", to_path);
              // The updater is started as a foreground service, as saveCache does for the saver.
              ContextCompat.startForegroundService(AudioCacheService.this, updater);
            }
          }
        }
      }
      else if( "com.ixlevan.usaclassicrock.FileDownloader.broadcast.PROGRESS".equals(action) )
      {
        String  from_uri = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FROM_URI");

        if( from_uri!=null && from_uri.length()>0 )
        {
          if( current || cacheMap.hasItem(from_uri) )
          {
            long progress = intent.getLongExtra("com.ixlevan.usaclassicrock.extra.PROGRESS_BYTES", 0);
            long  total = intent.getLongExtra("com.ixlevan.usaclassicrock.extra.TOTAL_BYTES", 0);
            String localPath = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.TO_PATH");
            String localFilename = "";

            if( localPath!=null )
            {
              // Keeps only the last path segment, trying '/' and then '\\'. Example:
              // "/data/cache/song.mp3" shows "song.mp3", and a path with neither separator shows
              // whole.
              int i = localPath.lastIndexOf('/');

              if( i<0 )
                i = localPath.lastIndexOf('\\');

              localFilename = localPath;

              if( i>=0 )
                localFilename = localPath.substring(i+1);
            }

            Notification notification = getNotificationBuilder()
                .setContentText(localFilename)
                .setProgress((int)total, (int)progress, false)
                .build();

            // Reusing the foreground notification id updates the existing notification in place.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }
      else if( "com.ixlevan.usaclassicrock.FileDownloader.broadcast.CANCELLED".equals(action) )
      {
        String  from_uri = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FROM_URI");

        if( from_uri!=null && from_uri.length()>0 )
        {
          if( current || cacheMap.hasItem(from_uri) )
          {
            // CANCELLED is recorded whenever the map holds the URI, even when the count is left
            // alone.
            cacheMap.setItemStatus(from_uri, CacheItem.CacheState.CANCELLED);

            // Only downloads tracked here, or reported for the current file, give back their
            // foreground count.
            if( current || isPendingDownload(from_uri) )
            {
              if( pendingDownloads!=null )
              {
                pendingDownloads.remove(from_uri);
                if( pendingDownloads.isEmpty() )
                  pendingDownloads = null;
              }

              activeDownloads--;
              if( activeDownloads<=0 )
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
      else if( "com.ixlevan.usaclassicrock.FileDownloader.broadcast.ERROR".equals(action) )
      {
        String  from_uri = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FROM_URI");

        if( from_uri!=null && from_uri.length()>0 )
        {
          if( current || cacheMap.hasItem(from_uri))
          {
            // The status is set before the message is forwarded, so listeners see ERROR on the
            // item first.
            cacheMap.setItemStatus(from_uri, CacheItem.CacheState.ERROR);

            String  msg = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE");

            // A downloader message is forwarded as is; otherwise a generic error without details
            // goes out.
            if( msg!=null && msg.length()>0 )
            {
              Intent  error = new Intent();
              error.setAction("com.ixlevan.usaclassicrock.AudioCache.broadcast.ERROR");
              error.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              error.putExtra("com.ixlevan.usaclassicrock.extra.ERROR_MESSAGE", msg);
              broadcastManager.sendBroadcast(error);
            }
            else
              broadcastError();

            // Same bookkeeping as CANCELLED: untrack the URI, lower the count, and save and stop
            // foreground at zero.
            if( current || isPendingDownload(from_uri) )
            {
              if( pendingDownloads!=null )
              {
                pendingDownloads.remove(from_uri);
                if( pendingDownloads.isEmpty() )
                  pendingDownloads = null;
              }

              activeDownloads--;
              if( activeDownloads<=0 )
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }

  }//public class FileDownloaderReceiver extends BroadcastReceiver


  /* ---------------------------------------------------------------------- */
  /** Receives the broadcasts of the AudioCacheUpdater. */
  /* ---------------------------------------------------------------------- */

  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String  action = intent.getAction();

      if( "com.ixlevan.usaclassicrock.AudioCacheUpdater.broadcast.SAVED".equals(action) )
      {
        String  key = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.KEY");

        if( key!=null && key.length()>0 )
        {
          String  localPath = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.PATH");
          // These extras are the ones copied from the downloader when the updater was started.
          boolean autoplay = intent.getBooleanExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY", false);

          if (autoplay)
          {
            PendingIntent autoIntent = intent.getParcelableExtra("com.ixlevan.usaclassicrock.extra.AUTOPLAY_INTENT");

            if (autoIntent != null)
            {
              try
              {
                autoIntent.send();
              }
              catch (PendingIntent.CanceledException ex)
              {
                // the autoplay intent is no longer wanted
              }
            }
          }

          // A key tracked here also gives back its foreground count; either way listeners get
          // DOWNLOADED with the path the updater wrote.
          if (isPendingDownload(key))
          {
            boolean doNotification = ( isPendingDownload(key) );

            if( pendingDownloads!=null )
            {
              pendingDownloads.remove(key);
              if( pendingDownloads.isEmpty() )
                pendingDownloads = null;
            }

            broadcastDownloaded(key, localPath);

            if( doNotification )
            {
              activeDownloads--;
              if( activeDownloads<=0 )
              {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          else
          {
            broadcastDownloaded(key, localPath);
          }
        }
      }
      else if( "com.ixlevan.usaclassicrock.AudioCacheUpdater.broadcast.CANCELLED".equals(action) )
      {
        String  key = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.KEY");

        // Untracked keys are ignored; no listener broadcast is sent for a cancelled update.
        if( key!=null && key.length()>0 && isPendingDownload(key) )
        {
            if( pendingDownloads!=null )
            {
              pendingDownloads.remove(key);
              if( pendingDownloads.isEmpty() )
                pendingDownloads = null;
            }

          activeDownloads--;
          if( activeDownloads<=0 )
          {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
      else if( "com.ixlevan.usaclassicrock.AudioCacheUpdater.broadcast.ERROR".equals(action) )
      {
        String  key = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.KEY");

        // As with CANCELLED, only a tracked key is untracked and counted down; the error is not
        // broadcast.
        if( key!=null && key.length()>0 && isPendingDownload(key) )
        {
          if( pendingDownloads!=null )
          {
            pendingDownloads.remove(key);
            if( pendingDownloads.isEmpty() )
              pendingDownloads = null;
          }

          activeDownloads--;
          if( activeDownloads<=0 )
          {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
          }
        }
      }
    }

  }//public class AudioCacheUpdaterReceiver extends BroadcastReceiver


  /* ---------------------------------------------------------------------- */
  /** Receives the broadcasts of the AudioCacheSaver. */
  /* ---------------------------------------------------------------------- */

  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String  action = intent.getAction();

      if( "com.ixlevan.usaclassicrock.AudioCacheSaver.broadcast.SAVED".equals(action) )
      {
        String  filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FILENAME");

        // Reports for any name other than the one being saved are ignored.
        if( filename!=null && filename.equals(savingFilename) )
        {
          // Stamping the save time after confirmation is what clears hasUnsavedChanges.
          lastSaveTime = System.currentTimeMillis();
          broadcastManager.sendBroadcast(new Intent("com.ixlevan.usaclassicrock.AudioCache.broadcast.SAVED").addCategory(android.content.Intent.CATEGORY_DEFAULT).putExtra("com.ixlevan.usaclassicrock.extra.FILENAME", filename));
          // Clearing the guard lets the next saveCache of this file proceed.
          savingFilename = "";

          // A load deferred behind the save starts as soon as the save ends, whether it succeeded,
          // was cancelled or failed.
          if( pendingFilename!=null && pendingFilename.length()>0 )
          {
            loadCache(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if( "com.ixlevan.usaclassicrock.AudioCacheSaver.broadcast.CANCELLED".equals(action) )
      {
        String  filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FILENAME");

        if( filename!=null && filename.equals(savingFilename) )
        {
          broadcastCancelled(filename);
          savingFilename = "";

          if( pendingFilename!=null && pendingFilename.length()>0 )
          {
            loadCache(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      else if( "com.ixlevan.usaclassicrock.AudioCacheSaver.broadcast.ERROR".equals(action) )
      {
        String  filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FILENAME");

        if( filename!=null && filename.equals(savingFilename) )
        {
          broadcastError();
          savingFilename = "";

          if( pendingFilename!=null && pendingFilename.length()>0 )
          {
            loadCache(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }

  }//public class AudioCacheSaverReceiver extends BroadcastReceiver




  /* ---------------------------------------------------------------------- */
  /** Receives the broadcasts of the AudioCacheLoader. */
  /* ---------------------------------------------------------------------- */

  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String  action = intent.getAction();

      if( "com.ixlevan.usaclassicrock.AudioCacheLoader.broadcast.LOADED".equals(action) )
      {
        String  filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FILENAME");

        if( filename!=null && filename.length()>0 )
        {
          // MERGE_AND_DELETE reports come from loadAndMerge, not from loadCache.
          if( intent.getBooleanExtra("com.ixlevan.usaclassicrock.extra.MERGE_AND_DELETE", false) )
          {
            boolean success = false;

            if (filename.length() > 0 && !filename.equals(currentFilename))
            {

              // The loaded map is fetched by its filename from the registry.
              final AudioCacheMap  map = getCacheMap(filename);

              if (map != null)
              {
                success = true;
                map.deleteListener = deleteListener;
                map.statusListener = statusCallback;

                // The current map's entries are merged into the loaded map, which then replaces it
                // and takes over the current file's registry entry.
                if (map != cacheMap && cacheMap != null)
                  map.mergeFrom(cacheMap);

                cacheMap = map;
                registerCacheMap(currentFilename, cacheMap);

                // The merged source is the file of that name in the app's private files directory;
                // it is deleted in the background.
                File  file = getFileStreamPath(filename);
                final String  path = file.getAbsolutePath();

                if (file.exists())
                {
                  new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success)
                    {
                      // nothing to do once the merged file is deleted
                    }

                  }).execute(path);
                }

                // Recording the file as not found, and dropping its registry entry, stop it from
                // being merged again.
                markNotFound(AudioCacheService.this, filename);

                if (filename.length() > 0 && cacheMaps != null)
                  cacheMaps.remove(filename);
              }
            }

            if (success)
            {
              // Stamping the load time makes the merged result count as unsaved, so the next
              // saveIfChanged writes it.
              lastLoadTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          }
          else if( filename.equals(currentFilename) )
          {
            // Only a load of the current file is adopted, with loadNew true so the entries already
            // in memory are merged in; a late report for any other file is ignored.
            setCurrentCache(filename, true);

            if( filename.equals(pendingFilename) )
              pendingFilename = "";

            lastLoadTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            // Cleared last, so a new load of this file can start after the LOADED broadcast.
            loadingFilename = "";
          }
        }
      }
      else if( "com.ixlevan.usaclassicrock.AudioCacheLoader.broadcast.CANCELLED".equals(action) )
      {
        String  filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FILENAME");

        // A cancellation is reported only for the load this service is waiting on.
        if( filename!=null && filename.equals(loadingFilename) )
        {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      }
      else if( "com.ixlevan.usaclassicrock.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) )
      {
        String  filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FILENAME");

        // A missing merge source is recorded so loadAndMerge skips it, and no error is broadcast.
        if (intent.getBooleanExtra("com.ixlevan.usaclassicrock.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, filename);
        }
        else if (filename != null && filename.equals(loadingFilename))
        {
          broadcastError();
          loadingFilename = "";
        }
      }
      else if( "com.ixlevan.usaclassicrock.AudioCacheLoader.broadcast.ERROR".equals(action) )
      {
        String  filename = intent.getStringExtra("com.ixlevan.usaclassicrock.extra.FILENAME");

        // Errors from merge loads are dropped; only a failed normal load of the awaited file is
        // broadcast and clears the guard.
        if (!intent.getBooleanExtra("com.ixlevan.usaclassicrock.extra.MERGE_AND_DELETE", false))
        {
          if (filename != null && filename.equals(loadingFilename))
          {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }

  }//public class AudioCacheLoaderReceiver extends BroadcastReceiver


  /* ---------------------------------------------------------------------- */
  /*                   end of AudioCacheService class                       */
  /* ---------------------------------------------------------------------- */



}//class AudioCacheService extends Service implements AudioCacheBinding
