package app.download;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.backup.ContentEntry;
import app.backup.ExportTask;
import app.backup.FileSafety;
import app.backup.LauncherUtils;
import app.progress.ExportListener;
import l.J0_2;
import l.P0_2;

/**
 * Which fields are set depends on the constructor used: mode 3 fills the id tables, other modes
 * set up the downloader, and the two other constructors set up the dependency view or connection
 * setup. Fields for the other roles stay null.
 */
public final class DownloadComponent implements g2.c_2 {
    // Drawable id tables (mode 3).
    public int[] filterIds;
    public int[] themeTintIds;
    public int[] activeFilterIds;
    public int[] multiplyFilterIds;
    public int[] stateTintIds;
    public int[] buttonTintIds;
    // Downloader.
    public AtomicBoolean cancelled;
    public ExecutorService executor;
    public K3.u_2 client;
    /**
     * Shared by all workers; each failed attempt subtracts the bytes it added, so retries are not
     * counted twice.
     */
    public AtomicLong bytesDone;
    /**
     * Holds the System.nanoTime of the last progress callback and is updated only by
     * compareAndSet.
     */
    public AtomicLong lastReport;
    public AtomicInteger activeDownloads;
    // Restricted dependency container.
    public Set<g2.q_2> required;
    public Set<g2.q_2> publishes;
    public Set<g2.q_2> deferred;
    public Set<g2.q_2> requiredSets;
    public Set<g2.q_2> resolvedSetProviders;
    public g2.c_2 parent;
    // Connection setup.
    public N3.d_2 taskRunner;
    public ConnectionListener connectionListener;

    /** Mode 3 fills the drawable id tables; any other mode sets up the downloader. */
    public DownloadComponent(int mode) {
        switch (mode) {
            case 3:
                filterIds = new int[]{2131165302, 2131165300, 2131165226};
                themeTintIds = new int[]{2131165250, 2131165285, 2131165257, 2131165252, 2131165253, 2131165256,
                        2131165255};
                activeFilterIds = new int[]{2131165299, 2131165301, 2131165243, 2131165295, 2131165296, 2131165297,
                        2131165298};
                multiplyFilterIds = new int[]{2131165275, 2131165241, 2131165274};
                stateTintIds = new int[]{2131165293, 2131165303};
                buttonTintIds = new int[]{2131165229, 2131165235, 2131165230, 2131165236};
                return;
            default:
                cancelled = new AtomicBoolean();
                // Four threads, matching the limit of four in-flight downloads in downloadAll.
                executor = Executors.newFixedThreadPool(4);
                K3.t_2 builder = new K3.t_2();
                builder.h = false;
                builder.i = false;
                TimeUnit unit = TimeUnit.SECONDS;
                builder.a(15L, unit);
                builder.b(60L, unit);
                client = new K3.u_2(builder);
                bytesDone = new AtomicLong();
                lastReport = new AtomicLong();
                activeDownloads = new AtomicInteger();
        }
    }

    /**
     * An empty table gives false. A null table throws NullPointerException, so only mode-3
     * instances can reach these lookups.
     */
    public static boolean contains(int[] ids, int id) {
        for (int candidate : ids) {
            if (candidate == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * ColorStateList uses the first state set that matches, so the order of entries sets priority.
     * Both composites use the same inputs, so indexes 1 and 2 get the same color.
     */
    public static ColorStateList createTintList(Context context, int baseColor) {
        int[] colors = new int[4];
        int overlay = P0_2.c(context, 2130903296);
        colors[0] = P0_2.b(context, 2130903293);
        int[][] states = new int[4][];
        states[0] = P0_2.b;
        states[1] = P0_2.d;
        int firstComposite = F.a_2.c(overlay, baseColor);
        states[2] = P0_2.c;
        int secondComposite = F.a_2.c(overlay, baseColor);
        states[3] = P0_2.f;
        colors[1] = firstComposite;
        colors[2] = secondComposite;
        colors[3] = baseColor;
        return new ColorStateList(states, colors);
    }

    /**
     * Layer order and ids must stay background, secondaryProgress, progress so a progress bar can
     * find each layer. Each image is reused only if it is already a BitmapDrawable of exactly size
     * by size; otherwise it is drawn into a new ARGB_8888 bitmap.
     */
    public static LayerDrawable createProgressLayers(J0_2 resourceManager, Context context, int sizeResId) {
        int size = context.getResources().getDimensionPixelSize(sizeResId);
        Drawable primary = resourceManager.c(context, 2131165289);
        Drawable secondary = resourceManager.c(context, 2131165290);
        BitmapDrawable backgroundLayer;
        BitmapDrawable progressLayer;
        if (primary instanceof BitmapDrawable && primary.getIntrinsicWidth() == size
                && primary.getIntrinsicHeight() == size) {
            backgroundLayer = (BitmapDrawable) primary;
            // A separate drawable lets the tile mode below apply only to the progress layer.
            progressLayer = new BitmapDrawable(backgroundLayer.getBitmap());
        } else {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            primary.setBounds(0, 0, size, size);
            primary.draw(canvas);
            backgroundLayer = new BitmapDrawable(bitmap);
            progressLayer = new BitmapDrawable(bitmap);
        }
        // The square image repeats horizontally, so the progress layer fills any width.
        progressLayer.setTileModeX(Shader.TileMode.REPEAT);
        BitmapDrawable secondaryLayer;
        if (secondary instanceof BitmapDrawable && secondary.getIntrinsicWidth() == size
                && secondary.getIntrinsicHeight() == size) {
            secondaryLayer = (BitmapDrawable) secondary;
        } else {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            secondary.setBounds(0, 0, size, size);
            secondary.draw(canvas);
            secondaryLayer = new BitmapDrawable(bitmap);
        }
        LayerDrawable layers = new LayerDrawable(new Drawable[]{backgroundLayer, secondaryLayer, progressLayer});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.secondaryProgress);
        layers.setId(2, android.R.id.progress);
        return layers;
    }

    public static void applyColorFilter(Drawable drawable, int color, PorterDuff.Mode mode) {
        // mutate() keeps the filter off other drawables that share the same resource state. A null
        // mode falls back to l.t_2.b.
        drawable.mutate().setColorFilter(l.t_2.c(color, mode == null ? l.t_2.b : mode));
    }

    /**
     * Returns null for ids that have no tint.
     */
    public ColorStateList getTintListForDrawable(Context context, int resId) {
        if (resId == 2131165246) {
            return C.i_2.b(context, 2131034133);
        }
        if (resId == 2131165292) {
            return C.i_2.b(context, 2131034136);
        }
        if (resId == 2131165291) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList themeColors = P0_2.d(context, 2130903347);
            // A stateful theme list supplies its own colors; otherwise single theme colors are
            // used.
            if (themeColors != null && themeColors.isStateful()) {
                states[0] = P0_2.b;
                colors[0] = themeColors.getColorForState(states[0], 0);
                states[1] = P0_2.e_3;
                colors[1] = P0_2.c(context, 2130903295);
                states[2] = P0_2.f;
                colors[2] = themeColors.getDefaultColor();
            } else {
                states[0] = P0_2.b;
                colors[0] = P0_2.b(context, 2130903347);
                states[1] = P0_2.e_3;
                colors[1] = P0_2.c(context, 2130903295);
                states[2] = P0_2.f;
                colors[2] = P0_2.c(context, 2130903347);
            }
            return new ColorStateList(states, colors);
        }
        if (resId == 2131165234) {
            return createTintList(context, P0_2.c(context, 2130903293));
        }
        if (resId == 2131165228) {
            return createTintList(context, 0);
        }
        if (resId == 2131165233) {
            return createTintList(context, P0_2.c(context, 2130903291));
        }
        // Ids 2131165287 and 2131165288 skip these checks and use the final list.
        if (resId != 2131165287 && resId != 2131165288) {
            if (contains(themeTintIds, resId)) {
                return P0_2.d(context, 2130903297);
            }
            if (contains(stateTintIds, resId)) {
                return C.i_2.b(context, 2131034132);
            }
            if (contains(buttonTintIds, resId)) {
                return C.i_2.b(context, 2131034131);
            }
            if (resId == 2131165284) {
                return C.i_2.b(context, 2131034134);
            }
            return null;
        }
        return C.i_2.b(context, 2131034135);
    }

    /**
     * The flag is set first so every loop stops on its next check. Calls are cancelled while
     * holding the dispatcher lock so its queues cannot change during the loops. shutdownNow then
     * interrupts workers, and after it this instance cannot start new downloads.
     */
    public void cancelAll() {
        cancelled.set(true);
        K3.l_2 dispatcher = client.n;
        synchronized (dispatcher) {
            for (O3.g call : (ArrayDeque<O3.g>) dispatcher.d) call.p.d();
            for (O3.g call : (ArrayDeque<O3.g>) dispatcher.e) call.p.d();
            for (O3.j_2 call : (ArrayDeque<O3.j_2>) dispatcher.f) call.d();
        }
        executor.shutdownNow();
    }
    /**
     * Runs once per instance, because the finally block always shuts the executor down. An empty
     * list reports progress once and returns an empty result. A total that overflows a long throws
     * ArithmeticException. Entries whose task returns null are left out of the result.
     */
    public ArrayList<ContentEntry> downloadAll(
            File gameDir, ArrayList<ContentEntry> entries, ExportListener listener)
            throws InterruptedException {
        long total = 0;
        for (ContentEntry entry : entries) total = Math.addExact(total, entry.size);
        ExecutorCompletionService<ContentEntry> runningTasks = new ExecutorCompletionService<>(executor);
        ArrayList<ContentEntry> installed = new ArrayList<>();
        int index = 0, inflight = 0;
        try {
            // At most four downloads run at the same time.
            while (index < entries.size() || inflight > 0) {
                // After cancellation nothing new is submitted, but tasks already in flight are
                // still awaited.
                while (!cancelled.get() && inflight < 4 && index < entries.size()) {
                    ContentEntry entry = entries.get(index++); inflight++;
                    runningTasks.submit(new ExportTask(
                            this, gameDir, entry, listener, total, entries));
                }
                // Reached only after cancellation stopped submission; the check below then throws.
                if (inflight == 0) break;
                // Wait with a timeout so that a cancellation is noticed while the workers are busy.
                Future<ContentEntry> done;
                while ((done = runningTasks.poll(250, TimeUnit.MILLISECONDS)) == null) {
                    if (cancelled.get()) throw new InterruptedException("Descargas canceladas");
                }
                inflight--;
                try {
                    ContentEntry entry = done.get();
                    if (entry != null) installed.add(entry);
                } catch (ExecutionException e) {
                    // One failed worker ends the whole batch, and the finally block cancels the
                    // rest.
                    throw new IllegalStateException("Download worker failed", e);
                }
            }
            if (cancelled.get()) throw new InterruptedException("Descargas canceladas");
            // The final report uses an empty file name.
            listener.onProgress(
                    "", bytesDone.get(), total, activeDownloads.get(), entries.size());
            return installed;
        } finally { cancelAll(); }
    }
    /**
     * The lock file keeps a second process from downloading the same hash; tryLock returns null
     * when another process holds it. Up to three attempts are made, one second apart.
     */
    public void downloadFile(
            File gameDir, ContentEntry entry, ExportListener listener, long total, int files)
            throws IOException, InterruptedException {
        File parent = FileSafety.resolveUpdatePath(gameDir, entry.hash).getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs()))
            throw new IOException("Game directory unavailable");
        String hash = entry.hash;
        File target = FileSafety.resolveUpdatePath(gameDir, hash);
        // This includes the trailing slash. A hash without '/' gives an empty prefix.
        String prefix = hash.substring(0, hash.lastIndexOf('/') + 1);
        // Hidden partial file next to the target, tagged with the start of the entry's normalized name.
        File partial = FileSafety.resolveUpdatePath(gameDir, prefix + "." + target.getName()
                + "." + entry.normalizedName.substring(0, 16) + ".part");
        File resolvedPartial = partial.getCanonicalFile();
        // The partial file must sit in the target's own directory, so the final replace stays
        // within one directory.
        if (!resolvedPartial.getParentFile().equals(parent.getCanonicalFile()))
            throw new IOException("Unsafe partial path");
        File lockFile = FileSafety.resolveUpdatePath(gameDir, hash + ".download-lock");
        try (RandomAccessFile handle = new RandomAccessFile(lockFile, "rw");
             FileLock lock = handle.getChannel().tryLock()) {
            if (lock == null) throw new IOException("El archivo ya se está descargando");
            for (int attempt = 0; attempt < 3; attempt++) {
                if (cancelled.get() || Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                // An array lets streamToFile report the bytes it counted even when it throws.
                long[] counted = {0};
                try {
                    streamToFile(gameDir, entry, partial, target, listener, total, files, counted);
                } catch (InterruptedException e) {
                    bytesDone.addAndGet(-counted[0]); throw e;
                } catch (Exception e) {
                    // Take this attempt's bytes back out of the shared progress before retrying.
                    bytesDone.addAndGet(-counted[0]);
                    if (attempt == 2) throw e; Thread.sleep(1000L);
                    continue;
                }
                return;
            }
        }
    }
    public void streamToFile(
            File gameDir, ContentEntry entry, File partial, File target,
            ExportListener listener, long total, int files, long[] counted)
            throws IOException, InterruptedException {
        // Resumes from whatever partial file already exists.
        long size = partial.isFile() ? partial.length() : 0;
        long expected = entry.size;
        // A complete partial file that passes validation is installed without downloading it again.
        if (size >= expected) {
            if (LauncherUtils.isPackValid(partial, entry)) {
                if (cancelled.get() || !FileSafety.replaceFileSafely(partial, target))
                    throw new IOException("La instalación se canceló o falló");
                bytesDone.addAndGet(expected); counted[0] = expected; return;
            }
            if (!partial.delete()) throw new IOException("Invalid partial file");
            size = 0;
        }
        K.d_2 request = new K.d_2();
        request.e(entry.path);
        if (!request.a().a.i) throw new IOException("HTTPS required");
        // For example, 1000 bytes already on disk gives "bytes=1000-".
        if (size > 0) request.b("Range", "bytes=" + size + "-");
        try (K3.y_2 response = new O3.j_2(client, request.a()).f()) {
            K3.A_2 responseBody = response.t; if (responseBody == null) throw new IOException("Empty download response");
            int code = response.q;
            // A resume is accepted only with 206 and the exact range, e.g. size 1000 and expected
            // 5000 need "bytes 1000-4999/5000".
            if (size > 0 && code == 206) {
                String expectedRange = "bytes " + size + "-" + (expected - 1) + "/" + expected;
                if (!expectedRange.equals(K3.y_2.a(response, "Content-Range")))
                    throw new IOException("Invalid resume range");
            } else if (code == 200) {
                size = 0;
            } else {
                // A 206 for a request that asked for no range also ends here.
                throw new IOException("Download HTTP " + code);
            }
            // Resumed bytes are counted here so a failed attempt can take them back out.
            bytesDone.addAndGet(size); counted[0] += size;
            try (RandomAccessFile output = new RandomAccessFile(partial, "rw");
                 InputStream input = responseBody.i().l()) {
                // Truncating to size removes anything past the resume point before appending.
                output.setLength(size); output.seek(size);
                byte[] buffer = new byte[128 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (cancelled.get() || Thread.currentThread().isInterrupted())
                        throw new InterruptedException();
                    size = Math.addExact(size, read);
                    // Checked before writing, so the file never grows past the expected size.
                    if (size > expected) throw new IOException("Excess download size");
                    output.write(buffer, 0, read);
                    bytesDone.addAndGet(read); counted[0] += read;
                    // Progress is reported at most once every 150 ms across all workers.
                    long now = System.nanoTime();
                    long lastReport = this.lastReport.get();
                    // compareAndSet lets only one worker report per 150 ms window.
                    if (now - lastReport > 150_000_000L && this.lastReport.compareAndSet(
                            lastReport, now)) {
                        listener.onProgress(entry.fileName, bytesDone.get(), total,
                                activeDownloads.get(), files);
                    }
                }
                // Flushed to disk before validation and the replace.
                output.getFD().sync();
            }
            if (cancelled.get()) throw new InterruptedException();
            // A short file is kept for a later resume; a full-size file that fails validation is
            // deleted.
            if (size != expected || !LauncherUtils.isPackValid(partial, entry)) {
                if (size == expected) partial.delete();
                throw new IOException("Un archivo descargado no coincide con el original");
            }
            if (!FileSafety.replaceFileSafely(partial, FileSafety.resolveUpdatePath(gameDir, entry.hash)))
                throw new IOException("No se pudo instalar");
        }
    }
    /**
     * Sorts the component's declared dependencies by kind: type 0 is instantiated directly, type 2
     * is deferred, and requirement 2 means a set.
     */
    public DownloadComponent(g2.b_2 component, g2.c_2 parent) {
        Set<g2.q_2> publishes = new HashSet<>();
        Set<g2.q_2> required = new HashSet<>();
        Set<g2.q_2> deferred = new HashSet<>();
        Set<g2.q_2> requiredSets = new HashSet<>();
        Set<g2.q_2> setsToReduce = new HashSet<>();
        for (g2.i_2 dependency : (Set<g2.i_2>) component.c) {
            int depType = dependency.c;
            boolean isDirectlyInstantiated = depType == 0;
            int requiredType = dependency.b;
            g2.q_2 cls = dependency.a;
            if (isDirectlyInstantiated) {
                if (requiredType == 2) requiredSets.add(cls);
                else publishes.add(cls);
            } else {
                if (depType == 2) deferred.add(cls);
                else if (requiredType == 2) setsToReduce.add(cls);
                else required.add(cls);
            }
        }
        // A non-empty component.g adds E2.a_2 to the declared set.
        if (!component.g.isEmpty()) {
            publishes.add(g2.q_2.a(E2.a_2.class));
        }
        this.required = Collections.unmodifiableSet(publishes);
        this.publishes = Collections.unmodifiableSet(required);
        this.deferred = Collections.unmodifiableSet(deferred);
        this.requiredSets = Collections.unmodifiableSet(requiredSets);
        this.resolvedSetProviders = Collections.unmodifiableSet(setsToReduce);
        this.parent = parent;
    }

    /**
     * Starts with ConnectionListener.DEFAULT, which closes every stream the peer opens.
     */
    public DownloadComponent(N3.d_2 taskRunner) {
        r3.g.e(taskRunner, "taskRunner");
        this.taskRunner = taskRunner;
        this.connectionListener = ConnectionListener.DEFAULT;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Object a(Class x) {
        g2.q_2 anInterface = g2.q_2.a(x);
        if (!required.contains(anInterface)) {
            throw new A3.p_2("Attempting to request an undeclared dependency " + x + ".");
        }
        Object dep = parent.a(x);
        if (!x.equals(E2.a_2.class)) {
            return dep;
        }
        E2.a_2 app = (E2.a_2) dep;
        return new g2.r_2();
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public G2.b_2 b(g2.q_2 anInterface) {
        if (!publishes.contains(anInterface)) {
            throw new A3.p_2(
                    "Attempting to request an undeclared dependency Provider<" + anInterface + ">.");
        }
        return parent.b(anInterface);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Object c(g2.q_2 anInterface) {
        if (!required.contains(anInterface)) {
            throw new A3.p_2(
                    "Attempting to request an undeclared dependency " + anInterface + ".");
        }
        return parent.c(anInterface);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public G2.b_2 d(Class x) {
        return b(g2.q_2.a(x));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Set e(g2.q_2 anInterface) {
        if (!requiredSets.contains(anInterface)) {
            throw new A3.p_2(
                    "Attempting to request an undeclared dependency Set<" + anInterface + ">.");
        }
        return parent.e(anInterface);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public G2.b_2 f(g2.q_2 anInterface) {
        if (!resolvedSetProviders.contains(anInterface)) {
            throw new A3.p_2(
                    "Attempting to request an undeclared dependency Provider<Set<" + anInterface + ">>.");
        }
        return parent.f(anInterface);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public g2.o_2 g(g2.q_2 anInterface) {
        if (!deferred.contains(anInterface)) {
            throw new A3.p_2(
                    "Attempting to request an undeclared dependency Deferred<" + anInterface + ">.");
        }
        return parent.g(anInterface);
    }

    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public g2.o_2 getDeferred(Class x) {
        return g(g2.q_2.a(x));
    }
}
