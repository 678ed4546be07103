package media.mp4;

import java.util.ArrayList;
import java.util.List;

/**
 * One box of an MP4 file: its header and, for a container, the boxes inside it. Boxes of other
 * types are kept with their header only.
 */
public class Box {

    public String type;
    public long offset;
    /**
     * The whole box, header included; offset is where it starts in the chain.
     */
    public long size;
    public final List<Box> children = new ArrayList<>();

}
