package es.caldetro.game;

/**
 * Work posted to the main thread for the download dialog, picked by kind: 0 dismisses it.
 */
final class DialogTask implements Runnable {
    private final int kind;

    DialogTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            ArtworkDownloadDialog.dismissNow();
        }
    }
}
