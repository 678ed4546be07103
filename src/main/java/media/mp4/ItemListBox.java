/*
 * Parses an ilst box into items whose child boxes keep their type and raw payload. Item and child
 * bounds come from their own size fields, and the cursor is moved to each end afterwards, so bytes
 * left unread inside a child or item are skipped.
 */
package media.mp4;

import java.util.ArrayList;
import java.util.List;
import media.util.ByteChain;

/**
 * ilst: the metadata items (©too, ...). Each item holds its data / mean / name boxes as children,
 * with their payload.
 */
public class ItemListBox extends Box {

    public static class Item {
        public String type;
        public byte[] value;
        public List<Item> children = new ArrayList<>();
    }

    public final List<Item> items = new ArrayList<>();

    public ItemListBox(ByteChain chain, long end) {
        while (chain.position() + 8 <= end) {
            long itemStart = chain.position();
            long itemEnd = itemStart + chain.readUnsignedInt();
            Item item = new Item();
            item.type = BoxReader.fourCc(chain.readInt());
            while (chain.position() + 8 <= itemEnd) {
                long childStart = chain.position();
                int childSize = chain.readInt();
                Item child = new Item();
                child.type = BoxReader.fourCc(chain.readInt());
                // The payload is the child's bytes after its 8-byte header, so a 24-byte data box
                // yields 16 bytes.
                child.value = chain.copy(childStart + 8, childSize - 8);
                item.children.add(child);
                chain.seek(childStart + childSize);
            }
            items.add(item);
            chain.seek(itemEnd);
        }
    }

}
