// Stand-in for PRDownloader (not served by the registries): v() is its core singleton, whose field
// o holds the executors; built with a context it is the download database helper. This stand-in
// keeps no database: a partial file resumes from its own length.
package D0;

import android.content.Context;

public final class a_2 {
    public static a_2 instance;

    public final Object o;

    public a_2(Context context, int kind) {
        this.o = null;
    }

    private a_2() {
        this.o = new b_2();
    }

    public static synchronized a_2 v() {
        if (instance == null) instance = new a_2();
        return instance;
    }
}
