package androidx.activity;

import r3.g;

/**
 * With mode 0 this invalidates the menu. With any other mode it runs the back-press path.
 */
public final class d_2 implements Runnable {
    public final int n;
    public final androidx.fragment.app.v_2 o;

    public d_2(androidx.fragment.app.v_2 owner, int v) {
        this.n = v;
        this.o = owner;
    }

    @Override
    public final void run() {
        switch (this.n) {
            case 0:
                this.o.invalidateMenu();
                return;
            default:
                androidx.fragment.app.v_2 view = this.o;
                // Only exceptions whose message matches these exact texts are swallowed. Any other
                // message is rethrown.
                try {
                    p_2.access$onBackPressed$s1027565324(view);
                } catch (IllegalStateException e) {
                    if (!g.a(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                } catch (NullPointerException e) {
                    if (!g.a(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e;
                    }
                }
                return;
        }
    }
}
