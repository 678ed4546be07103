/*
 * Loads bitmaps for cache keys from the disk entries in a snapshot. Each entry holds one shared
 * LoadRequest. A weakly cached bitmap that is still alive is delivered at once, and a callback
 * that arrives while a read is in flight joins the queue. Otherwise the request registers as a
 * listener on the entry, and a read is dispatched once the entry is enabled or closed.
 */
package app.adview.factory;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import ads.model.CacheKey;
import util.ReadResult;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class ImageLoader {
    public final CacheSnapshot cache;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(CacheSnapshot cache) {
        this.cache = cache;
    }

    public interface LoadCallback {
        void onLoaded(Bitmap bitmap);
        void onFailed(ErrorInfo error);
    }

    /**
     * Builds a view whose callback sets the decoded bitmap, then starts its load at once; the view
     * holds the callback strongly, while the request queues callbacks only through weak
     * references.
     */
    public ImageView createImageView(Context context, CacheKey key) {
        final CacheImageView view = new CacheImageView(context, this, mainHandler, key);
        view.callback = new ImageViewCallback(view);
        view.loader.load(view.key, view.callback);
        return view;
    }

    public void load(CacheKey key, final LoadCallback callback) {
        DiskCacheEntry entry = cache.entries.get(key);
        // Even a missing key fails through a posted runnable, so load itself never calls back
        // synchronously.
        if (entry == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    callback.onFailed(new ErrorInfo(ErrorCode.BITMAP_DECODER_LOCAL_CACHE_FILE_NOT_FOUND));
                }
            });
            return;
        }
        String url = key.url;
        Handler handler = mainHandler;
        ReadResult<LoadRequest> entryResult;
        synchronized (entry.lock) {
            if (entry.closed) {
                entryResult = ReadResult.failure(new ErrorInfo(ErrorCode.CACHE_ENTRY_CLOSED_ON_LOAD));
            } else {
                // Reusing the entry's existing request lets all loads of one key share its
                // callback queue and its cached bitmap.
                if (entry.pendingRequest == null) {
                    entry.pendingRequest = new LoadRequest(entry, url, handler);
                }
                entryResult = ReadResult.success(entry.pendingRequest);
            }
        }
        if (!entryResult.success) {
            final ReadResult<LoadRequest> result = entryResult;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    callback.onFailed(result.error);
                }
            });
            return;
        }
        LoadRequest request = entryResult.value;
        Bitmap cachedBitmap;
        synchronized (request.lock) {
            // A read is already running; the callback joins the queue and is served when that read
            // finishes.
            if (request.loading) {
                request.callbacks.references.add(new WeakReference<>(callback));
                return;
            }
            if (request.cachedBitmap != null) {
                cachedBitmap = request.cachedBitmap.get();

            } else
                cachedBitmap = null;
            // The weak bitmap was never set or has been collected, so the request resets it,
            // queues this callback and marks itself loading, and later callers wait for this read
            // instead of starting another.
            if (cachedBitmap == null) {
                request.callbacks.references.add(new WeakReference<>(callback));
                request.cachedBitmap = null;
                request.loading = true;
            }
        }
        if (cachedBitmap != null) {
            request.handler.post(new BitmapDelivery(request, callback, cachedBitmap));
        } else {
            DiskCacheEntry requestEntry = request.entry;
            boolean dispatchNow = false;
            synchronized (requestEntry.lock) {
                requestEntry.listeners.add(request);
                // an entry that is neither enabled nor closed dispatches its listeners once opened
                if (requestEntry.enabled || requestEntry.closed) {
                    dispatchNow = true;
                }
            }
            // Posting to the entry's handler runs the read on that handler's thread instead of the
            // caller's.
            if (dispatchNow) {
                requestEntry.handler.post(new PendingDispatch(requestEntry));
            }
        }
    }

}
