/*
 * Plays the test movie end to end through the movie view. The view builds a MediaPlayer wrapper
 * for a FULL_CACHE_PLAYER session and PlayerCore for a PARTIAL_CACHE_PLAYER one. setUp indexes
 * every sample listed in movie.csv by its last bytes and installs fake Robolectric decoders that
 * pass input through and log which sample each buffer held, so tests can check feeding order. For
 * a partly cached movie, a loopback HTTP server sends bytes up to a split at once and holds the
 * rest until the latch rest opens, which lets a test force a stall. The player thread and main
 * looper are driven by hand: pump ticks the player clock 10 ms at a time and moves the main looper
 * by the same step.
 */
package media.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ad.controller.AdController;
import ad.controller.AdEnvironment;
import ad.controller.AdEnvironmentFactory;
import ad.controller.AdLookup;
import ad.controller.AdStorageImpl;
import ad.controller.AdStore;
import ad.controller.DebugLogger;
import ad.controller.PlayerCallbacks;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import ads.core.SourceType;
import ads.model.AdResponse;
import ads.model.AdResponseBuilder;
import ads.model.CacheKey;
import ads.model.CcId;
import app.adview.factory.CacheHolder;
import app.adview.factory.CacheSnapshot;
import app.adview.factory.CacheState;
import app.adview.factory.CacheTrimmer;
import app.adview.factory.DiskCacheEntry;
import app.adview.factory.EntryOpenTask;
import app.cache.config.CacheMode;
import app.media.CacheLoader;
import app.media.LoaderDispatcher;
import app.playback.PlaybackSession;
import app.playback.SessionDescriptor;
import app.playback.model.PlaybackType;
import c2.FlagState;
import errors.LoadException;
import media.download.LoaderHost;
import media.playback.AudioSink;
import media.playback.DecoderSession;
import media.playback.TrackRenderer;
import settings.Settings;
import settings.SettingsStore;
import storage.DiskStorage;
import storage.FileRecord;
import storage.StorageRoot;
import tracking.ViewabilityTracker;

/**
 * The two players on the test movie, each made by the movie view for its session: MediaPlayer for
 * a fully cached file, PlayerCore for a partly cached one whose rest comes over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayersTest {
    final Context context = RuntimeEnvironment.getApplication();
    /** What the fake decoders were given: "v+"/"a+" when one starts, then each sample's time. */
    final List<String> fed = Collections.synchronizedList(new ArrayList<>());
    /**
     * Byte counts of each PCM write the shadow AudioTrack reported. Tests only check that the list
     * grows.
     */
    final List<Integer> pcm = Collections.synchronizedList(new ArrayList<>());
    /**
     * prepared, pause and complete, in the order the Recorder received them.
     */
    final List<String> events = new ArrayList<>();
    /** The error codes the movie view handed to its ad controller. */
    final List<ErrorCode> errors = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds back the served bytes after the split. tearDown opens it, so a server thread is never
     * left waiting.
     */
    final CountDownLatch rest = new CountDownLatch(1);
    final HandlerThread playerThread = new HandlerThread("player");
    final HandlerThread downloadThread = new HandlerThread("download");
    /**
     * Maps the track letter plus the printed tail bytes of a sample to that sample's time.
     */
    final Map<String, String> times = new HashMap<>();
    StorageRoot root;
    ServerSocket server;
    byte[] movie;
    CacheHolder cache;
    PlayerCallbacks view;
    /**
     * Set by player() and used by pump, so pump needs player() to have run first.
     */
    PlayerCore player;

    /** The movie view, with its three player callbacks recorded instead of run. */
    class Recorder extends PlayerCallbacks {
        Recorder(AdEnvironment env, PlaybackSession session, AdController host) throws LoadException {
            super(context, env, session, host, false);
        }

        @Override public void onMoviePrepared(PlayerControl p) {
            events.add("prepared");
        }

        @Override public void onMoviePause(PlayerControl p) {
            events.add("pause");
        }

        @Override public void onMovieComplete(PlayerControl p) {
            events.add("complete");
        }
    }

    @Before
    public void setUp() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/media/movie.mp4")) {
            movie = in.readAllBytes();
        }
        // A sample is told by its last (up to 8) bytes; movie.csv has track, time, size, flags, offset.
        for (String[] f : csv()) {
            // end is one past the sample's last byte: offset 100 and size 3 give end 103, and the
            // key then uses bytes 100 to 102 because the size is under 8.
            int end = Integer.parseInt(f[4]) + Integer.parseInt(f[2]);
            times.put(f[0] + Arrays.toString(Arrays.copyOfRange(movie, end - Math.min(8, Integer.parseInt(f[2])), end)), f[1]);
        }
        for (String mime : new String[] {"video/avc", "audio/mp4a-latm"}) {
            // The first letter, v or a, must match the track column of movie.csv for the lookups
            // to hit.
            String track = mime.substring(0, 1);
            // Robolectric registers this fake decoder for the mime, with 4096-byte input and
            // output buffers.
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
                @Override public void process(ByteBuffer in, ByteBuffer out) {
                    // Reads the last (up to 8) bytes of what was queued. Bytes that match no
                    // sample log "vnull" or "anull", which assertFedInOrder rejects.
                    byte[] tail = new byte[Math.min(8, in.remaining())];
                    in.position(in.limit() - tail.length);
                    in.get(tail);
                    fed.add(track + times.get(track + Arrays.toString(tail)));
                    // Rewinding copies the whole input to the output, so the decoder passes bytes
                    // through unchanged.
                    in.position(0);
                    out.put(in);
                }

                @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                    // Marks each newly configured decoder, so the order check restarts there.
                    fed.add(track + "+");
                }
            }));
        }
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.add(data.length));
        // The animator gets no frames; pump() gives the player clock its ticks.
        ShadowChoreographer.setPaused(true);
        // Started before any environment is built, since the environment takes their loopers.
        playerThread.start();
        downloadThread.start();
        root = new StorageRoot(new DiskStorage(new File(context.getCacheDir(), "movies")), new Handler(Looper.getMainLooper()));
    }

    @After
    public void tearDown() throws Exception {
        // Frees a server thread waiting on the latch. Closing the socket ends an accept that never
        // got a client, and the server's catch swallows that.
        rest.countDown();
        if (server != null) server.close();
        playerThread.quit();
        downloadThread.quit();
    }

    List<String[]> csv() throws Exception {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/media/movie.csv")))) {
            // Every line is split on commas and kept, so the file must hold only data rows.
            for (String line; (line = in.readLine()) != null; ) {
                rows.add(line.split(","));
            }
        }
        return rows;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The movie view for a session of the movie at url, of which the first cached bytes are on
     * disk (marked complete when that is all of it), laid out so that its screenshots have a size.
     */
    PlayerCallbacks view(String url, int cached, PlaybackType type) throws Exception {
        AdResponseBuilder b = new AdResponseBuilder();
        b.adId = "movie";
        b.ccId = new CcId(1, 2, 3);
        b.mainResource = new CacheKey(url, "video/mp4", 160, 120);
        AdResponse ad = b.build();
        DiskCacheEntry entry = root.entryFor(ad.mainResource);
        FileRecord record = entry.createRecord(0, null).value;
        // Only the first cached bytes reach disk, and the rest must come from the URL.
        record.write(movie, 0, cached);
        record.close();
        if (cached == movie.length) {
            // A fully written file is also opened. Any open failure fails the test at once.
            entry.handler.post(new EntryOpenTask(entry, new DiskCacheEntry.OpenListener() {
                @Override public void onError(ErrorInfo error) { throw new AssertionError(error.describe()); }
                @Override public void onSuccess() { }
            }));
            // ShadowMediaPlayer reports a 2000 ms duration with no preparation delay for that
            // path. This is where the fully cached movie's end at 2000 comes from.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entry.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // Runs what has been posted to the main looper so far before the cache state is built.
        idle();
        // The cache holds this ad alone, so the tests can check that it leaves.
        cache = new CacheHolder(new CacheState(new SourceType(new ArrayList<>(List.of(ad)), new HashMap<>(), null), new CacheMode(), 0));
        CacheTrimmer trimmer = new CacheTrimmer(root);
        // The player looper is supplied from playerThread, and loading is handed to the download
        // thread.
        AdEnvironment env = new AdEnvironment(cache, null, null, new DebugLogger(), null, playerThread::getLooper,
                new LoaderHost(new Handler(downloadThread.getLooper())), null, null, null, null, null,
                new AdLookup(new AdStore(cache, new AdStorageImpl(cache, trimmer), trimmer, null, null, System::currentTimeMillis)),
                new AtomicBoolean(false), new SettingsStore(new Settings(FlagState.UNSPECIFIED, FlagState.UNSPECIFIED, FlagState.UNSPECIFIED, null)));
        // Replaces the factory's shared environment, so anything that reads it gets this test's
        // environment.
        AdEnvironmentFactory.getInstance().environment = env;
        AdController host = new AdController(context, env, null, null, null) {
            @Override public void failWithErrorCode(ErrorInfo error, int position) {
                errors.add(error.code);
                // Records the code first, then lets the controller handle the error as usual.
                super.failWithErrorCode(error, position);
            }
        };
        host.viewabilityTracker = new ViewabilityTracker(ad, env.logger, host);
        view = new Recorder(env, new PlaybackSession(new SessionDescriptor(ad), null, null, null, null,
                new CacheSnapshot(Map.of(ad.mainResource, entry)), type, null, false), host);
        idle();
        // Exactly 160 by 120, the size given in the ad's CacheKey.
        view.measure(View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 160, 120);
        return view;
    }

    VideoTextureView surfaceOf(PlayerControl control) {
        return control instanceof PlayerCore ? ((PlayerCore) control).surfaceView : ((MediaPlayerWrapper) control).surfaceView;
    }

    MediaPlayerWrapper wrapper() throws Exception {
        // The whole movie is written to disk, so no server is started for this URL.
        return (MediaPlayerWrapper) view("https://a.example/full.mp4", movie.length, PlaybackType.FULL_CACHE_PLAYER).player;
    }

    /** The fully cached movie's wrapper, given a surface and started. */
    MediaPlayerWrapper playing() throws Exception {
        MediaPlayerWrapper wrapper = wrapper();
        wrapper.surfaceView.onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        wrapper.prepare();
        idle();
        wrapper.start();
        idle();
        return wrapper;
    }

    @Test
    public void fullyCachedMoviePausesResumesOnNewSurfaceCompletesAndReplays() throws Exception {
        MediaPlayerWrapper wrapper = wrapper();
        // Preparing with no surface stops short of the first frame.
        wrapper.prepare();
        idle();
        assertEquals(MediaPlayerWrapper.PlayerState.WAITING_SURFACE_FOR_FIRST_FRAME, wrapper.state);
        SurfaceTexture texture = new SurfaceTexture(0);
        wrapper.surfaceView.onSurfaceTextureAvailable(texture, 160, 120);
        idle();
        // The surface lets the first frame be shown, after which the player waits paused and the
        // view hears prepared.
        assertEquals(MediaPlayerWrapper.PlayerState.PAUSED_WITH_MEDIA_PLAYER, wrapper.state);
        assertEquals(List.of("prepared"), events);

        wrapper.start();
        // 500 ms of clock, so the position read after pausing is exactly 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shadowOf(wrapper.mediaPlayer).isReallyPlaying());
        wrapper.pause();
        idle();
        assertEquals(500, wrapper.getCurrentPosition());
        assertEquals(List.of("prepared", "pause"), events);

        // stop releases the player; a new surface and start rebuild it at the saved position
        MediaPlayer first = wrapper.mediaPlayer;
        wrapper.stop();
        wrapper.surfaceView.onSurfaceTextureDestroyed(texture);
        idle();
        // A texture with another name stands in for a new surface after the old one was destroyed.
        wrapper.surfaceView.onSurfaceTextureAvailable(new SurfaceTexture(1), 160, 120);
        wrapper.start();
        idle();
        assertEquals(MediaPlayerWrapper.PlayerState.PLAYING, wrapper.state);
        assertNotSame(first, wrapper.mediaPlayer);
        // The rebuilt player resumes at the saved 500 rather than at 0.
        assertEquals(500, wrapper.getCurrentPosition());

        // 1500 ms remain to the 2000 ms duration, and the extra 100 ms lets completion be
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(List.of("prepared", "pause", "complete"), events);
        assertEquals(2000, wrapper.getCurrentPosition());

        // After completion, reset prepares the movie again from 0, so the view hears prepared a
        // second time.
        wrapper.reset();
        idle();
        assertEquals(MediaPlayerWrapper.PlayerState.PAUSED_WITH_MEDIA_PLAYER, wrapper.state);
        assertEquals(0, wrapper.getCurrentPosition());
        assertEquals(List.of("prepared", "pause", "complete", "prepared"), events);
    }

    @Test
    public void mediaPlayerErrorMinus38RebuildsThePlayerThreeTimesThenDropsTheCachedAd() throws Exception {
        MediaPlayerWrapper wrapper = playing();
        // Each of the first three errors must swap in a new MediaPlayer and keep playing.
        for (int i = 0; i < 3; i++) {
            MediaPlayer failing = wrapper.mediaPlayer;
            shadowOf(failing).invokeErrorListener(-38, 0);
            idle();
            assertNotSame(failing, wrapper.mediaPlayer);
            assertEquals(MediaPlayerWrapper.PlayerState.PLAYING, wrapper.state);
        }
        // The fourth error is not retried and reaches the view as ERROR.
        shadowOf(wrapper.mediaPlayer).invokeErrorListener(-38, 0);
        idle();
        assertEquals(PlayerCallbacks.PlayerState.ERROR, view.state);
        // the error marks the cached file bad, so the ad leaves the cache
        assertTrue(cache.getState().source.ads.isEmpty());
    }

    @Test
    public void newSurfaceWhilePlayingReleasesTheOldPlayer() throws Exception {
        MediaPlayerWrapper wrapper = playing();
        MediaPlayer first = wrapper.mediaPlayer;
        // A new surface while playing must end the old player and build a new one, so playback
        // goes on.
        wrapper.surfaceView.dispatchSurface();
        idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertNotSame(first, wrapper.mediaPlayer);
        assertEquals(MediaPlayerWrapper.PlayerState.PLAYING, wrapper.state);
    }

    /**
     * Serves the movie from the requested offset: the bytes before split at once and the rest
     * once released; a negative split answers 500.
     */
    String serve(int split) throws Exception {
        // Port 0 takes any free port. The socket binds to loopback only, so the test never leaves
        // the machine.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Only one connection is accepted, so each test gets the answer to a single request.
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                int from = 0;
                // Headers are read up to the blank line. Every non-digit is stripped, so "Range:
                // bytes=6000-" gives 6000.
                for (String line; !(line = in.readLine()).isEmpty(); ) {
                    if (line.startsWith("Range: bytes=")) from = Integer.parseInt(line.replaceAll("\\D", ""));
                }
                OutputStream out = s.getOutputStream();
                if (split < 0) {
                    out.write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    return;
                }
                // With from at 6000, the reply covers 6000 to the movie's last byte, and its
                // length is the movie's length minus 6000.
                out.write(("HTTP/1.1 206 Partial Content\r\nContent-Length: " + (movie.length - from) + "\r\nContent-Range: bytes "
                        + from + "-" + (movie.length - 1) + "/" + movie.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                // Sends from the requested offset up to the split, so split must not be below
                // from.
                out.write(movie, from, split - from);
                out.flush();
                rest.await();
                out.write(movie, split, movie.length - split);
                out.flush();
            } catch (Exception e) {
                // closed by tearDown
            }
        }).start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/movie.mp4";
    }

    /** A partial-cache player with cached bytes on disk, the rest served from split on; its surface is there. */
    PlayerCore player(int cached, int split) throws Exception {
        // A fully cached movie needs no server, so its URL is never served.
        String url = cached == movie.length ? "https://a.example/cached.mp4" : serve(split);
        player = (PlayerCore) view(url, cached, PlaybackType.PARTIAL_CACHE_PLAYER).player;
        player.surfaceView.onSurfaceTextureAvailable(new SurfaceTexture(0), 160, 120);
        return player;
    }

    /** Runs the player 10 ms of clock at a time, with the main looper, until done; false after 10 s of real time. */
    boolean pump(BooleanSupplier done) throws Exception {
        // The deadline is in real time, not player time, because the download and server threads
        // run on their own.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); System.nanoTime() < end; ) {
            // The tick runs on the player thread, where the clock lives. It is skipped while the
            // clock has no animator, and its last argument gives a 10 ms step.
            player.handler.post(() -> {
                if (player.clock.animator != null) {
                    player.clock.onTimeUpdate(player.clock.animator, 0, 10);
                }
            });
            // Runs the tick and everything the player thread has queued.
            shadowOf(playerThread.getLooper()).idle();
            // Moves the main looper's clock by the same 10 ms, so delayed main-thread work keeps
            // pace with the player.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                // what the step that got there posted to the main thread
                shadowOf(playerThread.getLooper()).idle();
                idle();
                return true;
            }
            // Gives the real download and server threads time to deliver bytes.
            Thread.sleep(1);
        }
        return false;
    }

    boolean in(PlayerCore.PlayerState state) throws Exception {
        return pump(() -> player.state == state);
    }

    /** Each decoder the track started was fed the track's samples one after another in time order. */
    void assertFedInOrder(String track) throws Exception {
        List<String> all = new ArrayList<>();
        for (String[] f : csv()) {
            // Expected order is the csv order of that track's rows, so the rows must be listed in
            // time order.
            if (f[0].equals(track)) all.add(track + f[1]);
        }
        // -1 lets the first sample after a decoder starts be any sample.
        int next = -1;
        for (String f : new ArrayList<>(fed)) {
            if (f.equals(track + "+")) {
                next = -1;
            } else if (f.startsWith(track)) {
                int at = all.indexOf(f);
                // After a start, each sample must be the one right after the previous, for example
                // the second row following the first.
                assertTrue(fed.toString(), at >= 0 && (next < 0 || at == next));
                next = at + 1;
            }
        }
    }

    @Test
    public void partlyCachedMovieShowsFirstFramePlaysStallsRecoversAndCompletes() throws Exception {
        // 6000 bytes are on disk, and the server sends from the requested offset up to 13000, then
        // waits for the latch.
        player(6000, 13000).prepare();
        assertTrue(player.state.toString(), in(PlayerCore.PlayerState.PAUSE));
        assertEquals(List.of("prepared"), events);
        // Reaching PAUSE also means the first video sample, at time 0, was decoded.
        assertTrue(fed.contains("v0"));

        player.setVolume(true);
        player.start();
        // Playback runs until the served bytes are used up, then stalls.
        assertTrue(player.state.toString(), in(PlayerCore.PlayerState.STALL));
        // the served bytes end in the video sample at 933 ms
        assertEquals(940, player.getCurrentPosition(), 20);
        assertEquals(View.VISIBLE, player.events.loadingView.getVisibility());
        // During the stall the audio decoder holds no codec.
        assertNull(player.session.audioDecoder.codec);

        // Releasing the rest of the file lets playback recover and run to the end.
        rest.countDown();
        assertTrue(player.state.toString(), in(PlayerCore.PlayerState.COMPLETE));
        assertEquals(View.GONE, player.events.loadingView.getVisibility());
        assertEquals(List.of("prepared", "complete"), events);
        // The last video and audio samples both reached a decoder.
        assertTrue(fed.contains("v1933333") && fed.contains("a2043356"));
        assertFedInOrder("v");
        assertFedInOrder("a");
    }

    @Test
    public void soundGoesOffAndOnWhilePlaying() throws Exception {
        // Fully cached, so the split is never used.
        player(movie.length, 0).prepare();
        assertTrue(in(PlayerCore.PlayerState.PAUSE));
        player.setVolume(true);
        player.start();
        assertTrue(pump(() -> player.getCurrentPosition() >= 300));
        // The sink writes on its own thread, which has to run before its PCM writes reach the
        // shadow AudioTrack.
        shadowOf(((AudioSink) player.session.audioDecoder.sink).thread.getLooper()).idle();
        assertFalse(pcm.isEmpty());

        player.setVolume(false);
        assertTrue(pump(() -> player.getCurrentPosition() >= 600));
        // Muting leaves the audio track disabled but playing, with its decoder back at INIT.
        assertEquals(TrackRenderer.RenderState.PLAYING_DISABLED, player.audioController.state);
        assertEquals(DecoderSession.DecoderState.INIT, player.session.audioDecoder.state);
        // Counts the writes made so far, so any growth after unmuting shows that sound resumed.
        int silent = pcm.size();

        player.setVolume(true);
        // Unmuting takes effect on a later tick, so the test waits for it.
        assertTrue(pump(() -> player.audioController.state == TrackRenderer.RenderState.PLAYING_ENABLED));
        assertTrue(pump(() -> player.getCurrentPosition() >= 900));
        shadowOf(((AudioSink) player.session.audioDecoder.sink).thread.getLooper()).idle();
        assertTrue(pcm.size() > silent);
        assertEquals(PlayerCore.PlayerState.PLAYING, player.state);
    }

    @Test
    public void downloadFailureEndsInErrorAndReachesTheView() throws Exception {
        // A negative split makes the server answer 500.
        player(6000, -1).prepare();
        assertTrue(in(PlayerCore.PlayerState.ERROR));
        assertEquals(PlayerCallbacks.PlayerState.ERROR, view.state);
        // Exactly one error code reaches the view's controller.
        assertEquals(List.of(ErrorCode.MOVIE_DOWNLOAD_NETWORK_ERROR), errors);
        // The loader state is cleared after the failure.
        assertNull(((LoaderDispatcher) player.demuxer).loaderState);
        assertEquals(TrackRenderer.RenderState.INIT_SOUND_TRACK_LESS, player.audioController.state);
    }

    @Test
    public void errorStateThatKeepsThrowingStillReachesTheView() throws Exception {
        // Not prepared, so the player is in its initial state.
        player(movie.length, 0);
        // the sound track counts as started but has no session, so entering ERROR throws each time
        player.audioController.state = TrackRenderer.RenderState.INIT_DISABLED;
        // Runs the error step directly, through the guard that is meant to make it reach the view
        // even when it throws.
        new GuardedPostCallbackTask(player, new ErrorStateCallback(player, new ErrorInfo(ErrorCode.MOVIE_DOWNLOAD_NETWORK_ERROR))).run();
        idle();
        // The view still ends in ERROR.
        assertEquals(PlayerCallbacks.PlayerState.ERROR, view.state);
    }

    @Test
    public void downloadEndingBeforeTheLoadersOffsetEndsInErrorWithItsCode() throws Exception {
        player(6000, 13000).prepare();
        assertTrue(player.state.toString(), in(PlayerCore.PlayerState.PAUSE));
        // The download reports, as its Downloader would, a whole file shorter than what the loader has read.
        ((CacheLoader) ((LoaderDispatcher) player.demuxer).loaderState.source).updateState(100, true, null, false);
        assertTrue(player.state.toString(), in(PlayerCore.PlayerState.ERROR));
        assertEquals(PlayerCallbacks.PlayerState.ERROR, view.state);
        // Exactly one error, with the code for an offset beyond the downloaded length.
        assertEquals(List.of(ErrorCode.MOVIE_FILE_IO_MEDIATOR_PREPARE_REQUESTED_OFFSET_EXCEED_DOWNLOADED_LENGTH_NOT_FULL_CACHED), errors);
    }
}
