package task;

import java.util.concurrent.Executor;

/** Runs the SDK's background tasks, such as the ad load. */
public interface TaskExecutor extends Executor {
}
