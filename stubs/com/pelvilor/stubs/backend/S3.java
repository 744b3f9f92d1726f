// Stand-in for the app's cloud service, S3 form-upload part: the "apps3access" block that the recorder
// login (/login with a phoneid) hands out (access key id, a POST policy limited to the caller's uid/
// key prefix, its HMAC-SHA1 signature, the bucket URL https://<state.s3>), and the bucket host itself:
// a multipart POST of fields + "file" is checked against that policy and signature and stored in
// State.uploads (key -> {size, contentType, videodata, uid}); the reply is S3's 204 No Content.
package com.pelvilor.stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class S3 {

    /** The phone's upload rate to the bucket (2 MB/s): Backend answers an upload after the time it takes at this rate. */
    static final int UPLINK_BYTES_PER_SECOND = 2 * 1024 * 1024;

    private S3() {
    }

    /** The apps3access block for a recorder login of uid: uploads allowed under "uid/" for tokenLifetime seconds. */
    static JsonObject access(State state, String uid) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject policy = new JsonObject();
        policy.addProperty("expiration", iso.format(new Date(System.currentTimeMillis() + state.tokenLifetime * 1000)));
        JsonArray conditions = new JsonArray();
        JsonObject bucket = new JsonObject();
        bucket.addProperty("bucket", state.s3);
        conditions.add(bucket);
        JsonArray key = new JsonArray();
        key.add("starts-with");
        key.add("$key");
        key.add(uid + "/");
        conditions.add(key);
        JsonObject acl = new JsonObject();
        acl.addProperty("acl", "private");
        conditions.add(acl);
        policy.add("conditions", conditions);
        String encoded = Base64.getEncoder().encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject o = new JsonObject();
        o.addProperty("awsAccessKeyID", state.s3AccessKeyId);
        o.addProperty("awsPolicy", encoded);
        o.addProperty("awsCertificate", sign(state, encoded));
        o.addProperty("awsS3BucketURL", "https://" + state.s3);
        return o;
    }

    private static String sign(State state, String policy) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(state.s3Secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** POST / on the bucket host: a browser-style form upload. */
    static Backend.Reply upload(State state, Backend.Req r) {
        if (!r.method.equals("POST")) return error(405, "MethodNotAllowed", "Use POST");
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) return error(400, "MalformedPOSTRequest", "The body of your POST request is not well-formed multipart/form-data.");
        Map<String, String> fields = new LinkedHashMap<>();
        byte[][] file = new byte[1][];
        String[] fileType = new String[1];
        if (!parse(r.raw, ("--" + type.substring(b + 9).trim()).getBytes(StandardCharsets.ISO_8859_1), fields, file, fileType)) {
            return error(400, "MalformedPOSTRequest", "The body of your POST request is not well-formed multipart/form-data.");
        }
        if (file[0] == null) return error(400, "InvalidArgument", "POST requires exactly one file upload per request.");
        if (!state.s3AccessKeyId.equals(fields.get("AWSAccessKeyId"))) return error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        String policy = fields.get("policy");
        if (policy == null || !sign(state, policy).equals(fields.get("signature"))) {
            return error(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        JsonObject p = JsonParser.parseString(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (iso.parse(p.get("expiration").getAsString()).getTime() < System.currentTimeMillis()) {
                return error(403, "AccessDenied", "Invalid according to Policy: Policy expired.");
            }
        } catch (java.text.ParseException e) {
            return error(400, "InvalidPolicyDocument", "Invalid Policy: Invalid 'expiration' value.");
        }
        String key = fields.get("key");
        for (JsonElement c : p.getAsJsonArray("conditions")) {
            if (c.isJsonArray()) {
                JsonArray rule = c.getAsJsonArray();
                String value = fields.get(rule.get(1).getAsString().substring(1));
                if (value == null || !value.startsWith(rule.get(2).getAsString())) {
                    return error(403, "AccessDenied", "Invalid according to Policy: Policy Condition failed: " + rule);
                }
            } else {
                for (Map.Entry<String, JsonElement> e : c.getAsJsonObject().entrySet()) {
                    if (!e.getKey().equals("bucket") && !e.getValue().getAsString().equals(fields.get(e.getKey()))) {
                        return error(403, "AccessDenied", "Invalid according to Policy: Policy Condition failed: " + c);
                    }
                }
            }
        }
        JsonObject object = new JsonObject();
        object.addProperty("size", file[0].length);
        object.addProperty("contentType", fileType[0]);
        if (fields.containsKey("x-amz-meta-videodata")) object.addProperty("videodata", fields.get("x-amz-meta-videodata"));
        object.addProperty("uploaded", System.currentTimeMillis());
        state.uploads.put(key, object);
        return new Backend.Reply(204, "text/plain", new byte[0]);
    }

    /** Splits a multipart/form-data body into text fields and the one file part. */
    private static boolean parse(byte[] body, byte[] boundary, Map<String, String> fields, byte[][] file, String[] fileType) {
        int at = indexOf(body, boundary, 0);
        if (at < 0) return false;
        while (true) {
            int start = at + boundary.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') return true;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || next < 0 || headersEnd > next) return false;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int from = headersEnd + 4;
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) return false;
            byte[] value = java.util.Arrays.copyOfRange(body, from, next);
            if (headers.contains("filename=")) {
                java.util.regex.Matcher ct = java.util.regex.Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
                fileType[0] = ct.find() ? ct.group(1) : "application/octet-stream";
                file[0] = value;
            } else {
                fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static Backend.Reply error(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error>";
        return new Backend.Reply(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }
}
