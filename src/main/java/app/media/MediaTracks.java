package app.media;

import android.annotation.TargetApi;

import java.util.List;
import media.util.ByteChain;

@TargetApi(16)
public interface MediaTracks {

    /** Reads the movie header once the moov box is held; true when the formats are known. */
    boolean parseMetadata(ByteChain buf);

    /** The samples whose bytes are held, in file order, each track in its own list. */
    SampleLists readSamples(ByteChain buf);

    /**
     * MediaTrackReader always fills both lists, empty when no samples are ready.
     */
    class SampleLists {

        public List<MediaSample> videoSamples;
        public List<MediaSample> audioSamples;

        public SampleLists(List<MediaSample> videoSamples,
                           List<MediaSample> audioSamples) {
            this.videoSamples = videoSamples;
            this.audioSamples = audioSamples;
        }

    }

}
