/*
 * Blocking HTTP client shared as a lazily created singleton. Each public method builds a request
 * body and passes it to httpSend. httpSend sends a POST when there is a body and a GET otherwise,
 * checks the status in workWithResponseCode and returns the whole response body as a string. A
 * non-2xx status surfaces as an HttpResponseException, which is an IOException, and a status of -1
 * as a plain IOException.
 */
package com.dalraro.app.util;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.client.HttpResponseException;

import twitter4j.internal.http.BASE64Encoder;

public class HttpHelper {

    private static HttpHelper mInstance;
    private final static Object monitor = new Object();
    private static final String TAG = "Dalraro-HttpHelper";

    private HttpHelper() {
    }

    public static HttpHelper getInstance() {
        // The outer check avoids locking once the instance exists; the inner one stops two racing
        // threads from each creating one.
        if (mInstance == null) {
            synchronized (monitor) {
                if (mInstance == null) {
                    mInstance = new HttpHelper();
                }
            }
        }
        return mInstance;
    }

    private String httpSend(String urlString, String data, String contentType) throws IOException {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            if (contentType != null) {
                urlConnection.setRequestProperty("Content-Type", contentType);
            }
            if (data != null) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                // The length is counted in bytes in the default charset, as written below, not in
                // characters; with UTF-8, "a=é" is 3 characters but 4 bytes.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
                OutputStream connectionOutput = urlConnection.getOutputStream();
                connectionOutput.write(data.getBytes());
                connectionOutput.close();
            } else {
                urlConnection.setRequestMethod("GET");
            }
            // The status is checked before the body is read; false only comes back for a -1
            // status.
            if (!workWithResponseCode(urlConnection)) {
                throw new IOException("Unknown error");
            }
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Copies the body in 1024-byte chunks until end of stream.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoded with the default charset; any charset in the response headers is not
            // consulted.
            String response = new String(out.toByteArray());
            Log.d(TAG, urlString + " << " + response);
            return response;
        } finally {
            // Runs on the exception paths too, so every connection is released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public String httpGet(String url) throws IOException {
        Log.d(TAG, "http GET  URL: " + url + " >>");
        return httpSend(url, null, null);
    }

    public String httpPostJson(String url, String json) throws IOException {
        Log.d(TAG, "http POST URL: " + url + " >>");
        return httpSend(url, json, "application/json");
    }

    /**
     * Builds a form-encoded body in map iteration order, encoding only the values as UTF-8. For
     * example, {a: "x y", b: "1"} gives "a=x+y&b=1". An empty map still sends a POST, with a
     * zero-length body.
     */
    public String httpPost(String url, Map<String, String> args, String contentType) throws IOException {
        Log.d(TAG, "http POST URL: " + url + " >>");
        String data = "";
        for (String key : args.keySet()) {
            if (!TextUtils.isEmpty(data)) {
                data += "&";
            }
            data += key + "=" + URLEncoder.encode(args.get(key), "UTF-8");
        }
        return httpSend(url, data, contentType);
    }

    /**
     * Each key's first element is the field name. A non-empty second element is a content type,
     * which turns the field into a base64-encoded file part named after the field with ".html"
     * added. Otherwise the field is a plain text part.
     */
    public String httpPostForm(String url, Map<Pair<String, String>, String> args) throws IOException {
        Log.d(TAG, "http POST URL: " + url + " >>");
        StringBuilder data = new StringBuilder();
        // Ten dashes plus the current time zero-padded to 15 digits; a time of 1234 gives
        // "----------000000000001234".
        String boundary = String.format("----------%015d", System.currentTimeMillis());
        String contentType = String.format("multipart/form-data; boundary=%s", boundary);
        for (Pair<String, String> key : args.keySet()) {
            data.append(String.format("--%s\r\n", boundary));
            if (!TextUtils.isEmpty(key.second)) {
                data.append(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s.html\"\r\nContent-Type: %s\r\nContent-Transfer-Encoding: base64\r\n\r\n", key.first, key.first, key.second));
                data.append(BASE64Encoder.encode(args.get(key).getBytes()));
            } else {
                data.append(String.format("Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key.first));
                data.append(args.get(key));
            }
            data.append("\r\n");
        }
        // The closing delimiter carries a trailing "--" after the boundary.
        data.append(String.format("--%s--", boundary));
        return httpSend(url, data.toString(), contentType);
    }

    /**
     * Logs the error stream when there is one. It returns true for any 2xx code, since 204 / 100
     * is 2, and throws for every other real code. It returns false only for -1, which
     * HttpURLConnection reports when the reply is not valid HTTP.
     */
    private boolean workWithResponseCode(HttpURLConnection currentConnection) throws IOException {
        int responseCode = currentConnection.getResponseCode();
        Log.d(TAG, "response = " + responseCode);
        // HttpURLConnection gives null here when there was no error or the server sent no error
        // body.
        InputStream err = currentConnection.getErrorStream();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        if (err != null) {
            byte[] b = new byte[1024];
            int l;
            while ((l = err.read(b)) >= 0) {
                os.write(b, 0, l);
            }
            Log.d(TAG, new String(os.toByteArray()));
        }
        if (responseCode / 100 == 2) {
            return true;
        } else if (responseCode != -1) {
            String message = "Bad response code " + responseCode + " : " + currentConnection.getResponseMessage();
            HttpResponseException exception = new HttpResponseException(responseCode, message);
            Log.d(TAG, message, exception);
            throw exception;
        }
        return false;
    }

}
