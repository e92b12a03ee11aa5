package app.compat;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import app.dispatch.DispatchTask;

/**
 * Stand-in for appcompat's serial executor of AppCompatDelegate (package-private in the served
 * library, so the merged app.dispatch.DispatchTask kind 15 can't reach it): it runs its tasks one
 * after another on the given executor; each task advances the queue when it ends (kind 15).
 */
public class TaskQueue implements Executor {
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;

    public TaskQueue(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(new DispatchTask(this, 15, task));
        if (active == null) scheduleNext();
    }

    public synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) executor.execute(active);
    }
}
