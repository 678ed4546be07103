/*
 * Drives one playback as a state machine over PlayerState on a single handler. prepare, start,
 * pause, setVolume and reset only post ClockListeners through postToEventLooper, so each runs
 * later with the shared SourceSession and any throw leads to the ERROR teardown. A normal run goes
 * INIT, WAITING_METADATA, REQUESTING_SURFACE_FOR_FIRST_FRAME, FIRST_FRAME_RENDERING and PAUSE.
 * After start it goes REQUESTING_SURFACE_FOR_PLAYING, VIDEO_PREPARING, AUDIO_PREPARING and
 * PLAYING. fillBuffers moves loader samples into the queues that the renderers read through the
 * session, and listener updates go to the main handler.
 */
package media.player;

import android.animation.TimeAnimator;
import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.ArrayDeque;

import app.playback.PlaybackSession;

import app.adview.factory.DiskCacheEntry;

import callback.ClockListener;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

import ad.controller.DebugLogger;

import media.download.LoaderHost;

import app.media.EventSink;
import app.media.LoaderDispatcher;
import app.media.MediaSample;
import app.media.PlaybackClock;
import app.media.LoadState;
import app.media.SourceSession;

import model.VideoInfo;

import media.playback.SampleQueue;
import media.playback.TrackRenderer;

import app.ui2.PlaybackEvents;
import app.ui2.KeepScreenOnTask;

import media.decoder.DecoderTrack;
import render.SampleSink;
import media.decoder.SyncState;

/**
 * 播放器的核心，通过 LoaderDispatcher 获取素材数据，管理音视频的解码和渲染
 */
@TargetApi(16)
public class PlayerCore implements PlayerControl, EventSink.EventSinkRef, PlaybackClock.ClockCallback, VideoTextureView.SurfaceListener, SampleSink.SampleSinkListener, TrackRenderer.RenderCallback {
    /**
     * The class name followed by this instance's identity hash gives each player a distinct tag.
     */
    public final String tag = PlayerCore.class.getName() + System.identityHashCode(this);

    /**
     * 主线程的 Handler
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 封装播放器的处理单元所在线程的 Handler ，大部分处理需要在这个 Handler 的线程上进行
     */
    public final Handler handler;

    /**
     * 内部的播放状态
     */
    public enum PlayerState {
        INIT,  // 播放器刚刚初始化，还没有准备好
        WAITING_METADATA, // 等待从 LoaderDispatcher 获取 meta data
        REQUESTING_SURFACE_FOR_FIRST_FRAME, // 等待第一个画面渲染用的 surface 创建好
        FIRST_FRAME_RENDERING, // 渲染第一个画面中
        PAUSE, // 播放暂停中
        REQUESTING_SURFACE_FOR_PLAYING, // 为了进行视频播放，等待播放用的 surface 创建好
        VIDEO_PREPARING,  // 等待视频播放准备完成
        AUDIO_PREPARING,  // 等待音频播放准备完成
        PLAYING,  // 播放中
        COMPLETE, // 播放完成
        STALL, // 视频等待 buffer 中
        STALL_PAUSE, // 等待 buffer 中被暂停
        /**
         * Set by ErrorStateCallback; setVolume and both stall exit callbacks return at once in
         * this state.
         */
        ERROR;
    }
    /**
     * Read and written only on the handler thread, except onSurfaceAvailable and onSurfaceDestroyed,
     * which the surface listener calls on that same handler.
     */
    public PlayerState state = PlayerState.INIT;

    /**
     * 音频、视频数据的缓存长度
     */
    public final long bufferDurationUs;

    /**
     * 回调之间共享的播放会话状态
     */
    public final SourceSession session;

    /**
     * 渲染用的 surface 准备完成时的回调和画面渲染控制
     */
    public final VideoTextureView surfaceView;

    /**
     * 负责从视频素材读取和解析
     */
    public final app.media.EventSink demuxer;

    /**
     * 负责画面的渲染时间
     */
    public final PlaybackClock clock;

    /**
     * Audio samples taken from the loader by fillBuffers; shared through the session and emptied
     * by reset and by the error teardown.
     */
    public final SampleQueue audioQueue;

    /**
     * Video counterpart of audioQueue: fillBuffers appends to its samples, and flush empties it on
     * reset or error.
     */
    public final SyncState videoQueue;

    /**
     * 负责音轨的相关处理
     */
    public final TrackRenderer audioController;

    /**
     * Video renderer on the handler's looper; it receives the surface in onSurfaceAvailable and is
     * stopped on pause or surface loss.
     */
    public final SampleSink videoRenderer;

    /**
     * UI hooks: loading is shown at construction, a screenshot on pause or surface loss, and the
     * display resumes when playback starts.
     */
    public final PlaybackEvents events;

    public final DiskCacheEntry dataSource;

    /**
     * 播放器的生命周期回调
     */
    public final PlayerControl.EventSink listener;

    /**
     * Logs calls that arrive in a state they reject, such as start outside PAUSE and STALL_PAUSE.
     */
    public final DebugLogger errorLogger;

    public PlayerCore(final PlayerControl.EventSink eventListener,
                 final DiskCacheEntry dataSource,
                 final PlaybackSession adData,
                 final LoaderHost loaderHost,
                 final PlaybackEvents events,
                 final VideoTextureView surfaceView,
                 Looper looper,
                 DebugLogger errorLogger){
        // This looper also goes to the loader, and handler.getLooper() goes to the audio
        // controller and the video renderer, so all of them are given the same looper.
        this.handler = new Handler(looper);

        this.listener = eventListener;
        this.dataSource = dataSource;

        this.bufferDurationUs = getBufferDurationUs(adData.descriptor.videoInfo);

        this.events = events;
        this.events.showLoading();

        this.surfaceView = surfaceView;
        this.surfaceView.setListener(this, handler);

        demuxer = new LoaderDispatcher(errorLogger, dataSource, adData, loaderHost, this, looper);
        clock = new PlaybackClock(this);

        audioQueue = new SampleQueue();

        videoQueue = new SyncState();

        // The session holds both queues, and the renderers built next receive this same session.
        session = new SourceSession(audioQueue, videoQueue);

        // 初始化音轨控制对象
        audioController = new TrackRenderer(handler.getLooper(), session, this);

        videoRenderer = new SampleSink(handler.getLooper(), session, this);

        this.errorLogger = errorLogger;
    }

    public static long getBufferDurationUs(VideoInfo videoInfo) {
        // A missing VideoInfo gives 2,000,000 µs; otherwise milliseconds become microseconds, e.g.
        // 1500 ms gives 1,500,000 µs.
        if (videoInfo == null) {
            return 2000000L;
        }
        return videoInfo.bufferDurationMs * 1000L;
    }

    @Override
    public int getCurrentPosition() {
        // Session position is in microseconds; dividing by 1000 truncates to milliseconds, e.g.
        // 1,234,567 µs gives 1234.
        return (int)(session.position / 1000L);
    }

    @Override
    public void prepare() {
        // PrepareCallback acts only from INIT and in any other state only logs.
        postToEventLooper(new PrepareCallback(this));
    }

    @Override
    public void pause() {
        // The preparing and playing states stop the clock and both renderers and show a screenshot
        // before moving to PAUSE. STALL only becomes STALL_PAUSE, and every other state is ignored
        // without a log.
        postToEventLooper(new ClockListener() {
            @Override
            public void accept(Object data) {
                SourceSession sourceSession = (SourceSession)data;
                switch (state) {
                    case REQUESTING_SURFACE_FOR_PLAYING:
                    case VIDEO_PREPARING:
                    case AUDIO_PREPARING:
                        // The listener is told through PlayingNotifyTask on the main handler.
                        mainHandler.post(new PlayingNotifyTask(PlayerCore.this));
                        state = PlayerState.PAUSE;
                        stopAnimator();

                        events.showScreenshot();
                        audioController.stop(sourceSession);
                        videoRenderer.stop(sourceSession);
                        break;
                    case PLAYING:
                        mainHandler.post(new PlayingNotifyTask(PlayerCore.this));
                        state = PlayerState.PAUSE;
                        stopAnimator();

                        events.showScreenshot();
                        audioController.stop(sourceSession);
                        videoRenderer.stop(sourceSession);
                        break;
                    case STALL:
                        mainHandler.post(new PlayingNotifyTask(PlayerCore.this));
                        // Nothing is stopped here; resumeFromStall later turns STALL_PAUSE into
                        // PAUSE once the buffers fill.
                        state = PlayerState.STALL_PAUSE;
                        break;
                }
            }
        });
    }

    @Override
    public void stop() {
        // stop takes pause's path and releases nothing.
        pause();
    }

    /**
     * 停止动画，并解放相关资源
     */
    public final void stopAnimator() {
        // Repeat calls do nothing, and clearing the field lets onAudioPlayerReady install a fresh
        // animator.
        if (clock.animator != null) {
            clock.animator.end();
            clock.animator = null;
        }
    }

    @Override
    public void start() {
        postToEventLooper(new ClockListener() {
            @Override
            public void accept(Object data) {
                SourceSession sourceSession = (SourceSession)data;
                switch (state) {
                    case PAUSE:
                        // Playing restarts by asking for a surface again; onSurfaceAvailable then
                        // moves the player on.
                        state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
                        surfaceView.dispatchSurface();
                        break;
                    case STALL_PAUSE:
                        // The player goes back to waiting for data; resumeFromStall then asks for
                        // a surface once the buffers fill.
                        state = PlayerState.STALL;
                        break;
                    default:
                        errorLogger.logMessage(String.format("start unexpected state: %s", state));
                        break;
                }
            }
        });
    }
    public  void resumeClock(){
        // Only clears the paused flag; the animator is neither created nor started here.
        clock.paused = false;
    }

    /**
     * Because it is posted, it acts only if the player is still AUDIO_PREPARING when the task
     * runs. setVolume and VideoReadyCallback call it after they switch the audio render state.
     */
    public void onAudioPlayerReady() {
        postToEventLooper(new ClockListener() {
            @Override
            public void accept(Object data) {
                SourceSession sourceSession = (SourceSession)data;
                PlayerState current = state;
                if (current == PlayerState.AUDIO_PREPARING) {
                    state = PlayerState.PLAYING;
                    PlaybackClock playbackClock = clock;
                    // The clock restarts from the current session position with zero elapsed time,
                    // and the new TimeAnimator drives it as its time listener.
                    playbackClock.startTime = sourceSession.position;
                    playbackClock.elapsedTime = 0L;
                    playbackClock.paused = false;
                    playbackClock.animator = new TimeAnimator();
                    playbackClock.animator.setTimeListener(playbackClock);
                    playbackClock.animator.start();
                    events.resumeDisplay();
                } else {
                    errorLogger.logMessage(String.format("onAudioPlayerReady unexpected state: %s", current));
                }
            }
        });
    }

    /**
     * 在播放器线程上执行回调，异常时转入错误状态
     */
    private void postToEventLooper(ClockListener task) {
        // GuardedCallbackTask hands the session to the task and sends any throw to the ERROR
        // teardown.
        handler.post(new GuardedCallbackTask(this, task));
    }

    /**
     * 从素材中取出样本填充队列，直到两个队列都能渲染到 targetPosition 为止
     */
    public final boolean fillBuffers(long targetPosition) {
        // Each pass of a loop moves at most one sample from the loader's deque under its lock, and
        // asks the source to load more once fewer than 3 remain. A loop stops early and the result
        // becomes false when the loader has not reached RECEIVED_METADATA or its deque is empty.
        // Example: with a target of 2,000,000, video lastTimeUs 1,950,000 and three queued
        // samples, the next at 2,010,000, one poll leaves two. startLoading is called, lastTimeUs
        // becomes 2,010,000 and the video loop ends ready.
        boolean isAudioReady = true;
        while (!audioQueue.canRenderAt(targetPosition)) {
            LoadState store = ((LoaderDispatcher) demuxer).loaderState;
            MediaSample sample = null;
            if (store.state == LoadState.State.RECEIVED_METADATA) {
                boolean needsMore;
                synchronized (store.audioLock) {
                    ArrayDeque<MediaSample> samples = store.audioSamples;
                    if (!samples.isEmpty()) {
                        sample = samples.pollFirst();
                    }
                    needsMore = samples.size() < 3;
                }
                if (needsMore) {
                    store.source.startLoading();
                }
            }
            if (sample != null) {
                audioQueue.pendingSamples.addLast(sample);
                audioQueue.lastTimeUs = sample.timeUs;
                if (sample.endOfStream) {
                    audioQueue.endOfStream = true;
                }
            } else {
                isAudioReady = false;
                break;
            }
        }

        boolean isVideoReady = true;
        // Video counts as ready at end of stream or once its last timestamp reaches the target.
        while (!(videoQueue.endOfStream || videoQueue.lastTimeUs >= targetPosition)) {
            LoadState store = ((LoaderDispatcher) demuxer).loaderState;
            MediaSample sample = null;
            if (store.state == LoadState.State.RECEIVED_METADATA) {
                boolean needsMore;
                synchronized (store.videoLock) {
                    ArrayDeque<MediaSample> samples = store.videoSamples;
                    if (!samples.isEmpty()) {
                        sample = samples.pollFirst();
                    }
                    needsMore = samples.size() < 3;
                }
                if (needsMore) {
                    store.source.startLoading();
                }
            }
            if (sample != null) {
                videoQueue.samples.addLast(sample);
                // lastTimeUs follows the newest sample, which is what moves the loop condition
                // toward the target.
                videoQueue.lastTimeUs = sample.timeUs;
                if (sample.endOfStream) {
                    videoQueue.endOfStream = true;
                }
            } else {
                isVideoReady = false;
                break;
            }
        }

        return isAudioReady && isVideoReady;
    }
    /**
     * 通知 surface 创建完成
     */
    @Override
    public void onSurfaceAvailable(Surface surface) {
        switch (state) {
            // Both surface-waiting states attach the surface; which of them is current decides
            // whether a first frame or playback follows.
            case REQUESTING_SURFACE_FOR_PLAYING:
                videoRenderer.attachSurface(session, surface);
                state = PlayerState.VIDEO_PREPARING;
                break;
            case REQUESTING_SURFACE_FOR_FIRST_FRAME:
                videoRenderer.attachSurface(session, surface);
                state = PlayerState.FIRST_FRAME_RENDERING;
                break;
            default:
                errorLogger.logMessage(String.format("onSurfaceCreate unexpected state: %s", state));
                break;
        }
    }

    /**
     * 通知 surface 已销毁
     */
    @Override
    public void onSurfaceDestroyed() {
        switch (state) {
            // A lost surface sends the rendering states back to waiting for one, and the playing
            // states also halt the clock and audio. Other states return before the renderer is
            // stopped.
            case FIRST_FRAME_RENDERING:
                state = PlayerState.REQUESTING_SURFACE_FOR_FIRST_FRAME;
                break;
            case VIDEO_PREPARING:
            case AUDIO_PREPARING:
            case PLAYING:
                state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
                stopAnimator();
                events.showScreenshot();
                audioController.stop(session);
                break;
            default:
                return;
        }
        videoRenderer.stop(session);
    }

    @Override
    public void setVolume(final boolean enabled) {
        // ERROR is ignored, and an unchanged value does nothing. volumeOn still changes when the
        // audio state matches no branch, and MetadataPreparedCallback reads it when it creates the
        // sound track.
        postToEventLooper(new ClockListener() {
            @Override
            public void accept(Object data) {
                SourceSession sourceSession = (SourceSession)data;
                if (state == PlayerState.ERROR) {
                    return;
                }

                if (sourceSession.volumeOn != enabled) {
                    sourceSession.volumeOn = enabled;
                    TrackRenderer trackRenderer = audioController;
                    // 按 TrackRenderer.State 的声明序号分支
                    int ordinal = trackRenderer.state.ordinal();
                    // The branches follow RenderState declaration order, so reordering its
                    // constants changes these transitions. Enabling acts on 6 and 7. Disabling
                    // acts on 2 to 5: 3, 4 and 5 release the audio decoder session, 3 and 4 also
                    // resume the clock, and 3 also posts onAudioPlayerReady.
                    if (enabled) {
                        if (ordinal == 6) {
                            trackRenderer.state = TrackRenderer.RenderState.INIT_ENABLED;
                        } else if (ordinal == 7) {
                            trackRenderer.state = TrackRenderer.RenderState.PREPARING_UNMUTE;
                            trackRenderer.prepareDecoder(sourceSession);
                        }
                    } else {
                        switch (ordinal) {
                            case 2:
                                trackRenderer.state = TrackRenderer.RenderState.INIT_DISABLED;
                                break;
                            case 3:
                                trackRenderer.state = TrackRenderer.RenderState.PLAYING_DISABLED;
                                ((PlayerCore) trackRenderer.stateHandler).resumeClock();
                                sourceSession.audioDecoder.releaseSession();
                                ((PlayerCore) trackRenderer.stateHandler).onAudioPlayerReady();
                                break;
                            case 4:
                                trackRenderer.state = TrackRenderer.RenderState.PLAYING_DISABLED;
                                ((PlayerCore) trackRenderer.stateHandler).resumeClock();
                                sourceSession.audioDecoder.releaseSession();
                                break;
                            case 5:
                                trackRenderer.state = TrackRenderer.RenderState.PLAYING_DISABLED;
                                sourceSession.audioDecoder.releaseSession();
                                break;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void reset() {
        postToEventLooper(new ClockListener() {
            @Override
            public void accept(Object data) {
                SourceSession sourceSession = (SourceSession)data;

                try {
                    // 1. 将当前播放位置初始化
                    sourceSession.position = 0L;
                    // 2. 清空播放器的动作
                    handler.removeCallbacksAndMessages(null);
                    // 3. 状态恢复为初期状态
                    state = PlayerState.INIT;

                    // !!!!!!!!! 清理资源 start

                    // 4. 停止时钟
                    stopAnimator();
                    // 5. 音频 buffer 管理中止
                    audioController.release(sourceSession);
                    // 6. 释放解码器
                    DecoderTrack decoder = sourceSession.decoder;
                    // The decoder is null until metadata has arrived, hence the check.
                    if (decoder != null) {
                        decoder.release();
                        sourceSession.decoder = null;
                    }
                    // 7. 释放素材文件
                    ((LoaderDispatcher) demuxer).release();

                    // 8. 清理 buffer
                    audioQueue.pendingSamples.clear();
                    audioQueue.readySamples.clear();
                    audioQueue.endOfStream = false;
                    audioQueue.lastTimeUs = 0L;
                    videoQueue.flush();

                    // !!!!!!!!! 清理资源 end
                } catch (Throwable e) {
                    ErrorInfo errorInfo = new ErrorInfo(
                            ErrorCode.PARTIAL_CACHE_MOVIE_PLAYER_ERROR_RELEASE_FAILED,
                            null,
                            e,
                            null
                    );

                    // reset 的过程中发生异常
                    ErrorStateCallback errorStateCallback = new ErrorStateCallback(PlayerCore.this, errorInfo);
                    // The error task goes to the front while PrepareCallback is still queued at
                    // the back. After a failure, the teardown sets ERROR first and PrepareCallback
                    // then only logs its unexpected state.
                    handler.postAtFrontOfQueue(new GuardedPostCallbackTask(PlayerCore.this, errorStateCallback));
                }

                // 9. 将播放器设定为准备完成状态
                PlayerCore.this.postToEventLooper(new PrepareCallback(PlayerCore.this));
            }
        });
    }

    /**
     * Fills toward position plus buffer duration and returns if either queue falls short, which
     * leaves the stall in place. STALL restarts through a surface request and STALL_PAUSE becomes
     * PAUSE; both post the keep-screen-on and recovered tasks. Other states only get the refill.
     */
    public static void resumeFromStall(PlayerCore player,SourceSession sourceSession) {
        boolean canRender = player.fillBuffers(sourceSession.position + player.bufferDurationUs);
        if (!canRender) {
            return;
        }
        if (player.state == PlayerState.STALL) {
            player.state = PlayerState.REQUESTING_SURFACE_FOR_PLAYING;
            player.surfaceView.dispatchSurface();
            PlaybackEvents events = player.events;
            events.mainHandler.post(new KeepScreenOnTask(events));
            player.mainHandler.post(new RecoveredStateTask(player));
        } else if (player.state == PlayerState.STALL_PAUSE) {
            player.state = PlayerState.PAUSE;
            PlaybackEvents events = player.events;
            events.mainHandler.post(new KeepScreenOnTask(events));
            player.mainHandler.post(new RecoveredStateTask(player));
        }
    }

    public static boolean isFrameReady(PlayerCore player, long position){
        boolean isAudioReady = player.audioQueue.canRenderAt(position);
        // Ready only when both queues reach position; video is also ready at end of stream.
        boolean isVideoReady = player.videoQueue.endOfStream || player.videoQueue.lastTimeUs >= position;
        // Example: position 1,000,000 with video lastTimeUs 1,200,000 makes video ready, so the
        // result is whatever canRenderAt says for audio.
        return isVideoReady && isAudioReady;
    }

    // 任一队列的数据已到结尾且早于 position 时返回 true
    public static boolean isReadyAt(PlayerCore player, long position){
        SampleQueue audioQueue = player.audioQueue;
        // Audio end of stream counts only while the audio queue is enabled.
        boolean isAudioOk = audioQueue.enabled && audioQueue.endOfStream && position > audioQueue.lastTimeUs;
        SyncState videoQueue = player.videoQueue;
        // Example: video at end of stream with lastTimeUs 9,000,000 and position 9,100,000 gives
        // true whatever the audio queue holds.
        boolean isVideoOk = videoQueue.endOfStream && position > videoQueue.lastTimeUs;
        return isAudioOk || isVideoOk;
    }
}
