package com.ixlevan.usaclassicrock;

/**
 * A file's tags, as a TrackInfoCallback receives them. A field is null when its tag is missing;
 * title is null when the lookup does not read it.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
