package reporting;

/**
 * Stand-in for Firebase Crashlytics' public entry object as the merged app.notification.DispatchTask
 * (types 12 and default) reaches it (Crashlytics is not served from a public registry): it holds
 * the reporter that setCustomKey and recordException go through.
 */
public class CrashHandlerHolder {
    public CrashReporter reporter;

    public CrashHandlerHolder(CrashReporter reporter) {
        this.reporter = reporter;
    }
}
