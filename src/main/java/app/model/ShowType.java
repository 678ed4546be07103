/*
 * Two show-type constants, each tagged with a fixed integer code.
 */
package app.model;

public enum ShowType {
    SHOW_NEW_AD(1),
    SHOW_CACHED_AD(2);

    public final int code;

    ShowType(int code) {
        this.code = code;
    }
}
