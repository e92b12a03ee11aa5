package app.owner;

import app.executor.TaskExecutor;

/**
 * Stand-in for the owner object of an unidentified library role in
 * app.socialsdk.dispatch.DeferredTask (kind 2; no served class matches it): it holds the executor
 * that the role's work runs on.
 */
public class ViewOwner {
    public final TaskExecutor executor;

    public ViewOwner(TaskExecutor executor) {
        this.executor = executor;
    }
}
