// Stand-in for PRDownloader's shutDown (PRDownloader is not served by the registries): drops the
// downloader's core and stops its executors. The next download builds them again.
package app.state;

public final class GameState {
    public static void release() {
        D0.a_2 core;
        synchronized (D0.a_2.class) {
            core = D0.a_2.instance;
            D0.a_2.instance = null;
        }
        if (core != null) {
            ((D0.b_2) core.o).a.shutdown();
            ((D0.b_2) core.o).b.shutdown();
        }
    }
}
