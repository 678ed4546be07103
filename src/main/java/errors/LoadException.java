package errors;

import ads.core.ErrorCode;

/** Creating an ad view failed; code tells why. */
public class LoadException extends Exception {
    public final ErrorCode code;

    public LoadException(ErrorCode code, String message, Throwable cause) {
        // Keeps the cause, so the underlying failure travels with the code.
        super(message, cause);
        this.code = code;
    }
}
