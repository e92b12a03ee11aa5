/*
 * Plays video and audio for numbered UI media slots and loads still images, passing decoded pixels
 * to native code. play replaces any session under the same id, starts a daemon decoder thread,
 * and, when there is a sound source, prepares a MediaPlayer on the UI thread. control routes
 * pause, resume, seek, volume and stop commands to a session by id. The sessions and imageRequests
 * maps are the shared state: a session or request reaches native code only while it is still its
 * id's map entry and not stopped, checked under its own lock. Failed sources get one alternate
 * source before a media error is reported.
 */
package es.caldetro.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

final class RmlUiMediaBridge {
    private static final String TAG = "RmlUiMedia";
    /**
     * Bits of the play flags word; for example flags 5 means loop plus the video carries audio,
     * starting unpaused.
     */
    private static final int FLAG_LOOP = 1;
    private static final int FLAG_PAUSED = 2;
    private static final int FLAG_VIDEO_HAS_AUDIO = 4;

    /**
     * Action codes accepted by control; CINEMA_VOLUME and CLEAR_IMAGE do not need a live session.
     */
    static final int CONTROL_PAUSE = 1;
    static final int CONTROL_RESUME = 2;
    static final int CONTROL_STOP = 3;
    static final int CONTROL_SEEK = 4;
    static final int CONTROL_VOLUME = 5;
    static final int CONTROL_SYNC = 6;
    static final int CONTROL_CINEMA_VOLUME = 7;
    static final int CONTROL_CLEAR_IMAGE = 8;

    /**
     * Keyed by the caller's slot id and read from the decoder, image and UI threads, so concurrent
     * maps are used.
     */
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final Map<Integer, ImageRequest> imageRequests =
        new ConcurrentHashMap<>();

    /**
     * Global pause that combines with each session's own pause in effectivePaused.
     */
    private static volatile boolean appPaused;
    private RmlUiMediaBridge() {}

    private static native void nativeOnVideoFrame(int id, ByteBuffer y, int yStride, int yPixelStride,
                                                  ByteBuffer u, int uStride, int uPixelStride,
                                                  ByteBuffer v, int vStride, int vPixelStride,
                                                  int widthHint, int heightHint,
                                                  int cropLeft, int cropTop, int cropRight, int cropBottom);

    private static native void nativeOnImageFrame(int id, int width, int height, int[] pixels);

    private static native void nativeOnMediaError(int id, long revision, float positionSeconds, int reason);

    /**
     * Master multiplier in 0..1 applied on top of each session's volume.
     */
    private static volatile float cinemaVolume = 1f;

    /**
     * STOP is handled before the null check because stop does its own lookup and ignores unknown
     * ids; other actions on an unknown id are silently dropped.
     */
    public static void control(Activity activity, int action, int id, float value, long revision) {
        if (action == CONTROL_CINEMA_VOLUME) {
            cinemaVolume = clampToUnit(value);
            // Each session recomputes its player volume as its own volume times this value.
            for (Session session : sessions.values()) session.applyVolume();
            return;
        }
        if (action == CONTROL_CLEAR_IMAGE) {
            stopImage(id);
            return;
        }
        final Session session = sessions.get(id);
        if (action == CONTROL_STOP) {
            stop(id);
            return;
        }
        if (session == null) return;
        if (action == CONTROL_PAUSE) session.setPaused(true);
        else if (action == CONTROL_RESUME) session.setPaused(false);
        else if (action == CONTROL_SEEK) session.seek(value, revision);
        else if (action == CONTROL_VOLUME) session.setVolume(value);
        else if (action == CONTROL_SYNC) session.sync(value, revision);
    }

    /**
     * Any existing session with this id is stopped first, so at most one session per id ever
     * delivers frames. Null sources become empty strings, which later code treats as absent.
     */
    public static void play(Activity activity, int id, String video, String audio, String fallbackVideo,
                     String fallbackAudio, int flags, float volume, float seekSeconds, long revision) {
        stop(id);
        final Session session = new Session(activity, id, clean(video), clean(audio),
                clean(fallbackVideo), clean(fallbackAudio), (flags & FLAG_LOOP) != 0,
                (flags & FLAG_PAUSED) != 0, (flags & FLAG_VIDEO_HAS_AUDIO) != 0,
                volume, seekSeconds, revision);
        sessions.put(id, session);
        session.start();
    }

    public static boolean isAppPaused() { return appPaused; }

    public static float getCinemaVolume() { return cinemaVolume; }

    public static Map getSessions() { return sessions; }

    public static Map getImageRequests() { return imageRequests; }

    public static Map<String, String> getRequestHeaders() { return headers(); }

    /**
     * Wakes every decoder blocked on its pause wait and updates each audio player.
     */
    public static void setAppPaused(boolean paused) {
        appPaused = paused;
        for (Session session : sessions.values()) session.onAppPauseChanged();
    }

    /**
     * The id's previous request is marked stopped before the new one is registered, so a slow
     * earlier load cannot overwrite the newer image. Decoding runs on the two-thread image pool.
     */
    public static void showImage(Activity activity, int id, String source) {
        if (source == null || source.isEmpty()) return;
        stopImage(id);
        final ImageRequest request = new ImageRequest(id);
        imageRequests.put(id, request);
        imageExecutor.execute(() -> {
            try (InputStream input = openStream(activity, source)) {
                final Bitmap bitmap = BitmapFactory.decodeStream(input);
                if (bitmap == null) throw new IllegalArgumentException("unsupported image");
                try {
                    final int width = bitmap.getWidth();
                    final int height = bitmap.getHeight();
                    // Pixels come out as packed ARGB ints, row by row with stride equal to width;
                    // a 4x3 image gives 12 ints.
                    final int[] pixels = new int[width * height];
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    // The currency check and the native call share the request lock with
                    // stopImage, so a request cleared meanwhile never delivers.
                    synchronized (request) {
                        if (request.isCurrent()) nativeOnImageFrame(id, width, height, pixels);
                    }
                } finally {
                    // The bitmap is recycled whether or not delivery happened, since its pixels
                    // were already copied.
                    bitmap.recycle();
                }
            } catch (Throwable ex) {
                // A failed image is simply dropped; the request is released below.
            } finally {
                synchronized (request) {
                    // Two-argument remove only removes this request, leaving any newer request for
                    // the same id in place.
                    imageRequests.remove(id, request);
                    request.stopped.set(true);
                }
            }
        });
    }

    /**
     * Removal and stop happen under the session lock that frame and error callbacks also hold, so
     * no callback is in flight once this returns.
     */
    private static void stop(int id) {
        final Session session = sessions.get(id);
        if (session == null) return;
        synchronized (session) {
            sessions.remove(id, session);
            session.stop();
        }
    }

    /**
     * Keys are iterated from the concurrent maps directly; each stop removes its own entry without
     * disturbing the iteration.
     */
    public static void stopAll() {
        for (Integer id : sessions.keySet()) stop(id);
        for (Integer id : imageRequests.keySet()) stopImage(id);
    }

    private static void stopImage(int id) {
        final ImageRequest request = imageRequests.get(id);
        if (request == null) return;
        synchronized (request) {
            imageRequests.remove(id, request);
            request.stopped.set(true);
        }
    }

    /**
     * Web URLs use a connection with 15 s connect and 30 s read timeouts; content and resource
     * URIs go through the ContentResolver; file URIs are reduced to their path; anything else is
     * opened as a plain file path.
     */
    private static InputStream openStream(Activity activity, String source) throws IOException {
        if (source.startsWith("http://") || source.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", headers().get("User-Agent"));
            connection.setInstanceFollowRedirects(true);
            return connection.getInputStream();
        }
        if (source.startsWith("content://") || source.startsWith("android.resource://")) {
            return activity.getContentResolver().openInputStream(Uri.parse(source));
        }
        final String path = source.startsWith("file://") ? Uri.parse(source).getPath() : source;
        return new FileInputStream(new File(path));
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A fresh map per call, shared by image downloads, the extractor and MediaPlayer so every
     * request sends the same headers.
     */
    private static Map<String, String> headers() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "Mozilla/5.0 (Linux; Android) VidaRol-Mobile/2");
        headers.put("Accept", "*/*");
        headers.put("Connection", "keep-alive");
        return headers;
    }

    /**
     * Clamps into 0..1; for example 1.4 becomes 1 and -0.2 becomes 0.
     */
    private static float clampToUnit(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static final ExecutorService imageExecutor = Executors.newFixedThreadPool(2);

    /**
     * Per-load token; isCurrent is true only while it is unstopped and still the map's entry for
     * its id.
     */
    public static final class ImageRequest {
        final int id;
        final AtomicBoolean stopped = new AtomicBoolean();

        public ImageRequest(int id) { this.id = id; }

        public boolean isCurrent() {
            return !stopped.get() && getImageRequests().get(id) == this;
        }
    }

    /**
     * One playback of a video and optional audio. Video decoding runs on decoderThread, while
     * MediaPlayer work is posted to the UI thread.
     */
    public static final class Session {
        final int id;
        final Activity activity;
        final AtomicBoolean stopped = new AtomicBoolean();
        final boolean loop;
        final boolean videoHasAudio;
        final String video;
        final String audio;
        final String fallbackVideo;
        final String fallbackAudio;
        /**
         * volatile because these are written by control calls and the UI thread and read by the
         * decoder thread.
         */
        volatile boolean userPaused;
        volatile MediaPlayer player;
        volatile float volume;
        volatile long revision;
        volatile long videoPositionUs;
        volatile long audioSeekUs;
        /**
         * Pending seek in microseconds for the decoder; -1 means none pending, and decode consumes
         * it by resetting to -1.
         */
        volatile long seekRequestUs = -1L;
        /**
         * Monitor the decoder waits on while paused; pause, seek and stop notify it so the wait
         * ends early.
         */
        final Object pauseLock = new Object();
        Thread decoderThread;
        /**
         * Count of consecutive output buffers with no Image, touched only by the decoding thread.
         */
        int framesWithoutImage;

        public Session(Activity activity, int id, String video, String audio, String fallbackVideo,
                String fallbackAudio, boolean loop, boolean startPaused,
                boolean videoHasAudio, float volume, float seekSeconds, long revision) {
            this.activity = activity;
            this.id = id;
            this.video = video;
            this.audio = audio;
            this.fallbackVideo = fallbackVideo;
            this.fallbackAudio = fallbackAudio;
            this.loop = loop;
            this.userPaused = startPaused;
            this.videoHasAudio = videoHasAudio;
            this.volume = clampToUnit(volume);
            this.revision = revision;
            // Seconds are converted to microseconds and negatives floored at 0; 2.5 s gives
            // 2,500,000 us, which audio later uses as 2,500 ms.
            this.seekRequestUs = Math.max(0, (long) (seekSeconds * 1_000_000.0));
            this.audioSeekUs = seekRequestUs;
        }

        public void start() {
            // The decoder is a daemon thread so it does not keep the process alive.
            decoderThread = new Thread(new SessionActionRunnable(this, 2), "RmlVideo-" + id);
            decoderThread.setDaemon(true);
            decoderThread.start();
            // Audio comes from the separate audio source, or from the video itself when the
            // video-has-audio flag is set; with neither, no MediaPlayer is created.
            final String soundSource = !audio.isEmpty()
                ? audio
                : videoHasAudio ? video : "";
            final String soundFallback = !fallbackAudio.isEmpty()
                ? fallbackAudio
                : videoHasAudio ? fallbackVideo : "";
            if (!soundSource.isEmpty()) startAudio(soundSource, soundFallback);
        }

        /**
         * Tries the primary video, then the fallback, and reports reason 1 only if both fail. The
         * first error is the one kept.
         */
        public void decodeWithFallback() {
            Throwable error = null;
            try {
                if (!video.isEmpty()) { decode(video); return; }
            } catch (Throwable ex) {
                error = ex;
            }
            // The fallback is skipped if the primary played to its end, if the session was
            // stopped, if the fallback is empty, or if it equals the primary.
            if (!stopped.get() && !fallbackVideo.isEmpty() && !fallbackVideo.equals(video)) {
                try {
                    decode(fallbackVideo);
                    return;
                } catch (Throwable ex) {
                    if (error == null) error = ex;
                }
            }
            if (error != null) {
                synchronized (this) {
                    // Reported under the session lock and only if still current, so a replaced or
                    // stopped session stays silent.
                    if (isCurrent()) nativeOnMediaError(id, revision, currentPositionSeconds(), 1);
                }
            }
        }

        /**
         * Decodes the first video track into YUV Images with no output surface, pacing frames to
         * their presentation times until stopped or, without looping, until end of stream. Seeks
         * and pauses are picked up between iterations.
         */
        public void decode(String source) throws IOException, InterruptedException {
            MediaExtractor extractor = new MediaExtractor();
            MediaCodec codec = null;
            try {
                extractor.setDataSource(source, getRequestHeaders());
                int trackIndex = -1;
                MediaFormat format = null;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    final MediaFormat candidate = extractor.getTrackFormat(i);
                    final String mime = candidate.getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("video/")) {
                        trackIndex = i;
                        format = candidate;
                        break;
                    }
                }
                if (trackIndex < 0 || format == null) {
                    throw new IllegalArgumentException("no video track");
                }
                extractor.selectTrack(trackIndex);
                // Flexible YUV 420 is requested so getOutputImage yields Y, U and V planes for the
                // native callback.
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                codec.configure(format, null, null, 0);
                codec.start();
                framesWithoutImage = 0;

                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputDone = false;
                boolean outputDone = false;
                long basePresentationUs = -1L;
                long baseNanos = System.nanoTime();
                // The initial seek is taken here and the field cleared, so the loop below does not
                // flush again for it; a zero target needs no seek.
                long seekTarget = seekRequestUs;
                seekRequestUs = -1L;
                if (seekTarget > 0L) extractor.seekTo(seekTarget, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                while (!stopped.get()) {
                    while (effectivePaused() && !stopped.get()) {
                        // The 250 ms timeout rechecks pause state even without a notify. Clearing
                        // the base makes the next frame the new timing anchor instead of rushing
                        // to catch up on the paused time.
                        synchronized (pauseLock) { pauseLock.wait(250L); }
                        baseNanos = System.nanoTime();
                        basePresentationUs = -1L;
                    }
                    seekTarget = seekRequestUs;
                    if (seekTarget >= 0L) {
                        seekRequestUs = -1L;
                        // Seeks land on the preceding sync frame, and flushing drops buffers
                        // queued from the old position.
                        extractor.seekTo(seekTarget, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        codec.flush();
                        inputDone = false;
                        outputDone = false;
                        basePresentationUs = -1L;
                        baseNanos = System.nanoTime();
                    }

                    if (!inputDone) {
                        // Both dequeues wait at most 10 ms so stop, pause and seek are noticed
                        // quickly.
                        final int inputIndex = codec.dequeueInputBuffer(10_000L);
                        if (inputIndex >= 0) {
                            final ByteBuffer input = codec.getInputBuffer(inputIndex);
                            final int sampleSize = input == null ? -1 : extractor.readSampleData(input, 0);
                            // A negative sample size means the extractor ran out, so an
                            // end-of-stream marker is queued once.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(inputIndex, 0, 0, 0L,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(inputIndex, 0, sampleSize,
                                    extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }

                    final int outputIndex = codec.dequeueOutputBuffer(info, 10_000L);
                    if (outputIndex >= 0) {
                        videoPositionUs = Math.max(0L, info.presentationTimeUs);
                        // The first frame after start, seek, loop or resume anchors the clock.
                        if (basePresentationUs < 0L) {
                            basePresentationUs = info.presentationTimeUs;
                            baseNanos = System.nanoTime();
                        }
                        // Target time is anchor plus the frame's pts offset. For anchor pts
                        // 1,000,000 and frame pts 1,033,333, it is baseNanos plus 33,333,000 ns. A
                        // sleep of 12,345,678 ns becomes 12 ms and 345,678 ns.
                        final long targetNanos = baseNanos
                            + (info.presentationTimeUs - basePresentationUs) * 1000L;
                        final long sleep = targetNanos - System.nanoTime();
                        if (sleep > 0L) Thread.sleep(sleep / 1_000_000L,
                            (int) (sleep % 1_000_000L));
                        try {
                            if (info.size > 0) deliverFrame(codec, outputIndex);
                        } finally {
                            // The buffer goes back to the codec even if delivery throws, keeping
                            // the codec from running out of output buffers.
                            codec.releaseOutputBuffer(outputIndex, false);
                        }
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    }

                    // Without looping the loop ends; with looping, decoding restarts from 0 with a
                    // fresh clock anchor.
                    if (outputDone) {
                        if (!loop) break;
                        extractor.seekTo(0L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                        codec.flush();
                        inputDone = false;
                        outputDone = false;
                        basePresentationUs = -1L;
                        baseNanos = System.nanoTime();
                    }
                }
            } finally {
                if (codec != null) {
                    // stop can throw if the codec is already in a bad state; release still runs.
                    try { codec.stop(); } catch (IllegalStateException ignored) {}
                    codec.release();
                }
                extractor.release();
            }
        }

        /**
         * Passes one decoded frame's three planes to native code. Thirty consecutive frames
         * without an Image throw, which ends decode and leads to the fallback or an error.
         */
        public void deliverFrame(MediaCodec codec, int outputIndex) {
            Image image = null;
            try {
                image = codec.getOutputImage(outputIndex);
                if (image == null) {
                    framesWithoutImage++;
                    if (framesWithoutImage >= 30) {
                        throw new IllegalStateException("decoder gives no YUV images");
                    }
                    return;
                }
                framesWithoutImage = 0;
                if (stopped.get()) return;
                final Image frame = image;
                final Image.Plane[] planes = frame.getPlanes();
                // Frames with fewer than three planes or non-direct plane buffers are skipped
                // rather than delivered.
                if (planes == null || planes.length < 3) return;
                final ByteBuffer y = planes[0].getBuffer();
                final ByteBuffer u = planes[1].getBuffer();
                final ByteBuffer v = planes[2].getBuffer();
                if (y == null || u == null || v == null
                    || !y.isDirect() || !u.isDirect() || !v.isDirect()) return;
                final Rect crop = frame.getCropRect();
                // The plane buffers are only valid until the image is closed below, so the native
                // callback has to consume them before it returns.
                synchronized (this) {
                    if (isCurrent()) {
                        nativeOnVideoFrame(id,
                            y.slice(), planes[0].getRowStride(), planes[0].getPixelStride(),
                            u.slice(), planes[1].getRowStride(), planes[1].getPixelStride(),
                            v.slice(), planes[2].getRowStride(), planes[2].getPixelStride(),
                            frame.getWidth(), frame.getHeight(),
                            crop.left, crop.top, crop.right, crop.bottom);
                    }
                }
            } finally {
                if (image != null) image.close();
            }
        }

        public void startAudio(String source, String fallback) {
            activity.runOnUiThread(() -> prepareAudio(source, fallback, false));
        }

        /**
         * Builds a MediaPlayer and prepares it asynchronously; it runs on the UI thread. A failure
         * retries once with the fallback, since the retry passes an empty fallback and
         * usingFallback true, then reports reason 2.
         */
        public void prepareAudio(String source, String fallback, boolean usingFallback) {
            if (stopped.get() || source.isEmpty()) return;
            final MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(activity, Uri.parse(source), getRequestHeaders());
                player.setLooping(loop);
                // Starting volume is session volume times the master volume; for example 0.8 × 0.5
                // gives 0.4 per channel.
                final float effectiveVolume = volume * getCinemaVolume();
                player.setVolume(effectiveVolume, effectiveVolume);
                player.setOnPreparedListener(ready -> {
                    // A player that finishes preparing after the session stopped is released
                    // instead of kept.
                    if (stopped.get()) {
                        ready.release();
                        return;
                    }
                    this.player = ready;
                    // Milliseconds from the microsecond seek, capped to the int range that seekTo
                    // takes.
                    if (audioSeekUs > 0L) ready.seekTo((int) Math.min(Integer.MAX_VALUE,
                        audioSeekUs / 1000L));
                    if (!effectivePaused()) ready.start();
                });
                player.setOnErrorListener((failed, what, extra) -> {
                    failed.release();
                    if (this.player == failed) this.player = null;
                    if (!usingFallback && !fallback.isEmpty() && !stopped.get()) {
                        prepareAudio(fallback, "", true);
                    } else {
                        synchronized (this) {
                            if (isCurrent()) nativeOnMediaError(id, revision, currentPositionSeconds(), 2);
                        }
                    }
                    // Returning true marks the error handled for MediaPlayer.
                    return true;
                });
                player.prepareAsync();
            } catch (Throwable ex) {
                player.release();
                if (!usingFallback && !fallback.isEmpty()) {
                    prepareAudio(fallback, "", true);
                } else {
                    synchronized (this) {
                        if (isCurrent()) nativeOnMediaError(id, revision, currentPositionSeconds(), 2);
                    }
                }
            }
        }

        /**
         * The notify unblocks a paused decoder to recheck state, and the player update is posted
         * to the UI thread.
         */
        public void onAppPauseChanged() {
            synchronized (pauseLock) { pauseLock.notifyAll(); }
            activity.runOnUiThread(new SessionActionRunnable(this, 0));
        }

        /**
         * Brings the player in line with effectivePaused; calls on a player in the wrong state are
         * ignored.
         */
        static void invokeAppPauseChanged(Session session) {
            final MediaPlayer current = session.player;
            if (current == null) return;
            try {
                if (session.effectivePaused()) {
                    if (current.isPlaying()) current.pause();
                } else if (!current.isPlaying()) current.start();
            } catch (IllegalStateException ignored) {}
        }

        public void setPaused(boolean paused) {
            userPaused = paused;
            onAppPauseChanged();
        }

        /**
         * A nonzero revision older than the current one is ignored and a newer one is stored; 0
         * bypasses the check. With revision 7, event 5 is dropped and event 9 applies and sets 9.
         */
        public void seek(float seconds, long eventRevision) {
            if (eventRevision != 0L && eventRevision < revision) return;
            if (eventRevision != 0L) revision = eventRevision;
            // Both the decoder and the audio target are set to the same position, and the decoder
            // is woken even if paused.
            seekRequestUs = Math.max(0L, (long) (seconds * 1_000_000.0));
            audioSeekUs = seekRequestUs;
            synchronized (pauseLock) { pauseLock.notifyAll(); }
            activity.runOnUiThread(new SessionActionRunnable(this, 1));
        }

        static void invokeSeek(Session session) {
            final MediaPlayer current = session.player;
            if (current == null) return;
            try {
                current.seekTo((int) Math.min(Integer.MAX_VALUE, session.audioSeekUs / 1000L));
            } catch (IllegalStateException ignored) {}
        }

        /**
         * Sync is handled exactly as a seek to the given time with the same revision rules.
         */
        public void sync(float seconds, long eventRevision) {
            seek(seconds, eventRevision);
        }

        /**
         * The new volume is clamped into 0..1, then the player update is posted to the UI thread.
         */
        public void setVolume(float newVolume) {
            volume = clampToUnit(newVolume);
            applyVolume();
        }

        public void applyVolume() {
            activity.runOnUiThread(new SessionActionRunnable(this, 4));
        }

        static void invokeApplyVolume(Session session) {
            final MediaPlayer current = session.player;
            if (current == null) return;
            final float effectiveVolume = session.volume * getCinemaVolume();
            try { current.setVolume(effectiveVolume, effectiveVolume); }
            catch (IllegalStateException ignored) {}
        }

        /**
         * The compare-and-set makes stop run once even when called repeatedly. The notify lets a
         * paused decoder exit its wait.
         */
        public void stop() {
            if (!stopped.compareAndSet(false, true)) return;
            synchronized (pauseLock) { pauseLock.notifyAll(); }
            activity.runOnUiThread(new SessionActionRunnable(this, 3));
        }

        /**
         * The field is cleared before release so other callers see no player rather than a
         * released one.
         */
        static void invokeStop(Session session) {
            final MediaPlayer current = session.player;
            session.player = null;
            if (current != null) {
                try { current.stop(); } catch (IllegalStateException ignored) {}
                current.release();
            }
        }

        public boolean effectivePaused() { return userPaused || isAppPaused(); }

        /**
         * Current only while unstopped and still the map's entry for its id; play replacing the id
         * makes an old session non-current.
         */
        public boolean isCurrent() {
            return !stopped.get() && getSessions().get(id) == this;
        }

        /**
         * Prefers the audio player's position, so 4,500 ms gives 4.5 s; otherwise it uses the last
         * decoded video frame's timestamp.
         */
        public float currentPositionSeconds() {
            final MediaPlayer current = player;
            if (current != null) {
                try { return current.getCurrentPosition() / 1000f; }
                catch (IllegalStateException ignored) {}
            }
            return videoPositionUs / 1_000_000f;
        }
    }


}
