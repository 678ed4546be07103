/*
 * Hands text or PNG images to other apps through Android intents: a direct message link, the
 * system share chooser, or a share aimed at an app whose activity name contains "twitter", with a
 * fallback to a generic send or a web page. Every share method posts its work to the activity's UI
 * thread, so callers may be on any thread. Image shares turn a file path into a content URI
 * through FileProvider, using the authority packageName + ".fileprovider". ensureDirectory can
 * prepare a folder under the app's internal files directory.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class SocialShare {

    /**
     * Creates the named folder and any missing parents under the app's private files directory,
     * and does nothing if the folder already exists.
     */
    public static void ensureDirectory(Activity activity, String directoryName) {
        File dir = new File(activity.getFilesDir(), directoryName);

        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    public static void shareToLine(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    PackageManager packageManager = activity.getPackageManager();
                    // Throws when LINE is not installed
                    packageManager.getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The text is appended to the message path exactly as passed, with no encoding
                    // step here.
                    intent.setData(Uri.parse("line://msg/text/" + text));
                    activity.startActivity(intent);
                }
                catch (Exception e) {
                    // Any exception from the lookup or the launch lands here, and an informational
                    // dialog is shown instead of sharing.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog
                        .setTitle("LINEで送る")
                        .setMessage("LINEがインストールされていません。")
                        .setPositiveButton("Ok",
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(DialogInterface dialog, int which) {}
                                           });
                    dialog.create().show();
                }
            }
        });
    }

    public static void shareToChooser(final Activity activity,
                                      final String body,
                                      final String title,
                                      final String pngFilePath) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Worked example: title "Hi" and body "there" give "Hi there", while a null title
                // with body "there" gives " there" with a leading space.
                String message = "";
                String mimeType = "text/plain";
                if (title != null) {
                    message += title;
                }
                if (body != null) {
                    message += " " + body;
                }

                ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
                // A null or empty path keeps the share as plain text; otherwise the MIME type
                // becomes image/png, but only if the URI is created.
                if ((pngFilePath != null) && !pngFilePath.isEmpty()) {
                    File file = new File(pngFilePath);
                    try {
                        // getUriForFile throws when the file lies outside the paths configured for
                        // that authority. In that case the error is logged and the whole share is
                        // abandoned, with no chooser shown.
                        final Uri imageUri =
                            FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                        builder.setStream(imageUri);
                        mimeType = "image/png";
                    }
                    catch (Exception e) {
                        Log.e("Debug", e.getMessage());
                        return;
                    }
                }

                builder.setType(mimeType);
                builder.setText(message);
                builder.startChooser();
            }
        });
    }

    public static void shareTextToTwitter(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent twIntent = new Intent(Intent.ACTION_SEND);
                twIntent.setType("text/plain");
                twIntent.putExtra(Intent.EXTRA_TEXT, text);
                boolean isTwitterIntentExist = false;
                PackageManager pm = activity.getPackageManager();
                // Lists every activity that accepts a plain-text send; the first one whose class
                // name contains "twitter" is addressed explicitly and launched.
                List<ResolveInfo> resInfo = pm.queryIntentActivities(twIntent, 0);
                for (ResolveInfo resolveInfo : resInfo) {
                    if (resolveInfo.activityInfo.name.contains("twitter")) {
                        isTwitterIntentExist = true;
                        twIntent.setComponent(new ComponentName(
                            resolveInfo.activityInfo.applicationInfo.packageName,
                            resolveInfo.activityInfo.name));
                        activity.startActivity(twIntent);
                        break;
                    }
                }
                // When nothing matched, a new implicit send intent with the same text lets the
                // system resolve the target or offer a chooser.
                if (!isTwitterIntentExist) {
                    twIntent = new Intent(Intent.ACTION_SEND);
                    twIntent.putExtra(Intent.EXTRA_TEXT, text);
                    twIntent.setType("text/plain");
                    activity.startActivity(twIntent);
                }
            }
        });
    }

    public static void shareImageToTwitter(final Activity activity, final String text, final String filePath) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isTwitterIntentExist = false;
                Intent loIntent = new Intent();
                loIntent.setAction(Intent.ACTION_SEND);
                // setPackage restricts resolution, so both the query below and the fallback launch
                // only consider activities in that package.
                loIntent.setPackage("com.twitter.android");
                loIntent.setType("image/png");
                loIntent.putExtra(Intent.EXTRA_TEXT, text);

                final File file = new File(filePath);
                try {
                    final Uri fileUri =
                        FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    loIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // setFlags replaces all flags, and the read grant lets the receiving app open
                    // the content URI.
                    loIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                catch (IllegalArgumentException e) {
                    // If the URI cannot be made, the intent still goes out carrying only text,
                    // without a stream or read grant.
                    Log.e("Debug", e.getMessage());
                }

                final List<ResolveInfo> appList = activity.getPackageManager().queryIntentActivities(loIntent, 0);
                for (ResolveInfo resolveInfo : appList) {
                    if (resolveInfo.activityInfo.name.contains("twitter")) {
                        loIntent.setComponent(new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                                                                resolveInfo.activityInfo.name));
                        activity.startActivity(loIntent);
                        isTwitterIntentExist = true;
                        break;
                    }
                }
                // Without a matching activity, the package-restricted intent is tried anyway. If
                // nothing handles it, the text is appended to a web intent URL and opened with
                // ACTION_VIEW.
                if (!isTwitterIntentExist) {
                    try {
                        activity.startActivity(loIntent);
                    }
                    catch (ActivityNotFoundException e) {
                        final Intent loWebIntent =
                            new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/intent/tweet?text=" + text));
                        activity.startActivity(loWebIntent);
                    }
                }
            }
        });
    }
}
