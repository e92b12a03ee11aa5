package app.info;

/**
 * Progress of the APK download: the bytes on disk so far and the expected total (-1 when the
 * server gives no length).
 */
public final class UpdateInfo {
    public final long currentBytes;
    public final long size;

    public UpdateInfo(long currentBytes, long size) {
        this.currentBytes = currentBytes;
        this.size = size;
    }
}
