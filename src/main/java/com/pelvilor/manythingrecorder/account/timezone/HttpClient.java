/*
 * Sends one raw HTTP request over a plain socket to a DeviceAccount's address on a new thread, and
 * hands the whole reply text, or an error string, to a TextCallback. send and sendFile both enter
 * execute with one retry. parseResponse splits the reply into status, headers and body. On a 401,
 * buildDigestAuth derives digest credentials from the challenge, and execute calls itself again
 * with an Authorization header. The fileMode flag and the nonce counter are instance state shared
 * by every request through one client, and sendFile relies on execute clearing fileMode before its
 * follow-up request.
 */
package com.pelvilor.manythingrecorder.account.timezone;

import android.util.Base64;

import com.pelvilor.manythingrecorder.account.DeviceAccount;
import com.pelvilor.utils.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;

public class HttpClient {
    private final String tag = HttpClient.class.getSimpleName();
    /**
     * Starting budget for execute: with 1, a 401 leads to one authenticated resend, and a 401 on
     * that resend goes to the callback unless its nonce is marked stale.
     */
    private final int retryCount = 1;

    private DeviceAccount device = null;
    /**
     * Compared with each new challenge nonce in buildDigestAuth to decide whether nonceCount grows
     * or restarts at 1.
     */
    private String lastNonce = null;

    /**
     * Digest nonce count, written in hex both into the hashed response and into the nc field of
     * the header, so the two match; for example 26 gives "1a".
     */
    int nonceCount;
    /**
     * Set by sendFile and cleared by the first retry in execute; while set, execute leaves the
     * file out of the request and takes the retry branch even without a 401.
     */
    private boolean fileMode = false;
    public String protocol;
    /**
     * Connect timeout in milliseconds for Socket.connect, where 0 means no limit; no read timeout
     * is set here.
     */
    public int timeout = 0;
    /**
     * When true, execute answers the callback on the calling thread with a fixed message and opens
     * no connection.
     */
    public boolean released;

    public final class DigestAuth {
        String username;
        String realm;
        String nonce;
        String uri;
        String cnonce;
        String response;
        String qop;
        String method;
        String opaque;
    }

    private final class DigestException extends Exception {
        public DigestException(String message) {
            super(message);
        }
    }

    /**
     * Result of parseResponse; for null or empty input statusCode stays 0 and headers and body
     * stay null.
     */
    public static final class HttpResponse {
        public String body;
        public int statusCode;
        public HashMap<String, String> headers;
    }

    public HttpClient(DeviceAccount device) {
        protocol = "HTTP/1.1";
        this.device = device;
    }

    public final void send(String method, String path, HashMap<String, String> headers, String body, TextCallback callback) {
        execute(retryCount, method, path, headers, body, null, callback);
    }

    /**
     * Raising fileMode first makes the opening request go out without the file and forces the
     * retry path, which then sends the file.
     */
    public final void sendFile(String method, String path, HashMap<String, String> headers, File file, TextCallback callback) {
        fileMode = true;
        execute(retryCount, method, path, headers, null, file, callback);
    }

    /**
     * Each call runs on its own thread with its own socket, and retries are new calls with
     * numberOfRetries reduced by one, so a stale nonce can push the count below zero. The callback
     * runs on a worker thread in every case but the released one.
     */
    private void execute(final int numberOfRetries, String method, String path, HashMap<String, String> headers, String body, File file, TextCallback callback) {

        if (this.released) {
            callback.onResult("Connection manager no longer available.");
            return;
        }

        new Thread() {
            @Override
            public final void run() {
                Socket socket = null;
                BufferedReader br = null;
                OutputStream os = null;
                FileInputStream fs = null;
                try {
                    // An IPv4 address is used as is; any other address is resolved again from its
                    // text with "%wlan0" appended as the scope.
                    InetAddress address = HttpClient.this.device.localAddress instanceof Inet4Address ? HttpClient.this.device.localAddress : InetAddress.getByName(HttpClient.this.device.localAddress.getHostAddress() + "%wlan0");

                    socket = new Socket();
                    // device.height is used as the port.
                    socket.connect(new InetSocketAddress(address, HttpClient.this.device.height), HttpClient.this.timeout);

                    br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    os = socket.getOutputStream();

                    StringBuilder headerString = new StringBuilder();
                    // Request line such as GET /x HTTP/1.1, then headers in the map's iteration
                    // order, a blank line and any body with a trailing CRLF; no Content-Length is
                    // added here, so the caller's headers must carry one when the server needs it.
                    headerString.append(method).append(" ").append(path).append(" ").append(HttpClient.this.protocol).append("\r\n");
                    if (headers != null) {
                        for (String key : headers.keySet()) {
                            headerString.append(key + ": " + headers.get(key));
                            headerString.append("\r\n");
                        }
                    }
                    headerString.append("\r\n");
                    if (body != null) {
                        headerString.append(body).append("\r\n");
                    }
                    os.write(headerString.toString().getBytes("UTF-8"));

                    // In file mode the first request goes out without the file, only to get the digest challenge.
                    if (!((file == null) || HttpClient.this.fileMode)) {
                        byte[] byteData = new byte[(int) file.length()];
                        fs = new FileInputStream(file);
                        fs.read(byteData);
                        os.write(byteData);
                        os.write("\r\n".getBytes("UTF-8"));
                    }
                    int charsRead;
                    StringBuilder inputString = new StringBuilder();
                    char[] buffer = new char[1024];
                    // Reads until end of stream, so the full reply is only available once the
                    // server closes the connection.
                    while ((charsRead = br.read(buffer, 0, 1024)) > 0) {
                        inputString.append(buffer, 0, charsRead);
                    }

                    String response = inputString.toString();
                    HttpResponse responseObj = HttpClient.parseResponse(response);

                    boolean hasStaleNonce = false;
                    if (responseObj.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        if (responseObj.headers.containsKey("WWW-Authenticate-Digest")) {
                            // Stale is found by a plain substring match on the lowercased
                            // challenge, so stale="TRUE" also matches.
                            hasStaleNonce = (responseObj.headers.get("WWW-Authenticate-Digest").toLowerCase().contains("stale=\"true\""));
                        }
                    }

                    if (hasStaleNonce) {
                        String tag = "Retries:" + numberOfRetries + " Auth failure: " + responseObj.body;
                    }
                    // Retry with digest credentials while retries remain (or the nonce went stale).
                    if ((numberOfRetries > 0 || hasStaleNonce) && (HttpClient.this.fileMode || responseObj.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)) {
                        // Example: send gets a 401, a digest is built and execute runs again with
                        // 0; a second 401 without a stale nonce then goes straight to the
                        // callback. In file mode this branch runs whatever the status, and
                        // clearing the flag stops the follow-up from entering it again through
                        // file mode.
                        boolean wasFileMode = HttpClient.this.fileMode;
                        HttpClient.this.fileMode = false;
                        response.toString();

                        HttpClient.DigestAuth digest = HttpClient.this.buildDigestAuth(method, path, responseObj);
                        HashMap<String, String> newHeaders;
                        if (headers == null) {
                            newHeaders = new HashMap<String, String>();
                        } else {
                            // The caller's own map is reused, so the Authorization header is added
                            // to it.
                            newHeaders = headers;
                        }
                        try {
                            HttpClient httpClient = HttpClient.this;
                            if (digest == null) {
                                // A file-mode request that was not refused with a 401 is resent
                                // without credentials, now with the file; a missing digest after a
                                // 401 goes to the error callback instead.
                                if (wasFileMode && responseObj.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    HttpClient.this.execute(numberOfRetries - 1, method, path, headers, body, file, callback);
                                    return;
                                }
                                throw httpClient.new DigestException("Digest data was NULL.");
                            }
                            // Fields mirror those hashed in buildDigestAuth: qop is unquoted, nc
                            // is nonceCount in hex, and opaque appears only when the challenge
                            // held one.
                            newHeaders.put("Authorization", new StringBuilder("Digest username=\"").append(digest.username).append("\", realm=\"").append(digest.realm).append("\", nonce=\"").append(digest.nonce).append("\", uri=\"").append(digest.uri).append("\", qop=").append(digest.qop).append(", nc=").append(Integer.toHexString(httpClient.nonceCount)).append(", cnonce=\"").append(digest.cnonce).append("\", response=\"").append(digest.response).append("\"").append(digest.opaque != null ? ", opaque=\"" + digest.opaque + "\"" : "").toString());
                            HttpClient.this.execute(numberOfRetries - 1, method, path, newHeaders, body, file, new TextCallback() {
                                @Override
                                public final void onResult(String resp) {
                                    callback.onResult(resp);
                                }
                            });
                        } catch (DigestException e) {
                            callback.onResult("Unable to process digest response: " + response);
                        }
                    } else {
                        callback.onResult(response);
                    }
                } catch (UnknownHostException e) {
                    // Resolve, connect, write and read failures all report CONNECTION_ERROR, and
                    // the finally block closes the streams and socket either way.
                    callback.onResult("CONNECTION_ERROR");
                    e.toString();
                } catch (IOException e) {
                    callback.onResult("CONNECTION_ERROR");
                    e.toString();
                } finally {
                    IoUtils.closeQuietly(os);
                    IoUtils.closeQuietly(br);
                    IoUtils.closeQuietly(fs);
                    IoUtils.closeQuietly(socket);
                }
            }
        }.start();
    }

    /**
     * Only a header stored as WWW-Authenticate-Digest, which parseResponse makes by renaming a
     * Digest challenge, yields a result; otherwise, or for a null response, it returns null. Each
     * successful call bumps or resets nonceCount.
     */
    public final DigestAuth buildDigestAuth(String method, String url, HttpResponse responseObj) {
        if (responseObj == null) {
            return null;
        }

        if (responseObj.headers != null) {
            for (String key : responseObj.headers.keySet()) {
                if (key.equals("WWW-Authenticate-Digest")) {
                    // Parameters are split on comma plus space, so realm="cam", nonce="abc",
                    // qop="auth" gives three parts.
                    String[] parts = responseObj.headers.get(key).split(", ");

                    DigestAuth digestObj = new DigestAuth();
                    digestObj.username = this.device.adminUser;
                    digestObj.method = method;
                    digestObj.uri = url;

                    Random random = new SecureRandom();
                    StringBuilder cnonceBuilder = new StringBuilder();
                    // Eight random chars from 0 to 65534 are encoded with the platform default
                    // charset and then as Base64 without line breaks to form the cnonce.
                    for (int i = 0; i < 8; i++) {
                        cnonceBuilder.append((char) random.nextInt(65535));
                    }
                    digestObj.cnonce = new String(Base64.encode(cnonceBuilder.toString().getBytes(), Base64.NO_WRAP));

                    for (int i = 0; i < parts.length; i++) {
                        String varName = parts[i].split("=")[0];
                        // The text after the first '=' is kept, with quotes
                        // removed, so nonce="abc" gives abc.
                        String varValue = parts[i].split("=", 2)[1].replaceAll("\"", "");

                        if (varName.equals("qop")) {
                            digestObj.qop = varValue;
                        } else if (varName.equals("realm")) {
                            digestObj.realm = varValue;
                        } else if (varName.equals("nonce")) {
                            digestObj.nonce = varValue;
                        } else if (varName.equals("opaque")) {
                            digestObj.opaque = varValue;
                        }
                    }

                    // HA1 is MD5 of username:realm:password and HA2 is MD5 of method:uri, where
                    // uri is the path given to execute.
                    String ha1 = md5(new StringBuilder().append(digestObj.username).append(":").append(digestObj.realm).append(":").append(this.device.adminPassword).toString());
                    String ha2 = md5(new StringBuilder().append(digestObj.method).append(":").append(digestObj.uri).toString());

                    if (digestObj.nonce.equals(this.lastNonce)) {
                        nonceCount++;
                    } else {
                        nonceCount = 1;
                    }

                    // response is MD5 of HA1:nonce:nc:cnonce:qop:HA2, with nc in the same hex form
                    // later put in the header.
                    digestObj.response = md5(new StringBuilder().append(ha1).append(":").append(digestObj.nonce).append(":").append(Integer.toHexString(nonceCount)).append(":").append(digestObj.cnonce).append(":").append(digestObj.qop).append(":").append(ha2).toString());

                    return digestObj;
                }
            }
        }
        return null;
    }

    /**
     * Gives lowercase hex, two digits per byte: adding 0x100 and dropping the first char turns
     * byte 0x0A into "10a" and then "0a". Returns null if MD5 or UTF-8 is unavailable.
     */
    private static String md5(String md5Text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5Text.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                sb.append(Integer.toString((array[i] & 0xFF) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.toString();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.toString();
            return null;
        }
    }

    /**
     * Splits the text at blank lines; only the part after the first blank line and before any
     * second one becomes the body.
     */
    public static HttpResponse parseResponse(String response) {
        HttpResponse responseObj = new HttpResponse();
        if (response == null || response.isEmpty()) {
            return responseObj;
        }

        String[] bodyAndHeaders = response.split("\\r\\n\\r\\n");
        String[] headerLines = bodyAndHeaders[0].split("\\r\\n");

        HashMap<String, String> headerMap = new HashMap<String, String>();

        for (int i = 0; i < headerLines.length; i++) {
            String line = headerLines[i];
            if (i == 0) {
                // The first line must be a status line: its second space-separated token is the
                // code, so HTTP/1.1 401 Unauthorized gives 401.
                responseObj.statusCode = Integer.parseInt(line.split(" ")[1]);
            } else {
                if (line.contains(":")) {
                    // The value is the text after the first colon, and a repeated header
                    // name keeps its last value.
                    String key = line.split(": ?", 2)[0];
                    String value = line.split(": ?", 2)[1];

                    // A WWW-Authenticate value is filed under a key naming its scheme, with the
                    // scheme word removed, so Digest realm="cam" becomes WWW-Authenticate-Digest
                    // with value realm="cam".
                    if (key.equals("WWW-Authenticate")) {
                        if (value.contains("Digest")) {
                            key += "-Digest";
                            value = value.replace("Digest ", "");
                        } else if (value.contains("Basic")) {
                            key += "-Basic";
                            value = value.replace("Basic ", "");
                        }
                    }
                    headerMap.put(key, value);
                }
            }
        }
        responseObj.headers = headerMap;

        // Without a blank line after the headers, the header block is kept as the body.
        if (bodyAndHeaders.length > 1) {
            responseObj.body = bodyAndHeaders[1];
        } else {
            responseObj.body = bodyAndHeaders[0];
        }

        return responseObj;
    }


}
