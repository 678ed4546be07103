/*
 * ImageView that keeps the loader, the main-thread handler and the cache key it was built with,
 * plus the callback that ImageLoader.createImageView sets to receive its bitmap.
 */
package app.adview.factory;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import ads.model.CacheKey;

public class CacheImageView extends ImageView {
    public final ImageLoader loader;
    public final Handler mainHandler;
    public final CacheKey key;
    public ImageLoader.LoadCallback callback;

    public CacheImageView(Context context, ImageLoader loader, Handler mainHandler, CacheKey key) {
        super(context);
        this.loader = loader;
        this.mainHandler = mainHandler;
        this.key = key;
    }

}
