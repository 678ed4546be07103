/*
 * Carries the same options as the inline banner config, with per-orientation frames and
 * backgrounds in place of an action type.
 */
package adconfig;

import ads.model.CacheKey;
import creative.AssetGroup;

/** Layout options of an HTML creative: its frames and backgrounds per orientation. */
public class BaseConfig {
    public OrientationSetting orientationSetting;
    /**
     * Boxed flags stay null when unset, while autoClose defaults to false.
     */
    public Boolean skipEnabled;
    public Boolean clickOption;
    public TapAction tapAction;
    public ShowOptions showOptions;
    public EndCardConfig endCard;
    public CloseButtonConfig closeButton;
    public ControlsConfig controls;
    public boolean autoClose;
    public AssetGroup portraitFrame;
    public AssetGroup landscapeFrame;
    public CacheKey portraitBackground;
    public CacheKey landscapeBackground;
}
