package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics' entry class (the SDK is not served from a public registry and
 * is not rebuilt here). It holds only the members the project calls: one process-wide instance
 * whose collection switch is kept in memory. Nothing is collected or sent.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
