package ads.model;

public class AdSize{

    public final int width;
    public final int height;


    public enum SizeType {
        W320_H180(1),
        W640_H360(2),
        W300_H250(3),
        W600_H500(4),
        W180_H320(5),
        W360_H640(6),
        W250_H300(7),
        W500_H600(8),
        FREE_SIZE(9);

        SizeType(int code) {}
    }

    /**
     * Creates an ad size with a given width and height.
     *
     * @param width width.
     * @param height height.
     */
    public AdSize(int width, int height){
        this.width = width;
        this.height = height;
    }

    /**
     * Builds an AdSize from SizeType.
     *
     * @param sizeType size in SizeType format.
     * @return the size parsed from the SizeType name.
     */
    public static AdSize fromSizeType(SizeType sizeType) {
        // FREE_SIZE has no dimensions in its name, so it is rejected before parsing.
        if (sizeType == SizeType.FREE_SIZE) {//invalid size type
            throw new IllegalArgumentException("Require non-FREE_SIZE");
        }
        int width = 0;
        int height = 0;
        try {
            // Dimensions come from the constant name. W640_H360 splits into "W640" and "H360", and
            // dropping the first letter gives 640 by 360. A name not in that form ends as
            // IllegalArgumentException.
            String[] splitSize = sizeType.toString().split("_");
            width = Integer.parseInt(splitSize[0].substring(1));//parse w number
            height = Integer.parseInt(splitSize[1].substring(1));//parse h number
        } catch (Throwable t) {//invalid size type
            throw new IllegalArgumentException("Unexpected SizeType");
        }
        return new AdSize(width, height);
    }
}
