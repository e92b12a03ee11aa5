/*
 * Receives IGmsCallbacks binder transactions for one BaseGmsClient session and passes the init
 * result to the library's zzd callback for that client and session. Codes 1 and 3 forward a
 * status, a service binder and either extras or connection info. They then drop the client
 * reference, so a second init callback fails its null check. Code 2 is read and discarded.
 */
package app.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.zzd;
import com.google.android.gms.common.internal.zzk;
import com.google.android.gms.internal.common.zzb;
import com.google.android.gms.internal.common.zzc;

/**
 * GmsClient callback: handles the IGmsCallbacks binder interface.
 */
public final class ServiceCallbackStub extends zzb {

    /**
     * Set to null after the first forwarded init callback.
     */
    public BaseGmsClient<?> client;
    public final int sessionId;

    public ServiceCallbackStub(BaseGmsClient<?> client, int i) {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
        this.client = client;
        this.sessionId = i;
    }

    @Override
    protected final boolean zza(int code, Parcel data, Parcel reply, int flags) {
        // Codes 1 to 3 are answered with writeNoException; any other code returns false without
        // writing a reply.
        switch (code) {
            case 1: {
                int statusCode = data.readInt();
                IBinder serviceBinder = data.readStrongBinder();
                Bundle extras = (Bundle) zzc.zza(data, Bundle.CREATOR);
                zzc.zzb(data);
                // Throws NullPointerException with this message if an init callback has already
                // arrived for this stub.
                Preconditions.checkNotNull(client, "onPostInitComplete can be called only once per call to getRemoteService");
                BaseGmsClient<?> c = client;
                // The client's handler is private: the library's own callback posts the message.
                new zzd(c, sessionId).onPostInitComplete(statusCode, serviceBinder, extras);
                client = null;
                break;
            }
            case 2: {
                // The status and Bundle are read from the parcel, but nothing is forwarded to the
                // client.
                data.readInt();
                Bundle extras = (Bundle) zzc.zza(data, Bundle.CREATOR);
                zzc.zzb(data);
                new Exception();
                break;
            }
            case 3: {
                int statusCode = data.readInt();
                IBinder serviceBinder = data.readStrongBinder();
                zzk info = (zzk) zzc.zza(data, zzk.CREATOR);
                zzc.zzb(data);
                BaseGmsClient<?> c = client;
                Preconditions.checkNotNull(c, "onPostInitCompleteWithConnectionInfo can be called only once per call togetRemoteService");
                // Connection info must be present; this is checked before the client is handed the
                // result.
                Preconditions.checkNotNull(info);
                Preconditions.checkNotNull(client, "onPostInitComplete can be called only once per call to getRemoteService");
                c = client;
                new zzd(c, sessionId).zzc(statusCode, serviceBinder, info);
                client = null;
                break;
            }
            default:
                return false;
        }
        reply.writeNoException();
        return true;
    }
}
