package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.zze;

/**
 * GmsClient ServiceConnection implementation.
 * Manages binder attachment/detachment and triggers state transitions.
 */
public final class ServiceConnector implements ServiceConnection {

    public final BaseGmsClient<?> client;
    public final int sessionId;

    public ServiceConnector(BaseGmsClient<?> client, int i) {
        this.client = client;
        this.sessionId = i;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // BaseGmsClient's state, locks and handler are private, so the library's own connection
        // does the work for this session.
        // A null binder posts message 5 and sets pendingRetry when the state is 3, otherwise
        // message 4. Arg1 is the current attempt count and arg2 is 16, not the session id.
        // An in-process broker is used directly; otherwise the remote binder is wrapped.
        new zze(client, sessionId).onServiceConnected(name, binder);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // The service is cleared under the same lock that sets it on connect.
        // Message 6 carries the session id and arg2 of 1.
        new zze(client, sessionId).onServiceDisconnected(name);
    }
}
