package com.caldavio.socialsdk;

/**
 * Stand-in for the social SDK's sign-in callback type (the SDK is not served from a public
 * registry). The project only passes it on (app.dispatch.DispatchTask kind 12 to NativeCalls), so
 * it has no members.
 */
public interface AuthenticationClientCallback {
}
