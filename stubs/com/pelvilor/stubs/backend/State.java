// Stand-in for the app's cloud service: the in-memory state that Backend serves (accounts, their
// cameras, settings, thumbnails, push registrations), loaded from stubs/backend/state.json.
package com.pelvilor.stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class State {

    public String region = "euwest";
    /** Auth hosts; the first is the home "authenticator" that replies hand out. */
    public List<String> authHosts = new ArrayList<>();
    /** Default logger host of a camera (bare host, as /devices/viewerInfo gives it). */
    public String logger = "logger1.viewer.example";
    public String payment = "pay.viewer.example";
    public String wowza = "stream1.viewer.example";
    /** Lifetime of an issued authToken in seconds. */
    public long tokenLifetime = 3600;
    public List<Account> accounts = new ArrayList<>();

    public static final class Account {
        public String id;
        public String email;
        public String password;
        public String name = "";
        public String fbid;
        public List<String> fbTokens = new ArrayList<>();
        /** "i" for an installer; its subscribers are the other accounts with its installerId. */
        public String managementType = "";
        public String managementScope = "";
        public String installerId = "";
        public String distributorId = "";
        public String phone = "";
        public String company = "";
        public String info = "";
        public String logo = "";
        public String type = "free";
        public String provider = "";
        public int maxDevices = 1;
        public long maxAge = 86400000L;
        public JsonObject boost;
        public int marketingEmails;
        /** E-mails of other accounts that may view this account's cameras (read-only). */
        public List<String> viewers = new ArrayList<>();
        public List<Camera> cameras = new ArrayList<>();
        /** Push registrations from /createandroid: uid -> {regid, type}. */
        public Map<String, JsonObject> push = new LinkedHashMap<>();
        /** Wi-Fi groups from PUT /deviceGroup: bssidhash -> {uid: profile}. */
        public Map<String, JsonObject> deviceGroups = new LinkedHashMap<>();

        public Camera camera(String serial) {
            for (Camera c : cameras) if (c.serial.equals(serial)) return c;
            return null;
        }
    }

    public static final class Camera {
        public String serial;
        public String uidd;
        public String phonename = "";
        public String deviceType = "android";
        public String appVersion = "";
        public String phoneid = "";
        public String androidid = "";
        public String streamname;
        public String logger;
        public String wowza;
        /** LIVE, STANDBY, OFFLINE, VIEWER (a phone that only views), NORECORD, ... */
        public String status = "OFFLINE";
        public String power = "";
        public int battery = -1;
        public boolean live;
        public boolean cloudRecordingEnabled;
        /** "#rrggbb" of the generated thumbnails; derived from the uidd when absent. */
        public String colour;
        public List<String> permissions = new ArrayList<>();
        public JsonObject settings = new JsonObject();
        /** Thumbnail ids taken, oldest first; the last is "lastthumb". */
        public List<String> thumbs = new ArrayList<>();
        /** Metadata entries posted to /add other than settings. */
        public List<JsonObject> metadata = new ArrayList<>();
    }

    static State load(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            State s = new Gson().fromJson(in, State.class);
            for (Account a : s.accounts) for (Camera c : a.cameras) s.fill(a, c);
            return s;
        }
    }

    void fill(Account a, Camera c) {
        c.uidd = a.id + "." + c.serial;
        if (c.streamname == null) c.streamname = a.id + "_" + c.serial;
        if (c.logger == null) c.logger = logger;
        if (c.wowza == null) c.wowza = wowza;
    }

    public Account byEmail(String email) {
        for (Account a : accounts) if (a.email != null && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    public Account byId(String id) {
        for (Account a : accounts) if (a.id.equals(id)) return a;
        return null;
    }

    /** The camera with this uidd ("account.serial"), or null. */
    public Camera camera(String uidd) {
        int dot = uidd == null ? -1 : uidd.indexOf('.');
        Account a = dot < 0 ? null : byId(uidd.substring(0, dot));
        return a == null ? null : a.camera(uidd.substring(dot + 1));
    }

    public static boolean canView(Account viewer, Account owner) {
        return viewer == owner || (viewer.email != null && owner.viewers.contains(viewer.email));
    }

    Account newAccount(String email, String password) {
        long max = 1000;
        for (Account a : accounts) max = Math.max(max, parse(a.id));
        Account a = new Account();
        a.id = Long.toString(max + 1);
        a.email = email;
        a.password = password;
        a.name = email != null && email.contains("@") ? email.substring(0, email.indexOf('@')) : "";
        accounts.add(a);
        return a;
    }

    Camera newCamera(Account a, String name) {
        long max = 0;
        for (Camera c : a.cameras) max = Math.max(max, parse(c.serial));
        Camera c = new Camera();
        c.serial = Long.toString(max + 1);
        c.phonename = name;
        fill(a, c);
        a.cameras.add(c);
        return c;
    }

    private static long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
