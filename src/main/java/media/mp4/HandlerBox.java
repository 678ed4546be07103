package media.mp4;

import media.util.ByteChain;

/**
 * hdlr: the kind of a track, "vide" or "soun".
 */
public class HandlerBox extends Box {

    public final String handlerType;

    public HandlerBox(ByteChain chain) {
        chain.readInt();
        // Version and flags come first, then pre_defined; the next int is the handler type.
        chain.readInt();
        handlerType = BoxReader.fourCc(chain.readInt());
    }

}
