/*
 * Tests a disk cache in which a StorageRoot hands out one DiskCacheEntry per key over a
 * DiskStorage directory. Bytes go in through FileRecords and out through FileSessions, and an
 * EntryOpenTask makes an entry active, with a marker file beside its data. ImageLoader decodes
 * entries reached through a CacheSnapshot, CacheTrimmer deletes unused entries and CacheHolder
 * reports mode changes. Work posted through the handlers runs only when the main looper idles, and
 * every callback adds to two shared lists that assertions read in arrival order.
 */
package app.adview.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import ads.model.CacheKey;
import app.cache.config.CacheMode;
import media.disk.ReadTask;
import storage.ByteData;
import storage.DiskStorage;
import storage.FileRecord;
import storage.FileSession;
import storage.StorageRoot;
import util.ReadResult;

/**
 * Native graphics mode gives real PNG encoding and decoding, so stored images decode to real
 * pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiskCacheTest {
    private DiskStorage storage;
    private StorageRoot root;
    /**
     * JUnit makes a new instance for each test, so both lists start empty in each test.
     */
    private final List<ErrorInfo> errors = new ArrayList<>();
    private final List<Bitmap> loaded = new ArrayList<>();

    @Before
    public void setUp() {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cache-test");
        storage = new DiskStorage(dir);
        root = new StorageRoot(storage, new Handler(Looper.getMainLooper()));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A 4x3 bitmap of one colour, PNG-encoded, so the size and a pixel show that decoding returned
     * these very pixels.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Only errors are kept; tests check isActive for a successful open.
     */
    private final DiskCacheEntry.OpenListener opened = new DiskCacheEntry.OpenListener() {
        @Override public void onError(ErrorInfo error) { errors.add(error); }
        @Override public void onSuccess() { }
    };

    private final ImageLoader.LoadCallback callback = newCallback();

    private ImageLoader.LoadCallback newCallback() {
        return new ImageLoader.LoadCallback() {
            @Override public void onLoaded(Bitmap bitmap) { loaded.add(bitmap); }
            @Override public void onFailed(ErrorInfo error) { errors.add(error); }
        };
    }

    /** Writes the bytes through a record; complete marks the entry finished. */
    private DiskCacheEntry store(String url, byte[] bytes, boolean complete) {
        DiskCacheEntry entry = root.entryFor(CacheKey.ofUrl(url));
        // From offset 0 with no error listener; without complete the data is written but the entry
        // stays inactive.
        FileRecord record = entry.createRecord(0, null).value;
        record.write(bytes, 0, bytes.length);
        record.close();
        if (complete) {
            entry.handler.post(new EntryOpenTask(entry, opened));
            idle();
        }
        return entry;
    }

    @Test
    public void imageViewShowsCachedImage() {
        CacheKey key = CacheKey.ofUrl("https://a.example/red.png");
        DiskCacheEntry entry = store(key.url, png(Color.RED), true);
        ImageLoader loader = new ImageLoader(new CacheSnapshot(Collections.singletonMap(key, entry)));

        // The view comes back at once and gets its bitmap only after the looper runs the decode.
        ImageView view = loader.createImageView(RuntimeEnvironment.getApplication(), key);
        idle();

        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(3, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(1, 1));
    }

    private List<ErrorCode> codes() {
        List<ErrorCode> codes = new ArrayList<>();
        for (ErrorInfo e : errors) {
            codes.add(e.code);
        }
        return codes;
    }

    /**
     * Present if either the data file or the marker file exists.
     */
    private boolean onDisk(DiskCacheEntry entry) {
        return storage.getFile(entry.getKey()).exists()
                || storage.getFile(entry.getKey() + StorageRoot.MARKER_SUFFIX).exists();
    }

    @Test
    public void callbacksWaitingForOneEntryShareOneDecode() {
        CacheKey key = CacheKey.ofUrl("https://a.example/blue.png");
        DiskCacheEntry entry = store(key.url, png(Color.BLUE), false);
        ImageLoader loader = new ImageLoader(new CacheSnapshot(Collections.singletonMap(key, entry)));
        ImageLoader.LoadCallback second = newCallback();

        // Both loads wait on the incomplete entry and deliver nothing; once the EntryOpenTask
        // runs, both waiting callbacks and a later third load get the same Bitmap instance.
        loader.load(key, callback);
        loader.load(key, second);
        idle();
        assertTrue(loaded.isEmpty());
        entry.handler.post(new EntryOpenTask(entry, opened));
        idle();
        loader.load(key, second);
        idle();

        assertEquals(3, loaded.size());
        assertSame(loaded.get(0), loaded.get(1));
        assertSame(loaded.get(0), loaded.get(2));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void loadFailuresCarryTheirCodes() {
        CacheKey key = CacheKey.ofUrl("https://a.example/text.png");
        DiskCacheEntry entry = store(key.url, "not an image".getBytes(StandardCharsets.UTF_8), true);
        ImageLoader loader = new ImageLoader(new CacheSnapshot(Collections.singletonMap(key, entry)));

        // A key missing from the snapshot fails as file-not-found, the text bytes fail as an
        // invalid image, and after the data file is deleted the reload fails as a directory read.
        loader.load(CacheKey.ofUrl("https://a.example/missing.png"), callback);
        loader.load(key, callback);
        idle();
        // A failed decode ends the request, so the next load reads the file again.
        storage.delete(entry.getKey());
        loader.load(key, callback);
        idle();

        assertTrue(loaded.isEmpty());
        assertEquals(Arrays.asList(ErrorCode.BITMAP_DECODER_LOCAL_CACHE_FILE_NOT_FOUND,
                ErrorCode.BITMAP_FACTORY_DECODE_FAIL_BYTE_ARRAY_INVALID_IMAGE,
                ErrorCode.FIVE_DIRECTORY_READ_FAILED), codes());
    }

    @Test
    public void entryWritesReadsAndReportsClosedAfterRemoval() {
        CacheKey key = CacheKey.ofUrl("https://a.example/movie.mp4");
        DiskCacheEntry entry = root.entryFor(key);
        // A repeated key yields the same entry.
        assertSame(entry, root.entryFor(key));
        FileRecord record = entry.createRecord(0, (r, e) -> errors.add(e)).value;
        record.write("hello world".getBytes(StandardCharsets.UTF_8), 0, 11);

        // Opening a session first flushes the live record, so the reader sees all 11 bytes.
        List<String> read = new ArrayList<>();
        FileSession session = entry.openSession(6, (source, data, n) -> read.add(new String(data, 0, n, StandardCharsets.UTF_8))).value;
        // From offset 6, 5 bytes of hello world are indexes 6 to 10, world.
        session.handler.post(new ReadTask(session, 5));
        idle();
        assertEquals(Collections.singletonList("world"), read);
        assertEquals(11, (int) entry.getSize().value);
        // Written data alone leaves the entry inactive; after the EntryOpenTask it can be made
        // readable and reports the storage file's path.
        assertFalse(entry.isActive());
        entry.handler.post(new EntryOpenTask(entry, opened));
        idle();
        assertTrue(entry.isActive());
        assertTrue(entry.setReadable(true).success);
        assertEquals(storage.getFile(entry.getKey()).getAbsolutePath(), entry.getAbsolutePath());

        // Trimming with no keys to keep removes the entry: its files go, the next open reports
        // closed, a write through the old record reports a directory write failure to its
        // listener, and each other call returns its own closed code.
        new CacheTrimmer(root).removeUnusedEntries(Collections.<CacheKey>emptySet());
        idle();
        entry.handler.post(new EntryOpenTask(entry, opened));
        idle();
        record.write(new byte[5], 0, 5);

        assertFalse(entry.isActive());
        assertFalse(onDisk(entry));
        assertEquals(ErrorCode.CACHE_ENTRY_CLOSED_ON_GET_SIZE, entry.getSize().error.code);
        assertEquals(ErrorCode.CACHE_ENTRY_CLOSED_ON_OPEN_SESSION, entry.openSession(0, null).error.code);
        assertEquals(ErrorCode.CACHE_ENTRY_CLOSED_ON_CREATE_RECORD, entry.createRecord(0, null).error.code);
        assertEquals(ErrorCode.CACHE_ENTRY_CLOSED_ON_SET_READABLE, entry.setReadable(true).error.code);
        assertEquals(Arrays.asList(ErrorCode.CACHE_ENTRY_CLOSED_ON_OPEN,
                ErrorCode.FIVE_DIRECTORY_WRITE_FAILED), codes());
    }

    @Test
    public void recordResumesAtItsOffsetAndCompletionOutlivesTheRoot() {
        CacheKey key = CacheKey.ofUrl("https://a.example/resumed.mp4");
        DiskCacheEntry entry = store(key.url, "hello world!!".getBytes(StandardCharsets.UTF_8), false);
        // Resuming at offset 5 keeps hello and writes the 6 bytes of " there", 11 bytes in all;
        // the 2 trailing bytes of the 13-byte original are dropped.
        FileRecord resumed = entry.createRecord(5, null).value;
        resumed.write(" there".getBytes(StandardCharsets.UTF_8), 0, 6);
        resumed.close();
        ReadResult<ByteData> bytes = storage.read(entry.getKey());
        assertEquals("hello there", new String(bytes.value.data, 0, bytes.value.length, StandardCharsets.UTF_8));

        // A marker that cannot be written leaves the entry incomplete.
        DiskCacheEntry blocked = store("https://a.example/blocked.mp4", new byte[1], false);
        // A directory at the marker path makes the marker write fail, so that entry stays inactive
        // with one write failure, while the other entry opened in the same idle completes.
        assertTrue(storage.getFile(blocked.getKey() + StorageRoot.MARKER_SUFFIX).mkdir());
        blocked.handler.post(new EntryOpenTask(blocked, opened));
        entry.handler.post(new EntryOpenTask(entry, opened));
        idle();
        assertFalse(blocked.isActive());
        assertEquals(Collections.singletonList(ErrorCode.FIVE_DIRECTORY_WRITE_FAILED), codes());

        // A new root over the same storage finds the completed entry active, while an entry with
        // data but no marker is not.
        StorageRoot restarted = new StorageRoot(storage, entry.handler);
        assertTrue(restarted.entryFor(key).isActive());
        store("https://a.example/partial.mp4", new byte[1], false);
        assertFalse(restarted.entryFor(CacheKey.ofUrl("https://a.example/partial.mp4")).isActive());
    }

    @Test
    public void trimmerDeletesWhatNoKeyOrLiveSnapshotUses() {
        CacheKey activeKey = CacheKey.ofUrl("https://a.example/active.png");
        CacheKey liveKey = CacheKey.ofUrl("https://a.example/live.png");
        CacheKey deadKey = CacheKey.ofUrl("https://a.example/dead.png");
        CacheKey waitingKey = CacheKey.ofUrl("https://a.example/waiting.png");
        // active is kept by the key set, live by a valid snapshot in the trimmer, dead only by a
        // snapshot marked invalid, and waiting only by a pending load on an incomplete entry.
        DiskCacheEntry active = store(activeKey.url, png(Color.RED), true);
        DiskCacheEntry live = store(liveKey.url, png(Color.RED), true);
        DiskCacheEntry dead = store(deadKey.url, png(Color.RED), true);
        DiskCacheEntry waiting = store(waitingKey.url, png(Color.RED), false);
        CacheTrimmer trimmer = new CacheTrimmer(root);
        CacheSnapshot liveSnapshot = new CacheSnapshot(Collections.singletonMap(liveKey, live));
        CacheSnapshot deadSnapshot = new CacheSnapshot(Collections.singletonMap(deadKey, dead));
        deadSnapshot.valid = false;
        trimmer.snapshots.add(liveSnapshot);
        trimmer.snapshots.add(deadSnapshot);
        new ImageLoader(new CacheSnapshot(Collections.singletonMap(waitingKey, waiting))).load(waitingKey, callback);
        idle();

        trimmer.removeUnusedEntries(Collections.singleton(activeKey));
        idle();

        // Only active and live remain in the root and on disk; the pending load fails with
        // CACHE_ENTRY_REMOVED, and asking for its key again makes a new entry.
        assertTrue(liveSnapshot.valid);
        assertEquals(new HashSet<>(Arrays.asList(active.getKey(), live.getKey())),
                root.entries.keySet());
        assertTrue(active.isActive() && live.isActive() && onDisk(active) && onDisk(live));
        assertFalse(onDisk(dead) || onDisk(waiting));
        assertEquals(Collections.singletonList(ErrorCode.CACHE_ENTRY_REMOVED), codes());
        assertNotSame(waiting, root.entryFor(waitingKey));
    }

    @Test
    public void cacheHolderTellsListenersOnceWhenTheModeChanges() {
        CacheMode first = new CacheMode();
        CacheMode second = new CacheMode();
        // Starts at timestamp 1 with mode first; the unchanged update keeps 1 and each later one
        // adds 1, ending at 3.
        CacheHolder holder = new CacheHolder(new CacheState(null, first, 1));
        List<CacheState> told = new ArrayList<>();
        CacheStateListener listener = told::add;
        holder.addListener(listener);
        // an update that keeps the mode tells no one and keeps the listener
        holder.updateState(s -> s);

        holder.updateState(s -> new CacheState(s.source, second, s.timestamp + 1));
        CacheState changed = holder.getState();
        // Switching back to first changes the mode again, yet told holds only the earlier state,
        // so the listener hears one change and then nothing more.
        holder.updateState(s -> new CacheState(s.source, first, s.timestamp + 1));

        assertSame(second, changed.mode);
        assertEquals(3, holder.getState().timestamp);
        assertEquals(Collections.singletonList(changed), told);
        assertSame(first, holder.getState().mode);
    }
}
