package severity;

/**
 * Names of finding levels as they go into the report digest and to the security service. The
 * digest and the reported level use the same name, so the service can recompute the digest.
 */
public abstract class SeverityMapper {

    /** Name of a stored level, e.g. 4 gives "CRITICAL"; an unknown level gives "UNKNOWN". */
    public static String toName(int level) {
        Severity severity = Severity.of(level);
        return severity == null ? "UNKNOWN" : severity.name();
    }

    public static String severityName(int level) {
        return toName(level);
    }

    public static String toLabel(int level) {
        return toName(level);
    }
}
