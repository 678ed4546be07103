package ad.controller;

import android.os.Looper;

/** Hands out the looper the partial-cache player runs on. */
public interface LooperProvider {
    /** The looper, or null when none is available. */
    Looper get();
}
