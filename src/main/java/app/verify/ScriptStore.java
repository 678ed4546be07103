package app.verify;

/** Gives the verification service's script by its key, or null when it is not stored. */
public interface ScriptStore {
    /**
     * Callers must handle null, the not-stored answer, before using the script.
     */
    String read(String key);
}
