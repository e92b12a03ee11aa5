package com.caldavio.org.webrtc;

/**
 * Stand-in for the social SDK's copy of WebRTC's video file renderer (not served from a public
 * registry; a renderer is not rebuilt here). app.notification.DispatchTask type 11 hands it one
 * frame to write on its thread; the stand-in counts the frames it was given.
 */
public class VideoFileRenderer {
    private int framesRendered;

    public static void writeFrame(VideoFileRenderer renderer, VideoFrame.I420Buffer buffer, VideoFrame frame) {
        synchronized (renderer) {
            renderer.framesRendered++;
        }
    }
}
