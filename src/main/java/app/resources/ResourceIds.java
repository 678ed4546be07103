package app.resources;

/**
 * Holds a single resource id, assigned once in the static block.
 */
public final class ResourceIds {

    public static final int resourceId;

    static {
        resourceId = 2131755105;
    }
}
