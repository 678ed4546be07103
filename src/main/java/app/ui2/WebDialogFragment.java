/*
 * Opens the URL passed under URL_KEY in a full-screen translucent dialog that holds a WebView with
 * JavaScript on. With a WebViewClient set, links load inside the WebView, and back steps through
 * its history through BackKeyListener.
 */
package app.ui2;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebDialogFragment extends DialogFragment {

    public static final String TAG = WebDialogFragment.class.getName();
    // Argument key holding the URL to open.
    public static final String URL_KEY = (TAG + "bundle.key.url");

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        WebView view = new WebView(getActivity());
        view.setWebViewClient(new WebViewClient());
        view.getSettings().setJavaScriptEnabled(true);
        view.setOnKeyListener(new BackKeyListener(this, view));
        Bundle args = getArguments();
        // With no arguments, nothing is loaded and the dialog shows an empty WebView.
        if (args != null) {
            view.loadUrl(args.getString(URL_KEY));
        }
        Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        return dialog;
    }
}
