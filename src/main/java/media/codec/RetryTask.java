package media.codec;

/**
 * Offers the input buffer again every 100 ms until the callback takes it or the driver leaves
 * RUNNING.
 */
public class RetryTask implements Runnable {
    public final CodecDriver driver;
    public final InputBuffer callback;

    public RetryTask(CodecDriver driver, InputBuffer callback) {
        this.driver = driver;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Only retry while the driver is running.
        if (this.driver.state != CodecDriver.DriverState.RUNNING) {
            return;
        }

        if (!this.driver.callback.onInputAvailable(this.driver, this.callback)) {
            this.driver.handler.postDelayed(new RetryTask(this.driver, this.callback), 100);
        }
    }
}
