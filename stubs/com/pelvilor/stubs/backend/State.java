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
    /** Host of the S3 form-upload bucket, and the access key id and secret that sign its upload policies. */
    public String s3 = "s3.viewer.example";
    public String s3AccessKeyId = "STANDINACCESSKEY";
    public String s3Secret = "stand-in-s3-secret";
    /** Objects posted to the bucket: key -> {size, contentType, videodata, uploaded}. */
    public Map<String, JsonObject> uploads = new LinkedHashMap<>();
    /** The device bootstrap host, and what DVRs were bootstrapped with: mac -> {account, model, long_serial, payload}. */
    public String bootstrap = "launch1.pelvilor.com";
    public transient Map<String, JsonObject> bootstraps = new LinkedHashMap<>();
    /** Lifetime of an issued authToken in seconds. */
    public long tokenLifetime = 3600;
    /** Plans the payment host sells, "cameras_days" ("2_30": 2 cameras, 30 days of recordings); the store sku adds "_sub". */
    public List<String> plans = new ArrayList<>();
    /** Device models that /deviceSupport knows: {manufacturer, model, friendly_model_name, model_id, supported, firmware_version, previous_firmware_version_cap, region}. */
    public List<JsonObject> deviceModels = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    /** Clip chart categories (/listcategories, /createcategory). */
    public List<Category> categories = new ArrayList<>();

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
        /** The plan held: "Free" or one of State.plans. */
        public String plan = "Free";
        /** Purchases uploaded to POST /purchase: {productId, receipt, provider, type, time, ...}. */
        public List<JsonObject> purchases = new ArrayList<>();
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
        /** The key a recorder (a DVR channel) uses for this camera; handed out by its first /login. */
        public String apiKey;
        /** LIVE, STANDBY, OFFLINE, VIEWER (a phone that only views), NORECORD, ... */
        public String status = "OFFLINE";
        public String power = "";
        public int battery = -1;
        public boolean live;
        /** What its live stream carries: "normal" (video and audio), "video_only", "audio_stills" or "stills". */
        public String stillMode = "normal";
        public boolean cloudRecordingEnabled;
        /** "#rrggbb" of the generated thumbnails; derived from the uidd when absent. */
        public String colour;
        public List<String> permissions = new ArrayList<>();
        public JsonObject settings = new JsonObject();
        /** Thumbnail ids taken, oldest first; the last is "lastthumb". */
        public List<String> thumbs = new ArrayList<>();
        /** Still ids taken (/capturestill), oldest first; the last is "laststill". */
        public List<String> stills = new ArrayList<>();
        /** JPEGs the recorder posted to /thumb and /still, by id. */
        public transient Map<String, byte[]> images = new LinkedHashMap<>();
        /** The schedule: entries {local_time "HH:MM", action 1 start / 0 stop, category "r" camera / "a" alerts, day_of_week 0 Monday..6}. */
        public List<JsonObject> schedule = new ArrayList<>();
        /** The recorder's live-stream reports: {type "session", SessionID, Timestamp} (the stream server's /session) and {type "split", uid, time, a_*} (the logger's /splitstream). */
        public List<JsonObject> streamReports = new ArrayList<>();
        /** Metadata entries posted to /add other than settings. */
        public List<JsonObject> metadata = new ArrayList<>();
        /** Motion/sound events, see Alert. */
        public List<Alert> alerts = new ArrayList<>();
        /** Public clips made from the camera's events. */
        public List<PublicClip> clips = new ArrayList<>();
        /** The talkback audio (MP4) a viewer last posted to /uploadtalkbackaudio; the camera fetches it from /gettalkbackaudio. */
        public transient byte[] talkback;
    }

    /** A camera's event. In state.json: ago (seconds before loading) and length (seconds); the rest is filled. */
    public static final class Alert {
        public long ago;
        public long length = 10;
        /** The alert id: its start in seconds. startt/endt in milliseconds. */
        public long id;
        public long startt;
        public long endt;
        public String type = "motion";
        public int score;
        public int rom;
        public int hdstill;
        public String loc = "";
        /** Its MP4 was built (alerturl.m3u8?buildmp4=1). */
        public boolean mp4;
    }

    /** A public clip (shared link and/or in the clip chart). In state.json, event = index of its alert. */
    public static final class PublicClip {
        public String id;
        public int event = -1;
        public long alertid;
        public long startt;
        public long endt;
        public String title = "";
        public String description = "";
        public String categoryid = "";
        public int shared;
        public int allowmanything;
        public int favourite;
        public int views;
        /** Ids of the accounts that liked it. */
        public List<String> likedBy = new ArrayList<>();
        public long created;
    }

    /** A clip chart category. */
    public static final class Category {
        public String id;
        public String name;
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
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (Alert e : c.alerts) {
            if (e.startt == 0) e.startt = now - e.ago * 1000;
            if (e.endt == 0) e.endt = e.startt + e.length * 1000;
            if (e.id == 0) e.id = e.startt / 1000;
        }
        for (PublicClip p : c.clips) {
            Alert e = p.event >= 0 && p.event < c.alerts.size() ? c.alerts.get(p.event) : null;
            if (e != null && p.alertid == 0) p.alertid = e.id;
            if (e != null && p.startt == 0) p.startt = e.startt;
            if (e != null && p.endt == 0) p.endt = e.endt;
            if (p.created == 0) p.created = p.startt;
        }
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
