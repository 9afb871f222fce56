package com.ixlevan.usaclassicrock;

/**
 * A live stream's figures from its server's status page (7.html):
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>}.
 * empty() is the "no figures" sentinel, compared by identity.
 */
public class TrackInfo2 {

    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    /** Non-zero when the stream is online. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    private TrackInfo2(String songTitle) {
        this.songTitle = songTitle;
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page. The song title may hold commas: it is all that follows the sixth one.
     * Returns null when the text is not a status page.
     */
    public static TrackInfo2 parse(String html) {
        int start = html == null ? -1 : html.indexOf("<body>");
        int end = start < 0 ? -1 : html.indexOf("</body>", start);
        if (end < 0) {
            return null;
        }
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackInfo2 info = new TrackInfo2(fields[6]);
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
