/*
 * File-name filter with two modes picked by kind. Kind 0 accepts zip files with the "logfile_"
 * prefix, and any other kind accepts names made only of digits.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;

public final class LogFileFilter implements FilenameFilter {
    public final int kind;

    @Override
    public final boolean accept(File file, String string) {
        switch (this.kind) {
            case 0: {
                if (string.startsWith("logfile_") && string.endsWith(".zip")) {
                    return true;
                }
                return false;
            }
        }
        // accept only names made of digits
        for (char c : string.toCharArray()) {
            if (Character.isDigit(c)) continue;
            return false;
        }
        return true;
    }

    public LogFileFilter(int kind) {
        this.kind = kind;
    }
}
