package launcher.ui.actions;

import es.caldetro.launcher.ui.fragment.InformationPageFragment;

/**
 * Deferred refresh; the fragment may be gone by the time it runs.
 */
public final class DelayedRefresh implements Runnable {
    public final InformationPageFragment fragment;
    public final boolean force;
    public final boolean notify;

    public DelayedRefresh(InformationPageFragment fragment, boolean force, boolean notify) {
        this.fragment = fragment;
        this.force = force;
        this.notify = notify;
    }

    @Override
    public final void run() {
        // Refresh only if the view still exists and the fragment is added, otherwise drop it.
        if (fragment.binding != null && fragment.isAdded()) {
            fragment.checkAccount(this.force, this.notify);
        }
    }
}
