package app.scheduling.utils;

import java.util.concurrent.Executor;

/**
 * Runs the constraint controllers' work. Changes of the device state reach the controllers, and
 * through them their listeners, on the main-thread executor, whatever thread Android reported the
 * change on.
 */
public interface TaskExecutor {

    /** An executor that runs its tasks on the application's main thread. */
    Executor getMainThreadExecutor();
}
