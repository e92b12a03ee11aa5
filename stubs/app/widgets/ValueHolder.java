package app.widgets;

/**
 * Stand-in for the target of an unidentified library role in app.socialsdk.dispatch.DeferredTask
 * (kind 5; no served class matches it): an on/off state that the role switches on.
 */
public class ValueHolder {
    private volatile boolean active;

    public void setActive(boolean active) {
        this.active = active;
    }
}
