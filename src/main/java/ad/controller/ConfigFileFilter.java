/*
 * Accepts names with the "adcfg-" prefix unless they end in "_SUCCESS"; the store argument is
 * ignored.
 */
package ad.controller;

import java.io.File;
import java.io.FilenameFilter;

public class ConfigFileFilter implements FilenameFilter {
    public ConfigFileFilter(AdConfigStore unused) {
    }

    @Override
    public boolean accept(File dir, String filename) {
        return filename.startsWith("adcfg-") && !filename.endsWith("_SUCCESS");
    }
}
