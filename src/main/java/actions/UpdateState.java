package actions;

/**
 * Mode of the update screen, passed by name in its intent. UNKNOWN (also any missing or other
 * name) makes it ask the service for a new check once bound.
 */
public enum UpdateState {
    IDLE,
    UNKNOWN
}
