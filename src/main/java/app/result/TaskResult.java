/*
 * Records whether a task succeeded and any exception. SUCCESS is a shared succeeded instance, and
 * execute does nothing unless a subclass overrides it.
 */
package app.result;

public class TaskResult {
    public static final TaskResult SUCCESS = new TaskResult(true, null, null);
    public final boolean succeeded;
    public final Exception error;

    public TaskResult(boolean succeeded, String message, Exception error) {
        this.succeeded = succeeded;
        this.error = error;
    }

    public void execute() {
        return;
    }
}
