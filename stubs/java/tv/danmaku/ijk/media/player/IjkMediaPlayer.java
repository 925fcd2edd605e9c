/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media:ijkplayer-java), which is not
 * served here. It decodes nothing: prepareAsync opens the data source off the main thread, with
 * the format options user_agent and headers ("Name: value" lines) as request headers, and then
 * calls the prepared listener, or the error listener (MEDIA_ERROR_IO), on the main thread.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class IjkMediaPlayer {
    public static final int MEDIA_ERROR_IO = -1004;
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;

    public interface OnPreparedListener { void onPrepared(IjkMediaPlayer mp); }
    public interface OnVideoSizeChangedListener { void onVideoSizeChanged(IjkMediaPlayer mp, int width, int height, int sarNum, int sarDen); }
    public interface OnErrorListener { boolean onError(IjkMediaPlayer mp, int what, int extra); }
    public interface OnCompletionListener { void onCompletion(IjkMediaPlayer mp); }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> headers = new LinkedHashMap<>();
    private OnPreparedListener onPrepared;
    private OnErrorListener onError;
    private String source;
    private volatile boolean released;
    private long startedAt, offset;

    /**
     * Integer options are ignored in this stub, whereas ijkplayer applies them.
     */
    public void setOption(int category, String name, long value) {}
    public void setOption(int category, String name, String value) {
        if (category == OPT_CATEGORY_FORMAT && name.equals("user_agent")) headers.put("User-Agent", value);
        if (category == OPT_CATEGORY_FORMAT && name.equals("headers")) {
            for (String line : value.split("\r\n")) {
                int i = line.indexOf(':');
                if (i > 0) headers.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
            }
        }
    }
    public void setDisplay(SurfaceHolder holder) {}
    public void setScreenOnWhilePlaying(boolean on) {}
    public void setOnPreparedListener(OnPreparedListener l) { onPrepared = l; }
    /**
     * The listener is dropped in this stub, so a size change is never reported. ijkplayer calls it
     * when the video size becomes known.
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) {}
    public void setOnErrorListener(OnErrorListener l) { onError = l; }
    /**
     * The listener is dropped in this stub, whereas ijkplayer calls it when playback completes.
     */
    public void setOnCompletionListener(OnCompletionListener l) {}
    public void setDataSource(String path) { source = path; }

    public void prepareAsync() {
        new Thread(() -> {
            int extra = 0;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(source).openConnection();
                c.setConnectTimeout(15000);
                for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
                extra = c.getResponseCode();
                c.disconnect();
            } catch (Exception e) {
                extra = -1;
            }
            boolean ok = extra / 100 == 2;
            int code = extra;
            main.post(() -> {
                if (released) return;
                if (ok && onPrepared != null) onPrepared.onPrepared(this);
                else if (!ok && onError != null) onError.onError(this, MEDIA_ERROR_IO, code);
            });
        }, "ijk-stand-in").start();
    }

    public void start() { startedAt = SystemClock.uptimeMillis(); }
    public void reset() { startedAt = 0; offset = 0; source = null; }
    public void release() { released = true; }
    /**
     * Always 0 in this stub, whereas ijkplayer returns the stream's duration.
     */
    public long getDuration() { return 0; }
    public long getCurrentPosition() { return startedAt == 0 ? 0 : offset + SystemClock.uptimeMillis() - startedAt; }
    public void seekTo(long ms) { offset = ms; if (startedAt != 0) startedAt = SystemClock.uptimeMillis(); }
}
