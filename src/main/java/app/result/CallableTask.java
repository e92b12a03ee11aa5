package app.result;

public final class CallableTask extends TaskResult {
    public final GameState callable;

    public CallableTask(GameState callable) {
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
