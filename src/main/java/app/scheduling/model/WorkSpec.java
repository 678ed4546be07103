package app.scheduling.model;

/**
 * A unit of work as the constraint controllers see it: its id and the device conditions it needs
 * before it may run.
 */
public class WorkSpec {

    /** The kind of network a work spec needs. */
    public enum NetworkType {
        /** Any state of the network, or none. */
        NOT_REQUIRED,
        /** Any connected network. */
        CONNECTED,
        /** A connected network that is not metered. */
        UNMETERED,
        /** A connected network that is not roaming. */
        NOT_ROAMING,
        /** A connected network that is metered. */
        METERED
    }

    /**
     * The only final field; the controllers report work specs by this id.
     */
    public final String id;
    public boolean requiresBatteryNotLow;
    public boolean requiresCharging;
    /**
     * NOT_REQUIRED is the default, so no network controller follows a new work spec.
     */
    public NetworkType requiredNetworkType = NetworkType.NOT_REQUIRED;
    public boolean requiresStorageNotLow;

    public WorkSpec(String id) {
        this.id = id;
    }
}
