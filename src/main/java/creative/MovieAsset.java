package creative;

/** Marks the slot where the movie is shown. */
public class MovieAsset {
}
