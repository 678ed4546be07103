package ad.controller;

import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ads.core.AdEventSink;
import ads.core.AdRequestConfig;
import ads.core.ErrorCode;
import ads.core.ErrorHolder;
import ads.core.ErrorInfo;
import ads.core.SourceType;
import ads.model.AdResponse;
import ads.model.CacheKey;
import ads.model.CachedAdOperation;
import ads.model.CcId;
import app.adview.factory.CacheState;
import app.adview.factory.DiskCacheEntry;
import app.playback.SessionFactory;
import media.download.DownloadListener;
import media.download.Downloader;
import media.download.Response;
import requests.WireFormat;
import storage.ByteData;
import storage.DiskStorage;
import storage.FileRecord;
import tracking.TrackingEvents;
import util.BooleanResult;
import util.ReadResult;

/**
 * One fetch of the ad list. On the SDK's first fetch the last stored list is put back first
 * (ConstantTransformer). The ad server is asked with the app id and the ids of the ads already
 * cached; its reply is merged into the cached state (AdStoreMerger: new ads added, deleted ads and
 * their files dropped, next playable times, scores and config replaced), stored as the newest
 * "adcfg-" file, and every file of the new ads that is not complete yet is downloaded into the
 * disk cache, where it is marked complete at its end. A failed fetch or download is set in
 * ErrorHolder and logged.
 */
public class AdLoadTask implements Runnable {
    static final String TAG = "AdLoadTask";
    static final String CONFIG_PREFIX = "adcfg-";
    static final String SUCCESS_SUFFIX = "_SUCCESS";

    public final SessionFactory sessionFactory;
    public final AdEventSink eventSink;
    public final AdRequestConfig config;
    public final AdStore store;
    public final TrackingEvents trackingEvents;
    public final ErrorHolder errorHolder;
    public final DebugLogger logger;
    public final AdLoadStarter starter;

    public AdLoadTask(SessionFactory sessionFactory, AdEventSink eventSink, AdRequestConfig config, AdStore store,
                      TrackingEvents trackingEvents, ErrorHolder errorHolder, DebugLogger logger, AdLoadStarter starter) {
        this.sessionFactory = sessionFactory;
        this.eventSink = eventSink;
        this.config = config;
        this.store = store;
        this.trackingEvents = trackingEvents;
        this.errorHolder = errorHolder;
        this.logger = logger;
        this.starter = starter;
    }

    @Override
    public void run() {
        // Restored ads come first. apply only returns ads whose ccId is not cached yet, so a
        // restored ad is not queued twice.
        Set<AdResponse> toDownload = new LinkedHashSet<>(restore());
        List<String> cached = new ArrayList<>();
        // Read after restore, so the ids of a restored list are reported to the server as already
        // cached.
        for (AdResponse ad : store.cache.getState().source.ads) {
            cached.add(ad.ccId.toKey());
        }
        String url = Uri.parse(config.url).buildUpon()
                .appendQueryParameter("appId", sessionFactory.settings.appId)
                .appendQueryParameter("cached", TextUtils.join(",", cached))
                .build().toString();
        ReadResult<String> reply = config.client.get(url);
        // A failed fetch still falls through to download, so a restored list's files are fetched
        // even when the server can't be reached.
        if (!reply.success) {
            fail(new ErrorInfo(ErrorCode.AD_LOAD_NETWORK_ERROR, url, null, reply.error));
        } else {
            try {
                toDownload.addAll(apply(WireFormat.parseAdList(reply.value)));
                // Saved only after the reply parsed and merged, so a malformed reply never
                // replaces the stored list.
                save(reply.value, store.timer.getNow());
            } catch (JSONException e) {
                fail(new ErrorInfo(ErrorCode.AD_LOAD_INVALID_RESPONSE, url, e, null));
            }
        }
        download(toDownload);
    }

    /** Puts back the newest completely stored list while nothing is loaded yet; returns its ads. */
    List<AdResponse> restore() {
        // Only while the state's mode is still null. Once a list is loaded, later fetches merge
        // into it instead.
        if (store.cache.getState().mode != null) {
            return Collections.emptyList();
        }
        DiskStorage storage = new DiskStorage(config.configStore.dir);
        File[] files = config.configStore.listConfigFiles();
        // Newest first. The first file that is marked, readable and parsable wins, and the older
        // ones are ignored.
        for (int i = files.length - 1; i >= 0; i--) {
            File file = files[i];
            // save writes the marker last, so an unmarked file may be half written and is skipped.
            if (!new File(file.getPath() + SUCCESS_SUFFIX).exists()) {
                continue;
            }
            ReadResult<ByteData> text = storage.read(file.getName());
            if (!text.success) {
                logger.logMessage(TAG + ": " + text.error.describe());
                continue;
            }
            try {
                ads.core.AdResponse saved = WireFormat.parseAdList(new String(text.value.data, 0, text.value.length, StandardCharsets.UTF_8));
                // Takes the time back out of the name: a save at now=42 wrote
                // "adcfg-0000000000042", which gives 42. A name that is not a number throws and is
                // caught below, so the next older file is tried.
                long timestamp = Long.parseLong(file.getName().substring(CONFIG_PREFIX.length()));
                List<AdResponse> ads = saved.ads == null ? new ArrayList<AdResponse>() : new ArrayList<>(saved.ads);
                SourceType source = new SourceType(ads, nextPlayableTimes(saved.extras), saved.adsByName);
                store.cache.updateState(new ConstantTransformer(store, new CacheState(source, saved.metadata, timestamp)));
                return ads;
            } catch (JSONException | RuntimeException e) {
                logger.logError(e);
            }
        }
        return Collections.emptyList();
    }

    /** Merges the reply into the cached state and frees the files of the ads it drops; returns the new ads. */
    List<AdResponse> apply(ads.core.AdResponse response) {
        Set<CcId> known = new HashSet<>();
        for (AdResponse ad : store.cache.getState().source.ads) {
            known.add(ad.ccId);
        }
        List<AdResponse> added = new ArrayList<>();
        if (response.ads != null) {
            for (AdResponse ad : response.ads) {
                // add is false for an id already cached or repeated in the reply, so each new ad
                // is taken once.
                if (known.add(ad.ccId)) {
                    added.add(ad);
                }
            }
        }
        List<CcId> removedIds = new ArrayList<>();
        if (response.extras != null) {
            for (CachedAdOperation operation : response.extras) {
                if (operation.operationType == CachedAdOperation.OperationType.DELETE) {
                    removedIds.add(operation.ccId);
                }
            }
        }
        List<AdResponse> removed = new ArrayList<>();
        // The merger fills removed with the ads it dropped. Their files are freed only afterwards,
        // because removeAd keeps whatever the state still lists.
        store.cache.updateState(new AdStoreMerger(store, removed, removedIds, added, nextPlayableTimes(response.extras),
                response.adsByName, response.metadata));
        for (AdResponse ad : removed) {
            store.storage.removeAd(ad);
        }
        return added;
    }

    /**
     * A null list gives an empty map. A later operation for the same id overwrites an earlier one.
     */
    static Map<CcId, Long> nextPlayableTimes(List<CachedAdOperation> operations) {
        Map<CcId, Long> times = new HashMap<>();
        if (operations != null) {
            for (CachedAdOperation operation : operations) {
                if (operation.operationType == CachedAdOperation.OperationType.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                    times.put(operation.ccId, operation.nextPlayableTimestampMs);
                }
            }
        }
        return times;
    }

    /** Writes the reply as the newest stored list, its marker after it, then drops the older ones. */
    void save(String text, long now) {
        // Listed before the new file is written, so the new file is not among those deleted. The
        // equals check below guards a name reused within the same millisecond.
        File[] older = config.configStore.listConfigFiles();
        DiskStorage files = new DiskStorage(config.configStore.dir);
        // Zero-padded to 13 digits so name order is time order: now=42 gives
        // "adcfg-0000000000042".
        File file = files.getFile(String.format(Locale.US, "%s%013d", CONFIG_PREFIX, now));
        BooleanResult written = files.write(file.getName(), text.getBytes(StandardCharsets.UTF_8));
        if (written.success) {
            // The marker is written only after the whole list, so restore never takes a partial
            // file.
            written = files.write(file.getName() + SUCCESS_SUFFIX, new byte[0]);
        }
        // On any write failure the older lists are left in place.
        if (!written.success) {
            logger.logMessage(TAG + ": " + written.error.describe());
            return;
        }
        for (File old : older) {
            if (!old.equals(file)) {
                // The marker goes first. If the second delete doesn't happen, the leftover file
                // has no marker and restore skips it.
                new File(old.getPath() + SUCCESS_SUFFIX).delete();
                old.delete();
            }
        }
    }

    /** Starts a download of each file of the ads that is neither complete nor being written. */
    void download(Set<AdResponse> ads) {
        Set<CacheKey> keys = new LinkedHashSet<>();
        for (AdResponse ad : ads) {
            keys.addAll(ad.resources);
        }
        for (CacheKey key : keys) {
            if (key == null) {
                continue;
            }
            DiskCacheEntry entry = sessionFactory.storage.entryFor(key);
            FileRecord writing;
            // currentRecord is read under the entry's lock, because a download sets it while it
            // writes the entry.
            synchronized (entry.lock) {
                writing = entry.currentRecord != null ? entry.currentRecord.get() : null;
            }
            // Complete entries and entries being written are skipped, so a file is not fetched
            // twice at once.
            if (entry.isActive() || writing != null) {
                continue;
            }
            // Runs on the loader thread. A failed download reaches fail like a failed fetch.
            config.loaderHost.handler.post(new Downloader(config.loaderHost, key.url, entry, new WholeFile(), this::fail));
        }
    }

    void fail(ErrorInfo error) {
        errorHolder.setError(TAG, error);
        logger.logMessage(TAG + ": " + error.describe());
    }

    /** Takes the whole file at once: an ad's files are cached before it plays. */
    static class WholeFile implements DownloadListener {
        @Override
        public boolean isLoading(int offset) {
            // Always true, so every offset is wanted and the download runs to the end of the file.
            return true;
        }

        @Override
        public void updateState(int fileSize, boolean endOfStream, Response response, boolean reconnecting) {
        }

        @Override
        public void onDownloadData(byte[] data, int offsetFromStartByteInclusive, int size, int offsetFromResourceFileHead) {
        }

        @Override
        public void onEndOfStream() {
        }

        @Override
        public void pause() {
        }
    }
}
