package app.backup;

import app.strings.StringDecoder;

import java.util.Locale;

/**
 * Manifest entry describing a single game content file.
 *
 * The last two values are stored trimmed and lower-cased for
 * case-insensitive matching.
 */
public final class ContentEntry {

    public final String fileName;
    public final String hash;
    public final long size;
    public final String path;
    public final String source;
    public final String normalizedName;
    public final String normalizedType;

    public ContentEntry(String fileName, String hash, long size, String path,
                        String source, String normalizedName, String normalizedType) {
        this.fileName = fileName;
        this.hash = hash;
        this.size = size;
        this.path = path;
        this.source = source;
        // Both normalized values throw NullPointerException on null input. Locale.US keeps
        // lower-casing independent of the device locale; under a Turkish locale, "I" would
        // otherwise become a dotless i. The replacement runs before trimming.
        this.normalizedName = normalizedName
            .replace(StringDecoder.decode(-78970187607560L), StringDecoder.decode(-78978777542152L))
            .trim()
            .toLowerCase(Locale.US);
        this.normalizedType = normalizedType.trim().toLowerCase(Locale.US);
    }
}
