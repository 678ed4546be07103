package adconfig;

/** Layout options of an inline banner built from the creative size. */
public class UnitConfig {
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
     * The inline counterpart of InterstitialConfig. Both carry actionType; the HTML configs do
     * not.
     */
    public ActionType actionType;
}
