/*
 * Intercepts navigation from HTML creatives. The fixed action URLs that AdOverlayView puts into
 * the markup become click, close, replay or questionnaire calls on the controller. Any other URL
 * is returned as not handled and left to the WebView. The callback is cast to AdController on each
 * match, so it must be one.
 */
package ad.controller;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

/** 响应各类广告的交互响应 */
public final class HtmlAdWebViewClient extends WebViewClient {
    public final HtmlClickCallback callback;

    public HtmlAdWebViewClient(HtmlClickCallback htmlClickCallback) {
        this.callback = htmlClickCallback;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Each matched branch returns true. A failure anywhere is reported, and the load is still
        // blocked instead of being passed to the WebView.
        try {
            if (url.equals("https://action.example/click")) {
                AdController controller = (AdController) callback;
                controller.handleClick(false);
                return true;
            }
            if (url.equals("https://action.example/closeDeprecated")) {
                AdController controller = (AdController) callback;
                AdSurface adView = controller.adView.get();
                // The surface is held through a reference that may be cleared; in that case
                // position 0 is used.
                int position = adView != null ? adView.getCurrentPosition() : 0;
                controller.close(position);
                return true;
            }
            if (url.equals("https://action.example/replay")) {
                ((AdController) callback).replayCurrent();
                return true;
            }

            // The suffix is parsed as the index, e.g. .../choice3 gives 3. A non-numeric suffix
            // reports an HTML content error and submits no answer.
            if (url.startsWith("https://action.example/choice")) {
                int choice = -1;
                try {
                    // parseInt accepts a leading sign, so a suffix such as -1 reaches
                    // applyQuestionnaireAnswers unchanged.
                    choice = Integer.parseInt(url.replace("https://action.example/choice", ""));
                }
                catch (Throwable ex) {
                    AdController controller = (AdController) callback;
                    AdSurface adView = controller.adView.get();
                    int position = adView != null ? adView.getCurrentPosition() : 0;
                    controller.failWithErrorCode(new ErrorInfo(ErrorCode.HTML_CONTENT_ERROR, null, ex, null), position);
                    return true;
                }

                ((AdController) callback).applyQuestionnaireAnswers(choice);
                return true;
            }

            return false;
        } catch (Throwable ex) {
            CrashReporter.reportError(ex);
            return true;
        }
    }
}
