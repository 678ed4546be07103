package ad.controller;

/**
 * Receiver of the HTML assets' action URLs. HtmlAdWebViewClient casts it back to the AdController
 * that implements it.
 */
public interface HtmlClickCallback {
}
