package creative;

/** Kinds of asset; the overlay picks its view by ordinal. */
public enum AssetType {
    /**
     * The overlay picks views by ordinal, so add new kinds only at the end and never reorder.
     */
    TEXT,
    IMAGE,
    MOVIE,
    HTML,
    SLIDESHOW,
    PROGRESS_IMAGE,
    COUNTDOWN,
    IMAGE_LIST
}
