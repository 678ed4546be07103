package app.media;

import ad.controller.DebugLogger;
import android.annotation.TargetApi;
import android.media.MediaFormat;

@TargetApi(16)
public class MediaTrackReader extends TrackReader implements MediaTracks {

    public MediaFormat videoFormat;
    public MediaFormat audioFormat;

    public MediaTrackReader(DebugLogger context) {
        super(context);
    }

}
