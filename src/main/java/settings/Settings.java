package settings;

import ad.controller.AdViewHelper;
import c2.FlagState;

/** The user's and the slot's sound settings, the consent state, and the server's metadata. */
public class Settings {
    public final FlagState userMode;
    public final FlagState consentState;
    public final FlagState slotMode;
    public final Object metadata;

    /**
     * All fields are final, so changing settings means handing the store a new Settings object.
     */
    public Settings(FlagState userMode, FlagState consentState, FlagState slotMode, Object metadata) {
        this.userMode = userMode;
        this.consentState = consentState;
        this.slotMode = slotMode;
        this.metadata = metadata;
    }

    /** True when the user's mode, else the slot's, is ENABLED and neither is FORCE_DISABLED. */
    public boolean isEnabled() {
        // Any merged state other than ENABLED gives false.
        return AdViewHelper.mergeFlags(userMode, slotMode) == FlagState.ENABLED;
    }
}
