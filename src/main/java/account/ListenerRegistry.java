package account;

import androidx.fragment.app.J_2;

import es.caldetro.launcher.cuenta.CuentaActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import callbacks.CallbackHolder;

/**
 * CopyOnWriteArrayList lets listeners be added or removed while the list is being iterated.
 */
public final class ListenerRegistry {
    public final CopyOnWriteArrayList listeners;
    public boolean sync;
    public CallbackHolder subscription;
    public int kind;
    public Object owner;

    /**
     * The flag only records the starting state. Both constructors set owner and kind after this
     * call.
     */
    public ListenerRegistry(boolean useActiveHolder) {
        this.sync = useActiveHolder;
        this.listeners = new CopyOnWriteArrayList();
    }

    // kind 0: el dueno es la actividad; empieza activo.
    public ListenerRegistry(CuentaActivity activity) {
        this(true);
        this.owner = activity; this.kind = 0;
    }

    // kind 1: el dueno es un J_2; empieza inactivo.
    public ListenerRegistry(J_2 fragment) {
        this(false);
        this.owner = fragment; this.kind = 1;
    }

}
