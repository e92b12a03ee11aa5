package app.updater;

/**
 * Result of UpdateService's check, sent to its clients by name. NONE means the check failed.
 */
public enum UpdateResult {
    NONE,
    LAUNCHER_OUTDATED,
    UPDATE_AVAILABLE,
    UP_TO_DATE
}
