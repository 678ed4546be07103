package media.disk;

import java.io.IOException;
import storage.FileSession;

/**
 * Ends a FileSession on its handler: closes the file; later ReadTasks do nothing.
 */
public class CloseTask implements Runnable {

    public final FileSession session;

    public CloseTask(FileSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        // Set before the close, so a ReadTask that runs later returns at once and does not reopen
        // the file.
        session.closed = true;
        if (session.file != null) {
            try {
                session.file.close();
            } catch (IOException ignored) {
                // Nothing more is read from it.
            }
            // A second run finds no file and closes nothing.
            session.file = null;
        }
    }

}
