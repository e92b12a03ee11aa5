package app.updater;

/**
 * State of UpdateService, sent to its clients by name. UpdateActivity switches on the ordinal:
 * IDLE asks for the download, CHECKING and DOWNLOADING (the APK) show a byte progress,
 * DOWNLOADING_FILES (the game content) shows a progress with the file name.
 */
public enum ServiceState {
    IDLE,
    CHECKING,
    DOWNLOADING,
    DOWNLOADING_FILES
}
