package adconfig;

/** Whether a control shows at first, and after how many ms it fades out (null: never). */
public class ShowOptions {
    public boolean showInitially;
    /**
     * Boxed, so null (never fade out) stays distinct from a delay of 0 ms.
     */
    public Integer hideDelay;
}
