/*
 * Marker interface with a nested marker type; neither declares any members.
 */
package app.media;

public interface EventSink {

    interface EventSinkRef {

    }

}
