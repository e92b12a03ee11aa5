/*
 * Shows a server's online state, label and latency on the information page, and does nothing once
 * the fragment's binding is null.
 */
package launcher.ui.actions;

import es.caldetro.launcher.ui.fragment.InformationPageFragment;

import app.strings.StringDecoder;

public final class StatusUpdater implements Runnable {
    public final InformationPageFragment fragment;
    public final boolean online;
    public final String label;
    public final long latency;

    public StatusUpdater(InformationPageFragment fragment, boolean online, String label, long latency) {
        this.fragment = fragment;
        this.online = online;
        this.label = label;
        this.latency = latency;
    }

    @Override
    public final void run() {
        if (fragment.binding != null) {
            String status = online ? StringDecoder.decode(-58521848311304L) : StringDecoder.decode(-58560503016968L);
            fragment.binding.serverStatus.setText(status);
            // The text colour and the start icon both switch on online, so the status text, colour
            // and icon always agree.
            fragment.binding.serverStatus.setTextColor(online ? fragment.requireContext().getColor(2131034988) : fragment.requireContext().getColor(2131034996));
            fragment.binding.serverStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(online ? 2131165589 : 2131165588, 0, 0, 0);
            fragment.binding.serverText.setText(this.label);
            // A latency of 0 or more is shown as the number plus a suffix, e.g. 42 gives "42"
            // followed by it; any negative value shows a placeholder text instead.
            fragment.binding.infoValue.setText(this.latency >= 0 ? this.latency + StringDecoder.decode(-58624927526408L) : StringDecoder.decode(-58642107395592L));
        }
    }
}
