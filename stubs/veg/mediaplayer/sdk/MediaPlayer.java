// Stand-in for the VXG Media Player SDK's MediaPlayer (veg.mediaplayer.sdk), a renderer view. It
// draws no video. Opening checks that the stream's server answers (an HTTP(S) request for http and
// https URLs, a TCP connection for the others, TLS for the schemes ending in "s"), then reports
// VRP_NEED_SURFACE and VRP_SURFACE_ACQUIRE and is Started; otherwise it reports CP_INIT_FAILED (no
// usable URL) or CP_CONNECT_FAILED and is Closed. Close reports CP_STOPPED. Status codes go to the
// callback on the player's own thread, as the app expects.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class MediaPlayer extends FrameLayout {

    public enum PlayerState {
        Opening, Started, Closed
    }

    public enum PlayerNotifyCodes {
        CP_INIT_FAILED(1),
        CP_CONNECT_FAILED(2),
        CP_INTERRUPTED(3),
        CP_STOPPED(4),
        CP_ERROR_DISCONNECTED(5),
        CP_ERROR_NODATA_TIMEOUT(6),
        PLP_BUILD_FAILED(10),
        PLP_PLAY_FAILED(11),
        PLP_CLOSE_FAILED(12),
        PLP_ERROR(13),
        PLP_EOS(14),
        VDP_STOPPED(20),
        VRP_STOPPED(21),
        VRP_NEED_SURFACE(22),
        VRP_SURFACE_ACQUIRE(23),
        ADP_STOPPED(30),
        ARP_STOPPED(31);

        private final int value;

        PlayerNotifyCodes(int value) {
            this.value = value;
        }

        /**
         * Null for a value that is no code.
         */
        public static PlayerNotifyCodes forValue(int value) {
            for (PlayerNotifyCodes code : values()) {
                if (code.value == value) {
                    return code;
                }
            }
            return null;
        }
    }

    public interface MediaPlayerCallback {
        int Status(int arg);

        int OnReceiveData(ByteBuffer buffer, int size, long pts);
    }

    private volatile PlayerState state = PlayerState.Closed;
    private MediaPlayerCallback callback;
    /** The settings of the last Open (its URL is the stream that plays). */
    private MediaPlayerConfig config;
    private Thread opener;

    public MediaPlayer(Context context) {
        super(context);
    }

    public MediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the player and opens the config's stream at once.
     */
    public MediaPlayer(Context context, MediaPlayerCallback callback, MediaPlayerConfig config) {
        super(context);
        Open(config, callback);
    }

    public PlayerState getState() {
        return state;
    }

    public synchronized void Open(final MediaPlayerConfig config, final MediaPlayerCallback callback) {
        Close();
        this.callback = callback;
        this.config = config;
        state = PlayerState.Opening;
        opener = new Thread("MediaPlayer-open") {
            @Override
            public void run() {
                PlayerNotifyCodes result = probe(config);
                synchronized (MediaPlayer.this) {
                    // A Close or a newer Open while probing wins.
                    if (opener != this || state != PlayerState.Opening) {
                        return;
                    }
                    state = result == null ? PlayerState.Started : PlayerState.Closed;
                }
                if (result == null) {
                    report(callback, PlayerNotifyCodes.VRP_NEED_SURFACE);
                    report(callback, PlayerNotifyCodes.VRP_SURFACE_ACQUIRE);
                } else {
                    report(callback, result);
                }
            }
        };
        // Started from the main looper, so the caller has its player reference before any status
        // arrives.
        final Thread starting = opener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                starting.start();
            }
        });
    }

    public void Close() {
        MediaPlayerCallback toNotify;
        synchronized (this) {
            if (state == PlayerState.Closed) {
                return;
            }
            state = PlayerState.Closed;
            opener = null;
            toNotify = callback;
        }
        report(toNotify, PlayerNotifyCodes.CP_STOPPED);
    }

    /**
     * Nothing to pause or resume: no frames are decoded.
     */
    public void onPause() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        Close();
    }

    private static void report(MediaPlayerCallback callback, PlayerNotifyCodes code) {
        if (callback != null) {
            callback.Status(code.value);
        }
    }

    /**
     * Null when the stream's server answers, else the failure code.
     */
    private static PlayerNotifyCodes probe(MediaPlayerConfig config) {
        final URI uri;
        try {
            uri = new URI(config.connectionUrl);
        } catch (Exception e) {
            return PlayerNotifyCodes.CP_INIT_FAILED;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        if (uri.getHost() == null || scheme.isEmpty()) {
            return PlayerNotifyCodes.CP_INIT_FAILED;
        }
        int timeout = config.connectionTimeout > 0 ? config.connectionTimeout : 10000;
        try {
            if (scheme.equals("http") || scheme.equals("https")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(config.connectionUrl).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                int code = connection.getResponseCode();
                connection.disconnect();
                return code >= 200 && code < 300 ? null : PlayerNotifyCodes.CP_CONNECT_FAILED;
            }
            boolean tls = scheme.endsWith("s");
            int port = uri.getPort();
            if (port < 0) {
                port = scheme.startsWith("rtmp") ? (tls ? 443 : 1935) : (tls ? 322 : 554);
            }
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(uri.getHost(), port), timeout);
                if (tls) {
                    SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                            .createSocket(socket, uri.getHost(), port, true);
                    ssl.setSoTimeout(timeout);
                    ssl.startHandshake();
                    ssl.close();
                }
            } finally {
                socket.close();
            }
            return null;
        } catch (Exception e) {
            return PlayerNotifyCodes.CP_CONNECT_FAILED;
        }
    }
}
