/*
 * Back-press callback whose action depends on what kind of owner created it. The boolean passed to
 * the OnBackPressedCallback constructor is the callback's initial enabled state, and sync keeps a
 * copy of it. Each press dispatches on kind and casts owner to the type that kind implies.
 */
package account;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.FragmentManager;

import es.caldetro.launcher.cuenta.CuentaActivity;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

public final class ListenerRegistry extends OnBackPressedCallback {
    public final CopyOnWriteArrayList listeners;
    public boolean sync;
    public Function0 subscription;
    public int kind;
    public Object owner;

    public ListenerRegistry(boolean useActiveHolder) {
        // The dispatcher does not invoke a callback while it is disabled, so a kind 1 registry
        // does nothing until it is enabled elsewhere.
        super(useActiveHolder);
        this.sync = useActiveHolder;
        this.listeners = new CopyOnWriteArrayList();
    }

    // kind 0: el dueno es la actividad; empieza activo.
    public ListenerRegistry(CuentaActivity activity) {
        this(true);
        this.owner = activity; this.kind = 0;
    }

    // kind 1: el dueno es un FragmentManager; empieza inactivo.
    public ListenerRegistry(FragmentManager fragment) {
        this(false);
        this.owner = fragment; this.kind = 1;
    }

    @Override
    public void handleOnBackPressed() {
        // Any kind other than 0 casts owner to FragmentManager, so owner must match the kind set
        // by the constructor.
        switch (kind) {
            case 0:
                // Runs the page's back action; a page without one closes the screen.
                CuentaActivity activity = (CuentaActivity) owner;
                if (activity.backAction != null) activity.backAction.run();
                else activity.finish();
                break;
            default:
                ((FragmentManager) owner).popBackStackImmediate();
                break;
        }
    }

}
