// Stand-in for the app's cloud service: one HTTPS server on loopback port 443 that answers as the
// auth servers (auth1.viewer.example, and auth1.example that UserSession defaults to), the camera
// loggers (logger1/logger2.viewer.example, also the /cameras/status group server) and the payment
// host (pay.viewer.example), every reply computed from the in-memory State (stubs/backend/state.json).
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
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
    public static final String ADDRESS = System.getProperty("backend.address", "127.0.0.1");
    /**
     * JDK-wide handle of the bound server: a Robolectric sandbox loads this class once per class
     * loader, and a later loader's start() takes over the server that an earlier one bound.
     */
    private static final Logger HANDLE = Logger.getLogger("com.pelvilor.stubs.backend.server");

    private static Backend instance;

    private State state;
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

    private static final class Req {
        String method, host, path, body;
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

    private static final class Reply {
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
            r.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.isEmpty()) continue;
                    String[] kv = pair.split("=", 2);
                    r.params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                            .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            synchronized (this) {
                reply = route(r);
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
            if (p.equals("/deviceGroup")) return r.method.equals("PUT") ? deviceGroup(r) : err(405, "Use PUT");
        }
        if ((auth || logger) && p.equals("/cameras/status")) return status(r);
        if (logger) {
            if (p.equals("/getsettings")) return getSettings(r);
            if (p.equals("/add")) return r.method.equals("POST") ? add(r) : err(405, "Use POST");
            if (p.startsWith("/getthumb/")) return getThumb(r);
            if (p.equals("/capturethumb")) return captureThumb(r);
            if (p.equals("/createandroid")) return r.method.equals("POST") ? createAndroid(r) : err(405, "Use POST");
        }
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
    private State.Account caller(Req r, String... extra) {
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
    private State.Camera visible(State.Account me, String uidd) {
        State.Camera c = state.camera(uidd);
        return c != null && State.canView(me, state.byId(uidd.substring(0, uidd.indexOf('.')))) ? c : null;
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
            JsonObject s = new JsonObject();
            s.addProperty("uidd", c.uidd);
            s.addProperty("status", c.status);
            if (!c.power.isEmpty()) s.addProperty("power", c.power);
            if (c.battery >= 0) s.addProperty("battery", c.battery);
            s.addProperty("live", c.live);
            if (!c.thumbs.isEmpty()) s.addProperty("lastthumb", c.thumbs.get(c.thumbs.size() - 1));
            JsonObject cid = new JsonObject();
            cid.add("liveSession", s);
            String account = uidd.substring(0, uidd.indexOf('.'));
            if (!result.has(account)) result.add(account, new JsonObject());
            result.getAsJsonObject(account).add(c.serial, cid);
        }
        JsonObject o = new JsonObject();
        o.add("result", result);
        if (errors.size() > 0) o.add("errors", errors);
        return json(200, o);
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
                }
            } else {
                c.metadata.add(entry);
                added++;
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
        JsonObject o = new JsonObject();
        o.addProperty("uidd", c.uidd);
        o.addProperty("lastthumb", Long.toString(id));
        return ok(o);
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

    // ---- replies ----

    private static Reply ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.add("result", result);
        return json(200, o);
    }

    private static Reply err(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("err", message);
        return json(status, o);
    }

    private static Reply json(int status, JsonObject o) {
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
