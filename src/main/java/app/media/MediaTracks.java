package app.media;

import android.annotation.TargetApi;

import java.util.List;

@TargetApi(16)
public interface MediaTracks {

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
