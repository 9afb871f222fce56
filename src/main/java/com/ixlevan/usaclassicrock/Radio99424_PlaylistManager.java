/*
 * Runs playlist LOAD, EXPAND and SAVE requests as an IntentService, so they are handled one at a
 * time on its worker thread. Each stage's status is saved both in a field and in
 * SharedPreferences, so the static getStatus and is... helpers can read it from other components
 * without a service instance. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist call must come
 * first. Results go out as local broadcasts. CANCEL is handled on the main thread in
 * onStartCommand, which sets flags that the worker checks after loading or expanding.
 */
package com.ixlevan.usaclassicrock;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio99424_PlaylistManager extends IntentService {
   /**
    * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it is
    * UNKNOWN until the first setStatus.
    */
   private volatile PlaylistStatus status;
   /**
    * Replaced by each load and save, so onStartCommand and onDestroy always mark the newest loader
    * cancelled.
    */
   private volatile Playlist.PlaylistLoader fileStore;
   private volatile Playlist.PlaylistExpander expander;
   private LocalBroadcastManager broadcastManager;
   /**
    * Static, so it is shared across service instances for as long as the process lives; EXPAND
    * expands it and SAVE writes it to disk.
    */
   private static Playlist currentPlaylist;
   /**
    * Set to true only by CANCEL and never set back to false in this instance, so a later LOAD or
    * EXPAND handled by the same instance also ends as cancelled.
    */
   private volatile boolean cancelled;

   public Radio99424_PlaylistManager() {
      super("Radio99424_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
    * maxAgeMillis > 0; any stored playlist is then accepted, whatever its age.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.action.LOAD", null, context, Radio99424_PlaylistManager.class);
      intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the file is stale, missing or unreadable, and sets the matching status. If
    * the loader reports cancelled or failed after load, it returns null and leaves the status as the
    * caller set it.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      // A new loader per call means a cancel from onStartCommand reaches this load and not an
      // earlier one.
      this.fileStore = new Playlist.PlaylistLoader();
      Playlist result = null;
      if(this.fileStore != null) {
         PlaylistStatus error;
         try {
            // Taking the time before load keeps the time spent reading out of the age. For
            // example, with a max age of 86400000 and a timestamp written 25 hours earlier,
            // elapsed is 90000000, which is larger, so the result is STALE.
            long now = System.currentTimeMillis();
            this.fileStore.load(this, filename);
            if(!this.fileStore.isCancelled() && !this.fileStore.isFailed()) {
               long elapsed = now - this.fileStore.timestamp;
               // A stored playlist older than the allowed age (or dated in the future) is not used
               if(maxAgeMillis > 0L && (elapsed < 0L || elapsed > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return result;
               }

               // FRESH is stored before AudioService is told; the playlist is returned to
               // onHandleIntent, which sends the loaded broadcast.
               result = this.fileStore.getPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(result);
            }

            return result;
         } catch (FileNotFoundException e) {
            error = PlaylistStatus.NOT_FOUND;
         } catch (IOException e) {
            e.printStackTrace();
            error = PlaylistStatus.ERROR_LOADING;
         }

         this.setStatus(error);
      }

      return result;
   }

   /**
    * Reads the persisted value, not the instance field, so it works from any component. A stored
    * name that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // The file name and mode must match persistStatus.
      SharedPreferences prefs = context.getSharedPreferences("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Action and broadcast strings begin with this prefix, but the extra keys use a different one
    * without Radio99424.
    */
   public static String getActionPrefix() {
      return "com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.";
   }

   /**
    * Lets other code provide the playlist that EXPAND and SAVE work on, without a LOAD.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
    * broadcast. SAVING is stored before writing so isSavingOrExpanding reports true while the
    * write runs. An IOException also ends at ERROR_SAVING.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.fileStore = new Playlist.PlaylistLoader(playlist);
         if(this.fileStore == null) {
            return;
         }

         try {
            this.fileStore.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            // Returning here skips the error status and broadcast below.
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * Every status change goes through here, so the field and the stored value stay the same.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.persistStatus("STATUS", status);
   }

   /**
    * Sent through LocalBroadcastManager, so only receivers in this process get it;
    * broadcastManager must already be set by onCreate.
    */
   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * commit writes synchronously, so the new status is stored before the broadcast that follows
    * each setStatus call.
    */
   private void persistStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra carries the current status, so callers call setStatus first to tell
    * receivers which failure happened; the filename and id extras are added only when not null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      boolean result;
      if(getStatus(context) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * LOADING gives true, EXPANDING gives true through the inner check, and every other status
    * gives false.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      boolean matched = true;
      PlaylistStatus status = getStatus(context);
      boolean result;
      if(status != PlaylistStatus.LOADING) {
         result = matched;
         if(status != PlaylistStatus.EXPANDING) {
            result = false;
         }
      } else {
         result = matched;
      }

      return result;
   }

   /**
    * Same logic as isLoadingOrExpanding, with SAVING in place of LOADING.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      boolean matched = true;
      PlaylistStatus status = getStatus(context);
      boolean result;
      if(status != PlaylistStatus.SAVING) {
         result = matched;
         if(status != PlaylistStatus.EXPANDING) {
            result = false;
         }
      } else {
         result = matched;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created here, before any onHandleIntent runs, because every broadcast method uses it.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is marked cancelled only when the status is not SAVING, so a save in progress is
      // not flagged.
      if(this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isPending() || this.fileStore.isRunning())) {
         this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         final String action = intent.getAction();
         if("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the filename check, so isLoadingOrExpanding is true for the
            // whole load.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
            // If the extra is missing, the default 86400000 ms (24 × 60 × 60 × 1000) is one day;
            // createLoadIntent always sets 0.
            final long maxAge = intent.getLongExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename != null && !"".equals(filename)) {
               final Playlist playlist = this.loadPlaylist(filename, maxAge);
               // Checked after loadPlaylist returns. Any of the three cancel signals replaces
               // whatever status loadPlaylist set with CANCELLED_LOADING, and no loaded broadcast
               // is sent. A cancelled expander from an earlier EXPAND in this instance also
               // counts.
               if(this.cancelled || this.fileStore != null && this.fileStore.isCancelled() || this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
                  return;
               }

               if(playlist != null) {
                  if(playlist != null) {
                     Intent playlistIntent = new Intent();
                     playlistIntent.setAction("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     playlistIntent.addCategory("android.intent.category.DEFAULT");
                     // Set before the broadcast, so receivers that call getCurrentPlaylist see the
                     // new playlist.
                     currentPlaylist = playlist;
                     playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
                     playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(playlistIntent);
                  }
               } else {
                  Intent playlistIntent = new Intent();
                  playlistIntent.setAction("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  playlistIntent.addCategory("android.intent.category.DEFAULT");
                  // Carries the status loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING). If
                  // the loader reported failure without an exception, it is still LOADING.
                  playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.STATUS", this.status.name());
                  playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME", filename);
                  this.broadcastManager.sendBroadcast(playlistIntent);
               }
               return;
            }

            // Reached only when the filename is null or empty.
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(filename, null);
         } else if("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist, the code falls through to ERROR_EXPANDING with neither a
            // filename nor an id in the broadcast.
            final Playlist playlist = currentPlaylist;

            if(playlist != null) {
               final String playlistId = playlist.id;
               Playlist expandedlist;

               // 0 is not a valid resource id, so all four extras must be given or getStringArray
               // throws Resources.NotFoundException, which nothing here catches.
               final int filedefs = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titledefs = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descdefs = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int typedefs = intent.getIntExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
               // A null filename still lets save be true, because "".equals(null) is false;
               // savePlaylist then rejects it and reports ERROR_SAVING.
               final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               // Checked before any resource work, so a cancel that arrives earlier skips the
               // expansion entirely.
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlist.id);
                  return;
               } else {
                  if(playlist != null) {
                     Resources resources = this.getResources();
                     if(resources == null) {
                        expandedlist = null;
                     } else {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if(this.expander != null) {
                           String[] files = resources.getStringArray(filedefs);
                           String[] titles = resources.getStringArray(titledefs);
                           String[] descriptions = resources.getStringArray(descdefs);
                           String[] trackTypes = resources.getStringArray(typedefs);
                           // The expander starts from the current playlist's four lists, and
                           // expand then combines them with the resource arrays.
                           this.expander.files = playlist.files;
                           this.expander.titles = playlist.titles;
                           this.expander.descriptions = playlist.descriptions;
                           this.expander.trackTypes = playlist.trackTypes;
                           expandedlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                           expandedlist = null;
                        }
                     }
                  } else {
                     expandedlist = null;
                  }
               }

               // A CANCEL that arrives during expand gives CANCELLED_EXPANDING even if expand
               // returned a list.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expandedlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);
                  if(expandedlist != null) {
                     Intent playlistIntent = new Intent();
                     playlistIntent.setAction("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     playlistIntent.addCategory("android.intent.category.DEFAULT");
                     // Replaced before the broadcast, so a later SAVE writes the expanded list.
                     currentPlaylist = expandedlist;
                     playlistIntent.putExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.PLAYLIST_ID", expandedlist.id);
                     this.broadcastManager.sendBroadcast(playlistIntent);
                  }

                  // savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
                  // ERROR_SAVING.
                  if(save) {
                     this.savePlaylist(expandedlist, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
         } else if("com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again; a null currentPlaylist, or a missing filename, ends
            // as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.ixlevan.usaclassicrock.PlaylistManager.extra.FILENAME");
            this.savePlaylist(playlist, filename);
         }
         // CANCEL is handled in onStartCommand
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.ixlevan.usaclassicrock.Radio99424.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.fileStore != null) {
            this.fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
