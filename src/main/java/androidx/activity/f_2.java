package androidx.activity;

import android.os.Bundle;

import androidx.lifecycle.H_2;

public final class f_2 implements q0.b_2 {
    public final int a;
    public final Object b;

    public f_2(int kind, Object source) {
        this.a = kind;
        this.b = source;
    }

    /**
     * Mode 0 saves state from the activity. Every other mode delegates to H_2.
     */
    @Override
    public final Bundle a() {
        switch (this.a) {
            case 0:
                return p_2.c((androidx.fragment.app.v_2) this.b);
            default:
                return H_2.a((H_2) this.b);
        }
    }
}
