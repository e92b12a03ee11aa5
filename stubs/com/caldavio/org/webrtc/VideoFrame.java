package com.caldavio.org.webrtc;

/**
 * Stand-in for the social SDK's copy of WebRTC's video frame (not served from a public registry).
 * The project only passes frames and their I420 buffers on (app.notification.DispatchTask type 11).
 */
public class VideoFrame {
    public interface I420Buffer {
    }
}
