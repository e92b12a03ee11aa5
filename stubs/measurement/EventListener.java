package measurement;

import android.os.Bundle;

/**
 * Stand-in for the measurement SDK's event listener interface (the SDK is not served here), which
 * analytics.AnalyticsEventForwarder implements: called for each logged event.
 */
public interface EventListener {
    void onEvent(long timestamp, Bundle params, String origin, String name);
}
