package requests;

import java.util.concurrent.Executor;

/** Runs the queued requests on its executor, in order when the executor has one thread. */
public class RequestQueue {
    public final Executor executor;

    public RequestQueue(Executor executor) {
        this.executor = executor;
    }

    public void enqueue(Runnable request) {
        // Returns at once. The request runs when the executor schedules it, and its outcome is not
        // seen here.
        executor.execute(request);
    }
}
