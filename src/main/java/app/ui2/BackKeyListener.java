/*
 * On a back key, the WebView goes back one page when it has history and the event is consumed.
 * Otherwise onKey returns false, so normal back handling goes ahead.
 */
package app.ui2;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

public class BackKeyListener implements View.OnKeyListener {

    public final WebView webView;

    public BackKeyListener(WebDialogFragment fragment, WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return false;
    }
}
