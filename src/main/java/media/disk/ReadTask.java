package media.disk;

import java.io.IOException;
import java.io.RandomAccessFile;
import storage.FileSession;

/**
 * One read of a FileSession on its handler: up to length bytes from the session's position into a
 * new array, handed to the session's listener. It reports 0 bytes for length 0 and -1 on a read
 * error or at the end of the file.
 */
public class ReadTask implements Runnable {

    public final FileSession session;
    public final int length;

    public ReadTask(FileSession session, int length) {
        this.session = session;
        this.length = length;
    }

    @Override
    public void run() {
        if (session.closed) {
            return;
        }
        byte[] data = new byte[length];
        int n = 0;
        if (length > 0) {
            try {
                // The file is opened on the first read and then stays open until CloseTask.
                if (session.file == null) {
                    session.file = new RandomAccessFile(session.storage.getFile(session.key), "r");
                }
                // Seeks on every read, because position is the session's own count of bytes handed
                // out.
                session.file.seek(session.position);
                n = session.file.read(data, 0, length);
            } catch (IOException | SecurityException e) {
                n = -1;
            }
        }
        // Only a positive count moves the position; -1 and 0 leave it unchanged.
        if (n > 0) {
            session.position += n;
        }
        // Reached on every path except a closed session, so each read gets exactly one answer.
        session.listener.writeData(session, data, n);
    }

}
