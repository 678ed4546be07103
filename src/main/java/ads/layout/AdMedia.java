package ads.layout;

import adconfig.BaseConfig;
import adconfig.InterstitialConfig;
import adconfig.UnitConfig;
import adconfig.VideoConfig;

/** How a movie creative is shown inline and full screen (Creative.video). */
public class AdMedia {
    public String backgroundColor;
    public Playback playback;
    public Inline inline;
    public FullScreen fullScreen;

    public static class Playback {
        /** What the inline movie does once full screen closes. */
        public Mode mode;
    }

    /** After full screen: nothing, play on, hold, or play on only where the screen turns with the device. */
    public enum Mode {
        NONE,
        PLAY,
        PAUSE,
        FOLLOW_ROTATION
    }

    /**
     * BANNER selects the banner config and HTML the html config of Inline or FullScreen.
     */
    public enum DisplayType {
        BANNER,
        HTML
    }

    /**
     * Inline pairs UnitConfig with BaseConfig. FullScreen pairs InterstitialConfig with
     * VideoConfig, which adds the play overlay.
     */
    public static class Inline {
        public DisplayType type;
        public UnitConfig banner;
        public BaseConfig html;
    }

    public static class FullScreen {
        public DisplayType type;
        public InterstitialConfig banner;
        public VideoConfig html;
    }
}
