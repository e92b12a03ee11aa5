package app.backup;

import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes stale downloaded update packages.
 */
public abstract class UpdateCleaner {

    /**
     * At most five digits, so a matched version always fits an int (99999 at most).
     */
    public static final Pattern apkPattern = Pattern.compile("kestrel-mobile-(\\d{1,5})\\.apk");
    public static final Pattern partialPattern = Pattern.compile("\\.kestrel-mobile-\\d{1,5}\\.apk\\.kestrel-[0-9a-z.-]+");

    public static void cleanUpdateFiles(Context context) {
        try {
            File externalDir = context.getExternalFilesDir(null);
            if (externalDir != null) {
                File updatesDir = new File(externalDir, "updates");
                // Integer.MAX_VALUE deletes every matching APK, and an age of 0 deletes every
                // partial file regardless of age. The directory is removed only when nothing is
                // left in it.
                deleteOldFiles(updatesDir, Integer.MAX_VALUE, 0L);
                String[] remaining = updatesDir.list();
                if (remaining != null && remaining.length == 0) {
                    updatesDir.delete();
                }
            }

            File internalUpdates = new File(context.getFilesDir(), "updates");
            // In internal storage, APKs with version 82 or higher are kept. Partial files are
            // deleted only once 1,800,000 ms (30 minutes) have passed since their last
            // modification.
            deleteOldFiles(internalUpdates, 81, 1800000L);
        } catch (RuntimeException unused) {
        }
    }

    /**
     * Deletes old update files from the given directory.
     * Cleans files matching patterns:
     *   - kestrel-mobile-{version}.apk with version <= maxVersion (kept if version unparseable)
     *   - partial update files (.kestrel-mobile-*.apk.kestrel-*) at least maxAge old (or all if age <= 0)
     *
     * @param directory the directory to clean
     * @param maxVersion highest version number to delete (files with higher version are kept)
     * @param maxAgeMillis minimum age in milliseconds for partial files to be deleted (or 0 for no age limit)
     * @return number of files deleted
     */
    public static int deleteOldFiles(File directory, int maxVersion, long maxAgeMillis) {
        File[] files = directory.listFiles();
        if (files == null) {
            return 0;
        }

        long now = System.currentTimeMillis();
        int deleted = 0;

        for (File f : files) {
            // Directories and names matching neither pattern are never deleted.
            if (!f.isFile()) continue;

            String name = f.getName();
            Matcher apkMatcher = apkPattern.matcher(name);
            boolean shouldDelete = false;

            if (apkMatcher.matches()) {
                try {
                    int version = Integer.parseInt(apkMatcher.group(1));
                    if (version <= maxVersion) {
                        shouldDelete = true;
                    }
                } catch (NumberFormatException ignored) {
                }
            } else if (partialPattern.matcher(name).matches()) {
                // File.lastModified returns 0 when the time cannot be read, so such a file counts
                // as old and is deleted.
                if (maxAgeMillis <= 0L || now - f.lastModified() >= maxAgeMillis) {
                    shouldDelete = true;
                }
            }

            // Only deletions that succeed are counted.
            if (shouldDelete && f.delete()) {
                deleted++;
            }
        }

        return deleted;
    }
}
