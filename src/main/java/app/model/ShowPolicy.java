/*
 * Three policy constants, each carrying a fixed integer code.
 */
package app.model;

public enum ShowPolicy {
    NOT_SHOW(3),
    SUPPRESSED(4),
    SHOW_ONE_OF_AD(5);

    public final int code;

    ShowPolicy(int code) {
        this.code = code;
    }
}
