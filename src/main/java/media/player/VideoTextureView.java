/*
 * Wraps a TextureView and hands Surfaces made from its SurfaceTexture to one registered listener
 * by posting to that listener's handler. A dispatchSurface request made before the texture exists
 * is remembered in pendingSurface and delivered by onSurfaceTextureAvailable. When the texture is
 * destroyed the listener is told first, then the surface and texture are released on its handler.
 * lock guards the surface fields, which MediaPlayerWrapper also reads and clears under it.
 */
package media.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import ad.controller.CrashReporter;
import ad.controller.DebugLogger;

public class VideoTextureView implements TextureView.SurfaceTextureListener {
    public final String tag = VideoTextureView.class.getName() + System.identityHashCode(this);
    public final Object lock = new Object();
    public final TextureView textureView;
    public final DebugLogger errorLogger;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public VideoTextureView.SurfaceListener listener;
    public Handler handler;
    /**
     * Set when a surface is requested before any texture exists.
     */
    public boolean pendingSurface = false;

    public VideoTextureView(Context context, DebugLogger errorLogger) {
        this.errorLogger = errorLogger;

        this.textureView = new TextureView(context);
        this.textureView.setSurfaceTextureListener(this);
    }

    public View getView() {
        return this.textureView;
    }

    public void setListener(VideoTextureView.SurfaceListener listener, Handler handler) {
        synchronized (this.lock) {
            // Registering a listener clears any earlier pending request, so that request is not
            // delivered to the new listener.
            this.pendingSurface = false;

            this.listener = listener;
            this.handler = handler;
        }
    }

    public void dispatchSurface() {
        Surface surface;
        VideoTextureView.SurfaceListener listener;
        Handler handler;

        synchronized (this.lock) {
            // An existing surface is handed out again; otherwise one is wrapped around the current
            // texture and kept for reuse.
            if (this.surface != null) {
                this.pendingSurface = false;

                surface = this.surface;
            } else if (surfaceTexture != null) {
                this.pendingSurface = false;

                surface = new Surface(surfaceTexture);
                this.surface = surface;
            } else {
                // With no texture yet, the request waits for onSurfaceTextureAvailable.
                this.pendingSurface = true;
                return;
            }

            listener = this.listener;
            handler = this.handler;
        }

        // With no listener or handler the surface is still created and the request cleared, but
        // nothing is delivered.
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSurfaceAvailable(surface);
                }
            });
        }
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture texture, int width, int height) {
        Surface surface;
        boolean pending;
        VideoTextureView.SurfaceListener listener;
        Handler handler;

        try {
            synchronized (this.lock) {
                this.surfaceTexture = texture;
                // A new Surface is made for every new texture, but the listener hears of it only
                // if a request was pending.
                surface = new Surface(texture);
                this.surface = surface;

                pending = this.pendingSurface;
                this.pendingSurface = false;

                listener = this.listener;
                handler = this.handler;
            }

            if (listener != null && handler != null && pending) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSurfaceAvailable(surface);
                    }
                });
            }
        } catch (Throwable e) {
            // Errors in this callback are reported instead of propagating into the view framework.
            CrashReporter.reportError(e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture texture) {
        Surface oldSurface;
        VideoTextureView.SurfaceListener listener;
        Handler handler;

        try {
            synchronized (this.lock) {
                // A texture that is not the current one, or one with no surface, needs no cleanup,
                // and true lets TextureView release it.
                if (surfaceTexture != texture) {
                    return true;
                }

                surfaceTexture = null;

                if (surface == null) {
                    return true;
                }

                oldSurface = surface;
                surface = null;

                listener = this.listener;
                handler = this.handler;
            }

            if (listener != null && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSurfaceDestroyed();

                        oldSurface.release();

                        texture.release();
                    }
                });
                // Returning false keeps the texture alive until the posted task has let the
                // listener drop the surface and then releases it.
                return false;
            }

            // Without a listener the surface is released at once, and returning true lets
            // TextureView release the texture.
            oldSurface.release();
            return true;
        } catch (Throwable e) {
            CrashReporter.reportError(e);
            return true;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Callbacks run on the handler given to setListener.
     */
    public interface SurfaceListener {
        void onSurfaceAvailable(Surface surface);

        void onSurfaceDestroyed();
    }
}
