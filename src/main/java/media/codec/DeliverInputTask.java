/*
 * Delayed retry that offers a refused input buffer to the codec callback again, and does nothing
 * once the codec has left RUNNING.
 */
package media.codec;

public class DeliverInputTask implements Runnable {
    public final AsyncCodec codec;
    public final InputBuffer inputBuffer;

    public DeliverInputTask(AsyncCodec codec, InputBuffer inputBuffer) {
        this.codec = codec;
        this.inputBuffer = inputBuffer;
    }

    @Override
    public void run() {
        if (this.codec.state != AsyncCodec.State.RUNNING) {
            return;
        }

        AsyncCodec.tryDeliverInput(this.codec, this.inputBuffer);
    }
}
