package media.mp4;

/**
 * stbl: the container of a track's sample tables.
 */
public class SampleTableBox extends Box {
}
