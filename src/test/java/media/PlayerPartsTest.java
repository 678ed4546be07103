/*
 * Checks, under Robolectric with the main looper driven by hand, how the codec driver paces its
 * input offers and reports errors, how the async codec moves an error raised on another thread
 * onto the caller's looper, and how the texture view hands out its surface. The Feeder callback
 * and the view listener both append to the shared list seen. Each test compares that list with the
 * exact sequence it expects, so it checks both the order of callbacks and that none arrive after
 * release. Feeder refuses its first input offer on purpose and then feeds queued samples until
 * none are left.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ad.controller.DebugLogger;
import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import app.media.MediaSample;
import media.codec.AsyncCodec;
import media.codec.CodecDriver;
import media.codec.FrameBuffer;
import media.codec.InputBuffer;
import media.codec.VideoCodec;
import media.player.VideoTextureView;

/** The codec driver both decoders use, and the surface the video one draws on. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPartsTest {
    /**
     * Ordered record of callbacks. JUnit makes a new instance for each test method, so each test
     * starts with an empty list.
     */
    final List<String> seen = new ArrayList<>();

    /**
     * Runs only the tasks already due on the main looper. The fake clock does not move, so delayed
     * retries stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds the samples, declining the first offer; records outputs, format changes and errors. */
    class Feeder implements VideoCodec.Callback {
        final ArrayDeque<MediaSample> samples = new ArrayDeque<>();
        /**
         * Set by the first offer whatever the queue holds, so only that first offer is refused on
         * purpose.
         */
        boolean declined;
        InputBuffer last;

        @Override public boolean onInputAvailable(VideoCodec sender, InputBuffer input) {
            // Kept so a test can reuse the buffer of the slot it refused.
            last = input;
            // An empty queue also gives null, so once the samples are used up every offer is
            // declined and logged again.
            MediaSample next = declined ? samples.pollFirst() : null;
            declined = true;
            if (next == null) {
                seen.add("declined");
                return false;
            }
            // Copies the sample's size bytes, starting at its offset, into the codec buffer before
            // queueing them.
            input.buffer.put(next.data, next.offset, next.size);
            sender.queueInput(input, next, next.size);
            return true;
        }

        @Override public void onOutputAvailable(VideoCodec sender, FrameBuffer frame) {
            // Logged as time:size, so the first sample, at 0 us with 3 bytes, shows as "0:3".
            seen.add(frame.info.presentationTimeUs + ":" + frame.info.size);
            sender.releaseOutput(frame, false);
        }

        @Override public void onFormatChanged(VideoCodec sender, MediaFormat format) {
            seen.add("format");
        }

        @Override public void onError(VideoCodec sender, ErrorInfo error) {
            // The suffix appears only when the callback runs away from the main looper, which lets
            // a test see which thread delivered an error.
            seen.add(error.code.name() + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the looper"));
        }
    }

    CodecDriver driver(Feeder feeder) throws Exception {
        for (int t = 0; t < 3; t++) {
            // Sample t has size 3 + t and time t * 10000 us, so the expected outputs are 0:3,
            // 10000:4 and 20000:5. Only the third sample gets flags 4.
            feeder.samples.add(new MediaSample(new byte[8], 1, 3 + t, t * 10000L, t == 2 ? 4 : 0));
        }
        // Built on the main looper, so every callback it makes runs under idle() or idleFor().
        CodecDriver driver = new CodecDriver(MediaCodec.createDecoderByType("audio/x-test"), feeder, Looper.getMainLooper());
        driver.configure(MediaFormat.createAudioFormat("audio/x-test", 8000, 1), null);
        return driver;
    }

    @Test
    public void codecDriverOffersADeclinedInputAgainAfter100msAndPassesOutputsInOrder() throws Exception {
        driver(new Feeder());
        // The format change and the first, refused offer are both handled without the clock
        // moving.
        idle();
        assertEquals(List.of("format", "declined"), seen);
        // At 99 ms the repeated offer is not yet due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(2, seen.size());
        // The 100th ms brings the repeated offer. The three samples then pass through in order,
        // and the offer after them finds the queue empty and is declined.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("format", "declined", "0:3", "10000:4", "20000:5", "declined"), seen);
    }

    @Test
    public void codecDriverReportsOnlyTheFirstErrorAndNothingAfterRelease() throws Exception {
        Feeder feeder = new Feeder();
        CodecDriver driver = driver(feeder);
        idle();
        // Peeked, not polled, so the sample stays queued.
        MediaSample sample = feeder.samples.peekFirst();
        // the declined slot was handed back to no one: queueing into it again is refused by the codec
        driver.queueInput(new InputBuffer(5, feeder.last.buffer), sample, 3);
        // This second failure must add nothing, because only the first error is reported.
        driver.queueInput(new InputBuffer(6, feeder.last.buffer), sample, 3);
        assertEquals(List.of("format", "declined", ErrorCode.CODEC_QUEUE_INPUT_BUFFER_ERROR.name()), seen);
        assertEquals(CodecDriver.DriverState.ERROR, driver.state);

        driver.release();
        // Two whole retry periods of clock pass after release without any callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(3, seen.size());
        assertEquals(CodecDriver.DriverState.RELEASED, driver.state);
    }

    @Test
    public void asyncCodecHandsPollThreadErrorsToTheCallersLooperAndNoneAfterRelease() throws Exception {
        AsyncCodec codec = new AsyncCodec(MediaCodec.createDecoderByType("audio/x-test"), new Feeder(), Looper.getMainLooper());
        for (int i = 0; i < 2; i++) {
            // as the poll thread reports a failed dequeue, once before and once after release
            Thread poll = new Thread(() -> codec.reportError(new ErrorInfo(ErrorCode.CODEC_DEQUEUE_INPUT_BUFFER_ERROR, (String) null)));
            poll.start();
            // Joining makes sure the report has been posted before the looper runs.
            poll.join();
            // The error must be delivered on the main looper, which is why the expected entry has
            // no suffix.
            idle();
            // On the second pass the report comes after release and must be dropped. A second
            // release is expected to be harmless.
            codec.release();
        }
        assertEquals(List.of(ErrorCode.CODEC_DEQUEUE_INPUT_BUFFER_ERROR.name()), seen);
        assertEquals(AsyncCodec.State.RELEASED, codec.state);
    }

    @Test
    public void textureViewServesAnEarlyRequestWhenTheTextureComesAndReleasesAfterTheListener() {
        VideoTextureView view = new VideoTextureView(RuntimeEnvironment.getApplication(), new DebugLogger());
        List<Surface> surfaces = new ArrayList<>();
        view.setListener(new VideoTextureView.SurfaceListener() {
            @Override public void onSurfaceAvailable(Surface surface) {
                surfaces.add(surface);
            }

            @Override public void onSurfaceDestroyed() {
                // still usable while the listener lets go of it
                assertTrue(surfaces.get(0).isValid());
                seen.add("destroyed");
            }
        }, new Handler(Looper.getMainLooper()));
        // Asked before any texture exists, the view delivers nothing yet but keeps the request.
        view.dispatchSurface();
        idle();
        assertTrue(surfaces.isEmpty());

        SurfaceTexture texture = new SurfaceTexture(0);
        // The texture's arrival serves that earlier request.
        view.onSurfaceTextureAvailable(texture, 160, 120);
        idle();
        assertEquals(1, surfaces.size());
        // asked again, the same surface comes back
        view.dispatchSurface();
        idle();
        assertEquals(surfaces.get(0), surfaces.get(1));

        // Returning false means, under TextureView's listener contract, that the view releases the
        // texture itself. The listener still saw a valid surface, and only afterwards is the
        // surface invalid.
        assertFalse(view.onSurfaceTextureDestroyed(texture));
        idle();
        assertEquals(List.of("destroyed"), seen);
        assertFalse(surfaces.get(0).isValid());
    }
}
