package com.ixlevan.usaclassicrock;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The ordered tracks of a station with the current index and the repeat and shuffle modes that
 * decide the next and previous track.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; COMPLETED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /** The owning activity's class name. */
    public String id;
    /** The base path that the playlist was built from; the folder unless named otherwise. */
    public String name;
    /** The asset folder of the station, "Radio994xx/radio_playlist_N". */
    public String folder;
    public String description;
    public String type;
    public String options;
    public String category;
    public String author;
    public String imageUrl;
    /** Where the station keeps its files, and its own descriptor and flags (Radio99437). */
    public String filesDir;
    public String baseDir;
    public String descriptor;
    public int flags;
    public String genre;
    public String homepage;
    /** The list's language; kept across an expansion (Radio99426). */
    public String language;
    public String version;
    /** Metadata a manager copies into an expansion (Radio99423). */
    public String artworkUrl;
    public PlaylistSource source;
    /** Where the four track arrays came from; kept across an expansion (Radio99419, Radio99421). */
    public String filesUrl, titlesUrl, descriptionsUrl, trackTypesUrl;
    /** The station's base URL, cache path and name prefix and suffix (Radio99428). */
    public String baseUrl, cachePath, prefix, suffix;
    /** The list's subtitle and creation date (Radio99429). */
    public String subtitle, created;
    /** The list's timestamp, creator and main stream URL (Radio99430). */
    public String timestamp, createdBy, streamUrl;
    /** The four track arrays the list came from; kept across an expansion (Radio99420). */
    public String[] files, titles, descriptions, trackTypes;
    /** The list's format and notes; kept across an expansion (Radio99422). */
    public String format, notes;
    /** The list's web site; kept across an expansion (Radio99438). */
    public String website;
    /** The station's name; kept across an expansion (Radio99439). */
    public String station;
    /** The manager's own extra data; kept across an expansion (Radio99434). */
    public String extra;
    /** When the list plays; kept across an expansion (Radio99435). */
    public String startTime, stopAt, endTime;
    /** The manager's collections; kept across an expansion (Radio99436). */
    public String[] tracks, albums, artists, artworkUrls;
    /** The list's title and artist; kept across an expansion (Radio99449). */
    public String title, artist;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** What the player was doing with this list, copied from AudioService.getState(). */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    private int[] shuffleOrder;
    private final Random random = new Random();

    Playlist() {
    }

    /**
     * True when a track type makes the list expandable: it names a remote playlist file whose
     * entries are fetched at run time.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesId);
        String[] files = resources.getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDebugEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The cache key of the track at index: its uri. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same station's list: equal ids. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same list object. */
    public boolean matches(Playlist other) {
        return other == this;
    }

    /**
     * Moves to the next track by the repeat and shuffle modes. Returns false, leaving the index,
     * when a completed track was the last one and repeat is OFF. A manual advance wraps around.
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition() + 1;
        if (position >= count) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // A new round in a new order that does not start with the track just played.
                shuffleOrder = newOrder(count);
                swap(shuffleOrder, indexOfValue(shuffleOrder, currentIndex), count - 1);
            }
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in play order; from the first track it goes to
     * the last with ALL_TRACKS and stays otherwise.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            return;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            position = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1) ? count - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    private int orderPosition() {
        return shuffleMode == ShuffleMode.SHUFFLE ? indexOfValue(shuffled(), currentIndex) : currentIndex;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffled()[position] : position;
    }

    /** The shuffle order of all indexes; a new one starts with the current track. */
    private int[] shuffled() {
        int count = items.size();
        if (shuffleOrder == null || shuffleOrder.length != count) {
            shuffleOrder = newOrder(count);
            swap(shuffleOrder, indexOfValue(shuffleOrder, currentIndex), 0);
        }
        return shuffleOrder;
    }

    private int[] newOrder(int count) {
        int[] order = new int[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        for (int i = count - 1; i > 0; i--) {
            swap(order, i, random.nextInt(i + 1));
        }
        return order;
    }

    private static int indexOfValue(int[] order, int value) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** Swaps two positions; a position of -1 leaves the order as it is. */
    private static void swap(int[] order, int i, int j) {
        if (i >= 0 && j >= 0) {
            int value = order[i];
            order[i] = order[j];
            order[j] = value;
        }
    }

    void add(AudioItem item) {
        items.add(item);
        shuffleOrder = null;
    }

    /**
     * Builds a Playlist from the station's four arrays. expand() also fetches the remote playlist
     * files (.pls or .m3u) named by "playlist" entries and puts their entries in the list.
     */
    public static class PlaylistExpander {

        public String id;
        /** The asset folder; build() puts it in Playlist.folder. */
        public String key;
        public String name;
        public String description;
        public String type;
        public String options;
        public String category;
        public String author;
        public String imageUrl;
        public String filesDir;
        public String baseDir;
        public String descriptor;
        public int flags;
        public String genre;
        public String homepage;
        public String language;
        public String version;
        public String artworkUrl;
        public String filesUrl, titlesUrl, descriptionsUrl, trackTypesUrl;
        public String baseUrl, cachePath, prefix, suffix;
        public String subtitle, created;
        public String timestamp, createdBy, streamUrl;
        public String[] files, titles, descriptions, trackTypes;
        public String format, notes;
        public String website;
        public String title, artist;
        public String station;
        public String extra;
        public String startTime, stopAt, endTime;
        public String[] tracks, albums, artists, artworkUrls;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Playlist playlist = new Playlist();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistExpander(Context context) {
        }

        /** The name is the playlist's base path, which is also its folder. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
            this.key = name;
        }

        /** Adds the arrays' tracks as they are, without fetching anything. */
        public PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            for (int i = 0; i < files.length; i++) {
                playlist.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromToken(types[i])));
            }
            return this;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.fromToken(types[i]);
                    if (trackType == AudioItem.TrackType.PLAYLIST) {
                        try {
                            addEntries(fetch(files[i]), titles[i], descriptions[i]);
                        } catch (IOException e) {
                            failed = !cancelled;
                        }
                    } else {
                        playlist.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** Null when expanding failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled) {
                return null;
            }
            playlist.id = id;
            playlist.folder = key;
            playlist.name = name != null ? name : key;
            playlist.description = description;
            playlist.type = type;
            playlist.options = options;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.filesDir = filesDir;
            playlist.baseDir = baseDir;
            playlist.descriptor = descriptor;
            playlist.flags = flags;
            playlist.genre = genre;
            playlist.homepage = homepage;
            playlist.language = language;
            playlist.version = version;
            playlist.artworkUrl = artworkUrl;
            playlist.source = source;
            playlist.filesUrl = filesUrl;
            playlist.titlesUrl = titlesUrl;
            playlist.descriptionsUrl = descriptionsUrl;
            playlist.trackTypesUrl = trackTypesUrl;
            playlist.baseUrl = baseUrl;
            playlist.cachePath = cachePath;
            playlist.prefix = prefix;
            playlist.suffix = suffix;
            playlist.subtitle = subtitle;
            playlist.created = created;
            playlist.timestamp = timestamp;
            playlist.createdBy = createdBy;
            playlist.streamUrl = streamUrl;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.format = format;
            playlist.notes = notes;
            playlist.website = website;
            playlist.title = title;
            playlist.artist = artist;
            playlist.station = station;
            playlist.extra = extra;
            playlist.startTime = startTime;
            playlist.stopAt = stopAt;
            playlist.endTime = endTime;
            playlist.tracks = tracks;
            playlist.albums = albums;
            playlist.artists = artists;
            playlist.artworkUrls = artworkUrls;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection current = (HttpURLConnection) new URL(url).openConnection();
            connection = current;
            try {
                current.setConnectTimeout(10000);
                current.setReadTimeout(10000);
                if (current.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + current.getResponseCode());
                }
                return readText(current.getInputStream());
            } finally {
                connection = null;
                current.disconnect();
            }
        }

        /**
         * Reads a .pls (File1=, Title1=) or .m3u (#EXTINF:-1,title before each URL) file. An entry
         * with a file extension is a remote audio file, any other a live stream.
         */
        private void addEntries(String text, String title, String description) {
            boolean pls = text.contains("[playlist]");
            List<String> uris = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            String nextTitle = null;
            for (String line : text.split("\\r?\\n")) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (pls && line.startsWith("File") && eq > 0) {
                    uris.add(line.substring(eq + 1).trim());
                    titles.add(null);
                } else if (pls && line.startsWith("Title") && eq > 0 && !titles.isEmpty()) {
                    titles.set(titles.size() - 1, line.substring(eq + 1).trim());
                } else if (!pls && line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                    nextTitle = line.substring(line.indexOf(',') + 1).trim();
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    uris.add(line);
                    titles.add(nextTitle);
                    nextTitle = null;
                }
            }
            for (int i = 0; i < uris.size(); i++) {
                String uri = uris.get(i);
                int slash = uri.indexOf("://") >= 0 ? uri.indexOf('/', uri.indexOf("://") + 3) : 0;
                String path = slash >= 0 ? uri.substring(uri.lastIndexOf('/') + 1) : "";
                AudioItem.TrackType trackType = path.contains(".") ? AudioItem.TrackType.FILE : AudioItem.TrackType.STREAM;
                String entryTitle = titles.get(i) != null && titles.get(i).length() > 0 ? titles.get(i) : title;
                playlist.add(new AudioItem(uri, entryTitle, description, trackType));
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory. Setting state to
     * CANCELLED stops a load.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** The file's last-modified time, read by load. */
        public long timestamp;

        private Playlist playlist;

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                File file = new File(context.getFilesDir(), filename);
                timestamp = file.lastModified();
                String text = readText(context.openFileInput(filename));
                if (state != LoaderState.CANCELLED) {
                    playlist = fromJson(new JSONObject(text));
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            OutputStream out = null;
            try {
                out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                out.write(toJson(playlist).toString().getBytes("UTF-8"));
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A cancel from another thread is never overwritten. */
        private void setState(LoaderState newState) {
            LoaderState current;
            do {
                current = state;
                if (current == LoaderState.CANCELLED) {
                    return;
                }
            } while (!STATE.compareAndSet(this, current, newState));
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.token);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.description = json.optString("description", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.add(new AudioItem(track.getString("uri"), track.optString("title", null),
                        track.optString("description", null),
                        AudioItem.TrackType.fromToken(track.optString("type", null))));
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
