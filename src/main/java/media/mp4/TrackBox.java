package media.mp4;

/**
 * trak: the container of one track.
 */
public class TrackBox extends Box {
}
