package creative;

/** When an asset or hit area shows: a time condition and the sound and screen states. */
public class VisibilityRule {
    public enum SoundCondition {
        ANY,
        ON,
        OFF
    }

    public enum ScreenCondition {
        ANY,
        FULL_SCREEN,
        NOT_FULL_SCREEN
    }

    /** null: at any time. */
    public TimeCondition timeCondition;
    /**
     * ANY places no condition on sound; ANY does the same for the screen.
     */
    public SoundCondition soundCondition;
    public ScreenCondition screenCondition;
}
