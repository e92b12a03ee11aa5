package app.backup;

/**
 * The APK that a signed update manifest describes, and the bytes of it downloaded so far.
 */
public final class UpdateSession {
    public final String url;
    public final long size;
    public final String hash;
    public final String packageName;
    public final long versionCode;
    public volatile long downloadedBytes;

    public UpdateSession(String url, long size, String hash, String packageName, long versionCode) {
        this.url = url;
        this.size = size;
        this.hash = hash;
        this.packageName = packageName;
        this.versionCode = versionCode;
    }
}
