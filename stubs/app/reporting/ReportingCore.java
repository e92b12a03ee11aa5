package app.reporting;

import reporting.CrashReporter;

/**
 * Stand-in for Crashlytics' internal core (Crashlytics is not served from a public registry): it
 * holds the controller whose user metadata app.dispatch.DispatchTask kind 21 updates.
 */
public class ReportingCore {
    public final CrashReporter controller;

    public ReportingCore(CrashReporter controller) {
        this.controller = controller;
    }
}
