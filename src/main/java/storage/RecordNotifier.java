package storage;

/**
 * Flushes a record so that a reader opened next sees every byte written so far.
 */
public class RecordNotifier implements Runnable {
    public final FileRecord record;

    public RecordNotifier(FileRecord record) {
        this.record = record;
    }

    @Override
    public void run() {
        // Pushes buffered bytes to the file; any error goes to the record's callback.
        record.flush();
    }
}
