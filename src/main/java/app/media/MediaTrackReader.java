/*
 * Parses an MP4 held in a growing ByteChain into Android MediaFormats and samples. parseMetadata
 * is called again as bytes arrive, resuming at boxOffset until the moov box is fully held, and
 * then builds SampleIndex tables for the first usable video and audio tracks. readSamples then
 * hands out samples in file order through videoSampleId and audioSampleId, converting video to
 * Annex B. Both methods share the buffer and the reader's position fields.
 */
package app.media;

import ad.controller.DebugLogger;
import android.annotation.TargetApi;
import android.media.MediaFormat;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import media.mp4.Box;
import media.mp4.BoxReader;
import media.mp4.HandlerBox;
import media.mp4.MediaHeaderBox;
import media.mp4.SampleDescriptionBox;
import media.mp4.SampleTableBox;
import media.mp4.TrackBox;
import media.util.ByteChain;

@TargetApi(16)
public class MediaTrackReader extends TrackReader implements MediaTracks {

    public MediaFormat videoFormat;
    public MediaFormat audioFormat;

    public MediaTrackReader(DebugLogger errorLogger) {
        super(errorLogger);
    }

    /**
     * Walks the top-level boxes from boxOffset; boxes before moov are skipped by size and stay
     * buffered. The first video (H.264) and audio (AAC) tracks are taken.
     */
    @Override
    public boolean parseMetadata(ByteChain buf) {
        while (buf.has(boxOffset, 8)) {
            buf.seek(boxOffset);
            // Box header: a 32-bit size, then the four-character type.
            long size = buf.readUnsignedInt();
            String type = BoxReader.fourCc(buf.readInt());
            // A size of 1 means a 64-bit size follows the type, so 16 header bytes must be held.
            if (size == 1) {
                if (!buf.has(boxOffset + 8, 8)) {
                    return false;
                }
                size = buf.readLong();
            }
            // A size under 8, including 0, stops parsing. Any other box before moov moves
            // boxOffset forward for this and later calls; for example, a 32-byte box at 0 moves
            // boxOffset to 32.
            if (size < 8 || !type.equals("moov")) {
                if (size < 8) {
                    return false;
                }
                boxOffset += (int) size;
                continue;
            }
            // moov is parsed only when all of its bytes are held; otherwise the method returns
            // false, and a later call retries from the same boxOffset.
            if (!buf.has(boxOffset, size)) {
                return false;
            }
            buf.seek(boxOffset);
            extractor = new BoxReader();
            // Only TrackBox children of moov are read.
            for (Box trak : extractor.read(buf, boxOffset + size).children) {
                if (trak instanceof TrackBox) {
                    readTrack((TrackBox) trak);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Takes a vide track only if none was taken yet and it has avcC, and a soun track only if none
     * was taken yet and it has an AudioSpecificConfig; all other tracks are ignored. A missing
     * mdia or minf throws from childOfType.
     */
    private void readTrack(TrackBox trak) {
        Box mdia = childOfType(trak, "mdia");
        String handlerType = findChildOfType(mdia, HandlerBox.class).handlerType;
        long timescale = findChildOfType(mdia, MediaHeaderBox.class).timescale;
        SampleTableBox stbl = findChildOfType(childOfType(mdia, "minf"), SampleTableBox.class);
        SampleDescriptionBox stsd = findChildOfType(stbl, SampleDescriptionBox.class);
        if (handlerType.equals("vide") && videoIndex == null && stsd.avcC != null) {
            videoTrack = trak;
            videoIndex = new SampleIndex(timescale, stbl, errorLogger);
            avcConfig = new AvcConfig(stsd.avcC);
            videoFormat = MediaFormat.createVideoFormat("video/avc", stsd.width, stsd.height);
            videoFormat.setByteBuffer("csd-0", ByteBuffer.wrap(avcConfig.csd0()));
            videoFormat.setByteBuffer("csd-1", ByteBuffer.wrap(avcConfig.csd1()));
            // The largest sample size sets the decoder's input buffer size.
            int maxSize = 0;
            for (int i = 0; i < videoIndex.sampleCount; i++) {
                maxSize = Math.max(maxSize, videoIndex.getSampleSize(i));
            }
            // Shorter length prefixes grow by up to (4 - n) bytes per NAL unit of at least n + 1 bytes.
            int n = avcConfig.nalLengthSize;
            // Example: a largest sample of 1000 bytes with 2-byte prefixes gives 1000 + 2 * (333 +
            // 1) = 1668; with 4-byte prefixes it stays 1000.
            videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxSize + (4 - n) * (maxSize / (n + 1) + 1));
        } else if (handlerType.equals("soun") && audioIndex == null && stsd.audioSpecificConfig != null) {
            audioIndex = new SampleIndex(timescale, stbl, errorLogger);
            audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm", stsd.sampleRate, stsd.channelCount);
            audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(stsd.audioSpecificConfig));
        }
    }

    /**
     * Returns the first child with exactly this type, throwing instead of returning null.
     */
    private static Box childOfType(Box box, String type) {
        for (Box child : box.children) {
            if (child.type.equals(type)) {
                return child;
            }
        }
        throw new IllegalStateException("No " + type + " in " + box.type);
    }

    /**
     * Takes the next video sample (videoSampleId) or audio sample (audioSampleId), whichever lies
     * first in the file, until one is not all held; then drops the bytes before the next one.
     */
    @Override
    public SampleLists readSamples(ByteChain buf) {
        List<MediaSample> video = new ArrayList<>();
        List<MediaSample> audio = new ArrayList<>();
        // Before parseMetadata succeeds there is nothing to read.
        if (extractor == null) {
            return new SampleLists(video, audio);
        }
        long next;
        while (true) {
            long videoOffset = nextOffset(videoIndex, videoSampleId);
            long audioOffset = nextOffset(audioIndex, audioSampleId);
            next = Math.min(videoOffset, audioOffset);
            if (next == Long.MAX_VALUE) {
                break;
            }
            // On equal offsets the video sample is taken first.
            boolean isVideo = videoOffset <= audioOffset;
            SampleIndex index = isVideo ? videoIndex : audioIndex;
            int id = isVideo ? videoSampleId : audioSampleId;
            int size = index.getSampleSize(id);
            // A -1 from the index, for a missing chunk offset or size, ends up here.
            if (next < 0 || size < 0) {
                throw new IllegalStateException("Sample " + id + " has offset " + next + ", size " + size);
            }
            // Stops at the first sample not fully buffered; that sample is retried on the next
            // call.
            if (!buf.has(next, size)) {
                break;
            }
            byte[] data = buf.copy(next, size);
            if (isVideo) {
                // The converted length can differ from size, so data.length is used.
                data = avcConfig.toAnnexB(data);
                video.add(new MediaSample(data, 0, data.length, index.sampleTimesUs[id], index.getSampleFlags(id)));
                videoSampleId++;
            } else {
                audio.add(new MediaSample(data, 0, size, index.sampleTimesUs[id], index.getSampleFlags(id)));
                audioSampleId++;
            }
        }
        // next is the first unread sample, or Long.MAX_VALUE once both tracks are done.
        buf.discardBefore(next);
        return new SampleLists(video, audio);
    }

    /**
     * Long.MAX_VALUE for an absent or finished track, so Math.min picks the other track.
     */
    private static long nextOffset(SampleIndex index, int id) {
        return index != null && id < index.sampleCount ? index.getSampleOffset(id) : Long.MAX_VALUE;
    }

}
