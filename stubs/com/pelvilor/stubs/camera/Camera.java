// Stand-in for a Hikvision IP camera on the LAN (a device, not rebuilt): it announces itself over mDNS
// ("_http._tcp", name "HIKVISION <model> - <serial>") with JmDNS on Backend.ADDRESS and answers, over
// plain HTTP with digest auth (user "admin"), the ISAPI requests that the installer's HikvisionSetup
// sends, from its own state: capabilities, two-way audio, device info (firmware), open-platform apps,
// admin access ports, network interfaces, and the admin password. Its open-platform "Manyrescue" app,
// once enabled, brings up the "Pelvilor" app, which connects the camera to the cloud: the backend
// stand-in's camera registered with this camera's long serial goes LIVE.
package com.pelvilor.stubs.camera;

import com.pelvilor.stubs.backend.Backend;
import com.pelvilor.stubs.backend.State;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class Camera {
    public final String model;
    public final String serial;
    public volatile String firmwareVersion;
    public volatile String firmwareReleasedDate;
    public volatile String password;
    public volatile boolean openPlatform = true;
    /** id -> {packageName, running, autoRun} */
    public final Map<Integer, App> apps = new LinkedHashMap<>();
    public volatile String addressingType = "static";

    public static final class App {
        public final String packageName;
        public boolean running;
        public boolean autoRun;

        App(String packageName) {
            this.packageName = packageName;
        }
    }

    private final String realm = "IP Camera(stand-in)";
    private final String nonce;
    private ServerSocket server;
    private JmDNS mdns;

    public Camera(String model, String serial, String firmwareVersion, String firmwareReleasedDate, String password) {
        this.model = model;
        this.serial = serial;
        this.firmwareVersion = firmwareVersion;
        this.firmwareReleasedDate = firmwareReleasedDate;
        this.password = password;
        byte[] n = new byte[16];
        new SecureRandom().nextBytes(n);
        this.nonce = hex(n);
        apps.put(1, new App("Manyrescue"));
    }

    public String longSerial() {
        return model + serial;
    }

    public String address() {
        return Backend.ADDRESS;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Listens on Backend.ADDRESS (a free port) and announces the camera over mDNS. */
    public Camera start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName(Backend.ADDRESS));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> serve(s)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "camera-stand-in");
        t.setDaemon(true);
        t.start();
        mdns = JmDNS.create(InetAddress.getByName(Backend.ADDRESS), "hikvision-" + serial);
        mdns.registerService(ServiceInfo.create("_http._tcp.local.", "HIKVISION " + model + " - " + serial, port(), "path=/"));
        return this;
    }

    public void stop() {
        try {
            if (mdns != null) mdns.close();
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            String method = request[0], path = request.length > 1 ? request[1] : "";
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(": ");
                if (c > 0) headers.put(lines[i].substring(0, c).toLowerCase(), lines[i].substring(c + 2));
            }
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length").trim()) : 0;
            byte[] body = in.readNBytes(length);
            String reply;
            if (!authorised(method, headers.get("authorization"))) {
                reply = "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Digest qop=\"auth\", realm=\"" + realm + "\", nonce=\"" + nonce + "\"\r\n"
                        + "Content-Type: application/xml\r\n\r\n" + status(401, "4", "Unauthorized", "badAuthorization");
            } else {
                String[] answer;
                synchronized (this) {
                    answer = answer(method, path.isEmpty() ? "/" : path, new String(body, StandardCharsets.UTF_8));
                }
                reply = "HTTP/1.0 " + answer[0] + "\r\nContent-Type: application/xml\r\n\r\n" + answer[1];
            }
            OutputStream out = socket.getOutputStream();
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception ignored) {
        }
    }

    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, m = 0;
        while ((c = in.read()) >= 0) {
            b.write(c);
            m = (c == "\r\n\r\n".charAt(m)) ? m + 1 : (c == '\r' ? 1 : 0);
            if (m == 4) break;
        }
        return b.toString("UTF-8");
    }

    /** A Digest answer of user admin with the current password, for this camera's nonce. */
    private boolean authorised(String method, String authorization) throws Exception {
        return digestOk(method, authorization, realm, nonce, java.util.Collections.singletonMap("admin", password));
    }

    /** A Digest answer, for this nonce, of one of the users (name to password). The DVR stand-in checks the same way. */
    static boolean digestOk(String method, String authorization, String realm, String nonce, Map<String, String> users) throws Exception {
        if (authorization == null || !authorization.startsWith("Digest ")) return false;
        Map<String, String> f = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(\"([^\"]*)\"|[^,\\s]*)").matcher(authorization.substring(7));
        while (m.find()) f.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        String password = users.get(f.get("username"));
        if (password == null || !nonce.equals(f.get("nonce"))) return false;
        String ha1 = md5(f.get("username") + ":" + realm + ":" + password);
        String ha2 = md5(method + ":" + f.get("uri"));
        String expected = md5(ha1 + ":" + nonce + ":" + f.get("nc") + ":" + f.get("cnonce") + ":" + f.get("qop") + ":" + ha2);
        return expected.equals(f.get("response"));
    }

    /** {status line rest, XML body} for one authorised request. */
    private String[] answer(String method, String path, String body) {
        String p = path.split("\\?")[0];
        if (method.equals("GET") && p.equals("/ISAPI/Security/userCheck")) {
            return ok("<userCheck><statusValue>200</statusValue><statusString>OK</statusString></userCheck>");
        }
        if (method.equals("GET") && p.equals("/ISAPI/System/capabilities")) {
            return ok("<DeviceCap><SysCap><AudioCap><audioInputNums>1</audioInputNums><audioOutputNums>1</audioOutputNums></AudioCap></SysCap>"
                    + "<OpenPlatformCap><isSupportOpenPlatform>" + openPlatform + "</isSupportOpenPlatform></OpenPlatformCap></DeviceCap>");
        }
        if (method.equals("GET") && p.equals("/ISAPI/System/TwoWayAudio/channels")) {
            return ok("<TwoWayAudioChannelList><TwoWayAudioChannel><id>1</id><enabled>false</enabled><audioCompressionType>G.711ulaw</audioCompressionType></TwoWayAudioChannel></TwoWayAudioChannelList>");
        }
        if (method.equals("GET") && p.equals("/ISAPI/System/deviceInfo")) {
            return ok("<DeviceInfo><deviceName>IP CAMERA</deviceName><model>" + model + "</model><serialNumber>" + longSerial() + "</serialNumber>"
                    + "<firmwareVersion>" + firmwareVersion + "</firmwareVersion><firmwareReleasedDate>" + firmwareReleasedDate + "</firmwareReleasedDate>"
                    + "<deviceType>IPCamera</deviceType></DeviceInfo>");
        }
        if (method.equals("GET") && p.equals("/ISAPI/Security/adminAccesses")) {
            return ok("<AdminAccessProtocolList><AdminAccessProtocol><id>1</id><enabled>true</enabled><protocol>HTTP</protocol><portNo>" + port()
                    + "</portNo></AdminAccessProtocol><AdminAccessProtocol><id>4</id><enabled>true</enabled><protocol>RTSP</protocol><portNo>554</portNo></AdminAccessProtocol></AdminAccessProtocolList>");
        }
        if (method.equals("GET") && p.equals("/ISAPI/System/Network/interfaces")) {
            return ok("<NetworkInterfaceList><NetworkInterface><id>1</id>" + ipAddress() + "</NetworkInterface></NetworkInterfaceList>");
        }
        if (p.equals("/ISAPI/System/Network/interfaces/1/ipAddress")) {
            if (method.equals("GET")) return ok(ipAddress());
            Matcher m = Pattern.compile("<addressingType>(\\w+)</addressingType>").matcher(body);
            if (m.find()) addressingType = m.group(1);
            return ok(status(200, "1", "OK", "rebootRequired"));
        }
        if (method.equals("PUT") && p.equals("/ISAPI/Security/users/1")) {
            Matcher m = Pattern.compile("<password>([^<]*)</password>").matcher(body);
            if (!m.find() || m.group(1).length() < 8) return new String[] {"400 Bad Request", status(400, "6", "Invalid Content", "badPassword")};
            password = m.group(1);
            return ok(status(200, "1", "OK", "ok"));
        }
        if (p.startsWith("/ISAPI/Custom/OpenPlatform/App")) return app(method, p.substring("/ISAPI/Custom/OpenPlatform/App".length()), body);
        return new String[] {"404 Not Found", status(404, "4", "Invalid Operation", "notSupport")};
    }

    private String[] app(String method, String rest, String body) {
        if (method.equals("GET") && rest.isEmpty()) {
            StringBuilder list = new StringBuilder("<AppList>");
            for (Map.Entry<Integer, App> e : apps.entrySet()) {
                list.append("<App><id>").append(e.getKey()).append("</id><packageName>").append(e.getValue().packageName)
                        .append("</packageName><runStatus>").append(e.getValue().running).append("</runStatus></App>");
            }
            return ok(list.append("</AppList>").toString());
        }
        if (method.equals("PUT") && rest.equals("/stop")) {
            for (App a : apps.values()) a.running = false;
            cloud();
            return ok(status(200, "1", "OK", "ok"));
        }
        Matcher m = Pattern.compile("/(\\d+)(/(\\w+))?").matcher(rest);
        App app = m.matches() ? apps.get(Integer.parseInt(m.group(1))) : null;
        if (app == null) return new String[] {"404 Not Found", status(404, "4", "Invalid Operation", "notSupport")};
        String action = m.group(3);
        if (method.equals("GET") && "status".equals(action)) {
            return ok("<App><id>" + m.group(1) + "</id><packageName>" + app.packageName + "</packageName><runStatus>" + app.running + "</runStatus></App>");
        }
        if (method.equals("PUT") && ("start".equals(action) || "stop".equals(action))) {
            app.running = "start".equals(action);
        } else if (method.equals("PUT") && action == null) {
            app.autoRun = body.contains("<autoRun>true</autoRun>");
            app.running |= app.autoRun;
        } else {
            return new String[] {"404 Not Found", status(404, "4", "Invalid Operation", "notSupport")};
        }
        // the rescue app, running, fetches and runs the Pelvilor app
        if (app.packageName.equals("Manyrescue") && app.running && app.autoRun) {
            App pelvilor = null;
            for (App a : apps.values()) if (a.packageName.equals("Pelvilor")) pelvilor = a;
            if (pelvilor == null) apps.put(apps.size() + 1, pelvilor = new App("Pelvilor"));
            pelvilor.running = true;
        }
        cloud();
        return ok(status(200, "1", "OK", "ok"));
    }

    /** The Pelvilor app, while it runs, keeps the camera's cloud device (registered under its long serial) LIVE. */
    private void cloud() {
        boolean running = false;
        for (App a : apps.values()) running |= a.packageName.equals("Pelvilor") && a.running;
        State state = Backend.get().state();
        synchronized (Backend.get()) {
            for (State.Account a : state.accounts) {
                for (State.Camera c : a.cameras) {
                    if (longSerial().equals(c.phoneid)) c.status = running ? "LIVE" : "OFFLINE";
                }
            }
        }
    }

    private String ipAddress() {
        return "<IPAddress><ipVersion>v4</ipVersion><addressingType>" + addressingType + "</addressingType><ipAddress>" + Backend.ADDRESS
                + "</ipAddress><subnetMask>255.0.0.0</subnetMask></IPAddress>";
    }

    private static String[] ok(String xml) {
        return new String[] {"200 OK", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n"};
    }

    private static String status(int code, String statusCode, String statusString, String subStatusCode) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResponseStatus><requestURL></requestURL><statusCode>" + statusCode + "</statusCode><statusString>"
                + statusString + "</statusString><subStatusCode>" + subStatusCode + "</subStatusCode></ResponseStatus>\n";
    }

    private static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
