/*
 * Describes a failure as an error code with optional text, an optional exception and a nested
 * ErrorInfo cause, forming a chain from the outer error to the root.
 */
package ads.core;

import ad.controller.AdErrorType;
import android.util.Log;

public class ErrorInfo {
    public final ErrorCode code;
    public final String information;
    public final Throwable exception;
    public final ErrorInfo cause;

    public ErrorInfo(ErrorCode code) {
        this(code, null, null, null);
    }

    public ErrorInfo(ErrorCode code, String information) {
        this(code, information, null, null);
    }

    public ErrorInfo(ErrorCode code, Throwable exception) {
        this(code, null, exception, null);
    }

    public ErrorInfo(ErrorCode code, String information, Throwable exception, ErrorInfo cause) {
        this.code = code;
        this.information = information;
        this.exception = exception;
        this.cause = cause;
    }

    /**
     * Recurses down the cause chain and returns the ad error type of the innermost entry; for
     * example, A caused by B caused by C yields C's type.
     */
    public AdErrorType getRootErrorCode() {
        if (this.cause != null) {
            return this.cause.getRootErrorCode();
        } else {
            return code.adErrorType;
        }
    }

    /**
     * Recurses into the cause so the text covers the whole chain; a null exception gives an empty
     * stack-trace string, and a missing cause prints "null".
     */
    public String describe() {
        String causeText = (cause != null) ? cause.describe() : "null";
        return String.format(
                "DetailedErrorCode: %s, information: %s, exception: %s, cause: %s",
                code.name(), information,
                Log.getStackTraceString(exception),
                causeText
                );
    }
}
