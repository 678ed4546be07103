/*
 * On dismiss, the owning AdDialog's host, cast to AdViewController, is asked to close full screen.
 * Any exception from closing is reported to CrashReporter instead of being thrown.
 */
package app.ui2;

import android.content.DialogInterface;

import ad.controller.AdViewController;
import ad.controller.CrashReporter;

public class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final AdDialog dialogHolder;

    public DialogDismissListener(AdDialog dialogHolder) {
        this.dialogHolder = dialogHolder;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AdViewController host = (AdViewController) this.dialogHolder.host;
        try {
            host.closeFullScreen();
        } catch (Exception e) {
            CrashReporter.reportError(e);
        }
    }

}
