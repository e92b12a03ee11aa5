package com.caldavio.socialsdk.rpc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the social SDK's AIDL callback that the client app's RPC service calls back on (the
 * SDK is not served from a public registry), in the aidl tool's shape: the Stub is the local
 * binder and turns transaction 1 into onFrame and 2 into onClose.
 */
public interface IDiscordRpcCallback extends IInterface {
    String DESCRIPTOR = "com.caldavio.socialsdk.rpc.IDiscordRpcCallback";

    void onFrame(String frame) throws RemoteException;

    void onClose(int code, String reason) throws RemoteException;

    abstract class Stub extends Binder implements IDiscordRpcCallback {
        static final int TRANSACTION_onFrame = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_onClose = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onFrame || code == TRANSACTION_onClose) {
                data.enforceInterface(DESCRIPTOR);
                if (code == TRANSACTION_onFrame) {
                    onFrame(data.readString());
                } else {
                    int closeCode = data.readInt();
                    onClose(closeCode, data.readString());
                }
                if (reply != null) reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
