/*
 * Performs one blocking GET or POST per call and turns the outcome into a ReadResult. A 2xx answer
 * yields its body decoded as UTF-8. Anything else yields an HTTP_REQUEST_FAILED error naming the
 * method and URL. Both public methods share request, which opens, sends, reads and then
 * disconnects, in that order.
 */
package requests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import util.ReadResult;

/**
 * HttpClient over HttpURLConnection, run on the caller's thread. Any answer but 2xx, and any I/O
 * failure, is an HTTP_REQUEST_FAILED error; a POST body is sent as UTF-8 JSON.
 */
public class UrlConnectionHttpClient implements HttpClient {
    /**
     * Used as both the connect and the read timeout, so one call can wait this long to connect and
     * again on each read.
     */
    public final int timeoutMs;

    public UrlConnectionHttpClient(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    @Override
    public ReadResult<String> get(String url) {
        return request("GET", url, null);
    }

    @Override
    public ReadResult<String> post(String url, String body) {
        return request("POST", url, body);
    }

    ReadResult<String> request(String method, String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The length is the UTF-8 byte count, not the string length: a body of "é" is one
                // char but two bytes.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Only the 2xx range passes. 204 gives 2 and succeeds, while 301 gives 3 and 404 gives
            // 4, both failures, and the error body is not read.
            if (status / 100 != 2) {
                return ReadResult.failure(new ErrorInfo(ErrorCode.HTTP_REQUEST_FAILED, method + " " + url + ": HTTP " + status));
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    data.write(buffer, 0, n);
                }
                return ReadResult.success(new String(data.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so a URL whose connection is not an
            // HttpURLConnection, which makes the cast throw, becomes a failed result rather than
            // an exception.
            return ReadResult.failure(new ErrorInfo(ErrorCode.HTTP_REQUEST_FAILED, method + " " + url, e, null));
        } finally {
            // Runs on success and failure alike, so every call releases its connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
