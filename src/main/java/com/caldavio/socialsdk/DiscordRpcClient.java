/*
 * Bridges native code to a Discord RPC service in another app through Android service binding.
 * connect finds the first listed package exposing the RPC action and binds to it. Once the binding
 * arrives, it opens an RPC connection using the stored application id and a callback that forwards
 * incoming frames and close events to native code. sendFrame and disconnect post their work to the
 * main looper, where binding callbacks also arrive, so the fields are read and written on one
 * thread. Each failure, from a missing client to a rejected handshake, is reported through
 * nativeOnClose.
 */
package com.caldavio.socialsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.caldavio.socialsdk.rpc.IDiscordRpcCallback;
import com.caldavio.socialsdk.rpc.IDiscordRpcConnection;
import com.caldavio.socialsdk.rpc.IDiscordRpcService;

import app.dispatch.DispatchTask;
import app.socialsdk.dispatch.DeferredTask;

public class DiscordRpcClient {
    private static final String TAG = "DiscordSocialSdk";
    private static final String[] DISCORD_PACKAGES = { "com.caldavio" };
    private static final String RPC_SERVICE_ACTION =
        "com.caldavio.socialsdk.rpc.IDiscordRpcService";
    private static final String RPC_VERSION = "1";
    private static final int INVALID_CLIENTID = 4000;
    private static final int CLOSE_ABNORMAL = 1006;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handle handed back unchanged to every native method, including nativeFinalize.
     */
    private final long nativeContext;
    private IDiscordRpcService service = null;
    private IDiscordRpcConnection rpcConnection = null;
    private boolean bound = false;
    /**
     * Set by connect and read when the binding arrives, because the handshake can only start once
     * onServiceConnected runs.
     */
    private long pendingApplicationId = 0;

    public DiscordRpcClient(long nativeContext) {
        this.nativeContext = nativeContext;
    }

    private final android.content.ServiceConnection connection =
        new android.content.ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IDiscordRpcService.Stub.asInterface(binder);
                // Native code is told of the binding before the handshake, so a failed handshake
                // below reaches native code as a close after the connect notice.
                nativeOnConnected(nativeContext);
                try {
                    rpcConnection = service.connect(pendingApplicationId, RPC_VERSION, callback);
                    // A null connection means the service refused the handshake, and it is
                    // reported as a close rather than left waiting.
                    if (rpcConnection == null) {
                        nativeOnClose(nativeContext, CLOSE_ABNORMAL, "handshake rejected");
                    }
                } catch (RemoteException e) {
                    nativeOnClose(nativeContext, CLOSE_ABNORMAL, "handshake failed");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                // bound stays true here, so a later disconnect still unbinds the connection.
                rpcConnection = null;
                nativeOnClose(nativeContext, CLOSE_ABNORMAL, "service disconnected");
            }
        };

    private final IDiscordRpcCallback.Stub callback = new IDiscordRpcCallback.Stub() {
        @Override
        public void onFrame(String frame) {
            nativeOnFrame(nativeContext, frame);
        }

        @Override
        public void onClose(int code, String reason) {
            nativeOnClose(nativeContext, code, reason);
        }
    };

    public void connect(long applicationId) {
        mainHandler.post(() -> {
            pendingApplicationId = applicationId;
            Context context = DiscordSocialSdkInit.getEngineActivity();
            Intent intent = resolveServiceIntent(context);
            if (intent == null) {
                // No listed package resolves the service action, so the client is reported absent
                // with the INVALID_CLIENTID code and nothing is bound.
                nativeOnClose(nativeContext, INVALID_CLIENTID, "Discord client not installed");
                return;
            }
            try {
                bound = context.bindService(
                    intent,
                    connection,
                    Context.BIND_AUTO_CREATE
                );
                if (!bound) {
                    nativeOnClose(nativeContext, CLOSE_ABNORMAL, "bindService returned false");
                }
            } catch (SecurityException e) {
                nativeOnClose(nativeContext, CLOSE_ABNORMAL, "bindService denied");
            }
        });
    }

    public void sendFrame(String json) {
        mainHandler.post(new DispatchTask(this, 11, json));
    }

    /** The posted part of sendFrame (DispatchTask kind 11), on the main looper. */
    public static void sendPosted(DiscordRpcClient client, String json) {
        client.sendNow(json);
    }

    private void sendNow(String json) {
        // Frames sent before the handshake finishes or after a disconnect are dropped without
        // notice, and so are binder failures during the send.
        if (rpcConnection == null) return;
        try {
            rpcConnection.sendFrame(json);
        } catch (RemoteException ignored) {
        }
    }

    public void disconnect() {
        mainHandler.post(new DeferredTask(14, this));
    }

    /** The posted part of disconnect (DeferredTask kind 14), on the main looper. */
    public static void disconnectPosted(DiscordRpcClient client) {
        client.disconnectNow();
    }

    private void disconnectNow() {
        if (rpcConnection != null) {
            try { rpcConnection.disconnect(); } catch (RemoteException ignored) {}
        }
        if (bound) {
            // unbindService throws IllegalArgumentException if the connection is not registered;
            // that exception is ignored so the fields below are still cleared.
            try { DiscordSocialSdkInit.getEngineActivity().unbindService(connection); }
            catch (IllegalArgumentException ignored) {}
            bound = false;
        }
        rpcConnection = null;
        service = null;
    }

    @Override
    public void finalize() {
        this.nativeFinalize(nativeContext);
    }

    private native void nativeOnConnected(long nativeContext);

    private native void nativeOnFrame(long nativeContext, String json);

    private native void nativeOnClose(long nativeContext, int code, String message);

    public native void nativeFinalize(long nativeContext);

    private Intent resolveServiceIntent(Context context) {
        // Packages are tried in array order and the first whose service resolves wins; with the
        // single entry, this is one lookup.
        for (String target : DISCORD_PACKAGES) {
            Intent intent = new Intent(RPC_SERVICE_ACTION).setPackage(target);
            if (context.getPackageManager().resolveService(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
}
