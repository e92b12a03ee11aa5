/*
 * Implements MeasurementApi by wrapping each call in a task and passing it to
 * MeasurementClient.execute. Methods that only send data return at once. Getters create a
 * BundleReceiver, hand it to their task and read a typed value back with a timeout, falling back
 * to a default when the result is null. The integer argument on a task constructor picks a
 * variant, so methods that differ only in that value, such as postEvent and postEventWithFlag,
 * share one task type. The only state is the delegate, plus its eventIdCounter, which generateId
 * uses.
 */
package measurement;

import android.os.BaseBundle;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.AdExposureTask;
import com.google.android.gms.internal.measurement.BundleReceiver;
import com.google.android.gms.internal.measurement.ConditionalUserPropertiesQuery;
import com.google.android.gms.internal.measurement.ConditionalUserPropertyTask;
import com.google.android.gms.internal.measurement.LogEventTask;
import com.google.android.gms.internal.measurement.MaxUserPropertiesQuery;
import com.google.android.gms.internal.measurement.MeasurementClient;
import com.google.android.gms.internal.measurement.UserPropertiesQuery;
import com.google.android.gms.internal.measurement.ValueQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import analytics.MeasurementApi;

/**
 * Each public method hands one task object to the delegate's execute. Getters wait on a fresh
 * BundleReceiver and fall back to a fixed default when nothing comes back.
 */
public final class AppMeasurementProxy implements MeasurementApi {
    public final MeasurementClient delegate;

    public AppMeasurementProxy(MeasurementClient delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void postEventWithFlag(String origen, String evento, Bundle datos) {
        // Task variant 1; postEvent sends the same task type with 0.
        delegate.execute(new LogEventTask(delegate, origen, evento, datos, 1));
    }

    @Override
    public final int getLimit(String identificador) {
        BundleReceiver receiver = new BundleReceiver();
        delegate.execute(new MaxUserPropertiesQuery(delegate, identificador, receiver, 1));
        // A null result after the 10000 ms wait returns 25.
        Integer valor = (Integer) BundleReceiver.valueOf(receiver.waitFor(10000L), Integer.class);
        return valor == null ? 25 : valor;
    }

    @Override
    public final List getEntries(String origen, String evento) {
        BundleReceiver receiver = new BundleReceiver();
        delegate.execute(new ConditionalUserPropertiesQuery(delegate, origen, evento, receiver));
        // A null result after the 5000 ms wait returns an immutable empty list instead of null.
        List lista = (List) BundleReceiver.valueOf(receiver.waitFor(5000L), List.class);
        return lista == null ? Collections.emptyList() : lista;
    }

    @Override
    public final void submitBundle(Bundle datos) {
        delegate.execute(new ConditionalUserPropertyTask(delegate, datos, 0));
    }

    @Override
    public final void postNameWithFlag(String evento) {
        delegate.execute(new AdExposureTask(delegate, evento, 1));
    }

    @Override
    public final String fetchText() {
        BundleReceiver receiver = new BundleReceiver();
        // ValueQuery selectors 0 to 4 choose which value is requested; the text getters return
        // null when nothing arrives within the wait, unlike the list and map getters.
        delegate.execute(new ValueQuery(delegate, receiver, 0));
        return (String) BundleReceiver.valueOf(receiver.waitFor(500L), String.class);
    }

    @Override
    public final long generateId() {
        BundleReceiver receiver = new BundleReceiver();
        delegate.execute(new ValueQuery(delegate, receiver, 1));
        Long l = (Long) BundleReceiver.valueOf(receiver.waitFor(500L), Long.class);
        // Fallback id: seeded from nanoTime XOR currentTimeMillis, plus the delegate's eventIdCounter
        // pre-incremented, so repeated fallbacks add 1, 2, 3 and so on.
        if (l == null) {
            long nanos = System.nanoTime();
            long hash = nanos ^ System.currentTimeMillis();
            long v = new Random(hash).nextLong() + ++delegate.eventIdCounter;
            return v;
        }
        return l;
    }

    @Override
    public final String fetchLabel() {
        BundleReceiver receiver = new BundleReceiver();
        delegate.execute(new ValueQuery(delegate, receiver, 3));
        return (String) BundleReceiver.valueOf(receiver.waitFor(500L), String.class);
    }

    @Override
    public final void postName(String origen) {
        delegate.execute(new AdExposureTask(delegate, origen, 0));
    }

    @Override
    public final Map getValues(String origen, String evento, boolean incluir) {
        BundleReceiver receiver = new BundleReceiver();
        delegate.execute(new UserPropertiesQuery(delegate, origen, evento, incluir, receiver));
        // Only Double, Long and String values are copied; e.g. a bundle holding a Long, a String
        // and a Boolean yields a two-entry map. A null or empty bundle returns an empty map.
        BaseBundle bundle = receiver.waitFor(5000L);
        if (bundle != null && bundle.size() != 0) {
            HashMap hm = new HashMap(bundle.size());
            for (String key : bundle.keySet()) {
                Object o = bundle.get(key);
                if (o instanceof Double || o instanceof Long || o instanceof String) {
                    hm.put(key, o);
                }
            }
            return hm;
        }
        return Collections.emptyMap();
    }

    @Override
    public final String fetchQuickText() {
        BundleReceiver receiver = new BundleReceiver();
        delegate.execute(new ValueQuery(delegate, receiver, 2));
        // Uses the shortest wait here, 50 ms, so this call gives up sooner than the 500 ms getters
        // and is more likely to return null.
        return (String) BundleReceiver.valueOf(receiver.waitFor(50L), String.class);
    }

    @Override
    public final void postEvent(String origen, String evento, Bundle datos) {
        delegate.execute(new LogEventTask(delegate, origen, evento, datos, 0));
    }

    @Override
    public final String fetchName() {
        BundleReceiver receiver = new BundleReceiver();
        delegate.execute(new ValueQuery(delegate, receiver, 4));
        return (String) BundleReceiver.valueOf(receiver.waitFor(500L), String.class);
    }
}
