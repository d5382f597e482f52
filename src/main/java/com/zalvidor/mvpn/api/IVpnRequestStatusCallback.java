/*
 * Carries a single VpnRequestStatus from a sender to a callback object, either directly in the
 * same process or across a Binder transaction. A receiver subclasses Stub and implements notify,
 * and a sender gets an IVpnRequestStatusCallback from Stub.asInterface and calls notify on it. For
 * a remote receiver, Proxy writes the interface token, a presence flag and the status into a
 * parcel. onTransact reads them back in that same order and then calls the receiver's notify.
 */
package com.zalvidor.mvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that reports the outcome of a queued VPN request, matched by its request id.
 */
public interface IVpnRequestStatusCallback extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IVpnRequestStatusCallback {
        private static final String DESCRIPTOR = "com.zalvidor.mvpn.api.IVpnRequestStatusCallback";

        public Stub() {
            // Attaching this object under DESCRIPTOR lets queryLocalInterface find it. asInterface
            // then returns this object instead of a Proxy when sender and callback share a
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IVpnRequestStatusCallback interface, generating a proxy if needed.
         */
        public static IVpnRequestStatusCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVpnRequestStatusCallback) {
                return (IVpnRequestStatusCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_notify: {
                data.enforceInterface(DESCRIPTOR);
                // A flag of 0 means the sender passed null, so notify receives null. Any other
                // flag means a VpnRequestStatus follows in the parcel.
                VpnRequestStatus _arg0 = (data.readInt() != 0) ? VpnRequestStatus.CREATOR.createFromParcel(data) : null;
                this.notify(_arg0);
                reply.writeNoException();
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnRequestStatusCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void notify(VpnRequestStatus status) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (status != null) {
                        _data.writeInt(1);
                        status.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags 0 makes this a two-way call. The sender blocks until the receiver's
                    // notify returns, and readException then rethrows any exception the receiver
                    // side wrote into the reply.
                    mRemote.transact(Stub.TRANSACTION_notify, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_notify = IBinder.FIRST_CALL_TRANSACTION + 0;
    }

    public void notify(VpnRequestStatus status) throws RemoteException;

}
