/*
 * Marker types: AudioSink implements the outer one and DecoderSession the inner one.
 */
package media.playback;

public interface AudioSinkListener {
  public interface AudioSinkErrorListener {
  }
}
