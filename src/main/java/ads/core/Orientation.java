/*
 * Two screen orientations, with no follow-rotation choice, unlike OrientationSetting.
 */
package ads.core;

public enum Orientation {
    PORTRAIT,
    LANDSCAPE
}
