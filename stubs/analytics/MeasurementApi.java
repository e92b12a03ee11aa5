package analytics;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the measurement SDK's internal measurement interface (the SDK is not served here),
 * with the methods that measurement.AppMeasurementProxy implements.
 */
public interface MeasurementApi {
    void postEventWithFlag(String origin, String name, Bundle params);

    int getLimit(String origin);

    List getEntries(String origin, String name);

    void submitBundle(Bundle properties);

    void postNameWithFlag(String name);

    String fetchText();

    long generateId();

    String fetchLabel();

    void postName(String name);

    Map getValues(String origin, String name, boolean includeInternal);

    String fetchQuickText();

    void postEvent(String origin, String name, Bundle params);

    String fetchName();
}
