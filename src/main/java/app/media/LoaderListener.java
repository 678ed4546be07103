/*
 * Start-loading contract plus an empty nested marker type.
 */
package app.media;

public interface LoaderListener {

    void startLoading();

    interface ListenerRef {
    }

}
