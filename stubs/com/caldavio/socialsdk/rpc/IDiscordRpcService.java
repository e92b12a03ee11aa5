package com.caldavio.socialsdk.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the social SDK's AIDL interface of the client app's RPC service (the SDK is not
 * served from a public registry). Written in the shape the aidl tool gives: a local object is used
 * as it is, a remote binder through a proxy that sends connect as transaction 1.
 */
public interface IDiscordRpcService extends IInterface {
    String DESCRIPTOR = "com.caldavio.socialsdk.rpc.IDiscordRpcService";

    IDiscordRpcConnection connect(long applicationId, String version, IDiscordRpcCallback callback)
        throws RemoteException;

    abstract class Stub extends Binder implements IDiscordRpcService {
        static final int TRANSACTION_connect = IBinder.FIRST_CALL_TRANSACTION;

        public static IDiscordRpcService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDiscordRpcService) return (IDiscordRpcService) local;
            return new Proxy(binder);
        }
    }

    final class Proxy implements IDiscordRpcService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public IDiscordRpcConnection connect(long applicationId, String version, IDiscordRpcCallback callback)
            throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeLong(applicationId);
                data.writeString(version);
                data.writeStrongBinder(callback == null ? null : callback.asBinder());
                remote.transact(Stub.TRANSACTION_connect, data, reply, 0);
                reply.readException();
                return IDiscordRpcConnection.Stub.asInterface(reply.readStrongBinder());
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
