/*
 * Resets the static fields of AdManager, ConsentHelper and ConsentInformation, and FileProvider's
 * cached roots, then starts MainActivity, so each test begins as if those classes had just loaded.
 * The reset goes through reflection, setting each static non-final field to its type default and
 * then applying named values. idle and press run queued main-looper work so that posted callbacks
 * take effect before a test checks its results.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.core.content.FileProvider;
import app.ads.AdManager;
import app.ads.ConsentHelper;
import com.google.ads.consent.ConsentInformation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app with the static state of its ad and consent classes as at class load. */
final class AppFixture {
    private AppFixture() {
    }

    static ActivityController<MainActivity> start() throws Exception {
        // Fields whose starting value is not the type default are named here, such as initState -1
        // and rewardDismissed true.
        reset(AdManager.class, "initState", -1, "rewardDismissed", true);
        reset(ConsentHelper.class, "consentStatus", -1);
        reset(ConsentInformation.class);
        // FileProvider caches each authority's roots; every test has a new files directory.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup takes the activity through create, start and resume to a visible window; idle then
        // runs the work startup posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the button of that text in the dialog. */
    static void press(Dialog dialog, String text) {
        find(dialog.getWindow().getDecorView(), text).performClick();
        idle();
    }

    /**
     * Depth-first in child order, returning the first Button whose text matches, or null, in which
     * case press throws a NullPointerException.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = find(((ViewGroup) view).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * First sets every static non-final field to false for boolean, 0 for int and null for the
     * rest, then applies the name and value pairs in order. For AdManager this leaves initState
     * -1, rewardDismissed true and every other field at its default.
     */
    private static void reset(Class<?> c, Object... namesAndValues) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0 : null);
            }
        }
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Field f = c.getDeclaredField((String) namesAndValues[i]);
            f.setAccessible(true);
            f.set(null, namesAndValues[i + 1]);
        }
    }
}
