package adconfig;

/** A text label and its colours. */
public class LabelSpec {
    public String text;
    /**
     * Both colours are kept as plain strings and are not parsed here.
     */
    public String textColor;
    public String backgroundColor;
}
