/*
 * Sends HTTP and HTTPS requests on the calling thread and returns their status and body; it also
 * uploads multipart form data and downloads files. Every request opens its connection through
 * openConnection, which records it in a shared map until closeConnection removes it, so
 * cancelAllConnections can disconnect whatever is still in flight. The JSON and form helpers all
 * pass through performRequest, which returns a two-element string array of status code and body
 * for the public wrappers to parse or unpack. Multipart uploads build their body by hand with a
 * fixed boundary and report start and outcome through an optional login callback.
 */
package com.pelvilor.manythingviewer.Classes;

import android.net.Uri;

import com.pelvilor.manythingrecorder.support.LoginTasks;
import com.pelvilor.manythingrecorder.support.MetadataQueue;
import com.pelvilor.manythingrecorder.support.UserSession;
import com.pelvilor.manythingviewer.PelvilorCustom.PelvilorApplication;
import com.pelvilor.manythingviewer.R;
import com.pelvilor.utils.AppUtils;
import com.pelvilor.utils.IoUtils;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static (utility) class for doing http requests with or without callbacks.
 * To use these methods, there is no need to create an instance it is simply called:
 *
 * <br/><br/><b>PelvilorHttpClient.getBody(URL, METHOD, null)</b><br/><br/>
 *
 *
 */
public class PelvilorHttpClient {

    //region static global variables
    private static final String logTag = PelvilorHttpClient.class.getSimpleName();

    /**
     * Connections currently open, keyed by the connection's hashCode; every read or write of this
     * map synchronizes on the map itself.
     */
    private static HashMap<Integer, HttpURLConnection> openConnections = new HashMap<Integer, HttpURLConnection>();
    /**
     * These path lists are read from app resources when the class is first loaded, so
     * PelvilorApplication must already have a context at that point.
     */
    private static List<String> latencyLogApiPaths = Arrays.asList(PelvilorApplication.getAppContext().getResources().getStringArray(R.array.latency_log_api_paths));
    private static List<String> clientUiddApiPaths = Arrays.asList(PelvilorApplication.getAppContext().getResources().getStringArray(R.array.client_uidd_api_paths));
    //endregion

    //region static Classes

    public static final class ApiResponse {

        /**
         * Producers in this class start it at 400 and overwrite it only once the server answers.
         */
        public int statusCode;
        /**
         * Response text on success; the multipart senders put the exception's text here on
         * failure.
         */
        public String body;
    }

    //endregion

    //region private static methods

    private static String[] performRequest(String urlString, List<NameValuePair> urlParams, String httpMethod, String objectToSend, HashMap<String, String> headers) {
        HttpURLConnection connection = null;
        OutputStream osw = null;
        // Kept as text because it is returned in a String array; callers run Integer.parseInt on
        // it, so the 400 default comes back as 400 whenever a failure happens before
        // getResponseCode.
        String statusCode = "400";
        String responseBody = "";
        String queryString = "";

        // Only POST and PUT may carry a body; for any other method objectToSend is ignored.
        boolean setDoOutput = ("POST".equals(httpMethod) || "PUT".equals(httpMethod));

        try {
            if (null != urlString) {
                Uri url = Uri.parse(urlString);
                List<String> pathSegments = url.getPathSegments();
                if (pathSegments.size() > 0) {
                    // When the path matches, clientUidd is appended to the caller's own list,
                    // which is changed in place; a null list is replaced by a new one.
                    if (clientUiddApiPaths.contains("/" + pathSegments.get(0))) {
                        //Add clientUidd as a url parameter
                        if (null == urlParams) {
                            urlParams = new ArrayList<NameValuePair>();
                        }
                        urlParams.add(new BasicNameValuePair("clientUidd", AppUtils.getPhoneUid()));
                    }
                }
            }

            // With a null urlString the URL becomes "null" plus the query, which the URL
            // constructor rejects; the catch blocks then return the 400 default.
            queryString = buildQueryString(urlParams);
            URL myUrl = new URL(urlString + queryString);

            connection = openConnection(myUrl);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoOutput(setDoOutput);
            connection.setRequestMethod(httpMethod);

            StringBuilder logMsg = new StringBuilder();
            logMsg.append("API Call = ");
            logMsg.append(urlString);
            logMsg.append(queryString);

            //Set request headers
            if (headers != null) {
                Set<String> keys = headers.keySet();
                for (String key : keys) {
                    connection.addRequestProperty(key, headers.get(key));
                }
            }

            long start = System.currentTimeMillis();
            connection.connect();

            // An empty string counts as no body, so sendJson's empty string for a null JSON object
            // sends nothing.
            if (setDoOutput && objectToSend != null && !objectToSend.isEmpty()) {
                byte[] postData = objectToSend.getBytes("UTF-8");
                osw = connection.getOutputStream();
                osw.write(postData);
            }

            statusCode = Integer.toString(connection.getResponseCode());
            responseBody = AppUtils.readResponse(connection);
            long elapsed = System.currentTimeMillis() - start;
        } catch (UnsupportedEncodingException e) {
            // the status and body reached so far are returned
        } catch (ProtocolException e) {
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (JSONException e) {
        } catch (Exception e) {
        } finally {
            // The connection is disconnected and removed from openConnections on every path,
            // whether the call succeeded or failed.
            IoUtils.closeQuietly(osw);
            IoUtils.closeQuietly((Closeable) null);
            closeConnection(connection);
        }

        return new String[]{statusCode, responseBody};
    }

    /**
     * Builds "?name=value&name=value" with both parts URL-encoded as UTF-8; for [("x","a
     * b"),("y","1")] the result is "?x=a+b&y=1". A null or empty list gives "". An entry with a
     * null name or value still gets its separator but no text, so [a=1, null, b=2] yields
     * "?a=1&&b=2".
     */
    private static String buildQueryString(List<NameValuePair> urlParams) throws UnsupportedEncodingException {
        String result = "";

        if (null != urlParams) {
            StringBuilder resultBuilder = new StringBuilder();
            boolean firstEntry = true;
            for (NameValuePair parameter : urlParams) {
                if (firstEntry) {
                    resultBuilder.append("?");
                    firstEntry = false;
                } else {
                    resultBuilder.append("&");
                }
                if (null != parameter && null != parameter.getName() && null != parameter.getValue()) {
                    resultBuilder.append(URLEncoder.encode(parameter.getName(), "UTF-8"));
                    resultBuilder.append("=");
                    resultBuilder.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
                }
            }
            result = resultBuilder.toString();
        }

        return result;
    }

    /**
     * Opens the connection without connecting it and registers it for cancellation. Any scheme
     * other than http or https throws, and performRequest turns that throw into the default
     * failure result.
     */
    private static HttpURLConnection openConnection(URL url) throws Exception {
        HttpURLConnection connection;
        String protocol = url.getProtocol();

        if ("http".equals(protocol)) {
            connection = (HttpURLConnection) url.openConnection();
            synchronized (openConnections) { openConnections.put(connection.hashCode(), connection); }
        } else if ("https".equals(protocol)) {
            connection = (HttpsURLConnection) url.openConnection();
            synchronized (openConnections) { openConnections.put(connection.hashCode(), connection); }
        } else throw new Exception("Unsupported protocol");

        return connection;
    }

    /**
     * Accepts null, so the finally blocks can call it even when openConnection never ran.
     */
    private static void closeConnection(HttpURLConnection connection) {
        if (null != connection) {
            connection.disconnect();
            synchronized (openConnections) { openConnections.remove(connection.hashCode()); }
        }
    }

    /**
     * A null body becomes an empty string, which performRequest skips, and no Content-Type is
     * added in that case.
     */
    private static String[] sendJson(String urlString, String httpMethod, JSONObject body, HashMap<String, String> headers) {
        String post = body != null ? body.toString() : new String();
        headers = withJsonContentType(body, headers);
        return performRequest(urlString, null, httpMethod, post, headers);
    }

    /**
     * Adds "Content-Type: application/json" only when there is a body and the caller has not set a
     * Content-Type already. It modifies and returns the passed map, and creates a new map only
     * when a body is present and the map is null.
     */
    private static HashMap<String, String> withJsonContentType(JSONObject body, HashMap<String, String> headers) {
        if (null != body) {
            if (null == headers) {
                headers = new HashMap<String, String>();
            }
            if (!headers.containsKey("Content-Type")) {
                headers.put("Content-Type", "application/json");
            }
        }

        return headers;
    }

    //endregion

    //region public static methods

    public static void cancelAllConnections() {
        Thread t = new Thread() {
            @Override
            public void run() {
                synchronized (openConnections) {
                for (Iterator<Integer> i = openConnections.keySet().iterator(); i.hasNext(); ) {
                    Integer c = i.next();
                    if (openConnections.containsKey(c)) {
                        HttpURLConnection connection = openConnections.get(c);
                        i.remove();
                        closeConnection(connection);
                    }
                }
                }
            }
        };
        t.start();
    }

    public static int getStatusCode(String urlString, String httpMethod) {
        // Sends no body, so the status alone matters; on any failure the "400" default is what
        // gets parsed.
        String[] resultArr = sendJson(urlString, httpMethod, null, withJsonContentType(null, new HashMap<String, String>()));
        return Integer.parseInt(resultArr[0]);
    }

    public static int getStatusCode(String urlString, String httpMethod, HashMap<String, String> headers) {
        String[] resultArr = sendJson(urlString, httpMethod, null, withJsonContentType(null, headers));
        return Integer.parseInt(resultArr[0]);
    }

    public static String getBody(String urlString, String httpMethod, JSONObject body) {
        String[] resultArr = sendJson(urlString, httpMethod, body, withJsonContentType(body, new HashMap<String, String>()));
        return resultArr[1];
    }

    public static String getBodyWithHeaders(String urlString, String httpMethod, HashMap<String, String> headers) {
        String[] resultArr = sendJson(urlString, httpMethod, null, withJsonContentType(null, headers));
        return resultArr[1];
    }

    /**
     * The string is sent as the raw body with no headers, and only for POST or PUT; the caller
     * must already have encoded it.
     */
    public static String getBody(String urlString, String httpMethod, String formUrlEncodedParams) {
        String[] resultArr = performRequest(urlString, null, httpMethod, formUrlEncodedParams, null);
        return resultArr[1];
    }

    /**
     * The argument order differs from performRequest, which takes the URL first and the method
     * third.
     */
    public static ApiResponse performRequestForResponse(String httpMethod, String url, List<NameValuePair> urlParams, String objectToSend, HashMap<String, String> headers) {
        ApiResponse response = new ApiResponse();
        String[] resultArr = performRequest(url, urlParams, httpMethod, objectToSend, headers);

        response.statusCode = Integer.parseInt(resultArr[0]);
        response.body = resultArr[1];

        return response;
    }

    /**
     * Runs the chunked upload with no extra headers or form fields and keeps only the status,
     * which is 400 on any failure.
     */
    public static int sendMultipartStatus(String urlString, String urlParams, File fileToSend, String contentType, JSONObject json, LoginTasks.LoginCallback cb) {
        ApiResponse r = sendMultipartChunked(urlString, urlParams, fileToSend, contentType, json, null, null, cb);
        return r.statusCode;
    }

    /**
     * Writes each part as "--*****", CRLF, its headers, a blank line, the content and a CRLF, then
     * ends with "--*****--". The fields {"a":"1"} give "--*****\r\nContent-Disposition: form-data;
     * name=\"a\"\r\n\r\n1\r\n". The order is fields, then the JSON part named "data", then the
     * file part named "file". onStart runs first and onResult runs last in every case.
     */
    public static ApiResponse sendMultipart(String urlString, String urlParams, File fileToSend, String contentType, JSONObject json, HashMap<String, String> fields, LoginTasks.LoginCallback cb) {
        if (cb != null) {
            cb.onStart();
        }

        String boundary = "*****";
        String newLine = "\r\n";
        String dashDash = "--";

        HttpURLConnection connection = null;
        DataOutputStream request = null;

        ApiResponse r = new ApiResponse();
        r.statusCode = 400;
        r.body = "";

        try {
            // urlParams is appended as-is, so it must be empty or an already-encoded query
            // beginning with "?"; a null value would add the text "null".
            URL url = new URL(urlString + urlParams);
            connection = openConnection(url);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            connection.connect();

            request = new DataOutputStream(connection.getOutputStream());
            if (fields != null) {
                for (String key : fields.keySet()) {
                    request.write((dashDash + boundary + newLine).getBytes());
                    // Part headers use the platform default charset, while field values are
                    // encoded as UTF-8.
                    request.write(("Content-Disposition: form-data; name=\"" + key + "\"" + newLine).getBytes());
                    request.write(newLine.getBytes());
                    request.write(fields.get(key).getBytes("UTF-8"));
                    request.write(newLine.getBytes());
                }
            }

            if (json != null) {
                request.write((dashDash + boundary + newLine).getBytes());
                request.write(("Content-Disposition: form-data; name=\"data\"" + newLine).getBytes());
                request.write(("Content-Type: application/json" + newLine).getBytes());
                request.write(newLine.getBytes());
                request.write(json.toString().getBytes("UTF-8"));
                request.write(newLine.getBytes());
            }

            if (fileToSend != null) {
                String fileName = fileToSend.getName();
                request.write((dashDash + boundary + newLine).getBytes());
                request.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + newLine).getBytes());
                request.write(("Content-Type: " + contentType + newLine).getBytes());
                request.write(newLine.getBytes());

                // The file bytes are copied straight to the connection's stream, bypassing the
                // wrapper. This keeps them in order because DataOutputStream does no buffering of
                // its own.
                MetadataQueue.copyFileTo(connection.getOutputStream(), fileToSend.getPath());
                request.write(newLine.getBytes());
            }

            request.write((dashDash + boundary + dashDash + newLine).getBytes());
            request.flush();
            request.close();

            r.statusCode = connection.getResponseCode();
            r.body = AppUtils.readResponse(connection);
        } catch (MalformedURLException e) {
            r.body = e.toString();
        } catch (ProtocolException e) {
            r.body = e.toString();
        } catch (IOException e) {
            r.body = e.toString();
        } catch (Exception e) {
            r.body = e.toString();
        } finally {
            IoUtils.closeQuietly(request);
            closeConnection(connection);

            // The failure flag comes from the final status, so an exception that left the 400
            // default is reported as a failure.
            boolean isFailure = !AppUtils.isSuccessStatus(r.statusCode);
            if (cb != null) {
                cb.onResult(isFailure);
            }
        }

        return r;
    }

    /**
     * Builds the same multipart body as sendMultipart, but streams it in 1024-byte chunks and also
     * applies caller headers. Without streaming mode HttpURLConnection holds the whole body in
     * memory to compute Content-Length, which matters for large files.
     */
    public static ApiResponse sendMultipartChunked(String urlString, String urlParams, File fileToSend, String contentType, JSONObject json, HashMap<String, String> headers, HashMap<String, String> fields, LoginTasks.LoginCallback cb) {
        if (cb != null) {
            cb.onStart();
        }

        int CHUNK_SIZE = 1024;
        String boundary = "*****";
        String newLine = "\r\n";
        String dashDash = "--";

        HttpURLConnection connection = null;
        DataOutputStream request = null;

        ApiResponse r = new ApiResponse();
        r.statusCode = 400;
        r.body = "";

        try {
            URL url = new URL(urlString + urlParams);
            connection = openConnection(url);
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            // Streaming mode must be set before connect(); setting it afterwards throws
            // IllegalStateException, which the final catch would turn into a 400 result.
            connection.setChunkedStreamingMode(CHUNK_SIZE);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            //Set request headers
            if (headers != null) {
                Set<String> keys = headers.keySet();
                for (String key : keys) {
                    connection.addRequestProperty(key, headers.get(key));
                }
            }

            connection.connect();

            request = new DataOutputStream(connection.getOutputStream());
            if (fields != null) {
                for (String key : fields.keySet()) {
                    request.write((dashDash + boundary + newLine).getBytes());
                    request.write(("Content-Disposition: form-data; name=\"" + key + "\"" + newLine).getBytes());
                    request.write(newLine.getBytes());
                    request.write(fields.get(key).getBytes("UTF-8"));
                    request.write(newLine.getBytes());
                }
            }

            if (json != null) {
                request.write((dashDash + boundary + newLine).getBytes());
                request.write(("Content-Disposition: form-data; name=\"data\"" + newLine).getBytes());
                request.write(("Content-Type: application/json" + newLine).getBytes());
                request.write(newLine.getBytes());
                request.write(json.toString().getBytes("UTF-8"));
                request.write(newLine.getBytes());
            }

            if (fileToSend != null) {
                String fileName = fileToSend.getName();
                request.write((dashDash + boundary + newLine).getBytes());
                request.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"" + newLine).getBytes());
                request.write(("Content-Type: " + contentType + newLine).getBytes());
                request.write(newLine.getBytes());

                MetadataQueue.copyFileTo(connection.getOutputStream(), fileToSend.getPath());
                request.write(newLine.getBytes());
            }

            request.write((dashDash + boundary + dashDash + newLine).getBytes());
            request.flush();
            request.close();

            r.statusCode = connection.getResponseCode();
            r.body = AppUtils.readResponse(connection);
        } catch (MalformedURLException e) {
            r.body = e.toString();
        } catch (ProtocolException e) {
            r.body = e.toString();
        } catch (IOException e) {
            r.body = e.toString();
        } catch (Exception e) {
            r.body = e.toString();
        } finally {
            IoUtils.closeQuietly(request);
            closeConnection(connection);

            boolean isFailure = !AppUtils.isSuccessStatus(r.statusCode);
            if (cb != null) {
                cb.onResult(isFailure);
            }
        }

        return r;
    }

    /**
     * Unlike the other senders, this method rethrows every failure after closing the connection.
     * It returns true only when the response parses as JSON and has a "result" key.
     */
    public static boolean sendImage(File fileToSend, JSONObject json) throws Exception {
        HttpURLConnection connection = null;
        DataOutputStream request = null;
        String result = "";
        JSONObject resultJson = new JSONObject();
        boolean saveResult = false;
        try {
            String urlString = "";
            String fileName = fileToSend.getName();
            // The extension is the second dot-separated token: "a.stl" gives "stl", "a.b.stl"
            // gives "b", and a name without a dot throws ArrayIndexOutOfBoundsException.
            String[] filenameSplit = fileName.split("\\.");
            String extension = filenameSplit[1];

            // ".stl" goes to /still and ".tmb" to /thumb. Any other extension leaves urlString as
            // just the query, which the URL constructor rejects with MalformedURLException.
            if (extension.equals("stl")) {
                urlString = UserSession.instance.logger + "/still";
            } else if (extension.equals("tmb")) {
                urlString = UserSession.instance.logger + "/thumb";
            }
            urlString += "?uid=" + AppUtils.getPhoneUid();

            URL url = new URL(urlString);
            connection = openConnection(url);

            String boundary = "*****";
            String newLine = "\r\n";
            String dashDash = "--";

            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setRequestMethod("POST");
            // Request properties must be set before getOutputStream, which opens the connection
            // implicitly; the later connect() therefore has nothing left to do.
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            connection.setDoOutput(true);
            request = new DataOutputStream(connection.getOutputStream());

            byte[] encodedFile = MetadataQueue.INSTANCE.readFileBytes(fileToSend.getPath());

            // write file
            request.write(encodedFile);
            // The JSON is written directly after the raw file bytes, followed by the closing
            // boundary.
            request.write(json.toString().getBytes("UTF-8"));
            request.write(newLine.getBytes());
            request.write((dashDash + boundary + dashDash + newLine).getBytes());
            request.flush();
            request.close();

            connection.connect();
            result = AppUtils.readResponse(connection);
            // A response body that is not JSON throws JSONException, which propagates to the
            // caller.
            resultJson = new JSONObject(result);
            if (resultJson.has("result")) {
                saveResult = true;
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            IoUtils.closeQuietly(request);
            closeConnection(connection);
        }

        return saveResult;
    }

    // Downloads urlString into fileFullPath; null when the download failed
    public static File downloadFile(String urlString, String fileFullPath) {
        File downloadFile = null;
        HttpURLConnection connection = null;
        FileOutputStream downloadFileStream = null;
        InputStream is = null;

        try {
            downloadFile = new File(fileFullPath);
            URL url = new URL(urlString);

            connection = openConnection(url);

            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoOutput(false);
            connection.setRequestMethod("GET");

            //set pelvilor authorization token header
            connection.addRequestProperty("x-token", AccountManager.instance.authToken);
            connection.addRequestProperty("Authorization", "PelvilorToken " + AccountManager.instance.authToken);

            connection.connect();

            // The target file is created or truncated before any data arrives, so if a later read
            // fails, the partly written file stays on disk while null is returned.
            downloadFileStream = new FileOutputStream(downloadFile);
            is = connection.getInputStream();
            int chunk;

            byte[] buffer = new byte[1024];
            while ((chunk = is.read(buffer)) != -1) {
                downloadFileStream.write(buffer, 0, chunk);
            }
        } catch (MalformedURLException e) {
            downloadFile = null;
        } catch (IOException e) {
            downloadFile = null;
        } catch (Exception e) {
            downloadFile = null;
        } finally {
            // The file stream is closed before the network stream and the connection, on success
            // and on failure alike.
            IoUtils.closeQuietly(downloadFileStream);
            IoUtils.closeQuietly(is);
            closeConnection(connection);
        }

        return downloadFile;
    }

    //endregion
}
