/*
 * Sends one HTTP request per call with HttpURLConnection. The four public verbs all go through
 * request, which applies fixed timeouts and the given headers, writes an optional UTF-8 body, and
 * returns the response body as text for 2xx statuses. Any other status throws an IOException that
 * carries the status, method, URL and error body. The connection is disconnected in either case.
 */
package com.renvonex.nbiot.smartglass.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpURLConnectionUtil {

    /**
     * Both values are in milliseconds: five seconds to connect and fifteen seconds to wait for
     * data.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;

    public static String httpGet(String url, Map<String, String> headers) throws IOException {
        return request("GET", url, headers, null);
    }

    public static String httpPost(String url, Map<String, String> headers, String body) throws IOException {
        return request("POST", url, headers, body);
    }

    public static String httpPut(String url, Map<String, String> headers, String body) throws IOException {
        return request("PUT", url, headers, body);
    }

    public static String httpDelete(String url, Map<String, String> headers) throws IOException {
        return request("DELETE", url, headers, null);
    }

    /**
     * 发送请求并返回响应体；非2xx响应抛出IOException
     */
    private static String request(String method, String url, Map<String, String> headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(new SimpleHostnameVerifier());
        }
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // A null header map sends only the headers HttpURLConnection adds itself.
        if (headers != null) {
            headers.forEach(connection::setRequestProperty);
        }
        try {
            // A null body sends nothing. An empty string still opens the output stream and writes
            // zero bytes.
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Reading the status sends the request and waits for the answer. For example, 201
            // returns the body while 404 throws.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + method + " " + url + ": " + read(connection.getErrorStream()));
            }
            return read(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream inputStream) throws IOException {
        // getErrorStream can return null, for example when the server sent no body, so that case
        // reads as the empty string.
        if (inputStream == null) {
            return "";
        }
        try (InputStream in = inputStream) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // transferTo copies the whole stream, and try-with-resources closes it even if
            // decoding fails.
            in.transferTo(outputStream);
            return outputStream.toString(StandardCharsets.UTF_8);
        }
    }
}
