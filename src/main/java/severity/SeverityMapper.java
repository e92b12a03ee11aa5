package severity;

import android.view.View;
import android.view.ViewGroup;

/**
 * Names of finding levels as they go into the report digest and to the security service, plus two
 * helpers that were merged into the same class: string concatenation for messages and the view
 * state of a fragment's special-effects operation.
 */
public abstract class SeverityMapper {

    /** Name of a stored level, e.g. 4 gives "CRITICAL"; an unknown level gives "UNKNOWN". */
    public static String toName(int level) {
        Severity severity = Severity.of(level);
        return severity == null ? "UNKNOWN" : severity.name();
    }

    /** The same name as {@link #toName}, so the digest and the reported level agree. */
    public static String severityName(int level) {
        return toName(level);
    }

    /** The same name as {@link #toName}, used by the heartbeat. */
    public static String toLabel(int level) {
        return toName(level);
    }

    public static String format(String prefix, Object value, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * Applies a fragment operation's final state to its view. The state is stored as the ordinal
     * plus one of REMOVED, VISIBLE, GONE, INVISIBLE.
     */
    public static void applyState(View view, int state) {
        switch (state) {
            case 1:
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                break;
            case 2:
                view.setVisibility(View.VISIBLE);
                break;
            case 3:
                view.setVisibility(View.GONE);
                break;
            case 4:
                view.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }
}
