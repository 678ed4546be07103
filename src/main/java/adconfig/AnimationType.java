package adconfig;

/** ALWAYS shows a control all the time; ON_TAP fades it in on a tap and out again. */
public enum AnimationType {
    ALWAYS,
    ON_TAP
}
