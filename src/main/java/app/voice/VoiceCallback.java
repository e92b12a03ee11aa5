package app.voice;

import app.integrity.ScanReport;

import es.caldetro.launcher.ui.fragment.InformationPageFragment;

/**
 * Receives the integrity scan reports that PolicyLoader hands out. kind 0 is MainActivity's
 * listener: it registers only so that a scan runs and its report is cached while the main screen
 * shows; the report changes nothing on that screen. kind 1 is the information page's listener: a
 * scan reloads the policy, so the page shows the policy version again.
 */
public final class VoiceCallback {
    public final int kind;
    public final Object target;

    public VoiceCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final void onReport(ScanReport report) {
        if (kind == 1) {
            InformationPageFragment fragment = (InformationPageFragment) target;
            // The view may be gone by the time the report arrives.
            if (fragment.binding != null) {
                fragment.updateVersionText();
            }
        }
    }
}
