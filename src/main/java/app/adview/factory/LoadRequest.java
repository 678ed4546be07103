/*
 * Shared per-entry load state that listens on a DiskCacheEntry for the file's bytes, decodes them
 * and passes the result to queued callbacks. Under its lock it keeps the loading flag, a weak
 * reference to the last decoded bitmap and the weakly held callback queue. Each finished read,
 * good or bad, clears loading and drains the queue, so the next load either reuses the bitmap or
 * starts a fresh read.
 */
package app.adview.factory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.List;

import storage.ByteData;
import util.ListQueue;
import util.ReadResult;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class LoadRequest implements DiskCacheEntry.EntryListener {
    public final DiskCacheEntry entry;
    public final String url;
    public final Handler handler;
    public final Object lock;

    public ListQueue<ImageLoader.LoadCallback> callbacks;
    public WeakReference<Bitmap> cachedBitmap;
    public boolean loading;

    public LoadRequest(DiskCacheEntry entry, String url, Handler handler) {
        this.entry = entry;
        this.url = url;
        this.handler = handler;
        this.lock=new Object();
        this.loading=false;
        this.cachedBitmap=null;
        this.callbacks=new ListQueue<>();
    }

    @Override
    public void onData(ByteData byteData) {
        ReadResult<Bitmap> decodeResult;
        try {
            // decodeByteArray returns null for data it cannot decode and can throw
            // OutOfMemoryError on large images; both cases become an error reported to every
            // queued callback.
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteData.data, 0, byteData.length);
            if (bitmap != null) {
                decodeResult = ReadResult.success(bitmap);
            } else {
                decodeResult = ReadResult.failure(new ErrorInfo(ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_INVALID_IMAGE,
                        String.format("BitmapFactory.decodeByteArray return null: URL: %s, Size: %d.", url, byteData.length), null, null));
            }
        } catch (OutOfMemoryError oom) {
            decodeResult = ReadResult.failure(new ErrorInfo(ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_OUT_OF_MEMORY_ERROR,
                    String.format("BitmapFactory.decodeByteArray raise OutOfMemoryError: URL: %s, Size: %d.", url, byteData.length), oom, null));
        }

        if (!decodeResult.success) {
            notifyError(decodeResult.error);
            return;
        }

        List<ImageLoader.LoadCallback> pending;
        synchronized (lock) {
            loading = false;
            // Kept only weakly, so later loads reuse the bitmap while something else still holds
            // it and read from disk again once it has been collected.
            cachedBitmap = new WeakReference<>(decodeResult.value);
            pending = callbacks.drain();
            this.callbacks = new ListQueue<>();
        }
        for (final ImageLoader.LoadCallback callback : pending) {
            Bitmap bitmap = decodeResult.value;
            handler.post(new BitmapDelivery(this, callback, bitmap));
        }
    }

    @Override
    public void onError(ErrorInfo error) {
        notifyError(error);
    }

    /**
     * Clears loading and posts onFailed for each queued callback to the request's handler, so the
     * next load triggers a fresh read.
     */
    public final void notifyError(final ErrorInfo error) {
        List<ImageLoader.LoadCallback> pending;
        synchronized (lock) {
            loading = false;
            pending = callbacks.drain();
            callbacks = new ListQueue<>();
        }

        for (final ImageLoader.LoadCallback callback : pending) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailed(error);
                }
            });
        }
    }
}
