package util;

import java.io.File;
import java.util.Comparator;

/** Orders files by their modification time: mode 1 puts the newest first, any other mode the oldest. */
public final class FileAgeComparator implements Comparator<File> {

    public final int mode;

    public FileAgeComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(File a, File b) {
        int byAge = Long.compare(a.lastModified(), b.lastModified());
        return mode == 1 ? -byAge : byAge;
    }
}
