package util;

import ads.core.ErrorInfo;

/**
 * A yes or no result that carries the error of a failure.
 */
public class BooleanResult extends ReadResult<Boolean> {
    private BooleanResult(boolean success, ErrorInfo error) {
        // The value mirrors success: TRUE on success, FALSE on failure, never null.
        super(success, success, error);
    }

    public static BooleanResult success() {
        return new BooleanResult(true, null);
    }

    public static BooleanResult failure(ErrorInfo error) {
        return new BooleanResult(false, error);
    }
}
