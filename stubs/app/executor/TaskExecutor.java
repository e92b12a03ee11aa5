package app.executor;

import java.util.concurrent.Executor;

/**
 * Stand-in for the executor of an unidentified library role in app.socialsdk.dispatch.DeferredTask
 * (kind 2; no served class matches it): any Executor.
 */
public interface TaskExecutor extends Executor {
}
