/*
 * Keeps one long-lived TLS connection to a server-sent event stream and hands each recognised
 * event, rewrapped as indented JSON, to a listener. openConnection throttles attempts with a
 * doubling delay, stops any running reader through closeConnection, and starts a StreamReader
 * thread. That thread builds the URL and query from the host, the stream type and account data,
 * writes a raw HTTP request over an SSLSocket, and reads lines until it is stopped or halted, the
 * stream ends, or a five-minute window passes. The shared volatile stopped flag and each reader's
 * halted flag let another thread end the read loop, and closing the socket unblocks a pending
 * readLine. EventParser turns "data: " lines of five known types into JSON strings and returns
 * null for everything else.
 */
package com.pelvilor.manythingviewer.PelvilorCustom;

import android.os.Build;

import com.pelvilor.autostart.MemoryStressTester;
import com.pelvilor.manythingviewer.Classes.AccountManager;
import com.pelvilor.manythingviewer.Classes.Device;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.DebugLog;
import com.pelvilor.utils.IoUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class EventStreamClient {

    private static final String logTag = EventStreamClient.class.getSimpleName();

    /**
     * Called on the reader thread, not the UI thread, once for each event line that parsed to a
     * non-null string.
     */
    public interface EventListener {
        public void onEvent(String data);
    }

    /**
     * Read by the reader thread on every line; while it is null, lines are skipped without being
     * parsed.
     */
    public EventListener listener;

    private String uid;
    private String host;
    private String streamType;
    private StreamReader readerThread;
    private final long minRetryDelay = 1000;
    /**
     * Caps the doubling of retryDelay. Starting at 1000 the delay runs 1000, 2000, 4000, 8000,
     * 16000, 32000, 64000, and stops there because 64000 is not below 60000.
     */
    private final long maxRetryDelay = 60000;
    /**
     * Measured from the moment reading starts, not from the last line, and checked only after a
     * line arrives.
     */
    private final long readTimeout = 300000; //5 mins
    /**
     * Starts true, so the client reports stopped until a reader is running; it is written by both
     * the caller and the reader thread.
     */
    public volatile boolean stopped = true;
    private long lastAttemptTime = 0;
    /**
     * Time that must pass after lastAttemptTime before another attempt is accepted; it doubles on
     * each accepted attempt and this class never lowers it.
     */
    public long retryDelay = 1000;

    public EventStreamClient(String uid, String host, String streamType) {
        this.uid = uid;
        this.host = host;
        this.streamType = streamType;
    }

    /**
     * Does nothing unless the account has a valid token and the delay has passed. With a delay of
     * 4000 and a last attempt at 10000, a call at 12000 is ignored, while a call at 14000 starts a
     * reader and raises the delay to 8000.
     */
    public synchronized void openConnection() {
        boolean retry = false;
        DebugLog.enter();
        if (AccountManager.instance.hasValidToken()) {
            long now = System.currentTimeMillis();
            if (now >= lastAttemptTime + retryDelay) {
                new StringBuilder("Attempt to open socket: ").append(retryDelay);
                if (retryDelay < maxRetryDelay) {
                    retryDelay *= 2;
                }
                lastAttemptTime = now;
                retry = true;
            }
        }
        if (retry) {
            // closeConnection sets stopped to true and halts the old reader, so stopped must be
            // cleared afterwards for the new reader's loop to run; the halted old reader leaves
            // the flag alone in its finally block.
            closeConnection();
            stopped = false;
            readerThread = new StreamReader();
            readerThread.start();
        }
    }

    /**
     * Closing the socket makes a blocked readLine throw, which ends the reader. readerThread is
     * not cleared, so repeated calls close the same socket again, and stopped does not change when
     * no reader was ever started.
     */
    public synchronized void closeConnection() {
        DebugLog.enter();
        if (readerThread != null) {
            readerThread.halted = true;
            stopped = true;
            IoUtils.close(readerThread.socket);
        }
    }


    private final class StreamReader extends Thread {

        /**
         * If closeConnection runs before this is assigned, it closes nothing, but the halted check
         * in the read loop still ends the thread once it has connected.
         */
        volatile SSLSocket socket = null;
        volatile boolean halted = false;
        @Override
        public final void run() {
            DebugLog.enter();
            // Cleared by openConnection before the thread starts, so a stop requested before the
            // thread runs sticks.
            String url = null;
            String path = null;
            // A "live" stream uses the path /cameras/realtime/live and an "events" stream uses
            // /realtime/events; host is used as the URL prefix, so new URL below can parse it only
            // if it includes a scheme.
            if (host != null) {
                if ("live".equalsIgnoreCase(streamType)) {
                    path = "/cameras/realtime/" + streamType;
                    url = host + path;
                } else if ("events".equalsIgnoreCase(streamType)) {
                    path = "/realtime/" + streamType;
                    url = host + path;
                }
            }

            String query = null;
            if (host != null && uid != null) {
                if ("live".equalsIgnoreCase(streamType)) {
                    StringBuilder sb = new StringBuilder();
                    // Adds a uidd parameter for each device whose motionThumbsKey equals host, so
                    // devices 7 and 9 give "uidd=7&uidd=9" once the leading "&" is removed; with
                    // no match the query is empty.
                    for (Device device : AccountManager.instance.devices) {
                        if (host.equals(device.motionThumbsKey)){
                            sb.append("&");
                            sb.append("uidd=" + device.deviceId);
                        }
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(0);
                    }
                    query = sb.toString();
                } else if ("events".equalsIgnoreCase(streamType)) {
                    // The events stream carries uid and token in the query, while the live stream
                    // sends the token in an Authorization header instead.
                    query = "uid=" + uid + "&events=settings" + "&token=" + AccountManager.instance.authToken;
                }
            }


            String fullUrl = url + "?" + query;

            BufferedReader reader = null;
            BufferedWriter writer = null;
            try {
                URL urlObj = new URL(url);
                InetAddress address = InetAddress.getByName(urlObj.getHost());
                SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
                // Always connects to port 443, whatever port the URL names.
                socket = (SSLSocket) factory.createSocket(address, 443);
                // From API 24 the handshake itself checks the hostname; on older versions
                // getSession forces the handshake and the default HTTPS verifier checks the host,
                // and a mismatch throws an IOException that is caught below.
                if (Build.VERSION.SDK_INT >= 24) {
                    SSLParameters sslParams = socket.getSSLParameters();
                    sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                    socket.setSSLParameters(sslParams);
                } else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(urlObj.getHost(), socket.getSession())) {
                    throw new SSLPeerUnverifiedException("Hostname not verified: " + urlObj.getHost());
                }

                socket.setKeepAlive(true);

                // The request is written by hand: request line with the full URL, headers, a blank
                // line, then the query again as the body.
                writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF8"));
                writer.write("GET " + fullUrl + " HTTP/1.1\r\n");
                writer.write("Host: " + urlObj.getHost() + "\r\n");
                // The length of the query in bytes, as the writer encodes it in UTF-8.
                writer.write("Content-Length: " + query.getBytes("UTF-8").length + "\r\n");
                writer.write("Content-Type: application/x-www-form-urlencoded\r\n");
                writer.write("Connection: keep-alive\r\n");
                // Unlike the path choice, this comparison is case-sensitive, so only exactly
                // "live" gets the Authorization header.
                if ("live".equals(streamType)) {
                    writer.write("Authorization: PelvilorToken " + AccountManager.instance.authToken + "\r\n");
                }
                writer.write("\r\n");
                writer.write(query);
                writer.flush();
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                String data;
                long start = System.currentTimeMillis();
                // Both flags are checked before each blocking readLine, so a stop takes effect
                // before the next read; a read that is already blocked ends only when the socket
                // closes.
                while (!stopped && !halted && (data = reader.readLine()) != null) {
                    if (!data.isEmpty()) {
                        if (listener != null) {
                            EventParser event = new EventParser();
                            data = event.parseEvent(data);
                            if (data != null) {
                                listener.onEvent(data);
                            }
                        }
                    }
                    long now = System.currentTimeMillis();
                    // With reading started at 0, a line arriving at 300500 sets stopped and the
                    // loop ends; a silent stream is not ended by this check.
                    if (now - start >= readTimeout) {
                        stopped = true;
                    }
                }
            } catch (IOException e) {
                // Also reached when closeConnection closes the socket under a blocked read, which
                // ends the thread quietly.
                new StringBuilder("Socket down:").append(e);
            } finally {
                IoUtils.close(writer);
                IoUtils.close(reader);
                IoUtils.close(socket);
                // Runs on every exit, including errors, so the client reports stopped once the
                // current reader ends; a replaced reader leaves the flag to its successor.
                if (!halted) {
                    stopped = true;
                }
            }

            DebugLog.exit();
        }

    }

    private static final class EventParser {
        /**
         * Tests each known prefix in turn and rewrites the line by swapping its prefix and
         * appending one "}". For example, data: {"type":"alert","data":{"id":5}} becomes
         * {"result":{"alert":{"id":5}}}; the extra brace closes the third object that the new
         * prefix opens. The result is re-serialised with an indent of 2, and lines that match no
         * prefix or fail to parse return null.
         */
        static String parseEvent(String data) {

            String parsed = null;

            if (data != null && data.startsWith("data: {\"type\":\"settings\",\"data\":{")) {
                // When this resource flag is on, settings events only start or stop the memory
                // stress and are not converted, so they return null.
                final boolean forceCrash = PelvilorApplication.getAppContext().getResources().getBoolean(R.bool.force_crash_increase_memory_usage_enabled);
                if (forceCrash) {
                    if (MemoryStressTester.isAudioUnmuted(data)) {
                        MemoryStressTester.startMemoryStress();
                    } else {
                        MemoryStressTester.stopMemoryStress();
                    }
                }

                if (!forceCrash) {
                    try {
                        // The settings key becomes "settings_data"; the other four types keep
                        // their own name as the key.
                        String json = data.replace("data: {\"type\":\"settings\",\"data\":{", "{\"result\":{\"settings_data\":{");
                        json += "}";
                        JSONObject sett = new JSONObject(json);
                        parsed = sett.toString(2);
                    } catch (JSONException e) {
                        // malformed events yield no result
                    }
                }
            }

            if (data != null && data.startsWith("data: {\"type\":\"cameratask\",\"data\":{")) {

                try {
                    String json = data.replace("data: {\"type\":\"cameratask\",\"data\":{", "{\"result\":{\"cameratask\":{");
                    json += "}";
                    JSONObject tasks = new JSONObject(json);
                    parsed = tasks.toString(2);
                } catch (JSONException e) {
                    // malformed events yield no result
                }
            }

            if (data != null && data.startsWith("data: {\"type\":\"liveSession\",\"data\":{")) {

                try {
                    String json = data.replace("data: {\"type\":\"liveSession\",\"data\":{", "{\"result\":{\"liveSession\":{");
                    json += "}";
                    JSONObject livesession = new JSONObject(json);
                    parsed = livesession.toString(2);
                } catch (JSONException e) {
                    // malformed events yield no result
                }
            }

            if (data != null && data.startsWith("data: {\"type\":\"alert\",\"data\":{")) {

                try {
                    String json = data.replace("data: {\"type\":\"alert\",\"data\":{", "{\"result\":{\"alert\":{");
                    json += "}";
                    JSONObject alert = new JSONObject(json);
                    parsed = alert.toString(2);
                } catch (JSONException e) {
                    // malformed events yield no result
                }
            }

            if (data != null && data.startsWith("data: {\"type\":\"hdstilltaken\",\"data\":{")) {

                try {
                    String json = data.replace("data: {\"type\":\"hdstilltaken\",\"data\":{", "{\"result\":{\"hdstilltaken\":{");
                    json += "}";
                    JSONObject still = new JSONObject(json);
                    parsed = still.toString(2);
                } catch (JSONException e) {
                    // malformed events yield no result
                }
            }

            return parsed;
        }
    }

}
