package media.playback;

import java.util.ArrayDeque;

import app.media.MediaSample;

public class SampleQueue {
  // state ------------------------------------------------------------------------------------------------------------

  // data structures
  public final ArrayDeque<MediaSample> pendingSamples = new ArrayDeque<>();
  public final ArrayDeque<MediaSample> readySamples = new ArrayDeque<>();

  // decoding state
  public boolean endOfStream = false;
  public long lastTimeUs = 0;
  public boolean enabled = true;

  /**
   * True when the stream cannot hold up rendering at timeUs: it is not enabled, has ended, or has
   * data up to that time.
   */
  public boolean canRenderAt (long timeUs) {
    return !enabled ||
           endOfStream ||
           lastTimeUs >= timeUs;
  }
}
