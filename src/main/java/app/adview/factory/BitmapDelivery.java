/*
 * Delivers an already decoded bitmap to a load callback; callers post it to a handler so that
 * onLoaded runs on that handler's thread.
 */
package app.adview.factory;

import android.graphics.Bitmap;

public class BitmapDelivery implements Runnable {
    public final Bitmap bitmap;
    public final ImageLoader.LoadCallback callback;
    public BitmapDelivery(LoadRequest loadRequest, ImageLoader.LoadCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        this.callback.onLoaded(bitmap);
    }
}
