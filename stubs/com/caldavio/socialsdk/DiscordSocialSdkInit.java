package com.caldavio.socialsdk;

import android.app.Activity;

/**
 * Stand-in for the social SDK's own entry class (the SDK is not served from a public registry; its
 * native side is not here). It keeps the engine activity that PresenciaDiscord hands in, for
 * DiscordRpcClient to bind and unbind its service through.
 */
public final class DiscordSocialSdkInit {
    private static volatile Activity engineActivity;

    private DiscordSocialSdkInit() {
    }

    public static void setEngineActivity(Activity activity) {
        engineActivity = activity;
    }

    public static Activity getEngineActivity() {
        return engineActivity;
    }
}
