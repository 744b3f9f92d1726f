// Stand-in for the app's cloud service, media part: a camera's events (/alert, /alertcount, /delalert,
// their thumbnails, stills (via Backend's /getstill), HD stills (/simple/<account>/<serial>/hdstill/<ms>.jpg),
// HLS playlist + segments and MP4), a camera's live HLS
// stream on its stream host (/pelvilor/<streamname>/playlist.m3u8), its public clips (/listclips, /editclip,
// /createclipfromalertmp4), the community clip chart (/communityclips, /cliplike, /clipview,
// /listcategories, /createcategory), the clip CDN (clipcdn.example, clipcdn.acme.example,
// clips-cdn.example: /clips/<id>/clip.m3u8|clip.mp4|splash.jpg|thumb.jpg), the tutorial list and the
// category icons (cdn.acme.example, from stubs/backend/tutorials.json and category.png) and the
// supported IP-camera list (cdn.camera-vendor.example, from stubs/backend/ipcams.json). Every reply is
// computed from State; Backend routes here (same server, same certificate).
package com.pelvilor.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Media {

    /** Hosts of the clip store (the code spells it three ways). */
    static final List<String> CLIP_HOSTS = List.of("clipcdn.example", "clipcdn.acme.example", "clips-cdn.example");
    static final String TUTORIAL_HOST = "cdn.acme.example";
    static final String VENDOR_HOST = "cdn.camera-vendor.example";
    /** Seconds of video in one HLS segment. */
    static final int SEGMENT = 2;

    private static final Pattern SEGMENT_PATH = Pattern.compile("/(\\d+)_(\\d+)\\.ts");
    private static final Pattern HD_STILL_PATH = Pattern.compile("/simple/(\\d+)/([^/]+)/hdstill/(\\d+)\\.jpg");
    private static final Pattern LIVE_PATH = Pattern.compile("/pelvilor/([^/]+)/(playlist\\.m3u8|\\d+\\.ts)");
    private static final Pattern CLIP_PATH = Pattern.compile("/clips/([^/]+)/(clip\\.m3u8|clip\\.mp4|splash\\.jpg|thumb\\.jpg|(\\d+)\\.ts)");

    private final Backend backend;
    private final State state;

    Media(Backend backend, State state) {
        this.backend = backend;
        this.state = state;
    }

    /** The reply for a media path, or null when the path is not one of these. */
    Backend.Reply route(Backend.Req r, boolean logger) {
        String p = r.path;
        if (logger) {
            switch (p) {
                case "/alert": return alerts(r);
                case "/alertcount": return alertCount(r);
                case "/delalert": return deleteAlert(r);
                case "/alerturl.m3u8": return alertUrl(r);
                case "/listclips": return listClips(r);
                case "/editclip": return editClip(r);
                case "/createclipfromalertmp4": return createClip(r);
                case "/listcategories": return listCategories(r);
                case "/createcategory": return createCategory(r);
                case "/communityclips": return communityClips(r);
                case "/cliplike": return likeClip(r);
                case "/clipview": return viewClip(r);
                default: break;
            }
            if (p.startsWith("/getalertthumb/")) return alertThumb(r);
            Matcher m = SEGMENT_PATH.matcher(p);
            if (m.matches()) return alertSegment(r, Long.parseLong(m.group(1)), Integer.parseInt(m.group(2)));
            m = HD_STILL_PATH.matcher(p);
            if (m.matches()) return hdStill(r, m.group(1) + "." + m.group(2), Long.parseLong(m.group(3)));
        }
        Matcher m;
        if (CLIP_HOSTS.contains(r.host)) {
            m = CLIP_PATH.matcher(p);
            return m.matches() ? cdn(m.group(1), m.group(2)) : Backend.err(404, "Not found: " + r.host + p);
        }
        m = LIVE_PATH.matcher(p);
        if (m.matches()) {
            for (State.Account acc : state.accounts) for (State.Camera c : acc.cameras) if (r.host.equals(c.wowza) && c.streamname.equals(m.group(1))) return live(r, c, m.group(2));
        }
        String name = r.host.equals(TUTORIAL_HOST) && p.equals("/!assets/videos/tutorialVideosAndroid1_0_0.json") ? "tutorials.json"
                : r.host.equals(VENDOR_HOST) && p.equals("/ipcams/ipcams.json") ? "ipcams.json" : null;
        for (State.Category k : state.categories) if (r.host.equals(TUTORIAL_HOST) && p.equals("/!assets/categories/" + k.id + ".png")) name = "category.png";
        if (name != null) {
            Path file = Backend.DIR.resolve(name);
            try {
                return new Backend.Reply(200, name.endsWith(".png") ? "image/png" : "application/json; charset=utf-8", Files.readAllBytes(file));
            } catch (IOException e) {
                return Backend.err(404, "No such file: " + e);
            }
        }
        return null;
    }

    // ---- events ----

    /** The caller's view of the camera named by uid: null with the error reply in err[0]. */
    private State.Camera camera(Backend.Req r, Backend.Reply[] err, String... extraTokens) {
        State.Account me = backend.caller(r, extraTokens);
        if (me == null) {
            err[0] = Backend.err(401, "Not authenticated");
            return null;
        }
        State.Camera c = r.param("uid") == null ? null : backend.visible(me, r.param("uid"));
        if (c == null) err[0] = Backend.err(200, "Unknown device");
        return c;
    }

    /** A camera the caller owns (deleting and editing are the owner's). */
    private State.Camera owned(Backend.Req r, Backend.Reply[] err) {
        State.Camera c = camera(r, err);
        if (c != null && !c.uidd.startsWith(backend.caller(r).id + ".")) {
            err[0] = Backend.err(403, "Not the owner");
            return null;
        }
        return c;
    }

    static JsonObject alertJson(State.Alert a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("startt", a.startt);
        o.addProperty("endt", a.endt);
        o.addProperty("type", a.type);
        o.addProperty("audio".equals(a.type) ? "aud" : "smx", Integer.toHexString(a.score));
        o.addProperty("rom", a.rom);
        o.addProperty("hdstill", a.hdstill);
        o.addProperty("loc", a.loc);
        return o;
    }

    /** Newest first; startt (s) bounds the start from below, endt (s) from above; offset/limit page. */
    private Backend.Reply alerts(Backend.Req r) {
        Backend.Reply[] err = new Backend.Reply[1];
        State.Camera c = camera(r, err);
        if (c == null) return err[0];
        long from = num(r.param("startt"), 0) * 1000;
        long to = r.param("endt") == null ? Long.MAX_VALUE : num(r.param("endt"), 0) * 1000;
        int offset = (int) num(r.param("offset"), 0);
        int limit = (int) num(r.param("limit"), 60);
        List<State.Alert> sorted = new ArrayList<>(c.alerts);
        sorted.sort(Comparator.comparingLong((State.Alert a) -> a.startt).reversed());
        JsonArray out = new JsonArray();
        int skipped = 0;
        for (State.Alert a : sorted) {
            if (a.startt < from || a.startt >= to) continue;
            if (skipped++ < offset) continue;
            if (out.size() >= limit) break;
            out.add(alertJson(a));
        }
        return Backend.ok(out);
    }

    /** One {alertdate: "yyyy-MM-dd", count} per day with events, in the camera's zone (tz hours). */
    private Backend.Reply alertCount(Backend.Req r) {
        Backend.Reply[] err = new Backend.Reply[1];
        State.Camera c = camera(r, err);
        if (c == null) return err[0];
        float tz = r.param("tz") == null ? 0 : Float.parseFloat(r.param("tz"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        TreeSet<String> days = new TreeSet<>(Comparator.reverseOrder());
        List<String> all = new ArrayList<>();
        for (State.Alert a : c.alerts) {
            String d = day.format(new Date(a.startt + (long) (tz * 3600000L)));
            days.add(d);
            all.add(d);
        }
        JsonArray out = new JsonArray();
        for (String d : days) {
            JsonObject o = new JsonObject();
            o.addProperty("alertdate", d);
            o.addProperty("count", all.stream().filter(d::equals).count());
            out.add(o);
        }
        return Backend.ok(out);
    }

    private Backend.Reply deleteAlert(Backend.Req r) {
        Backend.Reply[] err = new Backend.Reply[1];
        State.Camera c = owned(r, err);
        if (c == null) return err[0];
        long id = num(r.param("id"), -1);
        if (!c.alerts.removeIf(a -> a.id == id)) return Backend.err(200, "Unknown event");
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("deleted", true);
        return Backend.ok(o);
    }

    private static State.Alert alert(State.Camera c, long id) {
        for (State.Alert a : c.alerts) if (a.id == id) return a;
        return null;
    }

    /**
     * The event's HLS playlist (segments named <alertId>_<n>.ts, relative), or with buildmp4=1 its
     * MP4 (built once; dontreturnMP4=1 answers JSON instead of the file).
     */
    private Backend.Reply alertUrl(Backend.Req r) {
        Backend.Reply[] err = new Backend.Reply[1];
        State.Camera c = camera(r, err);
        if (c == null) return err[0];
        State.Alert a = alert(c, num(r.param("id"), -1));
        if (a == null) return Backend.err(404, "Unknown event");
        long startt = num(r.param("startt"), a.startt / 1000);
        long endt = Math.max(num(r.param("endt"), a.endt / 1000), startt + 1);
        if ("1".equals(r.param("buildmp4"))) {
            a.mp4 = true;
            if ("1".equals(r.param("dontreturnMP4"))) {
                JsonObject o = new JsonObject();
                o.addProperty("id", a.id);
                o.addProperty("mp4", true);
                return Backend.ok(o);
            }
            return new Backend.Reply(200, "video/mp4", mp4(c.uidd + "/" + a.id, endt - startt));
        }
        return new Backend.Reply(200, "application/x-mpegURL", playlist(endt - startt, n -> a.id + "_" + n + ".ts"));
    }

    private Backend.Reply alertSegment(Backend.Req r, long alertId, int n) {
        Backend.Reply[] err = new Backend.Reply[1];
        State.Camera c = camera(r, err);
        if (c == null) return err[0];
        State.Alert a = alert(c, alertId);
        if (a == null || n >= segments(Math.max(1, (a.endt - a.startt) / 1000) + 60)) return Backend.err(404, "No such segment");
        return new Backend.Reply(200, "video/MP2T", ts(c.uidd + "/" + alertId, n));
    }

    /** /getalertthumb/<uidd>/<alertId>: a PNG in the camera's colour, banded by the event's place. */
    private Backend.Reply alertThumb(Backend.Req r) {
        String[] parts = r.path.substring("/getalertthumb/".length()).split("/");
        if (parts.length < 2) return Backend.err(404, "Not found");
        State.Account me = backend.caller(r);
        if (me == null) return Backend.err(401, "Not authenticated");
        State.Camera c = backend.visible(me, parts[0]);
        if (c == null) return Backend.err(404, "Unknown device");
        long id = num(parts[1], -1);
        for (int i = 0; i < c.alerts.size(); i++) if (c.alerts.get(i).id == id) return new Backend.Reply(200, "image/png", Backend.png(c, i));
        return Backend.err(404, "No such thumbnail");
    }

    /** The still of the camera's event that runs at the given second (Backend's /getstill/<uidd>/<seconds>/<token>). */
    static Backend.Reply eventStill(State.Camera c, String seconds) {
        long at = num(seconds, -1) * 1000;
        for (int i = 0; i < c.alerts.size(); i++) {
            State.Alert a = c.alerts.get(i);
            if (at >= a.startt / 1000 * 1000 && at <= a.endt) return new Backend.Reply(200, "image/png", Backend.png(c, i));
        }
        return Backend.err(404, "No such still");
    }

    /** The HD still of an event that has one (hdstill 1), by the event's start in ms: its still as a JPEG. */
    private Backend.Reply hdStill(Backend.Req r, String uidd, long startt) {
        State.Account me = backend.caller(r);
        if (me == null) return Backend.err(401, "Not authenticated");
        State.Camera c = backend.visible(me, uidd);
        for (int i = 0; c != null && i < c.alerts.size(); i++) {
            if (c.alerts.get(i).startt != startt || c.alerts.get(i).hdstill != 1) continue;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try {
                ImageIO.write(ImageIO.read(new ByteArrayInputStream(Backend.png(c, i))), "jpg", jpeg);
            } catch (IOException e) {
                return Backend.err(500, e.toString());
            }
            return new Backend.Reply(200, "image/jpeg", jpeg.toByteArray());
        }
        return Backend.err(404, "No HD still");
    }

    /**
     * The live HLS stream of a camera on its stream host (/pelvilor/<streamname>/playlist.m3u8 and
     * <n>.ts, userToken in the query): a sliding playlist of the last three segments while it is LIVE.
     */
    private Backend.Reply live(Backend.Req r, State.Camera c, String file) {
        State.Account me = backend.caller(r, r.param("userToken"));
        if (me == null) return Backend.err(401, "Not authenticated");
        if (backend.visible(me, c.uidd) == null) return Backend.err(403, "Unknown device");
        if (!c.status.equals("LIVE")) return Backend.err(404, "Camera is not live");
        long now = System.currentTimeMillis() / 1000 / SEGMENT;
        if (file.endsWith(".ts")) {
            long n = Long.parseLong(file.substring(0, file.indexOf('.')));
            return n > now || n < now - 3 ? Backend.err(404, "No such segment") : new Backend.Reply(200, "video/MP2T", ts("live/" + c.uidd, (int) n));
        }
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT + "\n#EXT-X-MEDIA-SEQUENCE:" + (now - 2) + "\n");
        for (long n = now - 2; n <= now; n++) b.append("#EXTINF:").append(SEGMENT).append(".0,\n").append(n).append(".ts?userToken=").append(r.param("userToken")).append('\n');
        return new Backend.Reply(200, "application/x-mpegURL", b.toString().getBytes(StandardCharsets.US_ASCII));
    }

    // ---- public clips ----

    private State.PublicClip findClip(String id) {
        if (id == null) return null;
        for (State.Account a : state.accounts) for (State.Camera c : a.cameras) for (State.PublicClip p : c.clips) if (p.id.equals(id)) return p;
        return null;
    }

    private State.Camera cameraOf(State.PublicClip clip) {
        for (State.Account a : state.accounts) for (State.Camera c : a.cameras) if (c.clips.contains(clip)) return c;
        return null;
    }

    private JsonObject clipJson(State.PublicClip p, State.Account me) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("startt", p.startt);
        o.addProperty("endt", p.endt);
        o.addProperty("url", "https://clipcdn.example/clips/" + p.id + "/clip.m3u8");
        o.addProperty("title", p.title);
        o.addProperty("description", p.description);
        o.addProperty("categoryid", p.categoryid);
        o.addProperty("shared", p.shared);
        o.addProperty("allowmanything", p.allowmanything);
        o.addProperty("user_favourite", p.favourite);
        o.addProperty("alertid", p.alertid);
        o.addProperty("views", p.views);
        o.addProperty("likes", p.likedBy.size());
        o.addProperty("liked", me != null && p.likedBy.contains(me.id) ? 1 : 0);
        State.Camera c = cameraOf(p);
        if (c != null) o.addProperty("cameraId", c.uidd);
        return o;
    }

    private Backend.Reply listClips(Backend.Req r) {
        Backend.Reply[] err = new Backend.Reply[1];
        State.Camera c = camera(r, err);
        if (c == null) return err[0];
        JsonArray out = new JsonArray();
        for (State.PublicClip p : c.clips) out.add(clipJson(p, backend.caller(r)));
        return Backend.ok(out);
    }

    private static String either(Backend.Req r, String a, String b) {
        return r.param(a) != null ? r.param(a) : r.param(b);
    }

    /** Stores the given fields of an owned clip (shared=0 and allowmanything=0 unshare it). */
    private Backend.Reply editClip(Backend.Req r) {
        Backend.Reply[] err = new Backend.Reply[1];
        State.Camera c = owned(r, err);
        if (c == null) return err[0];
        State.PublicClip p = null;
        for (State.PublicClip x : c.clips) if (x.id.equals(r.param("id"))) p = x;
        if (p == null) return Backend.err(200, "Unknown clip");
        if (r.param("title") != null) p.title = r.param("title");
        if (r.param("description") != null) p.description = r.param("description");
        if (either(r, "categoryid", "categoryId") != null) p.categoryid = either(r, "categoryid", "categoryId");
        if (r.param("shared") != null) p.shared = (int) num(r.param("shared"), p.shared);
        if (r.param("allowmanything") != null) p.allowmanything = (int) num(r.param("allowmanything"), p.allowmanything);
        if (r.param("user_favourite") != null) p.favourite = (int) num(r.param("user_favourite"), p.favourite);
        if (r.param("startt") != null) p.startt = num(r.param("startt"), p.startt);
        if (r.param("endt") != null) p.endt = num(r.param("endt"), p.endt);
        return Backend.ok(clipJson(p, backend.caller(r)));
    }

    /** A new clip of an owned camera's event (startt/endt in ms); the reply's result is its id. */
    private Backend.Reply createClip(Backend.Req r) {
        Backend.Reply[] err = new Backend.Reply[1];
        State.Camera c = owned(r, err);
        if (c == null) return err[0];
        State.Alert a = alert(c, num(r.param("alertid"), -1));
        if (a == null) return Backend.err(200, "Unknown event");
        State.PublicClip p = new State.PublicClip();
        long max = 0;
        for (State.Account acc : state.accounts) for (State.Camera cam : acc.cameras) for (State.PublicClip x : cam.clips) max = Math.max(max, num(x.id.replaceAll("\\D", ""), 0));
        p.id = "c" + (max + 1);
        p.alertid = a.id;
        p.startt = num(r.param("startt"), a.startt);
        p.endt = num(r.param("endt"), a.endt);
        p.title = r.param("title") == null ? "" : r.param("title");
        p.description = r.param("description") == null ? "" : r.param("description");
        p.categoryid = either(r, "categoryId", "categoryid") == null ? "" : either(r, "categoryId", "categoryid");
        p.shared = (int) num(r.param("shared"), 1);
        p.allowmanything = (int) num(r.param("allowmanything"), 0);
        p.created = System.currentTimeMillis();
        c.clips.add(p);
        JsonObject o = new JsonObject();
        o.addProperty("result", p.id);
        return Backend.json(200, o);
    }

    private Backend.Reply listCategories(Backend.Req r) {
        if (backend.caller(r) == null) return Backend.err(401, "Not authenticated");
        JsonArray out = new JsonArray();
        for (State.Category k : state.categories) out.add(categoryJson(k));
        return Backend.ok(out);
    }

    private static JsonObject categoryJson(State.Category k) {
        JsonObject o = new JsonObject();
        o.addProperty("id", k.id);
        o.addProperty("name", k.name);
        o.addProperty("icon", "https://" + TUTORIAL_HOST + "/!assets/categories/" + k.id + ".png");
        return o;
    }

    /** The category of that name (made when new); result is the category as a JSON string. */
    private Backend.Reply createCategory(Backend.Req r) {
        if (backend.caller(r) == null) return Backend.err(401, "Not authenticated");
        String name = r.param("name") == null ? "" : r.param("name").trim();
        if (name.isEmpty()) return Backend.err(200, "Missing name");
        State.Category found = null;
        long max = 0;
        for (State.Category k : state.categories) {
            if (k.name.equalsIgnoreCase(name)) found = k;
            max = Math.max(max, num(k.id, 0));
        }
        if (found == null) {
            found = new State.Category();
            found.id = Long.toString(max + 1);
            found.name = name;
            state.categories.add(found);
        }
        JsonObject o = new JsonObject();
        o.addProperty("result", categoryJson(found).toString());
        return Backend.json(200, o);
    }

    /**
     * The clips in the chart (allowmanything=1) of every account: sort "likes" (most first, below
     * rankbelow) or else by time (newest first), started before createdbefore, of categoryid if given.
     */
    private Backend.Reply communityClips(Backend.Req r) {
        State.Account me = backend.caller(r);
        if (me == null) return Backend.err(401, "Not authenticated");
        long before = num(r.param("createdbefore"), Long.MAX_VALUE);
        double rankBelow = r.param("rankbelow") == null ? Double.MAX_VALUE : Double.parseDouble(r.param("rankbelow"));
        int limit = (int) num(r.param("limit"), 60);
        String category = r.param("categoryid");
        List<State.PublicClip> found = new ArrayList<>();
        for (State.Account a : state.accounts) for (State.Camera c : a.cameras) for (State.PublicClip p : c.clips) {
            if (p.allowmanything != 1 || p.startt >= before || p.likedBy.size() >= rankBelow) continue;
            if (category != null && !category.equals(p.categoryid)) continue;
            found.add(p);
        }
        if ("likes".equalsIgnoreCase(r.param("sort"))) found.sort(Comparator.comparingInt((State.PublicClip p) -> p.likedBy.size()).reversed());
        else found.sort(Comparator.comparingLong((State.PublicClip p) -> p.startt).reversed());
        JsonArray out = new JsonArray();
        for (State.PublicClip p : found) if (out.size() < limit) out.add(clipJson(p, me));
        return Backend.ok(out);
    }

    /** One like per account; the reply holds the count. */
    private Backend.Reply likeClip(Backend.Req r) {
        State.Account me = backend.caller(r);
        if (me == null) return Backend.err(401, "Not authenticated");
        State.PublicClip p = findClip(r.param("clipid"));
        if (p == null || p.allowmanything != 1) return Backend.err(200, "Unknown clip");
        if (!p.likedBy.contains(me.id)) p.likedBy.add(me.id);
        return Backend.ok(clipJson(p, me));
    }

    private Backend.Reply viewClip(Backend.Req r) {
        State.Account me = backend.caller(r);
        if (me == null) return Backend.err(401, "Not authenticated");
        State.PublicClip p = findClip(r.param("clipid"));
        if (p == null || (p.allowmanything != 1 && p.shared != 1)) return Backend.err(200, "Unknown clip");
        p.views++;
        return Backend.ok(clipJson(p, me));
    }

    /** The CDN: a clip that is shared or in the chart, as HLS (segments <n>.ts), MP4, splash or thumb. */
    private Backend.Reply cdn(String id, String file) {
        State.PublicClip p = findClip(id);
        if (p == null || (p.shared != 1 && p.allowmanything != 1)) return Backend.err(404, "No such clip");
        State.Camera c = cameraOf(p);
        long seconds = Math.max(1, (p.endt - p.startt) / 1000);
        switch (file) {
            case "clip.m3u8": return new Backend.Reply(200, "application/x-mpegURL", playlist(seconds, n -> n + ".ts"));
            case "clip.mp4": return new Backend.Reply(200, "video/mp4", mp4("clip/" + p.id, seconds));
            case "splash.jpg":
            case "thumb.jpg": return new Backend.Reply(200, "image/png", Backend.png(c, Math.max(0, c.alerts.indexOf(alert(c, p.alertid)))));
            default:
                int n = Integer.parseInt(file.substring(0, file.indexOf('.')));
                if (n >= segments(seconds)) return Backend.err(404, "No such segment");
                return new Backend.Reply(200, "video/MP2T", ts("clip/" + p.id, n));
        }
    }

    // ---- media bytes ----

    private static int segments(long seconds) {
        return (int) Math.max(1, (seconds + SEGMENT - 1) / SEGMENT);
    }

    private static byte[] playlist(long seconds, java.util.function.IntFunction<String> name) {
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT + "\n#EXT-X-MEDIA-SEQUENCE:0\n");
        int count = segments(seconds);
        for (int n = 0; n < count; n++) {
            long left = seconds - (long) n * SEGMENT;
            b.append("#EXTINF:").append(Math.min(SEGMENT, Math.max(1, left))).append(".0,\n").append(name.apply(n)).append('\n');
        }
        return b.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** Eight MPEG-TS packets (sync byte 0x47) whose payload names the source and segment. */
    private static byte[] ts(String source, int n) {
        byte[] label = (source + "#" + n).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < 8; k++) {
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) (k == 0 ? 0x41 : 0x01);
            packet[2] = 0x00;
            packet[3] = (byte) (0x10 | (k & 0x0f));
            System.arraycopy(label, 0, packet, 4, Math.min(label.length, 184));
            out.write(packet, 0, 188);
        }
        return out.toByteArray();
    }

    /** An ISO-BMFF file: ftyp, then a free box naming the source and its length in seconds. */
    private static byte[] mp4(String source, long seconds) {
        byte[] ftyp = ByteBuffer.allocate(24).putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII))
                .putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII)).array();
        byte[] text = (source + " " + seconds + "s").getBytes(StandardCharsets.US_ASCII);
        byte[] free = ByteBuffer.allocate(8 + text.length).putInt(8 + text.length).put("free".getBytes(StandardCharsets.US_ASCII)).put(text).array();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ftyp, 0, ftyp.length);
        out.write(free, 0, free.length);
        return out.toByteArray();
    }

    private static long num(String s, long fallback) {
        try {
            return s == null ? fallback : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
