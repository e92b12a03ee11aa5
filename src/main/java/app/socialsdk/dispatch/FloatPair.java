package app.socialsdk.dispatch;

/**
 * A pair of floats.
 */
public final class FloatPair {
    public float first;
    public float second;

    public FloatPair() {
    }

    /**
     * The int argument is unused. Both constructors leave both fields at 0.
     */
    public FloatPair(int ignored) {
    }
}
