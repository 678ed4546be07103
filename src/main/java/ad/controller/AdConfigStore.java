package ad.controller;

import java.io.File;
import java.util.Arrays;

/**
 * The folder of the stored config files: "adcfg-" files, each with a "_SUCCESS" marker file
 * beside it once it is completely written.
 */
public class AdConfigStore {
    public final File dir;

    public AdConfigStore(File dir) {
        this.dir = dir;
    }

    /** The stored config files, markers left out, sorted by name; none when the folder can't be read. */
    public File[] listConfigFiles() {
        File[] files = dir.listFiles(new ConfigFileFilter(this));
        if (files == null) {
            return new File[0];
        }
        // Names are the prefix plus a zero-padded 13-digit time, so name order is save order,
        // oldest first; restore walks from the end.
        Arrays.sort(files);
        return files;
    }
}
