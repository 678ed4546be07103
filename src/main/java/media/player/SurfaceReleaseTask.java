/*
 * Runnable that tells a surface listener its surface is destroyed and then releases that Surface,
 * so the listener can detach from it first.
 */
package media.player;

import android.view.Surface;

public class SurfaceReleaseTask implements Runnable {
    public final VideoTextureView.SurfaceListener listener;
    public final Surface surface;

    public SurfaceReleaseTask(VideoTextureView view, VideoTextureView.SurfaceListener listener, Surface surface) {
        this.listener = listener;
        this.surface = surface;
    }

    @Override
    public void run() {
        this.listener.onSurfaceDestroyed();
        this.surface.release();
    }
}
