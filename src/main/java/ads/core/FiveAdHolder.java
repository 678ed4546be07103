/*
 * Per-ad state shared by the replay, resume and view-through tasks: the ad config, atomic slots
 * for the load and view listeners, a main-looper Handler, and a released flag that the tasks check
 * before raising events.
 */
package ads.core;

import ad.controller.AdConfig;
import ad.controller.AdLoadListener;
import ad.controller.AdViewEventListener;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

public class FiveAdHolder {
    public final AdConfig config;

    /**
     * Both listener slots start empty, so any reader must handle a null get().
     */
    public final AtomicReference<AdLoadListener> loaderRef;
    public final AtomicReference<AdViewEventListener> listenerRef;

    public final Handler handler;
    public boolean released;

    public FiveAdHolder(AdConfig config) {
        this.released = false;
        this.handler = new Handler(Looper.getMainLooper());

        this.config = config;
        this.loaderRef = new AtomicReference<>(null);
        this.listenerRef = new AtomicReference<>(null);
    }
}
