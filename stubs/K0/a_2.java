// Stand-in for PRDownloader's start-up clean-up task (PRDownloader is not served by the
// registries). The real one prunes stale entries of its download database; this stand-in keeps
// no database, and UpdateService deletes stale partial files itself, so there is nothing to prune.
package K0;

public final class a_2 implements Runnable {
    public final int kind;

    public a_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
    }
}
