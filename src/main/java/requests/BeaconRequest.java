package requests;

/** Fetches one beacon URL; the answer is not read. */
public class BeaconRequest implements Runnable {
    public final String url;
    public final HttpClient client;

    public BeaconRequest(String url, HttpClient client) {
        this.url = url;
        this.client = client;
    }

    @Override
    public void run() {
        // The ReadResult, including a failure, is dropped, so a failed beacon is not retried.
        client.get(url);
    }
}
