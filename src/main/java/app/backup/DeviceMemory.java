/*
 * Reads total RAM through ActivityManager and maps it, together with two boolean preferences, to a
 * tier number. It also offers a whole-file reader with a size cap and a temp-then-rename file
 * writer. When isPrefEnabled is set it overrides both memory checks: isMemoryConstrained returns
 * false and getMemoryTier returns 64. Preference file and key names come from StringDecoder.
 */
package app.backup;

import app.strings.StringDecoder;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Device memory assessment and file helpers.
 *
 * Provides memory tier detection based on total system RAM, a bounded file
 * reader, and a file write helper (temp file -> rename).
 */
public abstract class DeviceMemory {

    public static final String[] prefKeys;

    static {
        StringDecoder.decode(-81117671255560L);
        StringDecoder.decode(-81169210863112L);
        StringDecoder.decode(-81250815241736L);
        StringDecoder.decode(-81315239751176L);
        prefKeys = new String[]{
            StringDecoder.decode(-81405434064392L),
            StringDecoder.decode(-81426908900872L),
            StringDecoder.decode(-81452678704648L),
        };
    }

    /**
     * Returns false when isPrefEnabled is set; otherwise returns the stored flag, which defaults
     * to true only when total RAM is at least 5500 MB.
     */
    public static boolean isMemoryConstrained(Context context) {
        if (isPrefEnabled(context)) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(-79734691786248L), 0);
        return prefs.getBoolean(StringDecoder.decode(-79949440151048L), getTotalMemoryMb(context) >= 5500L);
    }

    /**
     * Writes an input stream to a file.
     * Writes to a temporary file first, then renames it over the target.
     * Creates parent directories if needed.
     *
     * @param target the destination file
     * @param input the stream to copy from (not closed by this method)
     * @throws IOException on I/O error or if rename fails
     */
    public static void writeFileAtomically(File target, InputStream input) throws IOException {
        // The copy goes to a sibling file named after the target plus a decoded suffix, so the
        // target is only touched once the whole stream has been written and closed.
        File tempFile = new File(target.getPath() + StringDecoder.decode(-80125533810184L));
        File parentDir = target.getParentFile();

        if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
            throw new IOException(StringDecoder.decode(-80159893548552L) + parentDir);
        }

        try (OutputStream out = new FileOutputStream(tempFile)) {
            byte[] buffer = new byte[65536];
            int bytesRead;
            while ((bytesRead = input.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
        }

        // The old target is deleted before the rename, so for a moment neither file holds the
        // target name; a failed delete or rename throws and leaves the copied data in the temp
        // file.
        if (target.exists() && !target.delete()) {
            throw new IOException(StringDecoder.decode(-80237202959880L) + target);
        }

        if (!tempFile.renameTo(target)) {
            throw new IOException(StringDecoder.decode(-80335987207688L) + tempFile);
        }
    }

    public static boolean isPrefEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(StringDecoder.decode(-79734691786248L), 0);
        return prefs.getBoolean(StringDecoder.decode(-79885015641608L), false);
    }

    /**
     * Returns null for anything but a regular file, for files over 1048576 bytes (1 MiB), and on
     * any read error, so callers get either the whole file or null.
     */
    public static byte[] readFileBytes(File file) {
        if (!file.isFile() || file.length() > 1048576L) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            int read;
            while ((read = in.read(chunk)) > 0) {
                buf.write(chunk, 0, read);
            }
            return buf.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static int getMemoryTier(Context context) {
        if (isPrefEnabled(context)) return 64;
        // With no stored flag this is passed only at 5500 MB or more, so the 256 and 160 tiers
        // apply only when the stored flag is true on a smaller device; e.g. 4000 MB with no flag
        // returns 0.
        if (!isMemoryConstrained(context)) return 0;

        long totalMb = getTotalMemoryMb(context);
        // Example: 8 GiB of RAM gives 8192 MB and tier 512; 6144 MB gives 384.
        if (totalMb >= 7500L) return 512;
        if (totalMb >= 5500L) return 384;
        if (totalMb >= 3500L) return 256;
        return 160;
    }

    public static long getTotalMemoryMb(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(StringDecoder.decode(-79794821328392L));
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // Without an ActivityManager, 4096 MB is assumed.
        if (am == null) return 4096L;
        am.getMemoryInfo(info);
        // Converts bytes to MiB by integer division, e.g. 8589934592 / 1048576 = 8192.
        return info.totalMem / 1048576L;
    }
}
