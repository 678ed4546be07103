package settings;

/** Told each time the settings of a store are replaced. */
public interface SettingsListener {
    /**
     * Called with the store's replacement settings.
     */
    void onSettingsChanged(Settings settings);
}
