package requests;

import util.ReadResult;

/**
 * Plain HTTP calls; the result holds the response body.
 */
public interface HttpClient {
    /**
     * A failed call is reported in the returned result rather than thrown, as
     * UrlConnectionHttpClient does.
     */
    ReadResult<String> get(String url);

    ReadResult<String> post(String url, String body);
}
