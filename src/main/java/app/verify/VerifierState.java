/*
 * Whether the verification service runs; Verifier's state starts INACTIVE.
 */
package app.verify;

public enum VerifierState {
    ACTIVE,
    INACTIVE
}
