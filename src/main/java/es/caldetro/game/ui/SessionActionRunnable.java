/*
 * Packages one operation on a media session as a Runnable. The operation is fixed by an action
 * code when the runnable is built, and it is carried out on whatever thread later runs it.
 */
package es.caldetro.game.ui;

public final class SessionActionRunnable implements Runnable {
    public final int action;
    public final RmlUiMediaBridge.Session session;

    public SessionActionRunnable(RmlUiMediaBridge.Session session, int action) {
        this.action = action;
        this.session = session;
    }

    @Override
    public final void run() {
        // Codes 0 to 3 select the pause change, seek, decode and stop calls. Any other value,
        // including negatives, applies the volume.
        switch (this.action) {
            case 0:
                RmlUiMediaBridge.Session.invokeAppPauseChanged(this.session);
                break;
            case 1:
                RmlUiMediaBridge.Session.invokeSeek(this.session);
                break;
            case 2:
                this.session.decodeWithFallback();
                break;
            case 3:
                RmlUiMediaBridge.Session.invokeStop(this.session);
                break;
            default:
                RmlUiMediaBridge.Session.invokeApplyVolume(this.session);
                break;
        }
    }
}
