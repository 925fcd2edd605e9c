/*
 * Stand-in for libmpv's Java binding (dev.jdtech.mpv:libmpv), which is not served here. It renders
 * nothing: on "loadfile" it ends the file that was playing (MPV_EVENT_END_FILE), starts the new
 * one (MPV_EVENT_START_FILE) and opens its URL with the user-agent and http-header-fields it was
 * given, learns what the answer tells (content type, size, and for an HLS playlist its
 * resolution, bandwidth, codecs and duration), reports the observed properties it learned and then
 * MPV_EVENT_FILE_LOADED, or MPV_EVENT_END_FILE when the URL fails. "stop" ends the file.
 */
package dev.jdtech.mpv;

import android.content.Context;
import android.view.Surface;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MPVLib {
    public interface EventObserver {
        void eventProperty(String property);
        void eventProperty(String property, long value);
        void eventProperty(String property, double value);
        void eventProperty(String property, boolean value);
        void eventProperty(String property, String value);
        void event(int eventId);
    }

    public static final class mpvEventId {
        public static final int MPV_EVENT_START_FILE = 6;
        public static final int MPV_EVENT_END_FILE = 7;
        public static final int MPV_EVENT_FILE_LOADED = 8;
    }

    public static final class mpvFormat {
        public static final int MPV_FORMAT_STRING = 1;
        public static final int MPV_FORMAT_INT64 = 4;
        public static final int MPV_FORMAT_DOUBLE = 5;
    }

    private static final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private static final Map<String, Integer> observed = new ConcurrentHashMap<>();
    private static final Map<String, Object> props = new ConcurrentHashMap<>();
    private static final Map<String, String> options = new ConcurrentHashMap<>();
    private static volatile Thread loader;

    private MPVLib() {}

    public static void create(Context context) { props.clear(); options.clear(); observed.clear(); }
    public static void setOptionString(String name, String value) { options.put(name, value); }
    /**
     * Does nothing in this stub, whereas libmpv's binding initializes the mpv core here after the
     * options are set.
     */
    public static void init() {}
    public static void destroy() { command(new String[]{"stop"}); observers.clear(); props.clear(); }
    /**
     * The surface is ignored in this stub, whereas the real binding hands it to mpv to render
     * into.
     */
    public static void attachSurface(Surface surface) {}
    public static void detachSurface() {}
    public static void addObserver(EventObserver o) { observers.add(o); }
    public static void removeObserver(EventObserver o) { observers.remove(o); }
    public static void observeProperty(String name, int format) { observed.put(name, format); }
    public static void setPropertyString(String name, String value) { props.put(name, value); }
    public static void setPropertyDouble(String name, Double value) { props.put(name, value); }

    public static Integer getPropertyInt(String name) {
        Object v = props.get(name);
        return v instanceof Number ? ((Number) v).intValue() : null;
    }
    public static Double getPropertyDouble(String name) {
        Object v = props.get(name);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }
    public static String getPropertyString(String name) {
        Object v = props.get(name);
        return v == null ? null : v.toString();
    }

    public static synchronized void command(String[] cmd) {
        if (cmd.length == 0) return;
        if (cmd[0].equals("stop")) {
            end();
        } else if (cmd[0].equals("seek") && cmd.length > 1) {
            // This stub sets time-pos to the first argument and ignores any flags. mpv's seek
            // command treats the target as relative unless told otherwise.
            props.put("time-pos", Double.parseDouble(cmd[1]));
        } else if (cmd[0].equals("loadfile") && cmd.length > 1) {
            String url = cmd[1];
            end();
            for (EventObserver o : observers) o.event(mpvEventId.MPV_EVENT_START_FILE);
            Thread t = new Thread(() -> load(url), "mpv-stand-in");
            loader = t;
            t.setDaemon(true);
            t.start();
        }
    }

    /** Ends the file being opened or played, if any. */
    private static void end() {
        Thread t = loader; loader = null;
        if (t == null) return;
        t.interrupt();
        for (EventObserver o : observers) o.event(mpvEventId.MPV_EVENT_END_FILE);
    }

    private static void load(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(Integer.parseInt(options.getOrDefault("network-timeout", "15")) * 1000);
            c.setReadTimeout(15000);
            if (options.containsKey("user-agent")) c.setRequestProperty("User-Agent", options.get("user-agent"));
            // A string list: items split at commas, and "\," keeps a comma inside an item.
            Object fields = props.getOrDefault("http-header-fields", options.getOrDefault("http-header-fields", ""));
            for (String field : fields.toString().split("(?<!\\\\),")) {
                int i = field.indexOf(':');
                if (i > 0) c.setRequestProperty(field.substring(0, i).trim(), field.substring(i + 1).trim().replace("\\,", ","));
            }
            if (c.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + c.getResponseCode());
            String type = String.valueOf(c.getContentType());
            props.put("path", url);
            props.put("file-format", type.split(";")[0].trim());
            if (c.getContentLengthLong() > 0) props.put("file-size", c.getContentLengthLong());
            if (type.contains("mpegurl")) readPlaylist(c);
            c.disconnect();
            if (Thread.currentThread() != loader) return;
            for (Map.Entry<String, Integer> e : observed.entrySet()) report(e.getKey(), e.getValue());
            for (EventObserver o : observers) o.event(mpvEventId.MPV_EVENT_FILE_LOADED);
        } catch (Exception e) {
            synchronized (MPVLib.class) { if (Thread.currentThread() == loader) end(); }
        }
    }

    /** Resolution, bandwidth and codecs from a master playlist; duration from a finished one. */
    private static void readPlaylist(HttpURLConnection c) throws java.io.IOException {
        Pattern res = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)"), bw = Pattern.compile("BANDWIDTH=(\\d+)"),
                codecs = Pattern.compile("CODECS=\"([^\",]+)"), inf = Pattern.compile("^#EXTINF:([\\d.]+)");
        double duration = 0; boolean ended = false;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; ) {
                Matcher m;
                if ((m = res.matcher(line)).find()) { props.put("width", Long.parseLong(m.group(1))); props.put("height", Long.parseLong(m.group(2))); }
                if ((m = bw.matcher(line)).find()) props.put("video-bitrate", Long.parseLong(m.group(1)));
                if ((m = codecs.matcher(line)).find()) props.put("video-codec", m.group(1));
                if ((m = inf.matcher(line)).find()) duration += Double.parseDouble(m.group(1));
                if (line.startsWith("#EXT-X-ENDLIST")) ended = true;
            }
        }
        if (ended) props.put("duration", duration);
    }

    private static void report(String name, int format) {
        Object v = props.get(name);
        if (v == null) return;
        for (EventObserver o : observers) {
            if (format == mpvFormat.MPV_FORMAT_STRING) o.eventProperty(name, v.toString());
            else if (format == mpvFormat.MPV_FORMAT_INT64 && v instanceof Number) o.eventProperty(name, ((Number) v).longValue());
            else if (format == mpvFormat.MPV_FORMAT_DOUBLE && v instanceof Number) o.eventProperty(name, ((Number) v).doubleValue());
        }
    }
}
