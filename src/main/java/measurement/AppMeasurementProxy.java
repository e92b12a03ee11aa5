package measurement;

import android.os.BaseBundle;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.U_2;
import com.google.android.gms.internal.measurement.m0_2;
import com.google.android.gms.internal.measurement.n0_2;
import com.google.android.gms.internal.measurement.o0_2;
import com.google.android.gms.internal.measurement.p0_2;
import com.google.android.gms.internal.measurement.q0_2;
import com.google.android.gms.internal.measurement.s0_2;
import com.google.android.gms.internal.measurement.t0_2;
import com.google.android.gms.internal.measurement.v0_2;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import analytics.MeasurementApi;

/**
 * Each public method hands one task object to the delegate's b. Getters wait on a fresh U_2 and
 * fall back to a fixed default when nothing comes back.
 */
public final class AppMeasurementProxy implements MeasurementApi {
    public final m0_2 delegate;

    public AppMeasurementProxy(m0_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void postEventWithFlag(String origen, String evento, Bundle datos) {
        delegate.b(new o0_2(delegate, origen, evento, datos, 1));
    }

    @Override
    public final int getLimit(String identificador) {
        U_2 u = new U_2();
        delegate.b(new n0_2(delegate, identificador, u, 1));
        Integer valor = (Integer) U_2.g(u.f(10000L), Integer.class);
        // A null result becomes the fixed limit 25, so callers always get an int.
        return valor == null ? 25 : valor;
    }

    @Override
    public final List getEntries(String origen, String evento) {
        U_2 u = new U_2();
        delegate.b(new q0_2(delegate, origen, evento, u));
        List lista = (List) U_2.g(u.f(5000L), List.class);
        // A null result becomes an immutable empty list, never null.
        return lista == null ? Collections.emptyList() : lista;
    }

    @Override
    public final void submitBundle(Bundle datos) {
        m0_2 m = delegate;
        m.b(new p0_2(m, datos, 0));
    }

    @Override
    public final void postNameWithFlag(String evento) {
        m0_2 m = delegate;
        m.b(new s0_2(m, evento, 1));
    }

    @Override
    public final String fetchText() {
        U_2 u = new U_2();
        delegate.b(new t0_2(delegate, u, 0));
        return (String) U_2.g(u.f(500L), String.class);
    }

    @Override
    public final long generateId() {
        U_2 u = new U_2();
        m0_2 m = delegate;
        m.b(new t0_2(m, u, 1));
        Long l = (Long) U_2.g(u.f(500L), Long.class);
        // Fallback id: seeded from nanoTime XOR currentTimeMillis, plus the delegate's counter f
        // pre-incremented, so repeated fallbacks add 1, 2, 3 and so on.
        if (l == null) {
            long nanos = System.nanoTime();
            long hash = nanos ^ System.currentTimeMillis();
            long v = new Random(hash).nextLong() + ++m.f;
            return v;
        }
        return l;
    }

    @Override
    public final String fetchLabel() {
        U_2 u = new U_2();
        delegate.b(new t0_2(delegate, u, 3));
        return (String) U_2.g(u.f(500L), String.class);
    }

    @Override
    public final void postName(String origen) {
        m0_2 m = delegate;
        m.b(new s0_2(m, origen, 0));
    }

    @Override
    public final Map getValues(String origen, String evento, boolean incluir) {
        U_2 u = new U_2();
        delegate.b(new v0_2(delegate, origen, evento, incluir, u));
        BaseBundle bundle = u.f(5000L);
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
        U_2 u = new U_2();
        delegate.b(new t0_2(delegate, u, 2));
        return (String) U_2.g(u.f(50L), String.class);
    }

    @Override
    public final void postEvent(String origen, String evento, Bundle datos) {
        delegate.b(new o0_2(delegate, origen, evento, datos, 0));
    }

    @Override
    public final String fetchName() {
        U_2 u = new U_2();
        delegate.b(new t0_2(delegate, u, 4));
        return (String) U_2.g(u.f(500L), String.class);
    }
}
