package com.ixlevan.usaclassicrock;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist: a live stream, a bundled asset file or a remote audio file. Its uri is
 * the stream or file URL, or the asset's name inside the playlist's folder.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, from the token in the station's track_types array.
     */
    public enum TrackType {
        STREAM("stream"),
        ASSET("asset"),
        FILE("file"),
        PLAYLIST("playlist");

        public final String token;

        TrackType(String token) {
            this.token = token;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * An unknown or missing token is read as a remote file.
         */
        public static TrackType fromToken(String token) {
            for (TrackType type : values()) {
                if (type.token.equalsIgnoreCase(token == null ? "" : token.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The placeholder that matches no track of a list.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Remote tracks can be fetched into the cache; callers also rule out live streams.
     */
    public boolean isDownloadable() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /**
     * Whether the uri means something outside the app, so the now-playing and share text show it.
     */
    public boolean isShareable() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
