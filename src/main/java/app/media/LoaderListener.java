package app.media;

public interface LoaderListener {

    interface ListenerRef {
    }

}
