/*
 * Writes one decoded PCM byte array to the sink's track on the sink thread.
 * DecoderSession.onOutputAvailable posts it after copying the codec's output buffer.
 */
package media.playback;

import android.media.AudioManager;
import android.media.AudioTrack;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class AudioWriteTask implements Runnable {
    public final AudioSink sink;
    public final byte[] data;

    @Override
    public void run () {
        // This skips writes once the sink has left PLAYING, and before or after a failed track
        // setup.
        if (sink.state != AudioSink.AudioSinkState.PLAYING) return;

        AudioTrack track = sink.track;
        if (track == null) return;

        // write the whole buffer in one call
        int n = track.write(data,0,data.length);
        //error
        switch (n) {
            // Each error code becomes a sink error; any non-negative byte count falls through with
            // no further action.
            case AudioTrack.ERROR_INVALID_OPERATION:
                AudioSink.setError(sink, new ErrorInfo(ErrorCode.AUDIO_TRACK_WRITE_INVALID_OPERATION));
                return;
            case AudioTrack.ERROR_BAD_VALUE:
                AudioSink.setError(sink, new ErrorInfo(ErrorCode.AUDIO_TRACK_WRITE_BAD_VALUE));
                return;
            case AudioTrack.ERROR:
                AudioSink.setError(sink, new ErrorInfo(ErrorCode.AUDIO_TRACK_WRITE_ERROR));
                return;
            case AudioManager.ERROR_DEAD_OBJECT:
                AudioSink.setError(sink, new ErrorInfo(ErrorCode.AUDIO_TRACK_WRITE_DEAD_OBJECT));
                return;
        }
    }

    public AudioWriteTask (AudioSink sink, byte[] data) {
        this.sink = sink;
        this.data = data;
    }
}
