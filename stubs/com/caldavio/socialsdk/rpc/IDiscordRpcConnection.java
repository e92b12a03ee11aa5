package com.caldavio.socialsdk.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the social SDK's AIDL interface of one RPC connection (the SDK is not served from a
 * public registry), in the aidl tool's shape: sendFrame is transaction 1, disconnect 2.
 */
public interface IDiscordRpcConnection extends IInterface {
    String DESCRIPTOR = "com.caldavio.socialsdk.rpc.IDiscordRpcConnection";

    void sendFrame(String frame) throws RemoteException;

    void disconnect() throws RemoteException;

    /**
     * Unlike an aidl-generated Stub, this one has no constructor calling attachInterface and no
     * onTransact, so asInterface wraps even a local subclass in a Proxy, and incoming transactions
     * are not dispatched to its methods.
     */
    abstract class Stub extends Binder implements IDiscordRpcConnection {
        static final int TRANSACTION_sendFrame = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 1;

        public static IDiscordRpcConnection asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDiscordRpcConnection) return (IDiscordRpcConnection) local;
            return new Proxy(binder);
        }
    }

    final class Proxy implements IDiscordRpcConnection {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void sendFrame(String frame) throws RemoteException {
            call(Stub.TRANSACTION_sendFrame, frame);
        }

        @Override
        public void disconnect() throws RemoteException {
            call(Stub.TRANSACTION_disconnect, null);
        }

        private void call(int code, String frame) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                if (code == Stub.TRANSACTION_sendFrame) data.writeString(frame);
                remote.transact(code, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
