/*
 * Runs on the caller's looper with an input slot found by the poll thread; it wraps the slot as an
 * InputBuffer and offers it to the callback unless the codec has stopped running.
 */
package media.codec;

import java.nio.ByteBuffer;

public class InputReadyTask implements Runnable {
    public final AsyncCodec codec;
    public final int index;
    public final ByteBuffer buffer;

    public InputReadyTask(AsyncCodec codec, int index, ByteBuffer buffer) {
        this.codec = codec;
        this.index = index;
        this.buffer = buffer;
    }

    public void run() {
        if (this.codec.state != AsyncCodec.State.RUNNING) {
            return;
        }

        AsyncCodec.tryDeliverInput(this.codec, new InputBuffer(this.index, this.buffer));
    }
}
