/*
 * Plays a cached media file through an Android MediaPlayer onto a TextureView surface, driven by a
 * PlayerState machine guarded by lock. prepare and start ask the view for a surface, and
 * onSurfaceAvailable builds a player and calls prepareAsync. onPrepared then seeks to the saved
 * position, applies the volume and either starts playback or reports the first frame ready. Pause,
 * surface loss and errors go through releasePlayer, which drops the player and moves to the
 * matching surfaceless state so the next surface resumes. MediaPlayer calls are made outside the
 * lock, and listener callbacks are posted to a main-looper handler.
 */
package media.player;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;

import ad.controller.PlayerCallbacks;
import app.adview.factory.DiskCacheEntry;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import app.ui2.CompleteNotifier;
import app.ui2.PlaybackEvents;
import util.ReadResult;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class MediaPlayerWrapper implements PlayerControl, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, VideoTextureView.SurfaceListener {
    public static final String className = MediaPlayerWrapper.class.getName();

    /**
     * Guards state and mediaPlayer; methods copy what they need under it and call MediaPlayer only
     * after leaving it.
     */
    public final Object lock = new Object();
    public final EventSink listener;
    public final DiskCacheEntry sourceProvider;
    public final PlaybackEvents events;
    public final VideoTextureView surfaceView;
    public final Handler handler;
    public int duration;
    public boolean volumeOn;
    public MediaPlayer mediaPlayer;
    public PlayerState state;
    /**
     * Resume point in milliseconds: onPrepared seeks here, and pause, releasePlayer and
     * onCompletion update it.
     */
    public int position = 0;
    /**
     * Counts retried errors over the wrapper's lifetime; reset does not clear it.
     */
    public int retryCount;

    public MediaPlayerWrapper(EventSink listener, DiskCacheEntry sourceProvider, PlaybackEvents events, VideoTextureView surfaceView) {
        // Main-looper handler: surface callbacks from the view and the listener tasks posted below
        // run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        this.sourceProvider = sourceProvider;
        this.events = events;
        this.surfaceView = surfaceView;
        this.surfaceView.setListener(this, handler);
        this.duration = 0;
        this.volumeOn = true;
        this.state = PlayerState.INITIALIZED;
        this.retryCount = 0;
    }

    /**
     * From PAUSED_WITHOUT_SURFACE it waits for a surface and a fresh player; from
     * PAUSED_WITH_MEDIA_PLAYER it resumes the live player. The first-frame states reach default
     * and do nothing further.
     */
    @Override
    public void start() {
        MediaPlayer player;
        PlayerState postState;

        synchronized (lock) {
            player = mediaPlayer;

            switch (state) {
                case PAUSED_WITHOUT_SURFACE:
                    state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    postState = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    break;

                case PAUSED_WITH_MEDIA_PLAYER:
                    state = PlayerState.PLAYING;
                    postState = PlayerState.PLAYING;
                    break;

                case WAITING_SURFACE_FOR_PLAYING:
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    return;

                case INITIALIZED:
                case COMPLETE:
                case ERROR:
                    return;

                default:
                    postState = state;
                    break;
            }
        }

        if (postState == PlayerState.WAITING_SURFACE_FOR_PLAYING) {
            surfaceView.dispatchSurface();
        } else if (postState == PlayerState.PLAYING) {
            player.start();
            events.resumeDisplay();
        }
    }

    @Override
    public void stop() {
        releasePlayer();
    }

    @Override
    public void prepare() {
        synchronized (lock) {
            // Only a fresh or reset wrapper prepares; any other state ignores the call.
            if (state != PlayerState.INITIALIZED) {
                return;
            }

            state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
        }
        surfaceView.dispatchSurface();
    }

    @Override
    public void onSurfaceAvailable(Surface surface) {
        // Any earlier player is released first, moving the state to its waiting-for-surface form;
        // the new player is published only after prepareAsync succeeds.
        releasePlayer();
        synchronized (lock) {
            mediaPlayer = null;
    
            // Because releasePlayer has just run, a previous PLAYING or PAUSED_WITH_MEDIA_PLAYER
            // normally arrives here already mapped to its surfaceless form. The waiting states
            // move to their preparing form and go on to build a player; the rest return.
            switch (state) {
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                case RENDERING_FIRST_FRAME:
                    state = PlayerState.RENDERING_FIRST_FRAME;
                    break;
    
                case PAUSED_WITH_MEDIA_PLAYER:
                    state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    return;
    
                case WAITING_SURFACE_FOR_PLAYING:
                    state = PlayerState.PREPARING_FOR_PLAYING;
                    break;
    
                case PREPARING_FOR_PLAYING:
                case PLAYING:
                    state = PlayerState.PREPARING_FOR_PLAYING;
                    break;
    
                case PAUSED_WITHOUT_SURFACE:
                case COMPLETE:
                case ERROR:
                case INITIALIZED:
                    return;
    
                default:
                    break;
            }
        }

        // Listeners are attached before prepareAsync so preparation, completion and error
        // callbacks reach this object.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setSurface(surface);
            player.setOnInfoListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);

            // The cache entry must be made readable before its path is handed to the player; on
            // failure the new player is released and the error carries result.error.
            ReadResult result = sourceProvider.setReadable(true);

            if (!result.success) {
                player.release();
                ((PlayerCallbacks) listener).onMoviePlayerError(new ErrorInfo(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_SET_READABLE_FAILED, null, null, result.error));
                return;
            }

            player.setDataSource(sourceProvider.getAbsolutePath());
            player.prepareAsync();

            // The player is published only after prepareAsync returns without throwing; onPrepared
            // stores it again.
            synchronized (lock) {
                mediaPlayer = player;
            }
        } catch (IOException e) {
            player.release();
            ((PlayerCallbacks) listener).onMoviePlayerError(new ErrorInfo(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_DATA_EXCEPTION, null, e, null));
        } catch (IllegalStateException e) {
            player.release();
            ((PlayerCallbacks) listener).onMoviePlayerError(new ErrorInfo(ErrorCode.FULL_CACHE_MOVIE_PLAYER_SURFACE_CREATE_STATE_EXCEPTION, null, e, null));
        }
    }

    @Override
    public void pause() {
        MediaPlayer player;
        PlayerState postState;

        synchronized (lock) {
            player = mediaPlayer;

            // PLAYING keeps its player but pauses it, while states still waiting for a surface or
            // preparation drop back to PAUSED_WITHOUT_SURFACE. The first-frame states fall to
            // default and still post the screenshot and the pause callback below.
            switch (state) {
                case PLAYING:
                    state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    break;

                case PREPARING_FOR_PLAYING:
                case WAITING_SURFACE_FOR_PLAYING:
                    state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    break;

                case PAUSED_WITHOUT_SURFACE:
                    return;

                case PAUSED_WITH_MEDIA_PLAYER:
                    return;

                case COMPLETE:
                case ERROR:
                    return;

                case INITIALIZED:
                    return;

                default:
                    break;
            }

            postState = state;
        }

        if (postState == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            // Position is saved before pausing, so a later releasePlayer and onPrepared resume
            // from it.
            position = player.getCurrentPosition();

            player.pause();
        }

        events.showScreenshot();
        handler.post(new PlayerStopTask(this));
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        synchronized (lock) {
            // Setting position to duration makes getCurrentPosition report the end once the state
            // is COMPLETE.
            position = duration;
            state = PlayerState.COMPLETE;
        }

        events.mainHandler.post(new CompleteNotifier(events));

        // Hand the surface back to its listener, or release it directly when there is none.
        releaseSurface:
        {
            Surface surface;
            VideoTextureView.SurfaceListener surfaceListener;
            Handler surfaceHandler;

            // Clearing the view's surface under the view's own lock makes a later dispatchSurface
            // wrap the texture in a new Surface.
            synchronized (surfaceView.lock) {
                surface = surfaceView.surface;

                if (surface == null) {
                    break releaseSurface;
                }

                surfaceView.surface = null;
                surfaceListener = surfaceView.listener;
                surfaceHandler = surfaceView.handler;
            }

            if (surfaceListener != null && surfaceHandler != null) {
                // SurfaceReleaseTask calls the listener's onSurfaceDestroyed (this wrapper's runs
                // releasePlayer) before releasing the surface.
                surfaceHandler.post(new SurfaceReleaseTask(surfaceView, surfaceListener, surface));
            } else {
                surface.release();
            }
        }

        handler.post(new PlayerResetTask(this));
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        final int WHAT_ERROR = -38;
        final int EXTRA_ERROR = 0;
        final int MAX_RETRY = 3;

        // Only the exact pair what -38, extra 0 is retried, at most three times: the player is
        // released and a new surface dispatch rebuilds it from the saved position. The fourth such
        // error, with retryCount already 3, falls through to ERROR.
        if (what == WHAT_ERROR && extra == EXTRA_ERROR && retryCount < MAX_RETRY) {
            retryCount++;

            releasePlayer();
            surfaceView.dispatchSurface();
            return true;
        }

        synchronized (lock) {
            state = PlayerState.ERROR;
        }

        String info = String.format("what: %d, extra: %d, retry: %d", what, extra, retryCount);
        ((PlayerCallbacks) listener).onMoviePlayerError(new ErrorInfo(ErrorCode.FULL_CACHE_MOVIE_PLAYER_MEDIA_PLAYER_EXCEPTION, info, null, null));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        int duration = player.getDuration();
        boolean volumeOn;
        PlayerState state;

        synchronized (this.lock) {
            this.duration = duration;
            // The player and duration are stored before the switch, so they are recorded even when
            // the state makes the method return.
            this.mediaPlayer = player;

            volumeOn = this.volumeOn;

            switch (this.state) {
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                    break;

                case PREPARING_FOR_PLAYING:
                    this.state = PlayerState.PLAYING;
                    break;

                case RENDERING_FIRST_FRAME:
                    this.state = PlayerState.PAUSED_WITH_MEDIA_PLAYER;
                    break;

                case PAUSED_WITHOUT_SURFACE:
                    return;

                case INITIALIZED:
                case COMPLETE:
                case PLAYING:
                case WAITING_SURFACE_FOR_PLAYING:
                case PAUSED_WITH_MEDIA_PLAYER:
                case ERROR:
                    return;

                default:
                    break;
            }

            state = this.state;
        }

        // Seeks to the saved position, 0 on a first prepare, before starting or reporting the
        // frame.
        player.seekTo(position);

        float volume = volumeOn ? 1.0f : 0.0f;

        player.setVolume(volume, volume);

        if (state == PlayerState.PLAYING) {
            player.start();
            events.resumeDisplay();
        } else if (state == PlayerState.PAUSED_WITH_MEDIA_PLAYER) {
            // A paused first frame is reported as prepared through PlayerUpdateTask on the main
            // handler.
            handler.post(new PlayerUpdateTask(this));
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        releasePlayer();
    }

    @Override
    public boolean onInfo(MediaPlayer player, int what, int extra) {
        return false;
    }

    @Override
    public int getCurrentPosition() {
        // Only PLAYING asks the live player; every other state answers with the saved position.
        MediaPlayer player;

        synchronized (lock) {
            if (state != PlayerState.PLAYING) {
                return position;
            }

            player = mediaPlayer;
        }

        return player.getCurrentPosition();
    }

    @Override
    public void setVolume(boolean volumeOn) {
        MediaPlayer player;

        synchronized (lock) {
            player = mediaPlayer;
            // The flag is stored in every state so the next onPrepared applies it; only states
            // holding a prepared player apply it now.
            this.volumeOn = volumeOn;

            switch (state) {
                case PLAYING:
                case PAUSED_WITH_MEDIA_PLAYER:
                    break;

                default:
                    return;
            }
        }

        float volume = volumeOn ? 1.0f : 0.0f;

        player.setVolume(volume, volume);
    }

    @Override
    public void reset() {
        synchronized (lock) {
            // A wrapper in ERROR is not reset. The state is set to INITIALIZED before
            // releasePlayer, so releasePlayer leaves it and keeps position 0, and prepare then
            // accepts the call.
            if (state == PlayerState.ERROR) {
                return;
            }

            position = 0;
            state = PlayerState.INITIALIZED;
        }

        releasePlayer();
        prepare();
    }

    /**
     * Detaches the player under the lock and moves the state to its surfaceless counterpart, then
     * tears the player down outside the lock. Example: PLAYING at 12000 ms becomes
     * WAITING_SURFACE_FOR_PLAYING with position 12000, which the next onPrepared seeks to.
     */
    public final void releasePlayer() {
        MediaPlayer player;
        PlayerState stateCopy;
        int currentPosition;

        synchronized (lock) {
            player = mediaPlayer;
            stateCopy = state;
            mediaPlayer = null;

            switch (state) {
                case PAUSED_WITHOUT_SURFACE:
                case PAUSED_WITH_MEDIA_PLAYER:
                    state = PlayerState.PAUSED_WITHOUT_SURFACE;
                    break;

                case PREPARING_FOR_PLAYING:
                case WAITING_SURFACE_FOR_PLAYING:
                case PLAYING:
                    state = PlayerState.WAITING_SURFACE_FOR_PLAYING;
                    break;

                case RENDERING_FIRST_FRAME:
                case WAITING_SURFACE_FOR_FIRST_FRAME:
                    state = PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME;
                    break;

                default:
                    break;
            }
        }

        if (player == null) {
            return;
        }

        // Only a PLAYING player has a live position to save; paused positions were already saved
        // by pause.
        currentPosition = stateCopy == PlayerState.PLAYING ? player.getCurrentPosition() : 0;

        player.setSurface(null);
        player.reset();
        player.release();

        if (stateCopy == PlayerState.PLAYING) {
            synchronized (lock) {
                position = currentPosition;
            }
        }
    }

    /**
     * The first-frame, playing and paused states each come in a form used while no player exists
     * and a form used once a player is being prepared or runs.
     */
    public enum PlayerState {
        INITIALIZED,
        WAITING_SURFACE_FOR_FIRST_FRAME,
        RENDERING_FIRST_FRAME,
        PAUSED_WITHOUT_SURFACE,
        WAITING_SURFACE_FOR_PLAYING,
        PREPARING_FOR_PLAYING,
        PLAYING,
        PAUSED_WITH_MEDIA_PLAYER,
        COMPLETE,
        ERROR
    }
}
