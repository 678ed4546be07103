package config;

/** Which overlay views are registered for viewability measurement. */
public enum VerificationMode {
    /**
     * Only two modes; code that switches on this must handle both.
     */
    DEFAULT,
    OM_COMPATIBLE_MODE
}
