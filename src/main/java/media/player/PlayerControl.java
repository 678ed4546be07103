/*
 * Playback operations a player exposes, plus an empty EventSink listener type.
 */
package media.player;

public interface PlayerControl {
    void prepare();

    int getCurrentPosition();

    void setVolume(boolean volumeOn);

    void start();

    void pause();

    void reset();

    void stop();

    interface EventSink {

    }
}
