package ads.core;

public interface Resizable {
    /**
     * Called with the new width and height after a size change.
     */
    void onSizeChanged2(int width, int height);
}
