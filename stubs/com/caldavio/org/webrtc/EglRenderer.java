package com.caldavio.org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the social SDK's copy of WebRTC's EGL renderer (not served from a public registry; a
 * renderer is not rebuilt here). It keeps only what app.notification.DispatchTask types 9 and 10
 * run: taking a frame or render listener off the renderer on its thread and releasing the caller
 * that waits on the latch.
 */
public class EglRenderer {
    public interface FrameListener {
    }

    public interface RenderListener {
    }

    private final List<FrameListener> frameListeners = new ArrayList<>();
    private final List<RenderListener> renderListeners = new ArrayList<>();

    /** Removes a frame listener, then releases the waiting caller. */
    public static void removeFrameListener(EglRenderer renderer, CountDownLatch latch, FrameListener listener) {
        synchronized (renderer.frameListeners) {
            renderer.frameListeners.remove(listener);
        }
        latch.countDown();
    }

    /** Removes a render listener, then releases the waiting caller. */
    public static void removeRenderListener(EglRenderer renderer, CountDownLatch latch, RenderListener listener) {
        synchronized (renderer.renderListeners) {
            renderer.renderListeners.remove(listener);
        }
        latch.countDown();
    }
}
