/*
 * Stand-in for the radio station's stream server and file host, run on this machine.
 * It is not the station's real server: it serves a small built-in catalog, from its own state.
 *
 *   GET /live/<name>/stream          endless audio/mpeg (silent MPEG-1 Layer III frames, paced in real time)
 *   GET /live/<name>/7.html          Shoutcast-v1-style status page, counted from its own connections:
 *                                    CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 *   GET|HEAD /audio/<name>.mp3       a generated MP3: ID3v2.3 tag (title, artist, album, year) + silent frames
 *   GET /playlists/<name>.pls|.m3u   the playlist's entries, absolute URLs built from the Host header
 *   GET /html/<anything>             a small text/html page
 *
 * Run: java stubs/stationserver/StationServer.java <port>     (port 0 = any free port)
 */
package stationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StationServer {
    static final int SONG_MILLIS = 30000;        // the current song of a stream changes this often
    static final int FRAMES_PER_WRITE = 10;      // 10 frames of 1152 samples at 44.1 kHz = 261 ms
    static final int[] KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    static final int FILE_KBPS = 128, FILE_SECONDS = 2;

    /** A live stream, with the counts of its status page. */
    static class Stream {
        final String name, title;
        final int kbps, maxListeners;
        final String[] songs;
        int listeners, peakListeners;
        final Set<String> clients = new HashSet<>();

        Stream(String name, String title, int kbps, int maxListeners, String... songs) {
            this.name = name;
            this.title = title;
            this.kbps = kbps;
            this.maxListeners = maxListeners;
            this.songs = songs;
        }
    }

    /** An audio file: its tags. */
    static class AudioFile {
        final String name, title, artist, album, year;

        AudioFile(String name, String title, String artist, String album, String year) {
            this.name = name;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.year = year;
        }
    }

    private final Map<String, Stream> streams = new LinkedHashMap<>();
    private final Map<String, AudioFile> files = new LinkedHashMap<>();
    private final Map<String, String[]> playlists = new LinkedHashMap<>();  // entries "live/<name>" or "audio/<name>"
    private final int requestedPort;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private long startMillis;

    public StationServer(int port) {
        requestedPort = port;
        add(new Stream("classic", "Classic Rock Live", 128, 100,
                "Copper Canyon - Endless Highway", "The Red Mesa Band - Sunrise Over Mesa",
                "Iron Prairie - Rolling Thunder Night", "Lone Pine Riders - Slow Down, Sweet Lady"));
        add(new Stream("seventies", "Seventies Rock", 128, 50,
                "Velvet Harbor - Midnight Ferry", "The Drifting Elms - Autumn Radio",
                "Saltwater Kings - Coastline, 1975"));
        add(new Stream("eighties", "Eighties Rock", 64, 5,
                "Neon Avenue - Electric Summer", "Steel Lanterns - Hold the Line Tonight",
                "Glass Pilots - Wings of Chrome"));
        add(new AudioFile("highway", "Endless Highway", "Copper Canyon", "Dust and Chrome", "1974"));
        add(new AudioFile("sunrise", "Sunrise Over Mesa", "The Red Mesa Band", "Morning Sides", "1977"));
        add(new AudioFile("thunder", "Rolling Thunder Night", "Iron Prairie", "Storm Season", "1981"));
        add(new AudioFile("ballad", "Ballad of the Open Range", "Lone Pine Riders", "Campfire Tales", "1979"));
        playlists.put("radio99418", new String[] {"live/classic", "live/seventies", "audio/highway", "audio/sunrise"});
        playlists.put("radio99419", new String[] {"live/eighties", "audio/thunder", "audio/ballad"});
        playlists.put("rocknight", new String[] {"live/classic", "live/eighties", "audio/highway", "audio/ballad"});
    }

    private void add(Stream s) {
        streams.put(s.name, s);
    }

    private void add(AudioFile f) {
        files.put(f.name, f);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "station-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        startMillis = System.currentTimeMillis();
        running = true;
        server.start();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().split("/");
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", "method not allowed");
            } else if (p.length == 4 && p[1].equals("live") && streams.containsKey(p[2]) && p[3].equals("stream")) {
                stream(ex, streams.get(p[2]));
            } else if (p.length == 4 && p[1].equals("live") && streams.containsKey(p[2]) && p[3].equals("7.html")) {
                send(ex, 200, "text/html", "<html><body>" + status(streams.get(p[2])) + "</body></html>");
            } else if (p.length == 3 && p[1].equals("audio") && files.containsKey(base(p[2], ".mp3"))) {
                send(ex, 200, "audio/mpeg", mp3(files.get(base(p[2], ".mp3"))));
            } else if (p.length == 3 && p[1].equals("playlists") && playlists.containsKey(base(p[2], ".pls"))) {
                send(ex, 200, "audio/x-scpls", pls(playlists.get(base(p[2], ".pls")), host(ex)));
            } else if (p.length == 3 && p[1].equals("playlists") && playlists.containsKey(base(p[2], ".m3u"))) {
                send(ex, 200, "audio/x-mpegurl", m3u(playlists.get(base(p[2], ".m3u")), host(ex)));
            } else if (p.length >= 2 && p[1].equals("html")) {
                send(ex, 200, "text/html", "<html><head><title>Station</title></head><body><p>Not audio.</p></body></html>");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } finally {
            ex.close();
        }
    }

    /** The name without its extension, or null when the file name has another one. */
    private static String base(String fileName, String extension) {
        return fileName.endsWith(extension) ? fileName.substring(0, fileName.length() - extension.length()) : null;
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "localhost:" + getPort());
    }

    private void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
    }

    // ---- live streams ----

    private String currentSong(Stream s) {
        long slot = (System.currentTimeMillis() - startMillis) / SONG_MILLIS;
        return s.songs[(int) (slot % s.songs.length)];
    }

    private String status(Stream s) {
        synchronized (s) {
            return s.listeners + "," + (running ? 1 : 0) + "," + s.peakListeners + "," + s.maxListeners + ","
                    + s.clients.size() + "," + s.kbps + "," + currentSong(s);
        }
    }

    private void stream(HttpExchange ex, Stream s) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) {
            send(ex, 200, "audio/mpeg", new byte[0]);
            return;
        }
        String client = ex.getRemoteAddress().getAddress().getHostAddress() + " " + ex.getRequestHeaders().getFirst("User-Agent");
        synchronized (s) {
            if (s.listeners >= s.maxListeners) {
                send(ex, 503, "text/plain", "server full");
                return;
            }
            s.listeners++;
            s.peakListeners = Math.max(s.peakListeners, s.listeners);
            s.clients.add(client);
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            byte[] frames = silence(s.kbps, FRAMES_PER_WRITE);
            long frameMillis = 1152 * 1000L / 44100;
            while (running) {
                out.write(frames);
                out.flush();
                Thread.sleep(FRAMES_PER_WRITE * frameMillis);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (s) {
                s.listeners--;
            }
        }
    }

    // ---- audio files ----

    /** Silent MPEG-1 Layer III frames, 44.1 kHz mono: a header and zeroed side info and data. */
    static byte[] silence(int kbps, int count) {
        int index = 0;
        while (KBPS[index] != kbps) {
            index++;
        }
        byte[] frame = new byte[144 * kbps * 1000 / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;               // MPEG-1, Layer III, no CRC
        frame[2] = (byte) (index << 4);       // bitrate index, 44100 Hz, no padding
        frame[3] = (byte) 0xC4;               // mono, original
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            out.writeBytes(frame);
        }
        return out.toByteArray();
    }

    static byte[] mp3(AudioFile f) {
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        textFrame(tags, "TIT2", f.title);
        textFrame(tags, "TPE1", f.artist);
        textFrame(tags, "TALB", f.album);
        textFrame(tags, "TYER", f.year);
        int size = tags.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
        out.writeBytes(tags.toByteArray());
        out.writeBytes(silence(FILE_KBPS, FILE_SECONDS * 44100 / 1152));
        return out.toByteArray();
    }

    /** An ID3v2.3 text frame, ISO-8859-1. */
    private static void textFrame(ByteArrayOutputStream out, String id, String text) {
        byte[] b = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = b.length + 1;
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.writeBytes(b);
    }

    // ---- playlist files ----

    private String title(String entry) {
        String name = entry.substring(entry.indexOf('/') + 1);
        if (entry.startsWith("live/")) {
            return streams.get(name).title;
        }
        AudioFile f = files.get(name);
        return f.artist + " - " + f.title;
    }

    private static String url(String host, String entry) {
        return host + "/" + entry + (entry.startsWith("live/") ? "/stream" : ".mp3");
    }

    private static int length(String entry) {
        return entry.startsWith("live/") ? -1 : FILE_SECONDS;
    }

    private String pls(String[] entries, String host) {
        StringBuilder b = new StringBuilder("[playlist]\n");
        for (int i = 0; i < entries.length; i++) {
            int n = i + 1;
            b.append("File").append(n).append('=').append(url(host, entries[i])).append('\n');
            b.append("Title").append(n).append('=').append(title(entries[i])).append('\n');
            b.append("Length").append(n).append('=').append(length(entries[i])).append('\n');
        }
        return b.append("NumberOfEntries=").append(entries.length).append("\nVersion=2\n").toString();
    }

    private String m3u(String[] entries, String host) {
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        for (String entry : entries) {
            b.append("#EXTINF:").append(length(entry)).append(',').append(title(entry)).append('\n');
            b.append(url(host, entry)).append('\n');
        }
        return b.toString();
    }

    public static void main(String[] args) throws IOException {
        StationServer server = new StationServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("Station server stand-in on http://localhost:" + server.getPort()
                + "/  streams " + server.streams.keySet() + ", audio " + server.files.keySet()
                + ", playlists " + server.playlists.keySet());
    }
}
