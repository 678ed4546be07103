/*
 * Carries either a value or the ErrorInfo of a call that can fail, with success telling which
 * field is set. Failures hold a null value, and successes hold a null error.
 */
package util;

import ads.core.ErrorInfo;

/**
 * The value or the error of a call that can fail.
 */
public class ReadResult<T> {
    public final boolean success;
    public final T value;
    public final ErrorInfo error;

    /**
     * Protected so that subclasses such as BooleanResult can store a value together with an error.
     */
    protected ReadResult(boolean success, T value, ErrorInfo error) {
        this.success = success;
        this.value = value;
        this.error = error;
    }

    public static <T> ReadResult<T> success(T value) {
        return new ReadResult<>(true, value, null);
    }

    public static <T> ReadResult<T> failure(ErrorInfo error) {
        return new ReadResult<>(false, null, error);
    }
}
