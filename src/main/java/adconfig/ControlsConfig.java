package adconfig;

import java.util.List;

/** The control bar: its buttons, icon size, whether the seek bar seeks, and its colour. */
public class ControlsConfig {
    public AnimationType animation;
    /**
     * Boxed, so null means unset; seekEnabled defaults to false instead.
     */
    public Boolean largeIcons;
    public boolean seekEnabled;
    public List<LeftButton> leftButtons;
    public List<RightButton> rightButtons;
    public String backgroundColor;
}
