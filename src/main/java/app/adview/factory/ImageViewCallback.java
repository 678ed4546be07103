/*
 * Load callback that shows a loaded bitmap in its CacheImageView by posting setImageBitmap to the
 * view's main handler; a failure leaves the view unchanged.
 */
package app.adview.factory;

import android.graphics.Bitmap;

import ads.core.ErrorInfo;

public class ImageViewCallback implements ImageLoader.LoadCallback {
    public final CacheImageView view;

    public ImageViewCallback(CacheImageView view) {
        this.view = view;
    }

    @Override
    public void onLoaded(final Bitmap bitmap) {
        this.view.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageViewCallback.this.view.setImageBitmap(bitmap);
            }
        });
    }

    @Override
    public void onFailed(ErrorInfo error) {

    }

}
