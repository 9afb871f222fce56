package com.ixlevan.usaclassicrock;

/**
 * Receives the result of a TrackInfoTask on the main thread. A file lookup gives the file's
 * artist, album and year tags (null when a tag is missing) and html null. A stream lookup gives
 * empty tags and, as html, the stream's status page, which TrackInfo2.parse reads.
 * <p>
 * onError gets the request's own uri when the lookup could not be made (no answer from the
 * server), so the uri may be tried again; anything else (the page that was not a status page,
 * or null) means the uri gives no track info.
 */
public interface TrackInfoTaskCallback {

    void onComplete(String artist, String album, String year, String html);

    void onError(String html);
}
