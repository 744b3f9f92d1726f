// Stand-in for the live-stream server ("wowza" in the recorder's login reply, stream1.viewer.example):
// an RTSP receiver on Backend.ADDRESS port 1935 that takes the recorder's pushed session (RTSP/1.0
// over TCP: ANNOUNCE with the SDP, SETUP with interleaved RTP, RECORD, TEARDOWN) and keeps what it
// receives: the SDP, the RTP packets' count and bytes, and the H.264 NAL units rebuilt from them
// (RFC 6184 single NAL unit and FU-A packets) as an Annex B stream.
// A session publishes only as its camera: the path is the camera's streamname, and the Basic or
// Digest credentials are its uidd and a live authToken of its owner (checked against the Backend's
// state); the camera shows as live while it records.
// A test's own call can make it fail a session as a real server does: drop() closes the connection,
// stall() stops reading it (a server that no longer takes the stream: the publisher's data backs up).
package com.pelvilor.stubs.backend;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class StreamServer {

    public static final int PORT = 1935;
    static final String REALM = "stream stand-in";
    /** JDK-wide handle: closing it closes the socket that this class bound in another class loader (Robolectric sandbox). */
    private static final Logger HANDLE = Logger.getLogger("com.pelvilor.stubs.backend.stream");

    private static StreamServer instance;

    private final ServerSocket server;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));

    /** One RTSP connection and what came over it. */
    public static final class Session {
        public volatile String path;
        public volatile String sdp;
        public volatile String id;
        public volatile String uidd;
        public volatile boolean recording;
        public volatile boolean tornDown;
        public volatile boolean closed;
        /** Set by stall(): the server no longer reads this connection. */
        public volatile boolean stalled;
        volatile Socket socket;
        public volatile int packets;
        public volatile long bytes;
        /** Types of the NAL units received, in order (5 = IDR, 7 = SPS, 8 = PPS, 1 = other slice). */
        public final List<Integer> nalTypes = new CopyOnWriteArrayList<>();
        /** The received video as H.264 Annex B (start code before each NAL unit). */
        public final ByteArrayOutputStream video = new ByteArrayOutputStream();
    }

    private StreamServer(ServerSocket server) {
        this.server = server;
    }

    /** Binds Backend.ADDRESS:1935 once per class loader and accepts sessions on a daemon thread. */
    public static synchronized StreamServer start() {
        if (instance != null) return instance;
        try {
            for (Handler h : HANDLE.getHandlers()) {
                HANDLE.removeHandler(h);
                h.close();
            }
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(Backend.ADDRESS, PORT));
            HANDLE.addHandler(new Handler() {
                @Override public void publish(LogRecord record) { }
                @Override public void flush() { }
                @Override public void close() {
                    try {
                        s.close();
                    } catch (IOException ignored) {
                        // already closed
                    }
                }
            });
            instance = new StreamServer(s);
            Thread t = new Thread(instance::accept, "stream-stand-in");
            t.setDaemon(true);
            t.start();
            System.out.println("Stream stand-in listening on rtsp://" + Backend.ADDRESS + ":" + PORT);
            return instance;
        } catch (IOException e) {
            throw new IllegalStateException("stream stand-in did not start on port " + PORT, e);
        }
    }

    public static StreamServer get() {
        return start();
    }

    public List<Session> sessions() {
        return new ArrayList<>(sessions);
    }

    /** The last session that is recording, or null. */
    public Session recording() {
        Session last = null;
        for (Session s : sessions) if (s.recording && !s.closed) last = s;
        return last;
    }

    /** Drops a session: its connection is closed, as a server does that ends a publisher's session. */
    public void drop(Session session) throws IOException {
        session.socket.close();
    }

    /** Stops reading a session's connection, as a server that no longer takes the stream. */
    public void stall(Session session) {
        session.stalled = true;
    }

    /** Forgets the sessions seen so far. */
    public void reset() {
        sessions.clear();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "stream-stand-in-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        Session session = new Session();
        session.socket = socket;
        sessions.add(session);
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream nal = null;
            int first;
            while ((first = read(session, in)) >= 0) {
                if (first == '$') {
                    in.read();  // channel
                    int length = (in.read() << 8) | in.read();
                    byte[] packet = in.readNBytes(length);
                    if (packet.length < length) break;
                    if (!session.recording) continue;
                    session.packets++;
                    session.bytes += length;
                    nal = rtp(session, packet, nal);
                    continue;
                }
                Map<String, String> request = readRequest(first, in);
                if (request == null) break;
                String reply = answer(session, request);
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
        session.closed = true;
        live(session, false);
    }

    /** The next byte, once the session is not stalled (a stalled one is read again only when dropped: the read fails). */
    private static int read(Session session, InputStream in) throws IOException {
        while (session.stalled && !session.socket.isClosed()) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return in.read();
    }

    /** Rebuilds NAL units from one RTP packet; returns the FU-A unit still being assembled, or null. */
    private static ByteArrayOutputStream rtp(Session session, byte[] packet, ByteArrayOutputStream pending) {
        int header = 12 + 4 * (packet[0] & 0x0f);
        if (packet.length <= header) return pending;
        int type = packet[header] & 0x1f;
        if (type >= 1 && type <= 23) {
            session.nalTypes.add(type);
            write(session, new byte[] {0, 0, 0, 1});
            synchronized (session.video) {
                session.video.write(packet, header, packet.length - header);
            }
            return pending;
        }
        if (type == 28 && packet.length > header + 2) {
            int fu = packet[header + 1] & 0xff;
            if ((fu & 0x80) != 0) {
                pending = new ByteArrayOutputStream();
                pending.write((packet[header] & 0xe0) | (fu & 0x1f));
            }
            if (pending == null) return null;  // a fragment without its start
            pending.write(packet, header + 2, packet.length - header - 2);
            if ((fu & 0x40) != 0) {
                session.nalTypes.add(fu & 0x1f);
                write(session, new byte[] {0, 0, 0, 1});
                write(session, pending.toByteArray());
                return null;
            }
        }
        return pending;
    }

    private static void write(Session session, byte[] data) {
        synchronized (session.video) {
            session.video.write(data, 0, data.length);
        }
    }

    /** Request line (":method", ":uri"), headers by lower-case name, body (":body"). */
    private static Map<String, String> readRequest(int first, InputStream in) throws IOException {
        String line = (char) first + readLine(in);
        while (line.isEmpty()) line = readLine(in);
        String[] parts = line.split(" ");
        if (parts.length < 3 || !parts[2].startsWith("RTSP/")) return null;
        Map<String, String> request = new LinkedHashMap<>();
        request.put(":method", parts[0]);
        request.put(":uri", parts[1]);
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) request.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        int length = request.containsKey("content-length") ? Integer.parseInt(request.get("content-length")) : 0;
        request.put(":body", new String(in.readNBytes(length), StandardCharsets.UTF_8));
        return request;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new IOException("closed");
            if (c != '\r') line.write(c);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private String answer(Session session, Map<String, String> request) {
        String method = request.get(":method");
        String uri = request.get(":uri");
        String cseq = request.getOrDefault("cseq", "0");
        if (method.equals("OPTIONS")) return reply(200, "OK", cseq, "Public: ANNOUNCE, SETUP, RECORD, TEARDOWN, OPTIONS\r\n");
        String path = path(uri);
        if (method.equals("ANNOUNCE")) {
            String uidd = authorised(method, uri, path, request.get("authorization"));
            if (uidd == null) {
                return reply(401, "Unauthorized", cseq, "WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\"\r\n");
            }
            if (!"application/sdp".equals(request.get("content-type")) || !request.get(":body").contains("H264/90000")) {
                return reply(415, "Unsupported Media Type", cseq, "");
            }
            session.uidd = uidd;
            session.path = path;
            session.sdp = request.get(":body");
            return reply(200, "OK", cseq, "");
        }
        if (session.path == null || !path.startsWith(session.path)) return reply(455, "Method Not Valid In This State", cseq, "");
        if (method.equals("SETUP")) {
            String transport = request.getOrDefault("transport", "");
            if (!transport.contains("RTP/AVP/TCP") || !transport.contains("interleaved")) return reply(461, "Unsupported Transport", cseq, "");
            session.id = Long.toHexString(System.nanoTime());
            return reply(200, "OK", cseq, "Transport: " + transport + "\r\nSession: " + session.id + ";timeout=60\r\n");
        }
        if (session.id == null || !session.id.equals(request.get("session"))) return reply(454, "Session Not Found", cseq, "");
        if (method.equals("RECORD")) {
            session.recording = true;
            live(session, true);
            return reply(200, "OK", cseq, "Session: " + session.id + "\r\n");
        }
        if (method.equals("TEARDOWN")) {
            session.recording = false;
            session.tornDown = true;
            live(session, false);
            return reply(200, "OK", cseq, "Session: " + session.id + "\r\n");
        }
        return reply(405, "Method Not Allowed", cseq, "");
    }

    /** The uidd whose Basic or Digest credentials may publish path, or null. */
    private String authorised(String method, String uri, String path, String authorization) {
        if (authorization == null) return null;
        String user;
        String password;
        if (authorization.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (up.length < 2) return null;
            user = up[0];
            password = up[1];
            return Backend.get().streamCamera(path, user, password) != null ? user : null;
        }
        if (!authorization.startsWith("Digest ")) return null;
        user = parameter(authorization, "username");
        if (!nonce.equals(parameter(authorization, "nonce"))) return null;
        // the token is the password: the one of the camera's owner that makes the response match
        for (String token : Backend.get().tokensOf(user)) {
            String expected = md5(md5(user + ":" + REALM + ":" + token) + ":" + nonce + ":" + md5(method + ":" + parameter(authorization, "uri")));
            if (expected.equals(parameter(authorization, "response"))) {
                return Backend.get().streamCamera(path, user, token) != null ? user : null;
            }
        }
        return null;
    }

    private void live(Session session, boolean live) {
        if (session.uidd != null) Backend.get().setLive(session.uidd, live);
    }

    /** The stream path of an rtsp:// URI, without a /trackID=N suffix. */
    private static String path(String uri) {
        String p = uri.replaceFirst("^rtsp://[^/]*/?", "");
        return p.replaceFirst("/trackID=\\d+$", "");
    }

    private static String reply(int status, String reason, String cseq, String headers) {
        return "RTSP/1.0 " + status + " " + reason + "\r\nCSeq: " + cseq + "\r\nServer: stream stand-in\r\n" + headers + "\r\n";
    }

    private static String parameter(String header, String name) {
        int start = header.indexOf(name + "=\"");
        if (start < 0) return "";
        start += name.length() + 2;
        int end = header.indexOf('"', start);
        return end < 0 ? header.substring(start) : header.substring(start, end);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format(Locale.ROOT, "%02x", x & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
