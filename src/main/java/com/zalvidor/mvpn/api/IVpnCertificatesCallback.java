/*
 * Binder interface for delivering an array of Cert objects to a receiver in another process.
 * Stub.asInterface turns an IBinder into this interface: it hands back the local object when it
 * lives in the same process, or a Proxy otherwise. The Proxy marshals notify into a Parcel and
 * transacts. The receiving Stub's onTransact unmarshals the array and calls the implementer's
 * notify. Both ends must agree on DESCRIPTOR and TRANSACTION_notify.
 */
package com.zalvidor.mvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IVpnCertificatesCallback extends IInterface{
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements
        IVpnCertificatesCallback {
        /**
         * The Proxy writes this as the interface token, and onTransact checks it with
         * enforceInterface. A mismatch throws SecurityException on the receiving side.
         */
        private static final String DESCRIPTOR = "com.zalvidor.mvpn.api.IVpnCertificatesCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IVpnCertificatesCallback interface, generating a
         * proxy if needed.
         */
        public static IVpnCertificatesCallback
                asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // queryLocalInterface returns non-null only for a binder attached in this process, so
            // same-process callers skip marshalling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IVpnCertificatesCallback))) {
                return ((IVpnCertificatesCallback) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
            int flags) throws RemoteException {
            switch (code) {
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_notify: {
                data.enforceInterface(DESCRIPTOR);
                // createTypedArray returns null when the sender passed a null array, so notify can
                // receive null.
                Cert[] certs = data.createTypedArray(Cert.CREATOR);
                this.notify(certs);
                reply.writeNoException();
                return true;
                

            }
            }
            // Any other transaction code falls through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnCertificatesCallback {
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
            public void notify(Cert[] certs) throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeTypedArray(certs, 0);
                    mRemote.transact(Stub.TRANSACTION_notify, _data,
                        _reply, 0);
                    // Rethrows here any exception the receiving side reported in the reply.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_notify = IBinder.FIRST_CALL_TRANSACTION;
    }
    
    /**
     * Notify about cert information
     * @param certs cert information
     * @throws RemoteException
     */
    public void notify(Cert[] certs) throws RemoteException;
}
