package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;

/**
 * GmsClient ServiceConnection implementation.
 * Manages binder attachment/detachment and triggers state transitions.
 */
public final class ServiceConnector implements ServiceConnection {

    public final GmsClient client;
    public final int sessionId;

    public ServiceConnector(GmsClient client, int i) {
        this.client = client;
        this.sessionId = i;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        int messageType;

        // A null binder posts message 5 and sets pendingRetry when the state is 3, otherwise
        // message 4. Arg1 is the current attempt count and arg2 is 16, not the session id.
        if (binder == null) {
            GmsClient c = client;
            int state;
            synchronized (c.stateLock) {
                state = c.state;
            }
            if (state == 3) {
                c.pendingRetry = true;
                messageType = 5;
            } else {
                messageType = 4;
            }
            c.handler.sendMessage(
                    c.handler.obtainMessage(messageType, c.attempts.get(), 16));
            return;
        }

        synchronized (client.binderLock) {
            // An in-process broker is used directly; otherwise the remote binder is wrapped.
            IInterface iface = binder.queryLocalInterface("com.google.android.gms.common.internal.IGmsServiceBroker");
            client.service = (iface instanceof ServiceBroker)
                    ? (ServiceBroker) iface
                    : new ServiceBroker(binder);
        }

        GmsClient c = client;
        ConnectedNotifier notifier = new ConnectedNotifier(c, 0, null);
        c.handler.sendMessage(
                c.handler.obtainMessage(7, sessionId, -1, notifier));
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        GmsClient c;
        synchronized (client.binderLock) {
            c = client;
            // The service is cleared under the same lock that sets it on connect.
            c.service = null;
        }
        // Message 6 carries the session id and arg2 of 1.
        c.handler.sendMessage(
                c.handler.obtainMessage(6, sessionId, 1));
    }
}
