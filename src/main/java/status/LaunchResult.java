package status;

/**
 * Outcome of opening the security session before Play: success, or the message shown to the user.
 */
public final class LaunchResult {
    public final String message;
    public final boolean success;

    public LaunchResult(String message, boolean success) {
        this.message = message;
        this.success = success;
    }

    public static LaunchResult failure(String message) {
        return new LaunchResult(message, false);
    }
}
