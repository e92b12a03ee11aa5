package app.ui;

/**
 * The action a page button gets when it is added; the page then sets the button's own click
 * listener, so running it does nothing.
 */
public final class PlaceholderAction implements Runnable {
    public final int kind;

    public PlaceholderAction(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
