package androidx.activity;

import android.view.View;
import android.view.Window;

import r3.g;

/**
 * Lifecycle observer whose behaviour is chosen by n. Mode 0 reacts only to ON_STOP. Mode 1
 * delegates. Other modes track start and stop on the registry.
 */
public final class e_2 implements androidx.lifecycle.r_2 {
    public final int n;
    public final Object o;

    public e_2(int v, Object object) {
        this.n = v;
        this.o = object;
    }

    @Override
    public final void b(androidx.lifecycle.t_2 source, androidx.lifecycle.m_2 event) {
        switch (this.n) {
            case 0:
                if (event == androidx.lifecycle.m_2.ON_STOP) {
                    Window window = ((androidx.fragment.app.v_2) this.o).getWindow();
                    // peekDecorView does not create the decor view, so an activity that never
                    // built one is left untouched.
                    View peekDecorView = window != null ? window.peekDecorView() : null;
                    if (peekDecorView != null) {
                        peekDecorView.cancelPendingInputEvents();
                    }
                }
                return;
            case 1:
                p_2.b((androidx.fragment.app.v_2) this.o, source, event);
                return;
            default:
                q0.c_2 registry = (q0.c_2) this.o;
                g.e(registry, "this$0");
                // f is true between ON_START and ON_STOP. All other events leave it unchanged.
                if (event == androidx.lifecycle.m_2.ON_START) {
                    registry.f = true;
                    return;
                } else {
                    if (event == androidx.lifecycle.m_2.ON_STOP) {
                        registry.f = false;
                        return;
                    }
                    return;
                }
        }
    }
}
