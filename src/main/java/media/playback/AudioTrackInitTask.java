/*
 * Builds a streaming AudioTrack from a decoder MediaFormat on the sink thread and starts it
 * playing. TrackRenderer.prepareDecoder posts it for the first format and AudioSink.startTrack for
 * later format changes. Any existing track is stopped and released first. Each failure goes
 * through AudioSink.setError and ends the task.
 */
package media.playback;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.os.Build;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;

public class AudioTrackInitTask implements Runnable {
    public final AudioSink sink;
    public final MediaFormat format;

    @Override
    public void run () {
        // Only PLAYING proceeds. A release task posted at the front of the queue resets the state,
        // so an init task queued behind it returns.
        if (sink.state != AudioSink.AudioSinkState.PLAYING) return;        AudioSink.stopAndReleaseTrack(sink);
        //encode
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        // The format's PCM encoding is read only from API 24 on; older levels and formats without
        // the key use 16-bit PCM.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && format.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
            encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
        }
        //channel
        int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Channel counts other than 1 or 2 keep the mono configuration.
        switch (channelCount) {
            case 1:
                channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                break;
            case 2:
                channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                break;
            default:
        }

        int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        // getMinBufferSize signals failure with negative codes, so these are checked before the
        // value is used as a size.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        switch (bufferSize) {
            case AudioTrack.ERROR_BAD_VALUE:
                AudioSink.setError(sink, new ErrorInfo(ErrorCode.AUDIO_MIN_BUFFER_SIZE_BAD_VALUE));
                return;
            case AudioTrack.ERROR: {
                AudioSink.setError(sink, new ErrorInfo(ErrorCode.AUDIO_MIN_BUFFER_SIZE_ERROR));
                return;
            }
        }

        // create a streaming AudioTrack with the minimum buffer size
        try {
            // Any exception here is reported and leaves sink.track null.
            sink.track = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sampleRate,
                    channelConfig,
                    encoding,
                    bufferSize,
                    AudioTrack.MODE_STREAM
            );
        } catch (Exception e) {
            AudioSink.setError(sink, new ErrorInfo(ErrorCode.AUDIO_TRACK_CREATE_FAILED, null, e, null));
            return;
        }

        // initialize position listener
        if (sink.track.setPositionNotificationPeriod(sampleRate) == AudioTrack.ERROR_INVALID_OPERATION) {
            AudioSink.setError(sink, new ErrorInfo(ErrorCode.AUDIO_POSITION_NOTIFICATION_FAILED));
            return;
        }
        sink.track.setPlaybackPositionUpdateListener(AudioSink.positionListener);

        // start the audio output
        try {
            // If play fails, the track stays on the sink, so the release task still stops and
            // frees it.
            sink.track.play();
        } catch (Exception e) {
            AudioSink.setError(sink, new ErrorInfo(ErrorCode.AUDIO_TRACK_PLAY_FAILED, null, e, null));
            return;
        }
    }

    public AudioTrackInitTask (AudioSink sink, MediaFormat format) {
        this.sink = sink;
        this.format = format;
    }
}
