/*
 * Entry for an IndexListBox that stores a single integer index.
 */
package app.media;

import media.mp4.IndexListBox;

public class IndexRequest extends IndexListBox.Entry {

    public final int index;

    public IndexRequest(IndexListBox enclosingBox, int index) {
        super();
        this.index = index;
    }

}
