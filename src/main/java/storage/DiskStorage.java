/*
 * Maps string keys to files in one directory and wraps each file operation in a result object.
 * Read operations return ReadResult and write or delete operations return BooleanResult. A
 * SecurityException, or an IOException where streams are used, becomes an ErrorInfo with a
 * directory error code and the file's path. Files are opened and closed within each call, so no
 * state is held apart from the directory.
 */
package storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import ads.core.ErrorCode;
import ads.core.ErrorInfo;
import util.BooleanResult;
import util.ReadResult;

/**
 * A key to file store over one directory. Failures come back as results, never as exceptions.
 */
public class DiskStorage {
    public final File dir;

    public DiskStorage(File dir) {
        this.dir = dir;
        // Creates the directory and any missing parents; a directory that already exists is left
        // as it is.
        dir.mkdirs();
    }

    public File getFile(String key) {
        // The key is taken as a path under dir exactly as given, so it has to be a file name the
        // platform accepts.
        return new File(dir, key);
    }

    public ReadResult<Boolean> exists(String key) {
        File file = getFile(key);
        try {
            // File.exists reports failure only by throwing SecurityException, which is why that is
            // the only exception caught here.
            return ReadResult.success(file.exists());
        } catch (SecurityException e) {
            return ReadResult.failure(failed(ErrorCode.FIVE_DIRECTORY_READ_FAILED, file, e));
        }
    }

    public ReadResult<Integer> size(String key) {
        File file = getFile(key);
        try {
            // File.length returns 0 for a missing file, so a missing key gives a successful size
            // of 0 and not a failure.
            return ReadResult.success((int) file.length());
        } catch (SecurityException e) {
            return ReadResult.failure(failed(ErrorCode.FIVE_DIRECTORY_READ_FAILED, file, e));
        }
    }

    /** Reads the whole file. */
    public ReadResult<ByteData> read(String key) {
        File file = getFile(key);
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the length at open. The loop stops when the buffer is full
            // or read returns -1, so a 10 byte file read as 6 and then 4 bytes gives length 10. A
            // file that shrinks meanwhile gives a smaller length, and bytes added later are not
            // read.
            byte[] data = new byte[(int) file.length()];
            int length = 0;
            int n;
            while (length < data.length && (n = in.read(data, length, data.length - length)) > 0) {
                length += n;
            }
            return ReadResult.success(new ByteData(data, length));
        } catch (IOException | SecurityException e) {
            return ReadResult.failure(failed(ErrorCode.FIVE_DIRECTORY_READ_FAILED, file, e));
        }
    }

    /** Creates or replaces the file. */
    public BooleanResult write(String key, byte[] data) {
        File file = getFile(key);
        // Opening without append truncates any existing file first.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return BooleanResult.success();
        } catch (IOException | SecurityException e) {
            return BooleanResult.failure(failed(ErrorCode.FIVE_DIRECTORY_WRITE_FAILED, file, e));
        }
    }

    /** A file that is already gone counts as deleted. */
    public BooleanResult delete(String key) {
        File file = getFile(key);
        try {
            // delete returns false for a file that is not there, so the exists check turns that
            // case into success. Only a file that is still present after the attempt fails, and
            // then there is no cause to attach.
            if (file.delete() || !file.exists()) {
                return BooleanResult.success();
            }
            return BooleanResult.failure(failed(ErrorCode.FIVE_DIRECTORY_DELETE_FAILED, file, null));
        } catch (SecurityException e) {
            return BooleanResult.failure(failed(ErrorCode.FIVE_DIRECTORY_DELETE_FAILED, file, e));
        }
    }

    /**
     * Package visible so that FileRecord reports its write errors in the same form.
     */
    static ErrorInfo failed(ErrorCode code, File file, Throwable e) {
        return new ErrorInfo(code, "File path: " + file.getPath(), e, null);
    }
}
