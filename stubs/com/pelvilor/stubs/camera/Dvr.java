// Stand-in for a Hikvision DVR/NVR on the LAN (a device, not rebuilt): plain HTTP on Backend.ADDRESS (a free
// port) with digest auth of the users it holds (admin and the ones the installer creates), answering the ISAPI
// requests that the DVR wizard (ConnectThread, DeviceInfoCallback, HikvisionSetup2) sends, from its own state:
// the probe, activation, device info (model, serial, MAC, firmware), video input channels (with or without
// video), IP-channel status, admin access ports, time and NTP servers, users and their permissions, reboot.
package com.pelvilor.stubs.camera;

import com.pelvilor.stubs.backend.Backend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Dvr {
    public final String model;
    public final String longSerial;
    public final String macAddress;
    public volatile String firmwareVersion;
    public volatile String firmwareReleasedDate;
    public volatile boolean activated = true;
    /** Video input channel id -> its resolution ("NO VIDEO" when no camera is plugged in). */
    public final Map<Integer, String> channels = new LinkedHashMap<>();
    /** User id -> {userName, password, userLevel}; id 1 is the admin. */
    public final Map<Integer, String[]> users = new LinkedHashMap<>();
    /** User id -> the UserPermission XML last put. */
    public final Map<Integer, String> permissions = new LinkedHashMap<>();
    public volatile String timeMode = "manual", localTime = "", timeZone = "";
    public volatile String ntpServer = "", ntpPort = "";
    public volatile int reboots;
    public final int rtspPort = 554;

    private final String realm = "DVR(stand-in)";
    private final String nonce;
    private ServerSocket server;

    public Dvr(String model, String longSerial, String macAddress, String firmwareVersion, String firmwareReleasedDate, String adminPassword) {
        this.model = model;
        this.longSerial = longSerial;
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
        this.firmwareReleasedDate = firmwareReleasedDate;
        users.put(1, new String[] {"admin", adminPassword, "Administrator"});
        byte[] n = new byte[16];
        new SecureRandom().nextBytes(n);
        nonce = Camera.hex(n);
    }

    public String address() {
        return Backend.ADDRESS;
    }

    public int port() {
        return server.getLocalPort();
    }

    public Dvr start() throws IOException {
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
        }, "dvr-stand-in");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            String[] lines = Camera.readHead(in).split("\r\n");
            String[] request = lines[0].split(" ");
            String method = request[0], path = request.length > 2 ? request[1] : "/";
            Map<String, String> headers = new LinkedHashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(": ");
                if (c > 0) headers.put(lines[i].substring(0, c).toLowerCase(), lines[i].substring(c + 2));
            }
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length").trim()) : 0;
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String reply;
            String[] answer;
            synchronized (this) {
                if (path.equals("/SDK/activateStatus")) {
                    answer = ok("<ActivateStatus><Activated>" + activated + "</Activated></ActivateStatus>");
                } else if (!activated) {
                    answer = new String[] {"401 Unauthorized", status("4", "Invalid Operation", "notActivated")};
                } else if (!authorised(method, headers.get("authorization"))) {
                    answer = null;
                } else {
                    answer = answer(method, path.split("\\?")[0], body);
                }
            }
            if (answer == null) {
                reply = "HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Digest qop=\"auth\", realm=\"" + realm + "\", nonce=\"" + nonce + "\"\r\n"
                        + "Content-Type: application/xml\r\n\r\n" + status("4", "Unauthorized", "badAuthorization");
            } else {
                reply = "HTTP/1.0 " + answer[0] + "\r\nContent-Type: application/xml\r\n\r\n" + answer[1];
            }
            OutputStream out = socket.getOutputStream();
            out.write(reply.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception ignored) {
        }
    }

    /** A Digest answer, for this DVR's nonce, of one of its users with that user's password. */
    private boolean authorised(String method, String authorization) throws Exception {
        Map<String, String> passwords = new LinkedHashMap<>();
        for (String[] user : users.values()) passwords.put(user[0], user[1]);
        return Camera.digestOk(method, authorization, realm, nonce, passwords);
    }

    private String[] answer(String method, String p, String body) {
        if (method.equals("GET") && (p.equals("/") || p.isEmpty())) {
            return new String[] {"200 OK", "<html><body>" + model + "</body></html>"};
        }
        if (method.equals("GET") && p.equals("/ISAPI/System/deviceInfo")) {
            return ok("<DeviceInfo><deviceName>Embedded Net DVR</deviceName><model>" + model + "</model><serialNumber>" + longSerial
                    + "</serialNumber><macAddress>" + macAddress + "</macAddress><firmwareVersion>" + firmwareVersion
                    + "</firmwareVersion><firmwareReleasedDate>" + firmwareReleasedDate + "</firmwareReleasedDate><deviceType>DVR</deviceType></DeviceInfo>");
        }
        if (method.equals("GET") && p.equals("/ISAPI/System/Video/inputs/channels")) {
            StringBuilder list = new StringBuilder("<VideoInputChannelList>");
            for (Map.Entry<Integer, String> c : channels.entrySet()) {
                list.append("<VideoInputChannel><id>").append(c.getKey()).append("</id><inputPort>").append(c.getKey())
                        .append("</inputPort><name>Camera ").append(c.getKey()).append("</name><resDesc>").append(c.getValue()).append("</resDesc></VideoInputChannel>");
            }
            return ok(list.append("</VideoInputChannelList>").toString());
        }
        if (method.equals("GET") && p.equals("/ISAPI/ContentMgmt/InputProxy/channels/status")) {
            return ok("<InputProxyChannelStatusList></InputProxyChannelStatusList>");
        }
        if (method.equals("GET") && p.equals("/ISAPI/Security/adminAccesses")) {
            return ok("<AdminAccessProtocolList><AdminAccessProtocol><id>1</id><enabled>true</enabled><protocol>HTTP</protocol><portNo>" + port()
                    + "</portNo></AdminAccessProtocol><AdminAccessProtocol><id>4</id><enabled>true</enabled><protocol>RTSP</protocol><portNo>" + rtspPort
                    + "</portNo></AdminAccessProtocol></AdminAccessProtocolList>");
        }
        if (method.equals("PUT") && p.equals("/ISAPI/System/time")) {
            timeMode = field(body, "timeMode", timeMode);
            localTime = field(body, "localTime", localTime);
            timeZone = field(body, "timeZone", timeZone);
            return ok(status("1", "OK", "ok"));
        }
        if (method.equals("PUT") && p.equals("/ISAPI/System/time/ntpServers")) {
            ntpServer = field(body, "hostName", ntpServer);
            ntpPort = field(body, "portNo", ntpPort);
            return ok(status("1", "OK", "ok"));
        }
        if (method.equals("PUT") && p.equals("/ISAPI/System/reboot")) {
            reboots++;
            return ok(status("1", "OK", "ok"));
        }
        if (p.equals("/ISAPI/Security/users")) {
            if (method.equals("GET")) {
                StringBuilder list = new StringBuilder("<UserList>");
                for (Map.Entry<Integer, String[]> u : users.entrySet()) {
                    list.append("<User><id>").append(u.getKey()).append("</id><userName>").append(u.getValue()[0])
                            .append("</userName><userLevel>").append(u.getValue()[2]).append("</userLevel></User>");
                }
                return ok(list.append("</UserList>").toString());
            }
            if (method.equals("POST")) {
                String name = field(body, "userName", ""), password = field(body, "password", "");
                if (name.isEmpty() || password.length() < 8) return new String[] {"400 Bad Request", status("6", "Invalid Content", "badParameters")};
                for (String[] u : users.values()) if (u[0].equals(name)) return new String[] {"400 Bad Request", status("6", "Invalid Content", "userNameExist")};
                int id = 1;
                for (int k : users.keySet()) id = Math.max(id, k + 1);
                users.put(id, new String[] {name, password, field(body, "userLevel", "Operator")});
                return ok(status("1", "OK", "ok").replace("</ResponseStatus>", "<id>" + id + "</id></ResponseStatus>"));
            }
        }
        Matcher user = Pattern.compile("/ISAPI/Security/(users|UserPermission)/(\\d+)").matcher(p);
        if (user.matches() && users.containsKey(Integer.parseInt(user.group(2)))) {
            int id = Integer.parseInt(user.group(2));
            if (user.group(1).equals("UserPermission") && method.equals("PUT")) {
                permissions.put(id, body);
                return ok(status("1", "OK", "ok"));
            }
            if (user.group(1).equals("users") && method.equals("DELETE") && id != 1) {
                users.remove(id);
                permissions.remove(id);
                return ok(status("1", "OK", "ok"));
            }
        }
        return new String[] {"404 Not Found", status("4", "Invalid Operation", "notSupport")};
    }

    private static String field(String xml, String name, String otherwise) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : otherwise;
    }

    private static String[] ok(String xml) {
        return new String[] {"200 OK", xml.startsWith("<?xml") ? xml : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml + "\n"};
    }

    private static String status(String statusCode, String statusString, String subStatusCode) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResponseStatus><requestURL></requestURL><statusCode>" + statusCode + "</statusCode><statusString>"
                + statusString + "</statusString><subStatusCode>" + subStatusCode + "</subStatusCode></ResponseStatus>\n";
    }

}
