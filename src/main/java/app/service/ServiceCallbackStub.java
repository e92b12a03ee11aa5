package app.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import app.binder.AidlStub;
import app.parcel.ParcelUtils;

/**
 * GmsClient callback: handles the IGmsCallbacks binder interface.
 */
public final class ServiceCallbackStub extends AidlStub {

    public GmsClient client;
    public final int sessionId;

    /**
     * The session id is passed as arg1 of every handler message this stub posts.
     */
    public ServiceCallbackStub(GmsClient client, int i) {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
        this.client = client;
        this.sessionId = i;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply) {
        PostInitCallback postInit;

        // Code 1 delivers post-init with a Bundle, code 3 with ConnectionInfo whose extras become
        // the Bundle, and any other code returns false without writing a reply.
        switch (code) {
            case 1: {
                int statusCode = data.readInt();
                IBinder serviceBinder = data.readStrongBinder();
                Bundle extras = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                ParcelUtils.enforceDataEnd(data);
                Preconditions.checkNotNull(client, "onPostInitComplete can be called only once per call to getRemoteService");
                GmsClient c = client;
                postInit = new PostInitCallback(c, statusCode, serviceBinder, extras);
                c.handler.sendMessage(
                        c.handler.obtainMessage(1, sessionId, -1, postInit));
                // Clearing the client after posting makes any later code 1 or 3 transaction fail
                // the null check, so post-init reaches the handler at most once per stub.
                client = null;
                break;
            }
            case 2: {
                data.readInt();
                Bundle extras = (Bundle) ParcelUtils.readParcelable(data, Bundle.CREATOR);
                ParcelUtils.enforceDataEnd(data);
                new Exception();
                break;
            }
            case 3: {
                int statusCode = data.readInt();
                IBinder serviceBinder = data.readStrongBinder();
                ConnectionInfo info = (ConnectionInfo) ParcelUtils.readParcelable(data, ConnectionInfo.CREATOR);
                ParcelUtils.enforceDataEnd(data);
                GmsClient c = client;
                Preconditions.checkNotNull(c, "onPostInitCompleteWithConnectionInfo can be called only once per call togetRemoteService");
                Preconditions.checkNotNull(info);
                // The connection info is stored on the client before the post-init message is
                // posted.
                c.connectionInfo = info;
                Bundle connBundle = info.extras;
                Preconditions.checkNotNull(client, "onPostInitComplete can be called only once per call to getRemoteService");
                c = client;
                postInit = new PostInitCallback(c, statusCode, serviceBinder, connBundle);
                c.handler.sendMessage(
                        c.handler.obtainMessage(1, sessionId, -1, postInit));
                client = null;
                break;
            }
            default:
                return false;
        }
        // Only handled codes reach this point; unknown codes return false above.
        reply.writeNoException();
        return true;
    }
}
