package app.model;

/**
 * Codes 1 and 2 differ from ordinals 0 and 1; compare by code.
 */
public enum ShowType {
    SHOW_NEW_AD(1),
    SHOW_CACHED_AD(2);

    public final int code;

    ShowType(int code) {
        this.code = code;
    }

    /** The constant with this code, or null for an unknown code. */
    public static ShowType fromCode(int code) {
        for (ShowType value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
