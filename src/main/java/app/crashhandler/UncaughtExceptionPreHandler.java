/*
 * Forwards a throwable to the platform's uncaught-exception pre-handler, found by reflection on
 * Thread, and does so only on API 26 and 27. The reflective lookup runs on the first call and its
 * outcome, a Method or null, is cached in _preHandler, where the object itself marks "not looked
 * up yet". The class is a context element registered under CoroutineExceptionHandler.Key.
 */
package app.crashhandler;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Ejecuta el pre-handler global de excepciones no atrapadas (API 26 y 27).
 */
public final class UncaughtExceptionPreHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Vale "this" mientras no se haya buscado el método; después guarda el Method o null.
    private volatile Object _preHandler = this;

    public UncaughtExceptionPreHandler() {
        // Registers this element under the shared exception-handler key, so lookups by that key
        // return this instance.
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable e) {
        try {
            dispatchUncaught(e);
        } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Looks up or reuses the cached Method, calls it statically to get the current pre-handler,
     * and passes it the calling thread and e; reflection failures during invoke propagate as the
     * declared exceptions.
     */
    public final void dispatchUncaught(Throwable e) throws IllegalAccessException, InvocationTargetException {
        int sdk = Build.VERSION.SDK_INT;
        // On API 25 and below, or 28 and above, nothing happens and no lookup is attempted, so
        // _preHandler keeps its marker.
        if (sdk < 26 || sdk >= 28) {
            return;
        }

        Object cached = _preHandler;
        Method method;
        // Any value other than the marker means the lookup already ran, so null here means "no
        // usable method" and the lookup is not repeated.
        if (cached != this) {
            method = (Method) cached;
        } else {
            try {
                method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // The method is later invoked with a null receiver, which only works for a static
                // method, so a non-static or non-public match is treated as missing.
                if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                    method = null;
                }
            } catch (Throwable ignored) {
                method = null;
            }
            // Two threads can both see the marker and both run the lookup; each stores the same
            // kind of result, a Method or null.
            _preHandler = method;
        }

        // A null result, or a result that is not an UncaughtExceptionHandler, leaves handler null,
        // and the throwable is then dropped silently.
        Object result = method != null ? method.invoke(null) : null;
        Thread.UncaughtExceptionHandler handler =
                result instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) result : null;

        if (handler != null) {
            handler.uncaughtException(Thread.currentThread(), e);
        }
    }
}
