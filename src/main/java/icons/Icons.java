package icons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The control bar and spinner bitmaps, read once from the placeholder PNGs under /icons on the
 * class path (they are fields, so no Context is at hand). Each placeholder is one solid shape;
 * the colour tells the control apart: play green, pause orange, sound on blue, sound off red,
 * replay purple, spinner white (a half disc, so its turning shows). The large ones are twice the
 * size.
 */
public final class Icons {
    /**
     * Loaded on first use of Icons. Any file that is missing or unreadable stays null, so callers
     * must check each bitmap.
     */
    public static final Bitmap largePause = load("large_pause.png");
    public static final Bitmap largePlay = load("large_play.png");
    public static final Bitmap largeSoundOn = load("large_sound_on.png");
    public static final Bitmap largeSoundOff = load("large_sound_off.png");
    public static final Bitmap largeReplay = load("large_replay.png");
    public static final Bitmap soundOn = load("sound_on.png");
    public static final Bitmap soundOff = load("sound_off.png");
    public static final Bitmap replay = load("replay.png");
    public static final Bitmap spinnerBitmap = load("spinner.png");

    private Icons() {
    }

    /** The decoded image, or null when it is missing or cannot be read. */
    private static Bitmap load(String name) {
        // The path is absolute from the class-path root. Try-with-resources closes the stream even
        // when decoding throws.
        try (InputStream in = Icons.class.getResourceAsStream("/icons/" + name)) {
            // decodeStream also gives null for data it cannot decode.
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
