/*
 * Builds one reusable confirmation dialog and shows it on demand; choosing the positive button
 * finishes the stored activity. createExitDialog must run before showExitDialog, which reads the
 * static activity and dialog that it sets.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class ExitDialog {
    private static AlertDialog dialog;
    private static Activity activity;

    public static void createExitDialog(final Activity activity) {
        ExitDialog.activity = activity;

        AlertDialog.Builder dialog_builder = new AlertDialog.Builder(ExitDialog.activity);

        dialog_builder.setTitle("終了の確認");
        dialog_builder.setMessage("アプリを終了しますか？");
        dialog_builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ExitDialog.activity.finish();
            }
        });
        dialog_builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        // With cancel disabled, Back and outside taps leave the dialog open, so only a button
        // closes it.
        dialog_builder.setCancelable(false);
        dialog = dialog_builder.create();
    }

    public static void showExitDialog() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops a second show from stacking when this is called repeatedly.
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            }
        });
    }
}
