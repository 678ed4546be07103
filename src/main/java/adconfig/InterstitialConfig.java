package adconfig;

/** Layout options of a full-screen banner built from the creative size. */
public class InterstitialConfig {
    public OrientationSetting orientationSetting;
    public Boolean skipEnabled;
    public Boolean clickOption;
    public TapAction tapAction;
    public ShowOptions showOptions;
    public EndCardConfig endCard;
    public CloseButtonConfig closeButton;
    public ControlsConfig controls;
    public boolean autoClose;
    /**
     * Only the banner layouts carry actionType; the HTML configs have frames and backgrounds
     * instead.
     */
    public ActionType actionType;
}
