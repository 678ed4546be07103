package ads.model;

/** ClickAction specifies how to handle an ad click.*/
public enum ClickAction {
    /**
     * Fetch and open the provided URL in an external browser.
     */
    REDIRECT_IN_BROWSER(0),

    /**
     * Fetch and open the provided URL in a webview within the app.
     */
    REDIRECT_IN_WEBVIEW(1),

    /**
     * Fetch an ad beacon url.
     */
    BEACON(2),

    /**
     * Open the provided deep link URL.
     */
    REDIRECT_TO_APP(3),

    /** No action. */
    NONE(4);

    /** Integer representation of the type. */
    public final int code;

    /**
     * Codes are explicit. NONE is 4, not 0, so code 0 means redirecting in the browser.
     */
    ClickAction(int code) {
        this.code = code;
    }
}
