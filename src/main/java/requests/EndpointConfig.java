package requests;

/** Where one kind of report is posted. */
public class EndpointConfig {
    /**
     * Used exactly as given as the POST address.
     */
    public final String url;

    public EndpointConfig(String url) {
        this.url = url;
    }
}
