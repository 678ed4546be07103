package ads.model;

/**
 * Specifies the redirect type: open in the external browser or webview.
 */
public enum RedirectType {
    /** External browser. */
    REDIRECT_IN_BROWSER(0),

    /** In-application webview. */
    REDIRECT_IN_WEBVIEW(1);

    /** Integer representation of redirect type. */
    public final int code;

    /**
     * Codes are explicit and match ClickAction's codes for the same two redirects: browser 0,
     * webview 1.
     */
    private RedirectType(int code) {
        this.code = code;
    }
}
