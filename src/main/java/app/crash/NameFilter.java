/*
 * Accepts or rejects file names using one of several prefix or suffix rules, chosen by an integer
 * mode fixed at construction.
 */
package app.crash;

import java.io.File;
import java.io.FilenameFilter;

import app.strings.StringDecoder;

/** File name filter whose matching rule is selected by {@code mode}. */
public final class NameFilter implements FilenameFilter {

    public final int mode;

    public NameFilter(final int mode) {
        this.mode = mode;
    }

    @Override
    public boolean accept(final File file, final String name) {
        // Any mode other than 0 to 4, including negative values, falls to the default rule.
        switch (this.mode) {

            case 0: return name.endsWith(StringDecoder.decode(-36145068699144L));
            // The name must match both the prefix and the suffix.
            case 1: return name.startsWith(StringDecoder.decode(-36166543535624L)) &&
                           name.endsWith(StringDecoder.decode(-36200903273992L));

            case 2: return name.startsWith("aqs.");

            case 3: return name.startsWith(".ae");

            case 4: return name.startsWith("event");

            // For example, event1 is accepted but event1_ is rejected.
            default: return name.startsWith("event") && !name.endsWith("_");
        }
    }
}
