package ads.model;

/**
 * Represents an operation to be performed on a cached ad.
 */
public class CachedAdOperation {
    /**
     * The ads operation type.
     */
    public enum OperationType {
        /** No operation. */
        NONE(0),

        /** Set the next playable timestamp of an ad. */
        SET_NEXT_PLAYABLE_TIMESTAMP_MS(1),

        /** Delete an ad from the cache. */
        DELETE(2);

        /** Integer representation of the operation type. */
        public final int code;

        /**
         * Each code is given explicitly (0, 1, 2), so it stays the same if constants are
         * reordered. A new constant needs a code not yet used.
         */
        OperationType(int code) {
            this.code = code;
        }
    }


    public final OperationType operationType;

    /** The next playable timestamp, only defined for {@code SET_NEXT_PLAYABLE_TIMESTAMP_MS} operation types. */
    public final Long nextPlayableTimestampMs;

    public final CcId ccId;

    /**
     * A cached ad operation.
     *
     * @param operationType the operation to perform
     * @param ccId Identifier for the ad.
     * @param nextPlayableTimestampMs Next playable timestamp, only required for
     *                                {@link OperationType#SET_NEXT_PLAYABLE_TIMESTAMP_MS}.
     */
    public CachedAdOperation(OperationType operationType, CcId ccId,
                             Long nextPlayableTimestampMs) {
        // Nothing ties the timestamp to the operation type. Any value, null included, is accepted
        // for every type.
        this.operationType = operationType;
        this.ccId = ccId;
        this.nextPlayableTimestampMs = nextPlayableTimestampMs;
    }

    @Override
    public String toString() {
        return "CachedAdOperation{"
                + "operationType=" + operationType
                + ", nextPlayableTimestampMs=" + nextPlayableTimestampMs
                + ", ccId=" + ccId
                + '}';
    }
}
