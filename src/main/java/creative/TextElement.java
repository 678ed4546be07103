package creative;

/** A text asset and its look; padding and fontSize are in base coordinates. */
public class TextElement {
    public enum Alignment {
        CENTER,
        START,
        END
    }

    public String text;
    public Alignment alignment;
    public String textColor;
    public String backgroundColor;
    public boolean hasBorder;
    public boolean isBold;
    /**
     * Boxed, so null means no value given. It is scaled like the frame's coordinates.
     */
    public Integer padding;
    public Integer fontSize;
}
