package app.resources;

/**
 * Holds resource ids. resourceId is assigned once in the static block. The layout ids are
 * compile-time constants, so the Java compiler inlines their values into every class that uses
 * them.
 */
public final class ResourceIds {

    public static final int resourceId;

    static {
        resourceId = 2131755105;
    }

    public static final int mainLayoutId = 0x7f030051;
    public static final int headerLayoutId = 0x7f0300be;
    public static final int dialogLayoutId = 0x7f0300db;
}
