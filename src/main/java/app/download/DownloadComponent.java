/*
 * Serves three unrelated roles, chosen by which constructor builds the instance, and each role
 * uses only its own fields while the others stay null or empty. Mode 3 fills drawable id tables
 * that getTintListForDrawable searches to pick a tint, next to static helpers that build tint
 * lists, color filters and three-layer progress drawables. Any other mode sets up a downloader:
 * downloadAll keeps up to four ExportTask workers on a four-thread pool, and downloadFile and
 * streamToFile resume, check and install each entry, sharing the cancel flag and the progress
 * counters. The Component constructor builds a container that forwards only declared lookups to
 * its parent, and the TaskRunner constructor keeps connection setup state.
 */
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
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.appcompat.widget.ThemeUtils;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.DependencyException;
import com.google.firebase.components.Qualified;
import com.google.firebase.events.Publisher;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import app.export.ExportListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.concurrent.TaskRunner;
import kotlin.jvm.internal.Intrinsics;

public final class DownloadComponent implements ComponentContainer {
    // Drawable id tables (mode 3).
    public int[] filterIds;
    /**
     * Searched by getTintListForDrawable through contains(); like the other tables it is set only
     * in mode 3, so tint lookups need a mode-3 instance.
     */
    public int[] themeTintIds;
    public int[] activeFilterIds;
    public int[] multiplyFilterIds;
    public int[] stateTintIds;
    public int[] buttonTintIds;
    // Downloader.
    public AtomicBoolean cancelled;
    public ExecutorService executor;
    public OkHttpClient client;
    /**
     * Progress total shared by all workers; a failed attempt subtracts exactly what it added, so
     * the count only keeps bytes that count toward the batch.
     */
    public AtomicLong bytesDone;
    /**
     * System.nanoTime of the last progress report, shared so the 150 ms throttle in streamToFile
     * holds across all threads.
     */
    public AtomicLong lastReport;
    /**
     * Passed to the listener as the active-download count; the methods here only read it.
     */
    public AtomicInteger activeDownloads;
    // Restricted dependency container.
    public Set<Qualified> required;
    /**
     * Filled by the Component constructor as an unmodifiable view and checked by getProvider().
     */
    public Set<Qualified> publishes;
    public Set<Qualified> deferred;
    public Set<Qualified> requiredSets;
    public Set<Qualified> resolvedSetProviders;
    public ComponentContainer parent;
    // Connection setup.
    public TaskRunner taskRunner;
    /**
     * Starts as the shared DEFAULT listener, which closes every stream the peer opens with
     * REFUSED_STREAM.
     */
    public ConnectionListener connectionListener;

    /** Mode 3 fills the drawable id tables; any other mode sets up the downloader. */
    public DownloadComponent(int mode) {
        switch (mode) {
            case 3:
                // contains() matches ids exactly, so each value must equal the resource id that
                // callers pass in.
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
                // Four threads, the same as the limit of four tasks in flight that downloadAll
                // keeps.
                executor = Executors.newFixedThreadPool(4);
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                // With redirects off, a 3xx reply reaches streamToFile as a code other than 200 or
                // 206 and fails that attempt, and the HTTPS check on the source URL cannot be
                // bypassed by a redirect.
                builder.followRedirects(false);
                builder.followSslRedirects(false);
                TimeUnit unit = TimeUnit.SECONDS;
                // The OkHttp read timeout applies to each socket read rather than to the whole
                // transfer, so a slow but steady download is not cut off at 60 s.
                builder.connectTimeout(15L, unit);
                builder.readTimeout(60L, unit);
                client = builder.build();
                bytesDone = new AtomicLong();
                lastReport = new AtomicLong();
                activeDownloads = new AtomicInteger();
        }
    }

    /**
     * Linear scan; an empty array gives false, and a null table (any instance not built with mode
     * 3) throws NullPointerException in the for-each.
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
     * ColorStateList picks the first state spec that matches, so the order is disabled, pressed,
     * focused, then the empty spec that matches anything. Pressed and focused both get the overlay
     * composited over baseColor, and the default gets baseColor unchanged. Example: baseColor 0 is
     * fully transparent, so compositing leaves the overlay color itself for pressed and focused.
     */
    public static ColorStateList createTintList(Context context, int baseColor) {
        int[] colors = new int[4];
        int overlay = ThemeUtils.getThemeAttrColor(context, 2130903296);
        colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, 2130903293);
        int[][] states = new int[4][];
        // A negated attribute means "not enabled", so this spec matches only disabled views.
        states[0] = new int[]{-android.R.attr.state_enabled};
        states[1] = new int[]{android.R.attr.state_pressed};
        int firstComposite = ColorUtils.compositeColors(overlay, baseColor);
        states[2] = new int[]{android.R.attr.state_focused};
        int secondComposite = ColorUtils.compositeColors(overlay, baseColor);
        // The empty spec must stay last, or it would hide the specs after it.
        states[3] = new int[0];
        colors[1] = firstComposite;
        colors[2] = secondComposite;
        colors[3] = baseColor;
        return new ColorStateList(states, colors);
    }

    public static LayerDrawable createProgressLayers(ResourceManagerInternal resourceManager, Context context, int sizeResId) {
        int size = context.getResources().getDimensionPixelSize(sizeResId);
        Drawable primary = resourceManager.getDrawable(context, 2131165289);
        Drawable secondary = resourceManager.getDrawable(context, 2131165290);
        BitmapDrawable backgroundLayer;
        BitmapDrawable progressLayer;
        // A bitmap that already has exactly the wanted square size is reused; anything else is
        // drawn into a new ARGB_8888 bitmap of that size. Example: at 16 px a 16×16 bitmap is
        // reused, while a vector or a 24×24 bitmap is rasterized into a fresh 16×16 bitmap.
        if (primary instanceof BitmapDrawable && primary.getIntrinsicWidth() == size
                && primary.getIntrinsicHeight() == size) {
            backgroundLayer = (BitmapDrawable) primary;
            // A separate BitmapDrawable over the same bitmap, so the repeat tile mode set below
            // changes only the progress layer and not the background.
            progressLayer = new BitmapDrawable(backgroundLayer.getBitmap());
        } else {
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            primary.setBounds(0, 0, size, size);
            primary.draw(canvas);
            backgroundLayer = new BitmapDrawable(bitmap);
            progressLayer = new BitmapDrawable(bitmap);
        }
        // Repeating along x lets bounds wider than one image tile copies side by side.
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
        // Layers are drawn bottom to top, and the three standard ids let a progress bar find its
        // background, secondary and primary layers.
        LayerDrawable layers = new LayerDrawable(new Drawable[]{backgroundLayer, secondaryLayer, progressLayer});
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.secondaryProgress);
        layers.setId(2, android.R.id.progress);
        return layers;
    }

    public static void applyColorFilter(Drawable drawable, int color, PorterDuff.Mode mode) {
        // mutate() keeps the filter off other drawables that share the same resource state. A null
        // mode falls back to SRC_IN.
        drawable.mutate().setColorFilter(AppCompatDrawableManager.getPorterDuffColorFilter(color, mode == null ? PorterDuff.Mode.SRC_IN : mode));
    }

    /**
     * Maps a drawable resource id to its tint. A few ids get a fixed color resource or a list
     * built here, the rest are looked up in the id tables, and any id that is not handled gives
     * null.
     */
    public ColorStateList getTintListForDrawable(Context context, int resId) {
        if (resId == 2131165246) {
            return ContextCompat.getColorStateList(context, 2131034133);
        }
        if (resId == 2131165292) {
            return ContextCompat.getColorStateList(context, 2131034136);
        }
        if (resId == 2131165291) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList themeColors = ThemeUtils.getThemeAttrColorStateList(context, 2130903347);
            // A stateful theme list supplies its own disabled color. Otherwise the disabled color
            // is derived from the single theme color, which also becomes the default.
            if (themeColors != null && themeColors.isStateful()) {
                states[0] = new int[]{-android.R.attr.state_enabled};
                colors[0] = themeColors.getColorForState(states[0], 0);
                states[1] = new int[]{android.R.attr.state_checked};
                colors[1] = ThemeUtils.getThemeAttrColor(context, 2130903295);
                // Disabled, then checked, then the empty default, because the first matching spec
                // wins.
                states[2] = new int[0];
                colors[2] = themeColors.getDefaultColor();
            } else {
                states[0] = new int[]{-android.R.attr.state_enabled};
                colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, 2130903347);
                states[1] = new int[]{android.R.attr.state_checked};
                colors[1] = ThemeUtils.getThemeAttrColor(context, 2130903295);
                states[2] = new int[0];
                colors[2] = ThemeUtils.getThemeAttrColor(context, 2130903347);
            }
            return new ColorStateList(states, colors);
        }
        if (resId == 2131165234) {
            return createTintList(context, ThemeUtils.getThemeAttrColor(context, 2130903293));
        }
        if (resId == 2131165228) {
            return createTintList(context, 0);
        }
        if (resId == 2131165233) {
            return createTintList(context, ThemeUtils.getThemeAttrColor(context, 2130903291));
        }
        // The test is inverted: the two ids named here skip the block and share the color resource
        // at the end, and every other id goes through the tables inside.
        if (resId != 2131165287 && resId != 2131165288) {
            if (contains(themeTintIds, resId)) {
                return ThemeUtils.getThemeAttrColorStateList(context, 2130903297);
            }
            if (contains(stateTintIds, resId)) {
                return ContextCompat.getColorStateList(context, 2131034132);
            }
            if (contains(buttonTintIds, resId)) {
                return ContextCompat.getColorStateList(context, 2131034131);
            }
            if (resId == 2131165284) {
                return ContextCompat.getColorStateList(context, 2131034134);
            }
            return null;
        }
        return ContextCompat.getColorStateList(context, 2131034135);
    }

    /**
     * Sets the flag the workers poll, cancels every queued or running call on this client so that
     * blocked reads fail, then interrupts the pool threads with shutdownNow. The pool accepts no
     * new tasks after this.
     */
    public void cancelAll() {
        cancelled.set(true);
        client.dispatcher().cancelAll();
        executor.shutdownNow();
    }
    /**
     * Submits one ExportTask per entry in a sliding window of four and collects the non-null
     * results in completion order, not input order. Cancellation throws InterruptedException, a
     * worker failure throws IllegalStateException, and a size overflow throws ArithmeticException.
     * The finally block always calls cancelAll, so the pool is shut down when this method returns
     * or throws, and a later batch's submits are rejected.
     */
    public ArrayList<ContentEntry> downloadAll(
            File gameDir, ArrayList<ContentEntry> entries, ExportListener listener)
            throws InterruptedException {
        long total = 0;
        // The sum is handed to every task and to the listener as the overall size; for example,
        // entries of 100 and 300 bytes give 400. addExact throws instead of wrapping on overflow.
        for (ContentEntry entry : entries) total = Math.addExact(total, entry.size);
        ExecutorCompletionService<ContentEntry> runningTasks = new ExecutorCompletionService<>(executor);
        ArrayList<ContentEntry> installed = new ArrayList<>();
        int index = 0, inflight = 0;
        try {
            // At most four downloads run at the same time.
            while (index < entries.size() || inflight > 0) {
                // No new task starts after cancellation; the wait below then throws as soon as no
                // finished task is ready.
                while (!cancelled.get() && inflight < 4 && index < entries.size()) {
                    ContentEntry entry = entries.get(index++); inflight++;
                    runningTasks.submit(new ExportTask(
                            this, gameDir, entry, listener, total, entries));
                }
                // Reached only when the batch was cancelled with entries left and nothing in
                // flight; the check after the loop then throws.
                if (inflight == 0) break;
                // Wait with a timeout so that a cancellation is noticed while the workers are busy.
                Future<ContentEntry> done;
                // The 250 ms poll bounds how long a cancellation can go unnoticed while every
                // worker is still busy.
                while ((done = runningTasks.poll(250, TimeUnit.MILLISECONDS)) == null) {
                    if (cancelled.get()) throw new InterruptedException("Descargas canceladas");
                }
                // One slot frees, so the next pass of the outer loop can submit another entry.
                inflight--;
                try {
                    ContentEntry entry = done.get();
                    if (entry != null) installed.add(entry);
                } catch (ExecutionException e) {
                    // A single failed worker aborts the whole batch, and the finally block cancels
                    // the rest.
                    throw new IllegalStateException("Download worker failed", e);
                }
            }
            // Checked again so that a cancellation during the last task is not reported as
            // success.
            if (cancelled.get()) throw new InterruptedException("Descargas canceladas");
            // The final report uses an empty file name and the full counters.
            listener.onProgress(
                    "", bytesDone.get(), total, activeDownloads.get(), entries.size());
            return installed;
        } finally { cancelAll(); }
    }
    /**
     * Downloads one entry into a hidden .part file beside the target and installs it. An exclusive
     * lock on the path's .download-lock file keeps two downloads of the same path from
     * overlapping. It makes up to three attempts, one second apart, and a cancellation is never
     * retried.
     */
    public void downloadFile(
            File gameDir, ContentEntry entry, ExportListener listener, long total, int files)
            throws IOException, InterruptedException {
        // The parent of the resolved target must already be a directory or be creatable, before
        // any other file is touched.
        File parent = FileSafety.resolveUpdatePath(gameDir, entry.path).getParentFile();
        if (parent == null || (!parent.isDirectory() && !parent.mkdirs()))
            throw new IOException("Game directory unavailable");
        String path = entry.path;
        File target = FileSafety.resolveUpdatePath(gameDir, path);
        // This includes the trailing slash. A path without '/' gives an empty prefix.
        String prefix = path.substring(0, path.lastIndexOf('/') + 1);
        // Hidden partial file next to the target, tagged with the start of the entry's hash.
        File partial = FileSafety.resolveUpdatePath(gameDir, prefix + "." + target.getName()
                + "." + entry.hash.substring(0, 16) + ".part");
        // Example: path mods/a.zip with a hash starting abcdef0123456789 gives
        // mods/.a.zip.abcdef0123456789.part. The hash must have at least 16 characters or
        // substring throws. The canonical comparison rejects a partial whose real parent differs
        // from the target's, for example through a symlink.
        File resolvedPartial = partial.getCanonicalFile();
        if (!resolvedPartial.getParentFile().equals(parent.getCanonicalFile()))
            throw new IOException("Unsafe partial path");
        File lockFile = FileSafety.resolveUpdatePath(gameDir, path + ".download-lock");
        try (RandomAccessFile handle = new RandomAccessFile(lockFile, "rw");
             FileLock lock = handle.getChannel().tryLock()) {
            // tryLock does not wait: if another process holds the lock, this entry fails at once.
            if (lock == null) throw new IOException("El archivo ya se está descargando");
            for (int attempt = 0; attempt < 3; attempt++) {
                if (cancelled.get() || Thread.currentThread().isInterrupted())
                    throw new InterruptedException();
                // A one-element array lets streamToFile report what it added to bytesDone even
                // when it throws, so the catch blocks can remove exactly that amount.
                long[] counted = {0};
                try {
                    streamToFile(gameDir, entry, partial, target, listener, total, files, counted);
                } catch (InterruptedException e) {
                    bytesDone.addAndGet(-counted[0]); throw e;
                } catch (Exception e) {
                    // Take this attempt's bytes back out of the shared progress before retrying.
                    bytesDone.addAndGet(-counted[0]);
                    // The third failure rethrows. The sleep ends early with InterruptedException
                    // when cancelAll interrupts the pool thread.
                    if (attempt == 2) throw e; Thread.sleep(1000L);
                    continue;
                }
                return;
            }
        }
    }
    /**
     * Makes one attempt: it reuses or resumes the partial file, requests the rest over HTTPS,
     * appends it, checks the size and validity, then moves the file into place. Every byte added
     * to bytesDone is also added to counted[0].
     */
    public void streamToFile(
            File gameDir, ContentEntry entry, File partial, File target,
            ExportListener listener, long total, int files, long[] counted)
            throws IOException, InterruptedException {
        // The length of an existing partial sets the resume offset; a missing partial starts at 0.
        long size = partial.isFile() ? partial.length() : 0;
        long expected = entry.size;
        // A complete partial file that passes validation is installed without downloading it again.
        if (size >= expected) {
            if (LauncherUtils.isPackValid(partial, entry)) {
                if (cancelled.get() || !FileSafety.replaceFileSafely(partial, target))
                    throw new IOException("La instalación se canceló o falló");
                bytesDone.addAndGet(expected); counted[0] = expected; return;
            }
            // A partial that is full length or longer but invalid is deleted and fetched again
            // from byte 0.
            if (!partial.delete()) throw new IOException("Invalid partial file");
            size = 0;
        }
        Request.Builder request = new Request.Builder();
        request.url(entry.source);
        // The scheme is checked on the parsed URL before any request is sent.
        if (!request.build().url().isHttps()) throw new IOException("HTTPS required");
        // Example: 4096 bytes already on disk sends "Range: bytes=4096-".
        if (size > 0) request.header("Range", "bytes=" + size + "-");
        try (Response response = client.newCall(request.build()).execute()) {
            ResponseBody responseBody = response.body(); if (responseBody == null) throw new IOException("Empty download response");
            int code = response.code();
            // Example: size 4096 and expected 10000 need a Content-Range of exactly "bytes
            // 4096-9999/10000". Any other value, including a different total, fails the attempt.
            if (size > 0 && code == 206) {
                String expectedRange = "bytes " + size + "-" + (expected - 1) + "/" + expected;
                if (!expectedRange.equals(response.header("Content-Range")))
                    throw new IOException("Invalid resume range");
            } else if (code == 200) {
                size = 0;
            } else {
                throw new IOException("Download HTTP " + code);
            }
            // Bytes already on disk are counted now so progress includes them; after a 200 this
            // adds zero.
            bytesDone.addAndGet(size); counted[0] += size;
            try (RandomAccessFile output = new RandomAccessFile(partial, "rw");
                 InputStream input = responseBody.byteStream()) {
                // setLength cuts off stale bytes past the resume point, and after a 200 it empties
                // the file.
                output.setLength(size); output.seek(size);
                byte[] buffer = new byte[128 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (cancelled.get() || Thread.currentThread().isInterrupted())
                        throw new InterruptedException();
                    size = Math.addExact(size, read);
                    // Checked before writing, so the partial never grows past entry.size.
                    if (size > expected) throw new IOException("Excess download size");
                    output.write(buffer, 0, read);
                    bytesDone.addAndGet(read); counted[0] += read;
                    // Progress is reported at most once every 150 ms across all workers.
                    long now = System.nanoTime();
                    long lastReport = this.lastReport.get();
                    // compareAndSet lets only one thread claim each window, and a thread that
                    // loses the race skips its report. Example: with a report at t=0, a read at
                    // t=100 ms is skipped because 100 ms is not more than 150 ms.
                    if (now - lastReport > 150_000_000L && this.lastReport.compareAndSet(
                            lastReport, now)) {
                        listener.onProgress(entry.fileName, bytesDone.get(), total,
                                activeDownloads.get(), files);
                    }
                }
                // Forces the written data to disk before validation and the move into place.
                output.getFD().sync();
            }
            if (cancelled.get()) throw new InterruptedException();
            // A short body keeps the partial so the next attempt resumes from it. A full-length
            // file that fails validation is deleted so the next attempt starts over.
            if (size != expected || !LauncherUtils.isPackValid(partial, entry)) {
                if (size == expected) partial.delete();
                throw new IOException("Un archivo descargado no coincide con el original");
            }
            if (!FileSafety.replaceFileSafely(partial, FileSafety.resolveUpdatePath(gameDir, entry.path)))
                throw new IOException("No se pudo instalar");
        }
    }
    /**
     * Sorts each dependency by injection kind (direct 0, provider 1, deferred 2) and by whether it
     * is a set. Deferred ones go to deferred whatever their set flag is.
     */
    public DownloadComponent(Component<?> component, ComponentContainer parent) {
        Set<Qualified> publishes = new HashSet<>();
        Set<Qualified> required = new HashSet<>();
        Set<Qualified> deferred = new HashSet<>();
        Set<Qualified> requiredSets = new HashSet<>();
        Set<Qualified> setsToReduce = new HashSet<>();
        for (Dependency dependency : component.getDependencies()) {
            int depType = dependency.isDirectInjection() ? 0 : dependency.isDeferred() ? 2 : 1;
            boolean isDirectlyInstantiated = depType == 0;
            int requiredType = dependency.isSet() ? 2 : 1;
            Qualified cls = dependency.getInterface();
            if (isDirectlyInstantiated) {
                if (requiredType == 2) requiredSets.add(cls);
                else publishes.add(cls);
            } else {
                if (depType == 2) deferred.add(cls);
                else if (requiredType == 2) setsToReduce.add(cls);
                else required.add(cls);
            }
        }
        // A non-empty set of published events adds Publisher to the declared set.
        if (!component.getPublishedEvents().isEmpty()) {
            publishes.add(Qualified.unqualified(Publisher.class));
        }
        // Going by these assignments, the field required holds direct non-set dependencies plus
        // Publisher, which get() checks. The field publishes holds provider non-set dependencies,
        // which getProvider() checks.
        this.required = Collections.unmodifiableSet(publishes);
        this.publishes = Collections.unmodifiableSet(required);
        this.deferred = Collections.unmodifiableSet(deferred);
        this.requiredSets = Collections.unmodifiableSet(requiredSets);
        // Provider-of-set dependencies; setOfProvider() checks this set.
        this.resolvedSetProviders = Collections.unmodifiableSet(setsToReduce);
        this.parent = parent;
    }

    /**
     * Only the connection fields are set here; the downloader, container and id-table fields stay
     * null, so those methods need an instance from another constructor.
     */
    public DownloadComponent(TaskRunner taskRunner) {
        Intrinsics.checkNotNullParameter(taskRunner, "taskRunner");
        this.taskRunner = taskRunner;
        this.connectionListener = ConnectionListener.DEFAULT;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Object get(Class x) {
        // Class lookups use the unqualified key, so they match only declarations made without a
        // qualifier.
        Qualified anInterface = Qualified.unqualified(x);
        if (!required.contains(anInterface)) {
            throw new DependencyException("Attempting to request an undeclared dependency " + x + ".");
        }
        Object dep = parent.get(x);
        if (!x.equals(Publisher.class)) {
            return dep;
        }
        Publisher app = (Publisher) dep;
        return app;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Provider getProvider(Qualified anInterface) {
        if (!publishes.contains(anInterface)) {
            throw new DependencyException(
                    "Attempting to request an undeclared dependency Provider<" + anInterface + ">.");
        }
        // A lookup that passes the declaration check goes straight to the parent container.
        return parent.getProvider(anInterface);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Object get(Qualified anInterface) {
        if (!required.contains(anInterface)) {
            throw new DependencyException(
                    "Attempting to request an undeclared dependency " + anInterface + ".");
        }
        return parent.get(anInterface);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Provider getProvider(Class x) {
        // Same check as the Qualified overload, through the unqualified key.
        return getProvider(Qualified.unqualified(x));
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Set setOf(Qualified anInterface) {
        // Allowed only for direct set dependencies, collected in requiredSets.
        if (!requiredSets.contains(anInterface)) {
            throw new DependencyException(
                    "Attempting to request an undeclared dependency Set<" + anInterface + ">.");
        }
        return parent.setOf(anInterface);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Provider setOfProvider(Qualified anInterface) {
        if (!resolvedSetProviders.contains(anInterface)) {
            throw new DependencyException(
                    "Attempting to request an undeclared dependency Provider<Set<" + anInterface + ">>.");
        }
        return parent.setOfProvider(anInterface);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Deferred getDeferred(Qualified anInterface) {
        // Deferred lookups are checked against the deferred set alone, whatever the dependency's
        // set flag is.
        if (!deferred.contains(anInterface)) {
            throw new DependencyException(
                    "Attempting to request an undeclared dependency Deferred<" + anInterface + ">.");
        }
        return parent.getDeferred(anInterface);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes", "cast"})
    public Deferred getDeferred(Class x) {
        return getDeferred(Qualified.unqualified(x));
    }
}
