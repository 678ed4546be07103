package ad.controller;

/**
 * Runnable that reports any error thrown by its task.
 */
public abstract class AdCallback implements Runnable {
  /**
   * Catches every Throwable, so a failing task is reported instead of propagating out of the
   * posting handler.
   */
  @Override
  public final void run() {
    try {
      runTask();
    }
    catch(Throwable e) {
      CrashReporter.reportError(e);
    }
  }

  public abstract void runTask() throws Exception;
}
