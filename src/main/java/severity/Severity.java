package severity;

/**
 * Levels of a security finding, from least to most severe. A finding stores its level as the
 * constant's ordinal plus one, so a report with no findings starts from 1 ({@link #INFO}).
 */
public enum Severity {
    INFO,
    WARNING,
    HIGH,
    CRITICAL;

    /** The stored form of this level. */
    public int level() {
        return ordinal() + 1;
    }

    /** The constant for a stored level, or null when the level is out of range. */
    public static Severity of(int level) {
        Severity[] values = values();
        return level >= 1 && level <= values.length ? values[level - 1] : null;
    }

    /** Rank of a stored level; an unknown level ranks below every known one. */
    public static int rank(int level) {
        Severity severity = of(level);
        return severity == null ? -1 : severity.ordinal();
    }
}
