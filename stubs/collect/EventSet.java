package collect;

import java.util.HashSet;

/**
 * Stand-in for the set class that the measurement SDK carries inside itself (the SDK is not served
 * here), used for the analytics connector's name lists: a plain set of names.
 */
public class EventSet extends HashSet<String> {
}
