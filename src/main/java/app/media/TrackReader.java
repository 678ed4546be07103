/*
 * Holds the parsing state shared with MediaTrackReader and builds per-track sample tables from an
 * MP4 sample table box. SampleIndex turns the chunk, size, timing and sync boxes into per-sample
 * lookups. chunkOfSample maps each sample to a 0-based chunk, and sampleTimesUs gives its time.
 * getSampleSize, getSampleOffset and getSampleFlags answer what readSamples needs to copy a sample
 * and tag it for MediaCodec. The static finders return the first child of a given class, or null.
 */
package app.media;

import ad.controller.DebugLogger;
import android.media.MediaCodec;
import media.mp4.Box;
import media.mp4.BoxReader;
import media.mp4.ChunkLargeOffsetBox;
import media.mp4.ChunkOffsetBox;
import media.mp4.CompactSampleSizeBox;
import media.mp4.ItemListBox;
import media.mp4.SampleSizeBox;
import media.mp4.SampleTableBox;
import media.mp4.SampleToChunkBox;
import media.mp4.SyncSampleBox;
import media.mp4.TimeToSampleBox;
import media.mp4.TrackBox;

public class TrackReader {

    /**
     * Untyped wrapper over findChildOfType; callers cast the result.
     */
    public static Object findFirstChildOfType(Box box, Class cls) {
        return findChildOfType(box, cls);
    }

    /**
     * Same search over an ItemListBox.Item's children, returning null when none matches.
     */
    public static <T> T findItemOfType(ItemListBox.Item enclosingBox, Class<T> cls) {
        for (ItemListBox.Item item : enclosingBox.children) {
            if (cls.isInstance(item)) {
                return (T) item;
            }
        }
        return null;
    }

    public static <T> T findChildOfType(Box enclosingBox, Class<T> cls) {
        for (Box childBox : enclosingBox.children) {
            if (cls.isInstance(childBox)) {
                return (T) childBox;
            }
        }
        return null;
    }

    /**
     * Sizes come from stsz when present, else from stz2; chunk offsets come from stco when
     * present, else from co64.
     */
    public static class SampleIndex {
        public final ChunkLargeOffsetBox co64;
        public final CompactSampleSizeBox stz2;
        public final ChunkOffsetBox stco;
        public final SampleSizeBox stsz;
        public final SampleToChunkBox stsc;
        public final int[] chunkOfSample;
        /**
         * 1-based sample numbers of key frames, or null when the track has no sync box, in which
         * case every sample counts as a key frame.
         */
        public final long[] syncSamples;
        public final DebugLogger errorLogger;
        public final long timescale;
        public final int sampleCount;
        public final long[] sampleTimesUs;

        public SampleIndex(long timescale, SampleTableBox stbl, DebugLogger errorLogger) {
            this.errorLogger = errorLogger;
            this.timescale = timescale;
            this.stsc = (SampleToChunkBox) TrackReader.findFirstChildOfType(
                    stbl,
                    SampleToChunkBox.class);
            this.stsz = (SampleSizeBox) TrackReader.findFirstChildOfType(
                    stbl,
                    SampleSizeBox.class);
            this.stz2 = (CompactSampleSizeBox) TrackReader.findFirstChildOfType(
                    stbl,
                    CompactSampleSizeBox.class);
            SyncSampleBox stss = (SyncSampleBox) TrackReader.findFirstChildOfType(
                    stbl,
                    SyncSampleBox.class);
            this.stco = (ChunkOffsetBox) TrackReader.findFirstChildOfType(
                    stbl,
                    ChunkOffsetBox.class);
            this.co64 = (ChunkLargeOffsetBox) TrackReader.findFirstChildOfType(
                    stbl,
                    ChunkLargeOffsetBox.class);
            // 0 when neither size box exists, which leaves every table empty.
            this.sampleCount = this.stsz != null ? this.stsz.sampleCount : this.stz2 != null ? this.stz2.sampleSizes.length : 0;
            this.chunkOfSample = new int[this.sampleCount];
            int nextStscIndex = 0;
            int remainingSamplesInChunk = 0;
            int currentChunkId = 0;
            int samplesPerChunk = 0;
            // stsc entries give a 1-based first chunk and a samples-per-chunk count; chunks
            // between entries repeat the last count. Example: entries (1, 2) and (3, 1) over 5
            // samples give chunks [0, 0, 1, 1, 2].
            for (int sampleId = 0; sampleId < this.sampleCount; sampleId++) {
                // Without stsc, every sample stays in chunk 0.
                if (remainingSamplesInChunk <= 0 && this.stsc != null) {
                    // An entry applies once the next chunk's 1-based number, currentChunkId + 2,
                    // has reached its firstChunk.
                    if (this.stsc.entries.size() > nextStscIndex &&
                            this.stsc.entries.get(nextStscIndex).firstChunk <= currentChunkId + 2) {
                        SampleToChunkBox.Entry stscEntry = this.stsc.entries.get(nextStscIndex);
                        currentChunkId = stscEntry.firstChunk - 1;
                        remainingSamplesInChunk = stscEntry.samplesPerChunk;
                        nextStscIndex++;
                        samplesPerChunk = remainingSamplesInChunk;
                    } else {
                        currentChunkId++;
                        remainingSamplesInChunk = samplesPerChunk;
                    }
                }
                this.chunkOfSample[sampleId] = currentChunkId;
                remainingSamplesInChunk--;
            }
            int syncIndex = 0;
            TimeToSampleBox stts = (TimeToSampleBox) TrackReader.findFirstChildOfType(stbl, TimeToSampleBox.class);
            this.sampleTimesUs = new long[this.sampleCount];
            long accumulatedDeltaTicks = 0;
            if (stts != null) {
                int sampleId = 0;
                for (TimeToSampleBox.Entry sttsEntry : stts.entries) {
                    for (int sampleIndex = 0; sampleIndex < sttsEntry.sampleCount && sampleId < this.sampleCount; sampleIndex++) {
                        // Each time is the sum of earlier deltas scaled to microseconds: with
                        // timescale 90000 and delta 3000, sample 1 is at 33333. Samples beyond the
                        // stts entries keep time 0.
                        this.sampleTimesUs[sampleId] = (1000000 * accumulatedDeltaTicks) / this.timescale;
                        accumulatedDeltaTicks += sttsEntry.sampleDelta;
                        sampleId++;
                    }
                }
            }
            if (stss != null) {
                int numSyncSamples = stss.sampleNumbers.size();
                this.syncSamples = new long[numSyncSamples];
                while (syncIndex < numSyncSamples) {
                    this.syncSamples[syncIndex] = stss.sampleNumbers.get(syncIndex);
                    syncIndex++;
                }
                return;
            }
            this.syncSamples = null;
        }

        /**
         * Returns -1 past the table. A nonzero stsz sampleSize means every sample has that size;
         * zero means per-sample sizes are used.
         */
        public int getSampleSize(int sampleId) {
            if (this.stsz != null) {
                if (sampleId >= this.stsz.sampleCount) {
                    return -1;
                }

                int sampleSize = this.stsz.sampleSize;
                if (sampleSize == 0) {
                    if (this.stsz.sampleSizes == null || sampleId >= this.stsz.sampleSizes.length) {
                        return -1;
                    }
                    return this.stsz.sampleSizes[sampleId];
                } else {
                    return sampleSize;
                }
            } else {
                if (sampleId >= this.stz2.sampleSizes.length) {
                    return -1;
                } else {
                    return this.stz2.sampleSizes[sampleId];
                }
            }
        }

        /**
         * True for the final sample and for any id beyond it.
         */
        public boolean isLastSample(int sampleId) {
            return sampleId + 1 >= this.sampleCount;
        }

        /**
         * Sets END_OF_STREAM on the last sample, and KEY_FRAME when sampleId + 1 appears in
         * syncSamples, found by binary search. Example: with syncSamples [1, 31, 61] and sampleId
         * 30, the search narrows to index 1, whose value 31 matches, so the sample is a key frame.
         */
        public int getSampleFlags(int sampleId) {
            boolean syncSample = false;
            int flags = 0;
            if (isLastSample(sampleId)) {
                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
            }
            if (this.syncSamples == null) {
                syncSample = true;
            } else {
                long targetSyncSampleNumber = sampleId + 1;
                int searchBase = 0;
                int searchLimit = this.syncSamples.length;
                int searchIndex;
                if (searchLimit == 0 || targetSyncSampleNumber < this.syncSamples[0]) {
                    searchIndex = -1;
                } else {
                    // A target at or past the last entry is handled without searching.
                    searchIndex = searchLimit - 1;
                    if (targetSyncSampleNumber < this.syncSamples[searchIndex]) {
                        searchIndex = searchLimit / 2;
                        while (true) {
                            long syncSampleNumber = this.syncSamples[searchIndex];
                            // The loop stops at the entry whose range from syncSamples[i] up to
                            // syncSamples[i + 1] holds the target.
                            if (syncSampleNumber <= targetSyncSampleNumber &&
                                    targetSyncSampleNumber < this.syncSamples[searchIndex + 1]) {
                                break;
                            }
                            if (targetSyncSampleNumber < syncSampleNumber) {
                                searchLimit = searchIndex;
                            } else {
                                searchBase = searchIndex;
                            }
                            searchIndex = searchBase + ((searchLimit - searchBase) / 2);
                        }
                    }
                }
                // -1 means the sample lies before the first sync sample
                if (searchIndex >= 0 && this.syncSamples[searchIndex] == targetSyncSampleNumber) {
                    syncSample = true;
                }
            }
            if (syncSample) {
                return flags | MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            return flags;
        }

        /**
         * Adds the sizes of earlier samples in the same chunk to that chunk's offset, taken from
         * stco, or from co64 if there is no stco. Example: chunkOfSample [0, 0, 1], sizes 100 and
         * 200, and offsets [1000, 5000] give 1100 for sample 1 and 5000 for sample 2. Returns -1
         * when the chunk has no offset entry.
         */
        public long getSampleOffset(int sampleId) {
            int currentChunkId = this.chunkOfSample[sampleId];
            long offset = 0;
            // Walks back only while the preceding samples belong to the same chunk.
            for (int i = sampleId - 1; i >= 0 && this.chunkOfSample[i] == currentChunkId; i--) {
                offset += getSampleSize(i);
            }
            if (currentChunkId == -1) {
                errorLogger.getClass();
                return -1;
            } else if (this.stco != null) {
                if (this.stco.chunkOffsets.size() > currentChunkId) {
                    return offset + this.stco.chunkOffsets.get(currentChunkId);
                } else {
                    return -1;
                }
            } else {
                if (this.co64.chunkOffsets.size() > currentChunkId) {
                    return offset + this.co64.chunkOffsets.get(currentChunkId);
                } else {
                    return -1;
                }
            }
        }

    }

    public final DebugLogger errorLogger;
    /**
     * Set once parseMetadata has parsed moov; readSamples returns empty lists until then.
     */
    public BoxReader extractor;
    public TrackBox videoTrack;
    /**
     * Set only for the first accepted video track; null when none was found.
     */
    public SampleIndex videoIndex;
    public SampleIndex audioIndex;
    public AvcConfig avcConfig;
    /**
     * Index of the next video sample to return; audioSampleId is the audio counterpart.
     */
    public int videoSampleId;
    /**
     * File offset of the next top-level box to examine, kept between parseMetadata calls.
     */
    public int boxOffset;
    public int audioSampleId;
    public boolean seeking;
    public DataChunk editList;

    public TrackReader(DebugLogger errorLogger) {
        boxOffset = 0;
        audioSampleId = 0;
        seeking = false;
        this.errorLogger = errorLogger;
    }

}
