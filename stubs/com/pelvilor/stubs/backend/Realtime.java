// Stand-in for the app's cloud service: the realtime event stream of the camera loggers, served by
// Backend on its HTTPS port (443, as EventStreamClient connects). A GET of /cameras/realtime/live
// (query uidd=..., header Authorization: PelvilorToken ...) streams the "alert", "liveSession" and
// "hdstilltaken" events of those cameras; a GET of /realtime/events (query uid, token) streams the
// "settings" and "cameratask" events of camera uid. The reply is a streaming HTTP response of
// server-sent-event lines, one per event:  data: {"type":"<type>","data":{...}}
package com.pelvilor.stubs.backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class Realtime {

    /** "live" or "events". */
    static final String LIVE = "live", EVENTS = "events";
    private static final String CLOSE = "";

    private static final class Stream {
        final String kind;
        final Set<String> uidds;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        Stream(String kind, Set<String> uidds) {
            this.kind = kind;
            this.uidds = uidds;
        }
    }

    private final List<Stream> streams = new CopyOnWriteArrayList<>();

    /** Holds the exchange open and writes each event published for uidds until the client goes or close(). */
    void serve(HttpExchange ex, String kind, Set<String> uidds) throws IOException {
        Stream s = new Stream(kind, uidds);
        streams.add(s);
        try {
            ex.getResponseHeaders().set("Content-Type", "text/event-stream");
            ex.getResponseHeaders().set("Cache-Control", "no-cache");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // a comment line: the client ignores it; it shows the stream is open
            write(out, ": open " + String.join(",", uidds));
            while (true) {
                String event = s.queue.poll(20, TimeUnit.SECONDS);
                if (event == CLOSE) break;
                // keep-alive comment when idle: also finds a client that went away
                write(out, event == null ? ":" : "data: " + event);
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the stream
        } finally {
            streams.remove(s);
            ex.close();
        }
    }

    private static void write(OutputStream out, String line) throws IOException {
        out.write((line + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Writes {"type":type,"data":data} to the open streams of this kind that follow uidd. */
    void publish(String kind, String uidd, String type, JsonObject data) {
        JsonObject event = new JsonObject();
        event.addProperty("type", type);
        event.add("data", data.deepCopy());
        for (Stream s : streams) if (s.kind.equals(kind) && s.uidds.contains(uidd)) s.queue.add(event.toString());
    }

    /** Ends every open stream (a reset of the state); they count as listeners no more. */
    void close() {
        for (Stream s : streams) s.queue.add(CLOSE);
        streams.clear();
    }

    /** The number of open streams of this kind that follow uidd. */
    int listeners(String kind, String uidd) {
        int n = 0;
        for (Stream s : streams) if (s.kind.equals(kind) && s.uidds.contains(uidd)) n++;
        return n;
    }
}
