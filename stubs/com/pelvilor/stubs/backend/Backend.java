// Stand-in for the app's cloud service: one HTTPS server on loopback port 443 that answers as the
// auth servers (auth1.viewer.example, and auth1.example that UserSession defaults to), the camera
// loggers (logger1/logger2.viewer.example, also the /cameras/status group server) and the payment
// host (pay.viewer.example), every reply computed from the in-memory State (stubs/backend/state.json).
// The loggers also serve the realtime event stream on the same port (Realtime), and a new event is
// pushed to the phones registered through /createandroid (Push).
//
// The JVM that talks to it needs (paths from the repository root):
//   -Djdk.net.hosts.file=stubs/backend/hosts
//   -Djavax.net.ssl.trustStore=stubs/backend/trust.p12 -Djavax.net.ssl.trustStorePassword=viewer-backend
// The key stores were made with the JDK's keytool (in stubs/backend/):
//   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -startdate 2020/01/01 -validity 14600
//     -storetype PKCS12 -keystore server.p12 -storepass viewer-backend -dname "CN=auth1.viewer.example, O=Viewer stand-in backend"
//     -ext "SAN=dns:auth1.viewer.example,dns:auth1.example,dns:logger1.viewer.example,dns:logger2.viewer.example,
//           dns:pay.viewer.example,dns:stream1.viewer.example,dns:www.acme.example,dns:acme.example,dns:cdn.acme.example,
//           dns:clipcdn.example,dns:clipcdn.acme.example,dns:clips-cdn.example,dns:cdn.videoapp.example,dns:videos.example,
//           dns:cdn.camera-vendor.example,dns:launch1.pelvilor.com,dns:*.viewer.example,dns:localhost"
//   keytool -exportcert -alias backend -keystore server.p12 -storepass viewer-backend -file /tmp/backend.crt
//   keytool -importcert -noprompt -alias backend -file /tmp/backend.crt -storetype PKCS12
//     -keystore trust.p12 -storepass viewer-backend
package com.pelvilor.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    public static final int PORT = 443;
    static final String PASSWORD = "viewer-backend";
    /** Folder of state.json and server.p12; -Dbackend.dir overrides. */
    static final Path DIR = Paths.get(System.getProperty("backend.dir", "stubs/backend"));
    /** The loopback address it listens on; the hosts file names the same one. */
    public static final String ADDRESS = System.getProperty("backend.address", "127.0.0.2");
    /**
     * JDK-wide handle of the bound server: a Robolectric sandbox loads this class once per class
     * loader, and a later loader's start() takes over the server that an earlier one bound.
     */
    private static final Logger HANDLE = Logger.getLogger("com.pelvilor.stubs.backend.server");

    private static Backend instance;

    private State state;
    /** The open realtime event streams (EventStreamClient). */
    private final Realtime realtime = new Realtime();
    /** authToken -> account id. */
    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private Backend() throws IOException {
        state = State.load(DIR.resolve("state.json"));
    }

    // ---- API for the tests and the start command ----

    /** Starts the server once per JVM; later calls return the running instance. */
    public static synchronized Backend start() {
        try {
            if (instance == null) instance = new Backend();
            Object[] shared = shared("server", null);
            if (shared != null && shared[1] == instance) return instance;
            HttpServer server = shared != null ? (HttpServer) shared[0] : null;
            if (server == null) {
                HttpsServer s = HttpsServer.create(new InetSocketAddress(ADDRESS, PORT), 0);
                s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-stand-in");
                    t.setDaemon(true);
                    return t;
                }));
                // The dispatcher thread takes its daemon flag from the thread that starts it.
                Thread starter = new Thread(s::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                HANDLE.addHandler(new Handler() {
                    private Object owner;

                    @Override public void publish(LogRecord record) {
                        if ("owner".equals(record.getMessage())) owner = record.getParameters()[0];
                        record.setParameters(new Object[] {s, owner});
                    }
                    @Override public void flush() { }
                    @Override public void close() { }
                });
                server = s;
            } else {
                // bound by this class in another class loader (another Robolectric sandbox): serve this one's state
                server.removeContext("/");
            }
            server.createContext("/", instance::handle);
            shared("owner", instance);
            StreamServer.start();
            System.out.println("Backend stand-in listening on https://" + ADDRESS + ":" + PORT
                    + " for " + instance.hosts());
            return instance;
        } catch (BindException e) {
            throw new IllegalStateException("port " + PORT + " is taken by another process", e);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in did not start", e);
        }
    }

    /** The running backend (started on first use). */
    public static Backend get() {
        return start();
    }

    /** Reloads state.json and forgets every issued token. */
    public synchronized void reset() throws IOException {
        state = State.load(DIR.resolve("state.json"));
        tokens.clear();
        realtime.close();
    }

    public synchronized State state() {
        return state;
    }

    public synchronized State.Account account(String email) {
        return state.byEmail(email);
    }

    public synchronized State.Account addAccount(String email, String password) {
        return state.newAccount(email, password);
    }

    /** Adds a LIVE camera to the account of email. */
    public synchronized State.Camera addCamera(String email, String name) {
        State.Camera c = state.newCamera(state.byEmail(email), name);
        c.status = "LIVE";
        c.cloudRecordingEnabled = true;
        return c;
    }

    public synchronized State.Camera camera(String uidd) {
        return state.camera(uidd);
    }

    /**
     * A new event (type "motion" or "audio") of camera uidd: stored, written to the open realtime
     * streams that follow the camera, and pushed to the phones registered (/createandroid) by the
     * accounts that may view it.
     */
    public synchronized JsonObject addAlert(String uidd, String type) {
        State.Camera c = state.camera(uidd);
        State.Alert e = new State.Alert();
        e.startt = System.currentTimeMillis();
        e.endt = e.startt;
        e.id = e.startt / 1000;
        for (State.Alert a : c.alerts) e.id = Math.max(e.id, a.id + 1);
        e.type = type;
        c.alerts.add(e);
        JsonObject alert = new JsonObject();
        alert.addProperty("id", e.id);
        alert.addProperty("uidd", uidd);
        alert.addProperty("startt", e.startt);
        alert.addProperty("endt", e.endt);
        alert.addProperty("type", e.type);
        alert.addProperty("smx", Integer.toHexString(e.score));
        realtime.publish(Realtime.LIVE, uidd, "alert", alert);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("u", uidd);
        push.put("alert", ("audio".equals(type) ? "Sound" : "Motion") + " detected by " + c.phonename);
        State.Account owner = state.byId(uidd.substring(0, uidd.indexOf('.')));
        for (State.Account a : state.accounts) {
            if (!State.canView(a, owner)) continue;
            for (JsonObject reg : a.push.values()) Push.send(reg.get("type").getAsString(), reg.get("regid").getAsString(), push);
        }
        return alert.deepCopy();
    }

    /** A camera's status changes (LIVE, STANDBY, OFFLINE...): written to the open realtime streams that follow it. */
    public synchronized void setStatus(String uidd, String status) {
        State.Camera c = state.camera(uidd);
        c.status = status;
        realtime.publish(Realtime.LIVE, uidd, "liveSession", liveSession(c));
    }

    /** Another device changes a camera's setting: stored with a new timestamp (s) and written to the open "events" streams of the camera. */
    public synchronized void changeSetting(String uidd, String key, String value) {
        State.Camera c = state.camera(uidd);
        c.settings.addProperty(key, value);
        c.settings.addProperty("timestamp", System.currentTimeMillis() / 1000.0);
        realtime.publish(Realtime.EVENTS, uidd, "settings", c.settings);
    }

    /** The number of open realtime streams of kind "live" or "events" that follow camera uidd. */
    public int listeners(String kind, String uidd) {
        return realtime.listeners(kind, uidd);
    }

    /** "https://" + the home auth host. */
    public synchronized String authUrl() {
        return "https://" + state.authHosts.get(0);
    }

    synchronized List<String> hosts() {
        List<String> hosts = new ArrayList<>(state.authHosts);
        for (State.Account a : state.accounts) for (State.Camera c : a.cameras) if (!hosts.contains(c.logger)) hosts.add(c.logger);
        if (!hosts.contains(state.logger)) hosts.add(state.logger);
        hosts.add(state.payment);
        return hosts;
    }

    // ---- server ----

    /** {server, owner} from the JDK-wide handle (after setting the owner for message "owner"), or null. */
    private static Object[] shared(String message, Object owner) {
        for (Handler h : HANDLE.getHandlers()) {
            LogRecord record = new LogRecord(Level.OFF, message);
            record.setParameters(new Object[] {owner});
            h.publish(record);
            Object[] p = record.getParameters();
            if (p.length == 2 && p[0] instanceof HttpServer) return p;
        }
        return null;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = java.nio.file.Files.newInputStream(DIR.resolve("server.p12"))) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    static final class Req {
        String method, host, path, body;
        byte[] raw;
        Headers headers;
        final Map<String, List<String>> params = new LinkedHashMap<>();

        String param(String name) {
            List<String> v = params.get(name);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> params(String name) {
            return params.getOrDefault(name, new ArrayList<>());
        }

        String header(String name) {
            return headers.getFirst(name);
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = new Req();
            r.method = ex.getRequestMethod();
            r.headers = ex.getRequestHeaders();
            String host = r.header("Host");
            r.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            r.path = ex.getRequestURI().getPath();
            r.raw = ex.getRequestBody().readAllBytes();
            r.body = new String(r.raw, StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    String[] kv = pair.split("=", 2);
                    r.params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                            .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            if (r.path.equals("/cameras/realtime/live") || r.path.equals("/realtime/events")) {
                Set<String> uidds;
                synchronized (this) {
                    uidds = streamed(r);
                }
                if (uidds != null) {
                    realtime.serve(ex, r.path.endsWith("/live") ? Realtime.LIVE : Realtime.EVENTS, uidds);
                    return;
                }
                reply = err(401, "Not authenticated");
            } else {
                synchronized (this) {
                    reply = route(r);
                }
                // the bucket takes an upload at a phone's uplink rate, as over the internet (the site survey times it)
                if (r.host.equals(state.s3)) Thread.sleep(r.raw.length * 1000L / S3.UPLINK_BYTES_PER_SECOND);
            }
        } catch (Exception e) {
            reply = err(500, e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Req r) {
        boolean auth = state.authHosts.contains(r.host);
        boolean logger = r.host.equals(state.logger);
        for (State.Account a : state.accounts) for (State.Camera c : a.cameras) logger |= r.host.equals(c.logger);
        String p = r.path;
        if (auth) {
            if (p.equals("/") || p.isEmpty()) return region(r);
            if (p.equals("/login")) return login(r);
            if (p.equals("/register")) return register(r);
            if (p.equals("/changepassword")) return changePassword(r);
            if (p.equals("/devices")) return devices(r);
            if (p.equals("/devices/viewerInfo")) return viewerInfo(r);
            if (p.equals("/installer")) return installer(r);
            if (p.equals("/users")) return users(r);
            if (p.equals("/camerason")) return camerasOn(r);
            if (p.equals("/setphonename")) return setPhoneName(r);
            if (p.startsWith("/scheduleAction/")) return scheduleAction(r);
            if (p.equals("/schedule")) return r.method.equals("PUT") ? schedule(r) : err(405, "Use PUT");
            if (p.equals("/deviceGroup")) return r.method.equals("PUT") ? deviceGroup(r) : err(405, "Use PUT");
            if (p.equals("/deviceSupport")) return deviceSupport(r);
        }
        if ((auth || logger) && p.equals("/cameras/status")) return status(r);
        if (r.host.equals(state.s3) && (p.equals("/") || p.isEmpty())) return S3.upload(state, r);
        if (r.host.equals(state.payment)) {
            if (p.equals("/upgrades")) return upgrades(r);
            if (p.equals("/account-levels")) return accountLevels(r);
            if (p.equals("/purchase")) return r.method.equals("POST") ? purchase(r) : err(405, "Use POST");
        }
        if (logger) {
            if (p.equals("/getsettings")) return getSettings(r);
            if (p.equals("/add")) return r.method.equals("POST") ? add(r) : err(405, "Use POST");
            if (p.startsWith("/getthumb/")) return getThumb(r);
            if (p.equals("/capturethumb")) return captureThumb(r);
            if (p.startsWith("/getstill/")) return getStill(r);
            if (p.equals("/capturestill")) return captureStill(r);
            if (p.equals("/still") || p.equals("/thumb")) return r.method.equals("POST") ? image(r) : err(405, "Use POST");
            if (p.equals("/getconfig")) return cameraTask(r, "getconfig");
            if (p.equals("/createandroid")) return r.method.equals("POST") ? createAndroid(r) : err(405, "Use POST");
            if (p.equals("/splitstream")) return splitStream(r);
            if (p.equals("/uploadtalkbackaudio")) return r.method.equals("POST") ? uploadTalkback(r) : err(405, "Use POST");
            if (p.equals("/gettalkbackaudio")) return getTalkback(r);
        }
        boolean wowza = r.host.equals(state.wowza);
        for (State.Account a : state.accounts) for (State.Camera c : a.cameras) wowza |= r.host.equals(c.wowza);
        if (wowza && p.equals("/session")) return r.method.equals("POST") ? streamSession(r) : err(405, "Use POST");
        if (r.host.equals(state.bootstrap) && p.startsWith("/deviceBootstrap/")) return deviceBootstrap(r);
        Reply media = new Media(this, state).route(r, logger);
        if (media != null) return media;
        return err(404, "Not found: " + r.host + p);
    }

    // ---- tokens ----

    private String issue(State.Account a) {
        String head = Base64.getUrlEncoder().withoutPadding().encodeToString(
                ("a:" + System.currentTimeMillis() / 1000 + ":" + state.tokenLifetime).getBytes(StandardCharsets.UTF_8));
        byte[] sig = new byte[12];
        random.nextBytes(sig);
        String token = head + "*" + Base64.getUrlEncoder().withoutPadding().encodeToString(sig);
        tokens.put(token, a.id);
        return token;
    }

    /** The account of the first known, unexpired token among extra, the Authorization header, token and x-token. */
    State.Account caller(Req r, String... extra) {
        List<String> candidates = new ArrayList<>(Arrays.asList(extra));
        String authorization = r.header("Authorization");
        if (authorization != null && authorization.startsWith("PelvilorToken ")) candidates.add(authorization.substring(14).trim());
        candidates.add(r.param("token"));
        candidates.add(r.header("x-token"));
        for (String t : candidates) {
            if (t == null || !tokens.containsKey(t)) continue;
            String[] f = new String(Base64.getUrlDecoder().decode(t.substring(0, t.indexOf('*'))), StandardCharsets.UTF_8).split(":");
            if ((Long.parseLong(f[1]) + Long.parseLong(f[2])) * 1000 > System.currentTimeMillis()) return state.byId(tokens.get(t));
        }
        return null;
    }

    /** The camera of uidd when the caller may view it, else null. */
    State.Camera visible(State.Account me, String uidd) {
        State.Camera c = state.camera(uidd);
        return c != null && State.canView(me, state.byId(uidd.substring(0, uidd.indexOf('.')))) ? c : null;
    }

    /**
     * The cameras a realtime stream follows: those its query names (live: uidd, events: uid) that the
     * caller may view and that this logger host serves; null without a valid token.
     */
    private Set<String> streamed(Req r) {
        State.Account me = caller(r);
        if (me == null) return null;
        Set<String> uidds = new LinkedHashSet<>();
        for (String uidd : r.path.endsWith("/live") ? r.params("uidd") : r.params("uid")) {
            State.Camera c = visible(me, uidd);
            if (c != null && c.logger.equals(r.host)) uidds.add(uidd);
        }
        return uidds;
    }

    // ---- auth host ----

    private Reply region(Req r) {
        JsonObject o = new JsonObject();
        o.addProperty("server", r.host);
        o.addProperty("region", state.region);
        return ok(o);
    }

    private Reply login(Req r) {
        State.Account a;
        if (r.param("email") != null) {
            a = state.byEmail(r.param("email"));
            if (a == null || !a.password.equals(r.param("password"))) return err(200, "Sorry, unknown email/password");
        } else {
            a = null;
            for (State.Account x : state.accounts) if (x.fbTokens.contains(r.param("fb_token"))) a = x;
            if (a == null) return err(200, "Not authenticated");
        }
        if ("manager".equals(r.param("type")) && !"i".equals(a.managementType)) return err(200, "Not authenticated");
        State.Camera phone = phone(a, r);
        String token = issue(a);
        JsonObject o = new JsonObject();
        o.addProperty("uid", phone != null ? phone.uidd : a.id);
        o.addProperty("authToken", token);
        JsonArray tokenList = new JsonArray();
        tokenList.add(token);
        o.add("tokens", tokenList);
        o.addProperty("time", System.currentTimeMillis());
        o.addProperty("paymentServer", "https://" + state.payment);
        o.addProperty("authenticator", "https://" + state.authHosts.get(0));
        JsonObject info = new JsonObject();
        info.addProperty("maxDevices", a.maxDevices);
        info.addProperty("maxAge", a.maxAge);
        info.addProperty("type", a.type);
        info.addProperty("provider", a.provider);
        if (a.boost != null) info.add("boost", a.boost.deepCopy());
        o.add("accountInfo", info);
        o.addProperty("distributorid", a.distributorId);
        o.addProperty("installerid", a.installerId);
        o.addProperty("managementType", a.managementType);
        o.addProperty("managementScope", a.managementScope);
        // the recorder login (UserSession) uses logger raw as a URL base, so it carries the scheme
        o.addProperty("logger", "https://" + (phone != null ? phone.logger : state.logger));
        o.addProperty("wowza", phone != null ? phone.wowza : state.wowza);
        if (phone != null) o.addProperty("streamname", phone.streamname);
        if (phone != null && phone.apiKey == null) phone.apiKey = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        if (phone != null) o.addProperty("apiKey", phone.apiKey);
        // an account without a subscription records on motion only (no continuous recording)
        o.addProperty("forceRom", "Free".equals(a.plan));
        if (phone != null) o.add("apps3access", S3.access(state, phone.uidd));
        return ok(o);
    }

    private Reply register(Req r) {
        boolean isNew = "1".equals(r.param("newaccount"));
        State.Account a;
        if (r.param("fb_token") != null || r.param("fbid") != null) {
            String fbid = r.param("fbid");
            if (fbid == null || r.param("fb_token") == null) return err(200, "Not authenticated");
            a = null;
            for (State.Account x : state.accounts) if (fbid.equals(x.fbid)) a = x;
            if (a == null) {
                a = state.newAccount(null, null);
                a.fbid = fbid;
            }
            if (!a.fbTokens.contains(r.param("fb_token"))) a.fbTokens.add(r.param("fb_token"));
        } else {
            String email = r.param("email");
            String password = r.param("password");
            if (email == null || email.isEmpty() || password == null || password.isEmpty()) return err(200, "Sorry, unknown email/password");
            a = state.byEmail(email);
            if (isNew) {
                if (a != null) return err(200, "Sorry, this email address is already registered");
                a = state.newAccount(email, password);
                if (r.param("marketingemails") != null) a.marketingEmails = Integer.parseInt(r.param("marketingemails"));
            } else if (a == null || !a.password.equals(password)) {
                return err(200, "Sorry, unknown email/password");
            }
        }
        State.Camera phone = phone(a, r);
        JsonObject o = new JsonObject();
        o.addProperty("uid", phone != null ? phone.uidd : a.id);
        o.addProperty("authenticator", "https://" + state.authHosts.get(0));
        return ok(o);
    }

    /** The account's device for the phone named by phoneid/androidid, registered on first sight. */
    private State.Camera phone(State.Account a, Req r) {
        String phoneid = r.param("phoneid");
        if (phoneid == null || phoneid.isEmpty()) return null;
        for (State.Camera c : a.cameras) if (phoneid.equals(c.phoneid)) return c;
        State.Camera c = state.newCamera(a, r.param("devicename") != null ? r.param("devicename") : "Android phone");
        c.phoneid = phoneid;
        c.androidid = r.param("androidid") != null ? r.param("androidid") : "";
        c.appVersion = r.param("app_version") != null ? r.param("app_version") : "";
        c.status = "VIEWER";
        // an IP camera (devicetype "ipcam...") registered by the installer screens: a camera, not yet connected
        if (r.param("devicetype") != null) {
            c.deviceType = r.param("devicetype");
            c.status = "OFFLINE";
        }
        return c;
    }

    private Reply changePassword(Req r) {
        State.Account a = state.byEmail(r.param("email"));
        if (a == null || !a.password.equals(r.param("password"))) return err(200, "Sorry, unknown email/password");
        String newPass = r.param("newpass");
        if (newPass == null || newPass.isEmpty()) return err(200, "Please enter a new password");
        a.password = newPass;
        return ok(new com.google.gson.JsonPrimitive("Password changed"));
    }

    private Reply devices(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        JsonObject result = new JsonObject();
        for (State.Account owner : state.accounts) {
            if (!State.canView(me, owner)) continue;
            JsonObject acc = new JsonObject();
            acc.addProperty("alias", owner.name);
            JsonObject info = new JsonObject();
            info.addProperty("maxAge", owner.maxAge);
            info.addProperty("maxDevices", owner.maxDevices);
            acc.add("accountInfo", info);
            JsonObject devices = new JsonObject();
            for (State.Camera c : owner.cameras) {
                JsonObject d = new JsonObject();
                d.addProperty("uidd", c.uidd);
                d.addProperty("phonename", c.phonename);
                JsonArray permissions = new JsonArray();
                if (owner == me) c.permissions.forEach(permissions::add);
                else permissions.add("r");
                d.add("permissions", permissions);
                devices.add(c.serial, d);
            }
            acc.add("devices", devices);
            result.add(owner.id, acc);
        }
        return ok(result);
    }

    private Reply viewerInfo(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        List<String> wanted = r.params("uidd");
        JsonObject result = new JsonObject();
        for (State.Account owner : state.accounts) {
            if (!State.canView(me, owner)) continue;
            JsonObject devices = new JsonObject();
            for (State.Camera c : owner.cameras) {
                if (!wanted.isEmpty() && !wanted.contains(c.uidd)) continue;
                JsonObject d = new JsonObject();
                d.addProperty("uidd", c.uidd);
                d.addProperty("wowza", c.wowza);
                d.addProperty("logger", c.logger);
                d.addProperty("appVersion", c.appVersion);
                d.addProperty("phonename", c.phonename);
                d.addProperty("streamname", c.streamname);
                d.addProperty("deviceType", c.deviceType);
                d.addProperty("phoneid", c.phoneid);
                d.addProperty("cloudRecordingEnabled", c.cloudRecordingEnabled ? 1 : 0);
                devices.add(c.serial, d);
            }
            if (devices.size() == 0) continue;
            JsonObject acc = new JsonObject();
            acc.add("devices", devices);
            result.add(owner.id, acc);
        }
        return ok(result);
    }

    /** result.{account:{serial:{liveSession:{...}}}}, errors[{uidd:reason}] for uidds not found or not visible. */
    private Reply status(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        List<String> wanted = new ArrayList<>(r.params("uidd"));
        if (wanted.isEmpty()) {
            for (State.Account owner : state.accounts) if (State.canView(me, owner)) for (State.Camera c : owner.cameras) wanted.add(c.uidd);
        }
        JsonObject result = new JsonObject();
        JsonArray errors = new JsonArray();
        for (String uidd : wanted) {
            State.Camera c = visible(me, uidd);
            if (c == null) {
                JsonObject e = new JsonObject();
                e.addProperty(uidd, "Unknown device");
                errors.add(e);
                continue;
            }
            JsonObject cid = new JsonObject();
            cid.add("liveSession", liveSession(c));
            String account = uidd.substring(0, uidd.indexOf('.'));
            if (!result.has(account)) result.add(account, new JsonObject());
            result.getAsJsonObject(account).add(c.serial, cid);
        }
        JsonObject o = new JsonObject();
        o.add("result", result);
        if (errors.size() > 0) o.add("errors", errors);
        return json(200, o);
    }

    /** The status of a camera, as /cameras/status and the realtime stream give it. */
    private static JsonObject liveSession(State.Camera c) {
        JsonObject s = new JsonObject();
        s.addProperty("uidd", c.uidd);
        s.addProperty("status", c.status);
        if (!c.power.isEmpty()) s.addProperty("power", c.power);
        if (c.battery >= 0) s.addProperty("battery", c.battery);
        s.addProperty("live", c.live);
        s.addProperty("stillmode", c.stillMode);
        if (!c.thumbs.isEmpty()) s.addProperty("lastthumb", c.thumbs.get(c.thumbs.size() - 1));
        if (!c.stills.isEmpty()) s.addProperty("laststill", c.stills.get(c.stills.size() - 1));
        return s;
    }

    private Reply installer(Req r) {
        if (caller(r) == null) return err(401, "Not authenticated");
        for (State.Account a : state.accounts) {
            if ("i".equals(a.managementType) && a.installerId.equals(r.param("installerid"))) {
                JsonObject o = new JsonObject();
                o.addProperty("email", a.email);
                o.addProperty("name", a.name);
                o.addProperty("phone", a.phone);
                o.addProperty("company", a.company);
                o.addProperty("info", a.info);
                o.addProperty("logo", a.logo);
                return ok(o);
            }
        }
        return err(200, "Unknown installer");
    }

    /** The installer's subscribers: the other accounts that carry its installerId. */
    private Reply users(Req r) {
        State.Account me = caller(r);
        if (me == null || !me.id.equals(r.param("manageruid")) || !"i".equals(me.managementType)) return err(401, "Not authenticated");
        if (r.param("installerid") != null && !r.param("installerid").equals(me.installerId)) return err(200, "Unknown installer");
        JsonArray list = new JsonArray();
        for (State.Account a : state.accounts) {
            if (a == me || "i".equals(a.managementType) || !me.installerId.equals(a.installerId)) continue;
            JsonObject u = new JsonObject();
            u.addProperty("uid", a.id);
            u.addProperty("name", a.name);
            u.addProperty("email", a.email);
            list.add(u);
        }
        return ok(list);
    }

    /** The plan limit and the owner's cameras that are switched on (not OFFLINE and not a viewer phone). */
    private Reply camerasOn(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        String uid = r.param("uid") == null ? "" : r.param("uid");
        State.Account owner = state.byId(uid.contains(".") ? uid.substring(0, uid.indexOf('.')) : uid);
        if (owner == null || !State.canView(me, owner)) return err(200, "Unknown device");
        JsonArray on = new JsonArray();
        for (State.Camera c : owner.cameras) {
            if (c.status.equals("OFFLINE") || c.status.equals("VIEWER")) continue;
            JsonObject id = new JsonObject();
            id.addProperty("id", c.serial);
            on.add(id);
        }
        JsonObject o = new JsonObject();
        o.addProperty("maxdevices", owner.maxDevices);
        o.addProperty("numcameras", on.size());
        o.add("camerason", on);
        return ok(o);
    }

    /**
     * Which of the devices found on the LAN (deviceData[i][name], [hostname]) are supported cameras. A
     * name reads "MANUFACTURER MODEL - SERIAL" (a camera's mDNS name); the model is looked up in
     * state.deviceModels. Each answer: hostname, name, manufacturer, model, short/long serial, supported
     * and, for a known model, its friendly name, id, region and the firmware it should run.
     */
    private Reply deviceSupport(Req r) {
        if (caller(r) == null) return err(401, "Not authenticated");
        JsonArray result = new JsonArray();
        for (int i = 0; r.param("deviceData[" + i + "][hostname]") != null || r.param("deviceData[" + i + "][long_serial]") != null; i++) {
            String name = r.param("deviceData[" + i + "][name]") == null ? "" : r.param("deviceData[" + i + "][name]");
            String[] words = name.split(" - ", 2)[0].trim().split("\\s+", 2);
            String manufacturer = words[0].toUpperCase();
            String model = words.length > 1 ? words[1] : "";
            String serial = name.contains(" - ") ? name.substring(name.indexOf(" - ") + 3).trim() : "";
            String longSerial = r.param("deviceData[" + i + "][long_serial]");
            JsonObject known = null;
            for (JsonObject m : state.deviceModels) {
                if (longSerial != null && m.get("manufacturer").getAsString().equalsIgnoreCase(r.param("deviceData[" + i + "][manufacturer]") + "")
                        && longSerial.startsWith(m.get("model").getAsString())) {
                    // a DVR/NVR names itself by the long serial, which begins with its model
                    known = m;
                    manufacturer = m.get("manufacturer").getAsString();
                    model = m.get("model").getAsString();
                    serial = longSerial.substring(model.length());
                } else if (m.get("manufacturer").getAsString().equalsIgnoreCase(manufacturer) && m.get("model").getAsString().equalsIgnoreCase(model)) known = m;
            }
            JsonObject d = new JsonObject();
            d.addProperty("hostname", r.param("deviceData[" + i + "][hostname]"));
            d.addProperty("name", name);
            d.addProperty("manufacturer", manufacturer);
            d.addProperty("model", model);
            d.addProperty("short_serial", serial);
            d.addProperty("long_serial", model + serial);
            d.addProperty("supported", known != null && known.get("supported").getAsBoolean() && !serial.isEmpty());
            d.addProperty("display", known != null);
            if (known != null) {
                d.addProperty("friendly_model_name", known.get("friendly_model_name").getAsString());
                d.addProperty("model_id", known.get("model_id").getAsLong());
                d.addProperty("firmware_version", known.get("firmware_version").getAsString());
                d.addProperty("previous_firmware_version_cap", known.get("previous_firmware_version_cap").getAsString());
                d.addProperty("firmware_region", known.get("region").getAsString());
                d.addProperty("region", known.get("region").getAsString());
            }
            result.add(d);
        }
        return ok(result);
    }

    /**
     * The device bootstrap host: POST /deviceBootstrap/{uid}/{deviceid}/{mac} (multipart fields model, long_serial,
     * payload {"version","devices":[{type,channel,uid,deviceid,apikey,user,pass,httpport,rtspport,...}]}) hands the
     * recorder's channels to the cloud; GET /deviceBootstrap/{mac}/status answers its health check: configured (a
     * payload with channels), authorised (every channel is a camera of the caller's account, with its apiKey), reachable (with an
     * operator user and ports), tested once both were checked. The channels' cameras then go LIVE.
     */
    private Reply deviceBootstrap(Req r) {
        String[] parts = r.path.substring("/deviceBootstrap/".length()).split("/");
        if (r.method.equals("POST") && parts.length == 3) {
            State.Account me = caller(r);
            if (me == null || !me.id.equals(parts[0])) return err(401, "Not authenticated");
            Map<String, String> fields = new LinkedHashMap<>();
            Matcher m = Pattern.compile("name=\"([^\"]+)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(r.body);
            while (m.find()) fields.put(m.group(1), m.group(2));
            JsonObject payload;
            try {
                payload = JsonParser.parseString(fields.getOrDefault("payload", "")).getAsJsonObject();
            } catch (RuntimeException e) {
                return err(400, "Bad payload");
            }
            JsonObject boot = new JsonObject();
            boot.addProperty("account", me.id);
            boot.addProperty("model", fields.get("model"));
            boot.addProperty("long_serial", fields.get("long_serial"));
            boot.add("payload", payload);
            state.bootstraps.put(parts[2], boot);
            return ok(boot);
        }
        if (r.method.equals("GET") && parts.length == 2 && parts[1].equals("status")) {
            JsonObject boot = state.bootstraps.get(parts[0]);
            if (boot == null || !boot.get("long_serial").getAsString().equals(r.param("long_serial"))) return err(404, "Unknown device");
            State.Account owner = state.byId(boot.get("account").getAsString());
            JsonArray devices = boot.getAsJsonObject("payload").has("devices") ? boot.getAsJsonObject("payload").getAsJsonArray("devices") : new JsonArray();
            boolean configured = devices.size() > 0, authorised = configured, reachable = configured;
            for (JsonElement e : devices) {
                JsonObject d = e.getAsJsonObject();
                State.Camera c = owner == null ? null : owner.camera(d.get("deviceid").getAsString());
                authorised &= c != null && d.get("uid").getAsString().equals(owner.id) && d.get("apikey").getAsString().equals(c.apiKey);
                reachable &= !d.get("user").getAsString().isEmpty() && !d.get("pass").getAsString().isEmpty() && !d.get("rtspport").getAsString().equals("0");
            }
            if (authorised && reachable) {
                for (JsonElement e : devices) owner.camera(e.getAsJsonObject().get("deviceid").getAsString()).status = "LIVE";
            }
            JsonObject health = new JsonObject();
            health.addProperty("tested", true);
            health.addProperty("configured", configured);
            health.addProperty("authorised", authorised);
            health.addProperty("reachable", reachable);
            JsonObject o = new JsonObject();
            o.add("health_check", health);
            return json(200, o);
        }
        return err(404, "Not found: " + r.path);
    }

    private Reply deviceGroup(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        String bssid = r.param("bssidhash");
        if (bssid == null || bssid.isEmpty()) return err(200, "Missing bssidhash");
        JsonElement profile = r.body.isBlank() ? new JsonObject() : JsonParser.parseString(r.body);
        JsonObject group = me.deviceGroups.computeIfAbsent(bssid, k -> new JsonObject());
        group.add(r.param("uid") == null ? "" : r.param("uid"), profile);
        JsonObject o = new JsonObject();
        o.addProperty("bssidhash", bssid);
        JsonArray members = new JsonArray();
        group.keySet().forEach(members::add);
        o.add("devices", members);
        return ok(o);
    }

    // ---- payment host ----

    /** The caller's account when the query uid ("account" or "account.serial") is its own, else null. */
    private State.Account payer(Req r) {
        State.Account me = caller(r);
        String uid = r.param("uid") == null ? "" : r.param("uid");
        return me != null && me.id.equals(uid.contains(".") ? uid.substring(0, uid.indexOf('.')) : uid) ? me : null;
    }

    /** Cameras of a plan id "cameras_days" (or its sku "cameras_days_sub"); -1 for an id the host does not sell. */
    private int planCameras(String id) {
        return id != null && state.plans.contains(id) ? Integer.parseInt(id.split("_")[0]) : -1;
    }

    private static JsonObject accountInfo(State.Account a) {
        JsonObject info = new JsonObject();
        info.addProperty("maxDevices", a.maxDevices);
        info.addProperty("maxAge", a.maxAge);
        info.addProperty("type", a.type);
        info.addProperty("provider", a.provider);
        info.addProperty("name", a.plan);
        if (a.boost != null) info.add("boost", a.boost.deepCopy());
        return info;
    }

    /** The plans on sale that hold at least the account's cameras (its viewer phones not counted), and the plan held. */
    private Reply upgrades(Req r) {
        State.Account me = payer(r);
        if (me == null) return err(401, "Not authenticated");
        long cameras = me.cameras.stream().filter(c -> !c.status.equals("VIEWER")).count();
        JsonArray upgrades = new JsonArray();
        for (String id : state.plans) {
            if (planCameras(id) < cameras) continue;
            JsonObject u = new JsonObject();
            u.addProperty("id", id);
            u.addProperty("maxDevices", planCameras(id));
            u.addProperty("maxAge", Long.parseLong(id.split("_")[1]) * 86400000L);
            upgrades.add(u);
        }
        JsonObject o = new JsonObject();
        o.add("upgrades", upgrades);
        o.add("accountInfo", accountInfo(me));
        return ok(o);
    }

    /** The account's level (its camera limit), one level per camera count on sale, and the boost held, in the reply itself (no "result"). */
    private Reply accountLevels(Req r) {
        State.Account me = payer(r);
        if (me == null) return err(401, "Not authenticated");
        Map<Integer, JsonArray> levels = new java.util.TreeMap<>();
        for (String id : state.plans) levels.computeIfAbsent(planCameras(id), k -> new JsonArray()).add(id);
        JsonArray plans = new JsonArray();
        levels.forEach((level, ids) -> {
            JsonObject p = new JsonObject();
            p.addProperty("account_level", level);
            p.add("plans", ids);
            plans.add(p);
        });
        JsonArray boosts = new JsonArray();
        if (me.boost != null) {
            JsonObject b = me.boost.deepCopy();
            b.addProperty("account_level", me.boost.has("maxDevices") ? me.boost.get("maxDevices").getAsInt() : me.maxDevices);
            boosts.add(b);
        }
        JsonObject o = new JsonObject();
        o.addProperty("accountlevel", me.maxDevices);
        o.addProperty("nextAccountLevel", me.maxDevices);
        o.add("accountChangeDate", com.google.gson.JsonNull.INSTANCE);
        o.add("plans", plans);
        o.add("boosts", boosts);
        return json(200, o);
    }

    /**
     * Body {productId: sku, receipt-data, type, time, country[, amazonuserid, amazonmarketplace]}, query provider:
     * the account takes the plan of a sku on sale, for a receipt that the store holds and no other account has used.
     */
    private Reply purchase(Req r) {
        State.Account me = payer(r);
        if (me == null) return err(401, "Not authenticated");
        JsonObject body = r.body.isBlank() ? new JsonObject() : JsonParser.parseString(r.body).getAsJsonObject();
        String sku = body.has("productId") ? body.get("productId").getAsString().toLowerCase() : "";
        String id = sku.endsWith("_sub") ? sku.substring(0, sku.length() - 4) : sku;
        String receipt = body.has("receipt-data") && !body.get("receipt-data").isJsonNull() ? body.get("receipt-data").getAsString() : "";
        if (planCameras(id) < 0) return err(200, "Unknown product " + sku);
        if (receipt.isEmpty()) return err(200, "Missing receipt");
        if (!storeHolds(r.param("provider"), sku, receipt)) return err(200, "Unknown receipt");
        for (State.Account a : state.accounts) {
            for (JsonObject p : a.purchases) if (a != me && receipt.equals(p.get("receipt").getAsString())) return err(200, "Receipt belongs to another account");
        }
        JsonObject record = body.deepCopy();
        record.remove("receipt-data");
        record.addProperty("receipt", receipt);
        record.addProperty("provider", r.param("provider") == null ? "android" : r.param("provider"));
        me.purchases.add(record);
        me.plan = id;
        me.type = "paid";
        me.provider = record.get("provider").getAsString();
        me.maxDevices = planCameras(id);
        me.maxAge = Long.parseLong(id.split("_")[1]) * 86400000L;
        JsonObject o = new JsonObject();
        o.add("accountInfo", accountInfo(me));
        return ok(o);
    }

    /**
     * The payment server checks a receipt with its store: a purchase of that sku that the Play store stand-in
     * holds (its token), or on provider amazon a receipt that the Appstore stand-in holds, not cancelled.
     */
    private static boolean storeHolds(String provider, String sku, String receipt) {
        if ("amazon".equals(provider)) {
            synchronized (com.amazon.device.iap.PurchasingService.receipts) {
                for (com.amazon.device.iap.model.Receipt x : com.amazon.device.iap.PurchasingService.receipts) {
                    if (receipt.equals(x.getReceiptId()) && sku.equalsIgnoreCase(x.getSku()) && !x.isCanceled()) return true;
                }
            }
            return false;
        }
        synchronized (app.core.store.IabHelper.playStore) {
            app.core.store.Purchase p = app.core.store.IabHelper.playStore.purchases.get(sku);
            return p != null && receipt.equals(p.token);
        }
    }

    // ---- logger hosts ----

    private Reply getSettings(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        State.Camera c = visible(me, r.param("uid"));
        if (c == null) return err(200, "Unknown device");
        return ok(c.settings.deepCopy());
    }

    /** Body {"data":{"uid":camera,"token":t,"metadata":[{"settings_data":{...}}, ...]}}; the query uid is the sender. */
    private Reply add(Req r) {
        JsonObject body = JsonParser.parseString(r.body).getAsJsonObject();
        JsonObject data = body.has("data") ? body.getAsJsonObject("data") : body;
        String token = data.has("token") && data.get("token").isJsonPrimitive() ? data.get("token").getAsString() : null;
        State.Account me = caller(r, token);
        if (me == null) return err(401, "Not authenticated");
        String uid = data.has("uid") && data.get("uid").isJsonPrimitive() ? data.get("uid").getAsString() : r.param("uid");
        State.Camera c = visible(me, uid);
        if (c == null) return err(200, "Unknown device");
        int added = 0;
        boolean applied = false;
        JsonArray metadata = data.has("metadata") ? data.getAsJsonArray("metadata") : new JsonArray();
        for (JsonElement e : metadata) {
            JsonObject entry = e.getAsJsonObject();
            if (entry.has("settings_data") && entry.get("settings_data").isJsonObject()) {
                JsonObject in = entry.getAsJsonObject("settings_data");
                // settings older than the stored ones are stale and dropped
                if (!in.has("timestamp") || !c.settings.has("timestamp")
                        || in.get("timestamp").getAsDouble() >= c.settings.get("timestamp").getAsDouble()) {
                    for (String key : in.keySet()) c.settings.add(key, in.get(key).deepCopy());
                    applied = true;
                    realtime.publish(Realtime.EVENTS, c.uidd, "settings", c.settings);
                }
            }
            // the recorder's entries carry its settings timestamp next to their events
            if (!entry.has("settings_data") || entry.has("event_data")) {
                c.metadata.add(entry);
                added++;
                alerts(c, entry);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("uid", c.uidd);
        o.addProperty("added", added);
        o.addProperty("settingsApplied", applied);
        o.add("settings_data", c.settings.deepCopy());
        return ok(o);
    }

    /** /getthumb/<uidd>/<thumb>/<authToken>: a PNG drawn from the camera's colour and the thumb's place. */
    private Reply getThumb(Req r) {
        String[] parts = r.path.substring("/getthumb/".length()).split("/", 3);
        if (parts.length < 3) return err(404, "Not found");
        State.Account me = caller(r, parts[2]);
        if (me == null) return err(401, "Not authenticated");
        State.Camera c = visible(me, parts[0]);
        int index = c == null ? -1 : c.thumbs.indexOf(parts[1]);
        if (index < 0) return err(404, "No such thumbnail");
        if (c.images.containsKey(parts[1])) return new Reply(200, "image/jpeg", c.images.get(parts[1]));
        return new Reply(200, "image/png", png(c, index));
    }

    /** Takes a new thumbnail of a camera that is on: a new lastthumb id. */
    private Reply captureThumb(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        String uid = r.param("uid") != null ? r.param("uid") : r.param("uidd");
        State.Camera c = uid == null ? null : visible(me, uid);
        if (c == null) return err(200, "Unknown device");
        if (!c.status.equals("LIVE") && !c.status.equals("STANDBY") && !c.status.equals("WAITING")) return err(200, "Camera is offline");
        long id = System.currentTimeMillis() / 1000;
        if (!c.thumbs.isEmpty()) {
            try {
                id = Math.max(id, Long.parseLong(c.thumbs.get(c.thumbs.size() - 1)) + 1);
            } catch (NumberFormatException ignored) {
                // an id from state.json that is not a number
            }
        }
        c.thumbs.add(Long.toString(id));
        realtime.publish(Realtime.LIVE, c.uidd, "liveSession", liveSession(c));
        JsonObject o = new JsonObject();
        o.addProperty("uidd", c.uidd);
        o.addProperty("lastthumb", Long.toString(id));
        return ok(o);
    }

    /** /getstill/<uidd>/<still>/<authToken>: a PNG of one of the camera's stills. */
    private Reply getStill(Req r) {
        String[] parts = r.path.substring("/getstill/".length()).split("/", 3);
        if (parts.length < 3) return err(404, "Not found");
        State.Account me = caller(r, parts[2]);
        if (me == null) return err(401, "Not authenticated");
        State.Camera c = visible(me, parts[0]);
        int index = c == null ? -1 : c.stills.indexOf(parts[1]);
        if (index < 0 && c != null) return Media.eventStill(c, parts[1]); // an event's still, by its start in seconds
        if (index < 0) return err(404, "No such still");
        return new Reply(200, "image/png", png(c, c.thumbs.size() + index));
    }

    /**
     * The camera (here at once) takes a new still: a new laststill id, written to the open "live"
     * streams that follow it; the "events" streams of the camera get the camera task.
     */
    private Reply captureStill(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        String uid = r.param("uid") != null ? r.param("uid") : r.param("uidd");
        State.Camera c = uid == null ? null : visible(me, uid);
        if (c == null) return err(200, "Unknown device");
        if (!c.status.equals("LIVE") && !c.status.equals("STANDBY") && !c.status.equals("WAITING")) return err(200, "Camera is offline");
        long id = System.currentTimeMillis() / 1000;
        for (String still : c.stills) {
            try {
                id = Math.max(id, Long.parseLong(still) + 1);
            } catch (NumberFormatException ignored) {
                // an id from state.json that is not a number
            }
        }
        c.stills.add(Long.toString(id));
        JsonObject task = new JsonObject();
        task.addProperty("action", "capturestill");
        realtime.publish(Realtime.EVENTS, c.uidd, "cameratask", task);
        realtime.publish(Realtime.LIVE, c.uidd, "liveSession", liveSession(c));
        JsonObject o = new JsonObject();
        o.addProperty("uidd", c.uidd);
        o.addProperty("laststill", Long.toString(id));
        return ok(o);
    }

    /** GET /<task>?uid&token (e.g. /getconfig): passed to the camera's "events" streams as a camera task. */
    private Reply cameraTask(Req r, String action) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        State.Camera c = r.param("uid") == null ? null : visible(me, r.param("uid"));
        if (c == null) return err(200, "Unknown device");
        JsonObject task = new JsonObject();
        task.addProperty("action", action);
        realtime.publish(Realtime.EVENTS, c.uidd, "cameratask", task);
        JsonObject o = new JsonObject();
        o.addProperty("uidd", c.uidd);
        o.addProperty("action", action);
        o.addProperty("listeners", realtime.listeners(Realtime.EVENTS, c.uidd));
        return ok(o);
    }

    // ---- camera name and schedules (auth host) ----

    /** The camera of uidd when it belongs to the caller's own account (which may change it), else null. */
    private State.Camera owned(State.Account me, String uidd) {
        State.Camera c = state.camera(uidd);
        return c != null && uidd.startsWith(me.id + ".") ? c : null;
    }

    /** GET /setphonename?uid&phonename&token: renames a camera of the caller's account (the name /devices lists). */
    private Reply setPhoneName(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        State.Camera c = r.param("uid") == null ? null : owned(me, r.param("uid"));
        if (c == null) return err(200, "Unknown device");
        String name = r.param("phonename");
        if (name == null || name.trim().isEmpty()) return err(200, "Please enter a name");
        c.phonename = name;
        JsonObject o = new JsonObject();
        o.addProperty("uid", c.uidd);
        o.addProperty("phonename", c.phonename);
        return ok(o);
    }

    /**
     * /scheduleAction/{account}/{serial}[/{category}/{day}/{HH:MM}[/{action}]], header Authorization:
     * PUT with an action sets the entry of that category, day and time (a form body
     * localtimeToReplace=HH:MM first drops the entry it replaces); DELETE with a time removes that
     * entry; DELETE of the camera clears the days ?category=r|a&dayofweek=N...; POST to the camera
     * adds the JSON array [{local_time, action, category, day_of_week}]. Replies with the schedule.
     */
    private Reply scheduleAction(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        String[] s = r.path.substring("/scheduleAction/".length()).split("/");
        State.Camera c = s.length < 2 ? null : owned(me, s[0] + "." + s[1]);
        if (c == null) return err(200, "Unknown device");
        try {
            if (s.length == 6 && r.method.equals("PUT")) {
                JsonObject e = entry(s[2], s[3], s[4], s[5]);
                String replaced = null;
                for (String pair : r.body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2 && URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals("localtimeToReplace")) replaced = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
                if (replaced != null) removeEntry(c, entry(s[2], s[3], replaced, "1"));
                removeEntry(c, e);
                c.schedule.add(e);
            } else if (s.length == 5 && r.method.equals("DELETE")) {
                if (!removeEntry(c, entry(s[2], s[3], s[4], "1"))) return err(200, "No such schedule entry");
            } else if (s.length == 2 && r.method.equals("DELETE")) {
                String category = r.param("category");
                entry(category, "0", "00:00", "1");
                List<Integer> days = new ArrayList<>();
                for (String d : r.params("dayofweek")) days.add(entry(category, d, "00:00", "1").get("day_of_week").getAsInt());
                c.schedule.removeIf(e -> e.get("category").getAsString().equals(category) && days.contains(e.get("day_of_week").getAsInt()));
            } else if (s.length == 2 && r.method.equals("POST")) {
                for (JsonObject e : entries(r.body)) {
                    removeEntry(c, e);
                    c.schedule.add(e);
                }
            } else {
                return err(405, "Not allowed: " + r.method + " " + r.path);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            return err(200, e.getMessage());
        }
        return ok(scheduleOf(c));
    }

    /**
     * PUT /schedule?category=r|a&uidd=...[&setalldays=1], body the JSON array of entries: gives each
     * camera uidd (of the caller's account) those entries of the category, in place of its entries
     * on the days named in the body, or on every day with setalldays=1.
     */
    private Reply schedule(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        List<JsonObject> in;
        String category = r.param("category");
        try {
            entry(category, "0", "00:00", "1");
            in = entries(r.body);
        } catch (IllegalArgumentException | IllegalStateException e) {
            return err(200, e.getMessage());
        }
        List<State.Camera> targets = new ArrayList<>();
        for (String uidd : r.params("uidd")) {
            State.Camera c = owned(me, uidd);
            if (c == null) return err(200, "Unknown device " + uidd);
            targets.add(c);
        }
        if (targets.isEmpty()) return err(200, "No camera");
        boolean allDays = "1".equals(r.param("setalldays"));
        List<Integer> days = new ArrayList<>();
        for (JsonObject e : in) {
            if (!e.get("category").getAsString().equals(category)) return err(200, "Entry of another category");
            days.add(e.get("day_of_week").getAsInt());
        }
        JsonObject result = new JsonObject();
        for (State.Camera c : targets) {
            c.schedule.removeIf(e -> e.get("category").getAsString().equals(category) && (allDays || days.contains(e.get("day_of_week").getAsInt())));
            for (JsonObject e : in) {
                removeEntry(c, e);
                c.schedule.add(e.deepCopy());
            }
            result.add(c.uidd, scheduleOf(c));
        }
        return ok(result);
    }

    /** A schedule entry, checked: category r (camera) or a (alerts), day 0 (Monday)..6, time HH:MM[:SS] kept as HH:MM, action 0 stop or 1 start. */
    private static JsonObject entry(String category, String day, String time, String action) {
        if (!"r".equals(category) && !"a".equals(category)) throw new IllegalArgumentException("Unknown category");
        if (day == null || !day.matches("[0-6]")) throw new IllegalArgumentException("Unknown day");
        if (time == null || !time.matches("([01]\\d|2[0-3]):[0-5]\\d(:[0-5]\\d)?")) throw new IllegalArgumentException("Unknown time");
        if (!"0".equals(action) && !"1".equals(action)) throw new IllegalArgumentException("Unknown action");
        JsonObject e = new JsonObject();
        e.addProperty("local_time", time.substring(0, 5));
        e.addProperty("action", Integer.parseInt(action));
        e.addProperty("category", category);
        e.addProperty("day_of_week", Integer.parseInt(day));
        return e;
    }

    /** The entries of a JSON array body [{local_time, action, category, day_of_week}], checked. */
    private static List<JsonObject> entries(String body) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement el : JsonParser.parseString(body).getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            list.add(entry(o.get("category").getAsString(), o.get("day_of_week").getAsString(),
                    o.get("local_time").getAsString(), o.get("action").getAsString()));
        }
        return list;
    }

    /** Removes the camera's entry of e's category, day and time; false when there is none. */
    private static boolean removeEntry(State.Camera c, JsonObject e) {
        return c.schedule.removeIf(x -> x.get("category").equals(e.get("category"))
                && x.get("day_of_week").equals(e.get("day_of_week")) && x.get("local_time").equals(e.get("local_time")));
    }

    private static JsonArray scheduleOf(State.Camera c) {
        JsonArray a = new JsonArray();
        for (JsonObject e : c.schedule) a.add(e.deepCopy());
        return a;
    }

    /** POST /createandroid?uid=..., headers regid, type, x-token: stores the push registration. */
    private Reply createAndroid(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        String uid = r.param("uid");
        if (uid == null || !(uid.equals(me.id) || (uid.startsWith(me.id + ".") && state.camera(uid) != null))) return err(403, "Unknown device");
        String regid = r.header("regid");
        if (regid == null || regid.isEmpty()) return err(400, "Missing regid");
        JsonObject reg = new JsonObject();
        reg.addProperty("uid", uid);
        reg.addProperty("regid", regid);
        reg.addProperty("type", r.header("type") == null ? "" : r.header("type"));
        me.push.put(uid, reg);
        return ok(reg.deepCopy());
    }

    // ---- recorder: stills and thumbnails, alerts from its metadata, commands, live stream ----

    /** A server command for the phone of camera uidd over its open event streams (SocketManager's cameratask); returns how many got it. */
    public synchronized int cameraTask(String uidd, String action) {
        JsonObject task = new JsonObject();
        task.addProperty("action", action);
        realtime.publish(Realtime.EVENTS, uidd, "cameratask", task);
        return realtime.listeners(Realtime.EVENTS, uidd);
    }

    /** The parts of a multipart/form-data body by name (the app's boundary is "*****"). */
    private static Map<String, byte[]> parts(Req r) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return parts;
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(b + 9).trim();
        int at = body.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length() + 2;
            int next = body.indexOf("\r\n" + delimiter, start);
            int blank = body.indexOf("\r\n\r\n", start);
            if (next < 0 || blank < 0 || blank > next) break;
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(body.substring(start, blank));
            if (name.find()) parts.put(name.group(1), Arrays.copyOfRange(r.raw, blank + 4, next));
            at = next + 2;
        }
        return parts;
    }

    /**
     * POST {logger}/still or /thumb?uid= (MetadataQueue's ImageUploader through sendImage): multipart with
     * the JPEG as "file" and the image's JSON (uid, type, session_id, time, ..., token) as "data". A
     * thumbnail becomes the camera's lastthumb (served by /getthumb), a still its laststill.
     */
    private Reply image(Req r) {
        Map<String, byte[]> parts = parts(r);
        JsonObject data = parts.containsKey("data") ? JsonParser.parseString(new String(parts.get("data"), StandardCharsets.UTF_8).trim()).getAsJsonObject() : new JsonObject();
        State.Account me = caller(r, data.has("token") ? data.get("token").getAsString() : null);
        if (me == null) return err(401, "Not authenticated");
        State.Camera c = visible(me, r.param("uid"));
        if (c == null) return err(200, "Unknown device");
        byte[] jpeg = parts.get("file");
        if (jpeg == null || jpeg.length == 0) return err(200, "No image");
        List<String> ids = r.path.equals("/thumb") ? c.thumbs : c.stills;
        long id = data.has("time") ? (long) data.get("time").getAsDouble() : System.currentTimeMillis() / 1000;
        for (String old : ids) {
            try {
                id = Math.max(id, Long.parseLong(old) + 1);
            } catch (NumberFormatException ignored) {
                // an id from state.json that is not a number
            }
        }
        ids.add(Long.toString(id));
        c.images.put(Long.toString(id), jpeg);
        JsonObject o = new JsonObject();
        o.addProperty("uidd", c.uidd);
        o.addProperty(r.path.equals("/thumb") ? "lastthumb" : "laststill", Long.toString(id));
        if (r.path.equals("/thumb")) realtime.publish(Realtime.LIVE, c.uidd, "liveSession", liveSession(c));
        return ok(o);
    }

    /**
     * POST {logger}/uploadtalkbackaudio?uid=<camera>&token (the live screen's UploadThread): multipart with the
     * recording as "file" (video/mp4) and {"uid"} as "data". Kept as the camera's talkback audio; the camera's
     * "events" streams get the talkback camera task, on which the recorder fetches it (/gettalkbackaudio).
     */
    private Reply uploadTalkback(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        State.Camera c = r.param("uid") == null ? null : visible(me, r.param("uid"));
        if (c == null) return err(200, "Unknown device");
        byte[] audio = parts(r).get("file");
        if (audio == null || audio.length == 0) return err(200, "No audio");
        c.talkback = audio;
        JsonObject task = new JsonObject();
        task.addProperty("action", "talkback");
        realtime.publish(Realtime.EVENTS, c.uidd, "cameratask", task);
        JsonObject o = new JsonObject();
        o.addProperty("uidd", c.uidd);
        o.addProperty("size", audio.length);
        return ok(o);
    }

    /** GET {logger}/gettalkbackaudio?uid=<camera>&token (TalkbackRecorder.downloadAudio): the camera's talkback audio. */
    private Reply getTalkback(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        State.Camera c = r.param("uid") == null ? null : visible(me, r.param("uid"));
        if (c == null) return err(404, "Unknown device");
        if (c.talkback == null) return err(404, "No talkback audio");
        return new Reply(200, "audio/mp4", c.talkback);
    }

    /** The alert start/stop events in a phone's metadata entry make or end the camera's events (written to the live streams). */
    private void alerts(State.Camera c, JsonObject entry) {
        if (!entry.has("event_data") || !entry.get("event_data").isJsonArray()) return;
        for (JsonElement e : entry.getAsJsonArray("event_data")) {
            JsonObject event = e.isJsonObject() ? e.getAsJsonObject() : null;
            if (event == null || !event.has("type") || !"alert".equals(event.get("type").getAsString()) || !event.get("value").isJsonObject()) continue;
            JsonObject v = event.getAsJsonObject("value");
            if (!v.has("id")) continue;
            long id = v.get("id").getAsLong();
            State.Alert a = null;
            for (State.Alert x : c.alerts) if (x.id == id) a = x;
            if (a == null) {
                a = new State.Alert();
                a.id = id;
                a.startt = id * 1000;
                a.endt = a.startt;
                c.alerts.add(a);
            }
            if (v.has("t")) a.type = v.get("t").getAsString();
            if (v.has("smx")) a.score = Integer.parseInt(v.get("smx").getAsString(), 16);
            if (v.has("end")) a.endt = v.get("end").getAsLong() * 1000;
            if (v.has("loc")) a.loc = v.get("loc").getAsString();
            JsonObject alert = new JsonObject();
            alert.addProperty("id", a.id);
            alert.addProperty("uidd", c.uidd);
            alert.addProperty("startt", a.startt);
            alert.addProperty("endt", a.endt);
            alert.addProperty("type", a.type);
            alert.addProperty("smx", Integer.toHexString(a.score));
            realtime.publish(Realtime.LIVE, c.uidd, "alert", alert);
        }
    }

    /** The camera that may publish the live stream path (StreamServer): path is its streamname, user its uidd, password a live token of its owner. */
    public synchronized State.Camera streamCamera(String path, String user, String password) {
        State.Camera c = state.camera(user);
        if (c == null || !c.streamname.equals(path)) return null;
        Req r = new Req();
        r.headers = new Headers();
        State.Account a = caller(r, password);
        return a != null && user.startsWith(a.id + ".") ? c : null;
    }

    /** The tokens issued to the owner of camera uidd (StreamServer checks a Digest answer with them). */
    synchronized List<String> tokensOf(String uidd) {
        List<String> list = new ArrayList<>();
        int dot = uidd == null ? -1 : uidd.indexOf('.');
        for (Map.Entry<String, String> t : tokens.entrySet()) if (dot > 0 && t.getValue().equals(uidd.substring(0, dot))) list.add(t.getKey());
        return list;
    }

    /** The recorder's split-stream report (StreamRestarter.SplitStreamTask): uid, time (ms), a_* of an alert; kept in the camera's streamReports. */
    private Reply splitStream(Req r) {
        State.Account me = caller(r);
        if (me == null) return err(401, "Not authenticated");
        State.Camera c = visible(me, r.param("uid"));
        if (c == null) return err(200, "Unknown device");
        JsonObject report = new JsonObject();
        report.addProperty("type", "split");
        for (String name : r.params.keySet()) if (!name.equals("token")) report.addProperty(name, r.param(name));
        c.streamReports.add(report);
        return ok(new JsonPrimitive(c.streamReports.size()));
    }

    /** The recorder's session report to the stream server (StreamRestarter.SessionTask): SessionID and Timestamp (s) of the camera Username. */
    private Reply streamSession(Req r) {
        State.Camera c = r.param("Username") == null ? null : state.camera(r.param("Username"));
        if (c == null || r.param("SessionID") == null) return err(404, "Unknown session");
        JsonObject report = new JsonObject();
        report.addProperty("type", "session");
        report.addProperty("SessionID", r.param("SessionID"));
        report.addProperty("Timestamp", r.param("Timestamp"));
        c.streamReports.add(report);
        return ok(new JsonPrimitive(c.streamReports.size()));
    }

    /** The camera is live while the stream stand-in receives its session. */
    public synchronized void setLive(String uidd, boolean live) {
        State.Camera c = state.camera(uidd);
        if (c == null || c.live == live) return;
        c.live = live;
        realtime.publish(Realtime.LIVE, uidd, "liveSession", liveSession(c));
    }

    // ---- replies ----

    static Reply ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.add("result", result);
        return json(200, o);
    }

    static Reply err(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("err", message);
        return json(status, o);
    }

    static Reply json(int status, JsonObject o) {
        return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A 160x120 RGB PNG: the camera's colour with a lighter band placed by the thumb's index. */
    static byte[] png(State.Camera c, int index) {
        int w = 160, h = 120;
        int rgb = c.colour != null ? Integer.parseInt(c.colour.substring(1), 16) : (c.uidd.hashCode() & 0x7f7f7f) + 0x303030;
        int band = (index * 20) % h;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            boolean light = y >= band && y < band + 20;
            for (int x = 0; x < w; x++) {
                for (int shift = 16; shift >= 0; shift -= 8) {
                    int v = (rgb >> shift) & 0xff;
                    raw.write(light ? v + (255 - v) / 2 : v);
                }
            }
        }
        try {
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
                z.write(raw.toByteArray());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(out, "IDAT", idat.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
