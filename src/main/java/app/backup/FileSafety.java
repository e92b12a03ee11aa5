package app.backup;

import app.crash.CrashLogger;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

/**
 * Defensive utilities for handling potentially hostile file paths and safe file operations.
 *
 * Provides path validation (zip-slip prevention), safe file replacement via backup+rename,
 * and deduplicated logging of unexpected paths.
 */
public abstract class FileSafety {

    /**
     * Paths are shared across threads, so access to the set is synchronized.
     */
    public static final HashSet reportedPaths = new HashSet();

    public static void logUnexpectedPath(String path, String reason) {
        // Deduplicate: only log each unique path once, cap at 20 distinct paths
        HashSet set = reportedPaths;
        synchronized (set) {
            boolean isNew = set.add(path);
            // After 20 distinct paths, new paths are still added to the set but are no longer
            // logged.
            if (!isNew || set.size() > 20) return;
        }
        String msg = "Ruta del juego distinta a la esperada (" + path + "): " + reason;
        // The log is written outside the lock.
        CrashLogger.writeLogEntry("Archivos", msg, null);
    }

    /**
     * Safely replaces a file via rename, with invariant checks:
     * 1. Source must be a file.
     * 2. Target must have a parent directory.
     * 3. Source's parent must match target's parent directory.
     * 4. Existing target is moved to a backup name, then source is moved into place.
     * 5. On failure, the backup is rolled back.
     * 6. Backup deleted (or marked deleteOnExit on failure).
     *
     * @param source the file to move into place
     * @param target the destination file to replace
     * @return true if replacement succeeded; false if any precondition failed
     */
    public static boolean replaceFileSafely(File source, File target) {
        // The method returns false without changing any file when a precondition fails.
        if (!source.isFile()) return false;

        File targetParent = target.getParentFile();
        if (targetParent == null || !targetParent.isDirectory()) return false;

        try {
            File sourceParent = source.getCanonicalFile().getParentFile();
            // The source must sit in the same canonical directory as the target, so every rename
            // below stays within one directory.
            if (!sourceParent.equals(targetParent.getCanonicalFile())) return false;
        } catch (IOException e) {
            return false;
        }

        File tempBackup = new File(targetParent, "." + target.getName() + ".kestrel-backup");
        // A backup left by an interrupted earlier run is restored if the target is missing, and
        // discarded if the target exists.
        if (tempBackup.exists()) {
            if (!target.exists()) {
                if (!tempBackup.renameTo(target)) return false;
            } else {
                if (!tempBackup.delete()) return false;
            }
        }

        boolean backupCreated = false;
        if (target.exists()) {
            // The current target is moved aside first, so the source rename never lands on an
            // existing file.
            if (!target.renameTo(tempBackup)) return false;
            backupCreated = true;
        }

        if (!source.renameTo(target)) {
            // The original is restored only if a backup was made and nothing took its place. A
            // failed restore is ignored.
            if (backupCreated && tempBackup.exists() && !target.exists()) {
                tempBackup.renameTo(target); // Rollback: restore original target
            }
            return false;
        }

        if (tempBackup.exists() && !tempBackup.delete()) {
            // The replacement still counts as successful when the backup cannot be deleted now.
            tempBackup.deleteOnExit();
        }
        return true;
    }

    /**
     * Resolves a server-provided path against a safe root directory.
     * Rejects path traversal attempts (..), absolute paths, and control characters.
     * Logs paths whose canonical form leaves the root or cannot be read.
     *
     * @param root the root directory (e.g., game data directory)
     * @param directory the relative path from server
     * @return the canonical File inside root, or the absolute (non-canonical) path if the canonical path cannot be read
     * @throws SecurityException if path is invalid or escapes root
     * @throws IOException if root directory is unavailable
     */
    public static File resolveUpdatePath(File root, String directory) throws IOException {
        if (root == null) throw new IOException("Root directory unavailable");
        // Null, empty and whitespace-only paths are rejected before any file is built.
        if (directory == null || directory.trim().isEmpty()) {
            throw new SecurityException("Update path is empty");
        }

        // Reject Windows paths, POSIX absolute paths, drive colons, and control characters
        if (directory.startsWith("/") ||
            directory.indexOf('\\') >= 0 ||
            directory.indexOf(':') >= 0) {
            throw new SecurityException("Update path escapes the app game directory");
        }
        for (int i = 0; i < directory.length(); i++) {
            if (Character.isISOControl(directory.charAt(i))) {
                throw new SecurityException("Update path escapes the app game directory");
            }
        }

        // Split by "/" (negative limit = keep trailing) and validate each segment
        String[] parts = directory.split("/", -1);
        for (String part : parts) {
            if (part.isEmpty() || part.equals(".") ||
                    part.equals("..")) {
                throw new SecurityException("Update path escapes the app game directory");
            }
        }

        File absoluteResult = new File(root.getAbsoluteFile(), directory);
        try {
            File canonicalRoot = root.getCanonicalFile();
            File canonicalTarget = new File(canonicalRoot, directory).getCanonicalFile();
            String rootPath = canonicalRoot.getPath();
            String targetPath = canonicalTarget.getPath();
            // The separator suffix stops a root such as /data/game from accepting /data/gamex. A
            // path equal to the root itself is allowed.
            if (targetPath.equals(rootPath) || targetPath.startsWith(rootPath + File.separator)) {
                return canonicalTarget;
            }
            logUnexpectedPath(directory,
                "la ruta real es " + targetPath + " y la carpeta del juego " + rootPath);
            throw new SecurityException("Update path escapes the app game directory");
        } catch (IOException e) {
            // When canonicalisation fails, the failure is logged and the absolute, non-canonical
            // path is returned instead of throwing.
            logUnexpectedPath(directory,
                "no se pudo leer la ruta real: " + e.getMessage());
        }

        return absoluteResult;
    }
}
