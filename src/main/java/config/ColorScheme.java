package config;

/** Colours of the countdown ring and its text. */
public class ColorScheme {
    /**
     * Colours are held as given strings; nothing here parses or checks them.
     */
    public String remainingColor;
    public String progressColor;
    public String fillColor;
    public String textColor;
}
