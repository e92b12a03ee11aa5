package com.caldavio.socialsdk;

/**
 * Stand-in for the social SDK's bridge to its native library (the SDK and its native side are not
 * served). The two members that the project's merged tasks call (app.dispatch.DispatchTask kind 12,
 * app.socialsdk.dispatch.DeferredTask kind 15) only post values to that native side; with no native
 * library here, they hand nothing on.
 */
public final class NativeCalls {
    private NativeCalls() {
    }

    /** Hands a sign-in token and its callback to the native side; nothing receives it here. */
    public static void sendToken(String token, AuthenticationClientCallback callback) {
    }

    /** Hands a value to the native side; nothing receives it here. */
    public static void sendValue(String value) {
    }
}
