/*
 * Checks that an MP4 movie is read into formats and samples from the disk cache, that a partly
 * cached entry is completed over an HTTP Range request, and that failures come back as error
 * codes. setUp reads the movie once into a static field, starts separate disk and download handler
 * threads, and runs a local HTTP server. The server records each Range header and serves the movie
 * from the requested offset. entry() writes a prefix of the movie into DiskStorage, with an
 * optional completion marker. Consumer reads that entry in chunks and feeds the parser, and
 * Download passes downloaded chunks to the same Consumer, so disk and network bytes fill one
 * buffer. assertSamples then compares every parsed sample with the CSV listing.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import ads.model.CacheKey;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import app.adview.factory.DiskCacheEntry;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import media.disk.ReadTask;
import media.download.DownloadListener;
import media.download.Downloader;
import media.download.LoaderHost;
import media.download.Response;
import media.util.ByteChain;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import storage.DiskStorage;
import storage.FileSession;
import storage.KeyFactory;
import storage.StorageRoot;

/** The movie loader's jobs on a real MP4 (H.264 Baseline + AAC): from disk, over HTTP Range, and its errors. */
@RunWith(RobolectricTestRunner.class)
public class MovieLoadTest {

    /**
     * Shared by every test: the server serves it, entry() copies prefixes from it and
     * assertSamples compares audio bytes against it.
     */
    private static byte[] movie;
    private HandlerThread diskThread;
    private HandlerThread downloadThread;
    private HttpServer server;
    /**
     * Range header of each request, in arrival order, with null for a request that carried none;
     * the server's handler fills it and tests read it only after the download has ended.
     */
    private final List<String> ranges = new ArrayList<>();
    private DiskStorage storage;
    private StorageRoot root;
    private LoaderHost host;

    @Before
    public void setUp() throws Exception {
        // The resource is read only on the first setUp; later tests reuse the same bytes.
        if (movie == null) {
            try (InputStream in = getClass().getResourceAsStream("/media/movie.mp4")) {
                movie = in.readAllBytes();
            }
        }
        diskThread = new HandlerThread("disk");
        diskThread.start();
        downloadThread = new HandlerThread("download");
        downloadThread.start();
        // Downloads and disk sessions run on different loopers, so a test must wait on each
        // handler separately with idle().
        host = new LoaderHost(new Handler(downloadThread.getLooper()));
        storage = new DiskStorage(new File(RuntimeEnvironment.getApplication().getCacheDir(), "movies"));
        root = new StorageRoot(storage, new Handler(diskThread.getLooper()));
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // A path starting with /norange ignores the Range header and answers 200 with the
            // whole body, as a server without range support would.
            boolean honour = range != null && !exchange.getRequestURI().getPath().startsWith("/norange");
            // Dropping every non-digit yields the start offset, e.g. bytes=6000- gives 6000; this
            // relies on an open-ended range that holds a single number.
            int from = honour ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                if (honour) {
                    // For a request from 6000 this reads bytes 6000-(length-1)/length.
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (movie.length - 1) + "/" + movie.length);
                }
                // With the range honoured the reply is 206 and carries the bytes from the offset
                // on; otherwise from is 0, so the reply is 200 with the full length.
                exchange.sendResponseHeaders(honour ? 206 : 200, movie.length - from);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(movie, from, movie.length - from);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // quitSafely lets messages already queued run before each looper stops.
        diskThread.quitSafely();
        downloadThread.quitSafely();
    }

    /**
     * The path chooses how the server responds: /missing gives 404, /norange ignores Range.
     */
    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** An entry of the cache holding the first onDisk bytes of the movie, complete or not. */
    private DiskCacheEntry entry(String url, int onDisk, boolean complete) {
        CacheKey key = new CacheKey(url, "video/mp4", 160, 120);
        storage.write(KeyFactory.toKey(key), Arrays.copyOf(movie, onDisk));
        if (complete) {
            storage.write(KeyFactory.toKey(key) + StorageRoot.MARKER_SUFFIX, new byte[0]);
        }
        return root.entryFor(key);
    }

    private static void idle(Handler handler) throws InterruptedException {
        // The latch is released behind everything already queued on the handler, so returning
        // means every earlier message has run; the test fails after 10 seconds.
        CountDownLatch latch = new CountDownLatch(1);
        handler.post(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    /** Feeds bytes to the parser and collects samples as the loader's SampleAppendTask does. */
    private static class Consumer implements FileSession.Listener {
        final ByteChain buffer = new ByteChain(0);
        final MediaTrackReader parser = new MediaTrackReader(null);
        final List<MediaSample> video = new ArrayList<>();
        final List<MediaSample> audio = new ArrayList<>();
        final CountDownLatch diskDone = new CountDownLatch(1);
        boolean metadata;
        int limit;
        /**
         * Starts at 1 so that the tests' checks for 0 (end of data) and -1 (read past the end)
         * pass only after such a read was actually reported.
         */
        int lastRead = 1;

        void append(int fileOffset, byte[] data, int start, int size) {
            buffer.append(fileOffset, data, start, size);
            // Metadata parsing is retried on each append until it succeeds; only after that are
            // samples read, each call taking whatever samples the buffer now completes.
            if (!metadata) {
                metadata = parser.parseMetadata(buffer);
            }
            if (metadata) {
                MediaTracks.SampleLists lists = parser.readSamples(buffer);
                video.addAll(lists.videoSamples);
                audio.addAll(lists.audioSamples);
            }
        }

        /** Reads the session's file in 8 KiB steps up to limit, as CacheLoader.scheduleLoad does. */
        @Override
        public void writeData(FileSession source, byte[] data, int byteCount) {
            lastRead = byteCount;
            // A count of 0 or less ends the read chain and releases the waiting test; tests expect
            // 0 at the end of the data and -1 past the file's end.
            if (byteCount <= 0) {
                diskDone.countDown();
                return;
            }
            // The session position has already moved past the bytes just delivered, so position
            // minus byteCount is their file offset; e.g. position 8192 after a first 8192-byte
            // read gives offset 0.
            append((int) source.position - byteCount, data, 0, byteCount);
            // Asks for at most 8192 bytes and never more than what is left before limit; once
            // limit is reached the request size is 0, and the tests expect the next callback to
            // carry 0 or less.
            source.handler.post(new ReadTask(source, (int) Math.min(8192, limit - source.position)));
        }

        void readDisk(DiskCacheEntry entry, int limit) throws InterruptedException {
            this.limit = limit;
            FileSession session = entry.openSession(0, this).value;
            // Only the first read is posted here; every later read is posted from writeData, so
            // the chain stops only when a read returns 0 or less.
            session.handler.post(new ReadTask(session, Math.min(8192, limit)));
            assertTrue(diskDone.await(10, TimeUnit.SECONDS));
        }
    }

    /** Follows a download as CacheLoader does, appending its chunks to a consumer if there is one. */
    private static class Download implements DownloadListener {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        final List<ErrorInfo> errors = new ArrayList<>();
        final Consumer consumer;
        /**
         * Written by the test thread and read through isLoading, which the downloader may call
         * from the download thread.
         */
        volatile boolean loading;
        int fileSize;
        boolean reconnecting;
        Response response;

        Download(Consumer consumer, boolean loading) {
            this.consumer = consumer;
            this.loading = loading;
        }

        @Override public boolean isLoading(int offset) { return loading; }
        /**
         * started is released only here, so a download that fails before reporting state leaves it
         * at 1.
         */
        @Override public void updateState(int fileSize, boolean endOfStream, Response response, boolean reconnecting) {
            this.fileSize = fileSize;
            this.reconnecting = reconnecting;
            this.response = response;
            started.countDown();
        }
        /**
         * Without a consumer the chunks are dropped, and only the storage file shows what was
         * downloaded.
         */
        @Override public void onDownloadData(byte[] data, int start, int size, int fileOffset) {
            if (consumer != null) {
                consumer.append(fileOffset, data, start, size);
            }
        }
        @Override public void onEndOfStream() { ended.countDown(); }
        @Override public void pause() { }

        Download start(LoaderHost host, String url, DiskCacheEntry entry) throws InterruptedException {
            // Errors go straight into the errors list; the idle that follows means whatever the
            // downloader reported in its first step is recorded by the time start returns.
            host.handler.post(new Downloader(host, url, entry, this, errors::add));
            idle(host.handler);
            return this;
        }
    }

    private static String hex(ByteBuffer buffer) {
        StringBuilder s = new StringBuilder();
        // Absolute get(i) from position to limit leaves the buffer's position unchanged, so the
        // same format buffer can be read again.
        for (int i = buffer.position(); i < buffer.limit(); i++) {
            s.append(String.format("%02x", buffer.get(i)));
        }
        return s.toString();
    }

    /** Every sample as ffprobe lists it (movie.csv: track, time in us, size, flags, file offset). */
    private static void assertSamples(Consumer consumer) throws Exception {
        // Each CSV line takes the next sample of its track in order, so the order within each
        // track must match. Afterwards both counters must equal the list sizes, and the last
        // sample of each track must carry endOfStream.
        int v = 0;
        int a = 0;
        try (BufferedReader csv = new BufferedReader(new InputStreamReader(MovieLoadTest.class.getResourceAsStream("/media/movie.csv")))) {
            for (String line; (line = csv.readLine()) != null; ) {
                String[] f = line.split(",");
                boolean isVideo = f[0].equals("v");
                MediaSample sample = isVideo ? consumer.video.get(v++) : consumer.audio.get(a++);
                int size = Integer.parseInt(f[2]);
                int pos = Integer.parseInt(f[4]);
                // Passing the CSV line as the message makes a failure show which row did not
                // match.
                assertEquals(line, Long.parseLong(f[1]), sample.timeUs);
                assertEquals(line, size, sample.size);
                assertEquals(line, Integer.parseInt(f[3]), sample.flags);
                byte[] data = Arrays.copyOfRange(sample.data, sample.offset, sample.offset + size);
                if (isVideo) {
                    // Video data is checked only for the leading four bytes 0,0,0,1 and is not
                    // compared with the file; audio data must equal the movie's bytes at the
                    // listed offset.
                    assertArrayEquals(line, new byte[] {0, 0, 0, 1}, Arrays.copyOf(data, 4));
                } else {
                    assertArrayEquals(line, Arrays.copyOfRange(movie, pos, pos + size), data);
                }
            }
        }
        assertEquals(v, consumer.video.size());
        assertEquals(a, consumer.audio.size());
        assertTrue(consumer.video.get(v - 1).endOfStream && consumer.audio.get(a - 1).endOfStream);
    }

    @Test
    public void fullyCachedMovieIsReadToFormatsAndSamples() throws Exception {
        // The whole movie plus the marker makes the entry active immediately.
        DiskCacheEntry entry = entry(url("/full.mp4"), movie.length, true);
        assertTrue(entry.isActive());
        Consumer consumer = new Consumer();
        // The limit is the entry's own size, so the chain reads the whole file.
        consumer.readDisk(entry, entry.getSize().value);

        // 0 shows that reading ended on end of data, not on a failed read.
        assertEquals(0, consumer.lastRead);
        MediaFormat video = consumer.parser.videoFormat;
        assertEquals("video/avc", video.getString(MediaFormat.KEY_MIME));
        assertEquals(160, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(120, video.getInteger(MediaFormat.KEY_HEIGHT));
        // Codec config buffers are compared as hex of their bytes from position to limit.
        assertEquals("000000016742d00bd902847e5c0440000003004000000783c48992", hex(video.getByteBuffer("csd-0")));
        assertEquals("0000000168cb8cb2", hex(video.getByteBuffer("csd-1")));
        assertEquals(2275, video.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
        MediaFormat audio = consumer.parser.audioFormat;
        assertEquals("audio/mp4a-latm", audio.getString(MediaFormat.KEY_MIME));
        assertEquals(22050, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(1, audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals("138856e500", hex(audio.getByteBuffer("csd-0")));
        assertSamples(consumer);
    }

    @Test
    public void partlyCachedMovieIsDownloadedOverRangeAndCompletesTheEntry() throws Exception {
        // Only 6000 bytes and no marker, so the entry stays inactive until the download completes
        // it.
        DiskCacheEntry entry = entry(url("/movie.mp4"), 6000, false);
        assertFalse(entry.isActive());
        Consumer consumer = new Consumer();
        consumer.readDisk(entry, 6000);

        // With loading false, isLoading reports that nobody wants data yet.
        Download download = new Download(consumer, false).start(host, url("/movie.mp4"), entry);
        // Nobody wants data yet: the download waits until the consumer resumes it.
        assertEquals(6000, download.fileSize);
        // The test expects the downloader to continue from the 6000 cached bytes, not start over,
        // and to say so by reporting reconnecting.
        assertTrue(download.reconnecting);
        download.loading = true;
        ((Downloader.ResponseHandler) download.response).downloader.resumeDownload();
        assertTrue(download.ended.await(10, TimeUnit.SECONDS));
        // Both threads are drained so that work still queued after end of stream runs before the
        // entry and its file are checked.
        idle(host.handler);
        idle(entry.handler);

        // Exactly one request, ranged from the cached length.
        assertEquals(Arrays.asList("bytes=6000-"), ranges);
        assertTrue(download.errors.isEmpty());
        assertTrue(entry.isActive());
        assertArrayEquals(movie, Files.readAllBytes(storage.getFile(entry.getKey()).toPath()));
        // The samples come from the 6000 disk bytes followed by the downloaded rest, so the whole
        // CSV must match across the join.
        assertSamples(consumer);
    }

    @Test
    public void downloadAndDiskFailuresCarryTheirErrorCodes() throws Exception {
        // 100 cached bytes at a path the server answers with 404.
        DiskCacheEntry missing = entry(url("/missing.mp4"), 100, false);
        Download failed = new Download(null, true).start(host, url("/missing.mp4"), missing);
        assertEquals(1, failed.errors.size());
        // The 404 arrives as a single MOVIE_DOWNLOAD_NETWORK_ERROR, and updateState is never
        // called, so started is still 1.
        assertEquals(ErrorCode.MOVIE_DOWNLOAD_NETWORK_ERROR, failed.errors.get(0).code);
        assertEquals(1, failed.started.getCount());

        // A server that ignores the Range sends the whole file, which is written again from 0.
        DiskCacheEntry noRange = entry(url("/norange.mp4"), 100, false);
        Download whole = new Download(null, true).start(host, url("/norange.mp4"), noRange);
        assertTrue(whole.ended.await(10, TimeUnit.SECONDS));
        // fileSize 0 shows that the whole 200 reply is written from the start, replacing the 100
        // cached bytes.
        assertEquals(0, whole.fileSize);
        assertTrue(whole.errors.isEmpty());
        assertArrayEquals(movie, Files.readAllBytes(storage.getFile(noRange.getKey()).toPath()));

        // A disk read past the end of the file reports -1 bytes.
        Consumer consumer = new Consumer();
        // The entry holds 100 bytes but the limit is 200, so reading goes past the file's end, and
        // the few bytes seen give the parser no video format.
        consumer.readDisk(missing, 200);
        assertEquals(-1, consumer.lastRead);
        assertNull(consumer.parser.videoFormat);
    }

}
