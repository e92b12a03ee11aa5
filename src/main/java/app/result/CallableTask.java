/*
 * Wraps a Callable as a not-succeeded TaskResult whose execute calls it. The value is discarded,
 * and any exception is rethrown wrapped in a RuntimeException.
 */
package app.result;

public final class CallableTask extends TaskResult {
    public final java.util.concurrent.Callable<?> callable;

    public CallableTask(java.util.concurrent.Callable<?> callable) {
        super(false, null, null);
        this.callable = callable;
    }

    @Override
    public final void execute() {
        try {
            callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
