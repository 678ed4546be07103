/*
 * Opens the given URL with whichever app handles ACTION_VIEW; startActivity throws if none does.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class UrlOpener {
    public static void openUrl(final Activity activity, String httpUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpUrl));
        activity.startActivity(intent);
    }
}
