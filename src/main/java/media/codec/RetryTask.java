/*
 * Offers an input buffer to a CodecDriver's callback every 100 ms until the buffer is accepted or
 * the driver leaves RUNNING; each retry posts a new task on the driver's handler.
 */
package media.codec;

public class RetryTask implements Runnable {
    public final CodecDriver driver;
    public final InputBuffer inputBuffer;

    public RetryTask(CodecDriver driver, InputBuffer inputBuffer) {
        this.driver = driver;
        this.inputBuffer = inputBuffer;
    }

    @Override
    public void run() {
        // Only retry while the driver is running.
        if (this.driver.state != CodecDriver.DriverState.RUNNING) {
            return;
        }

        if (!this.driver.callback.onInputAvailable(this.driver, this.inputBuffer)) {
            this.driver.handler.postDelayed(new RetryTask(this.driver, this.inputBuffer), 100);
        }
    }
}
