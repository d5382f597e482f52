/*
 * Exposes VPN settings, state queries and callback registration as one Binder interface that works
 * in-process or across processes. A client gets an IVpnService from Stub.asInterface. Remote calls
 * go through Proxy, which packs each call's arguments into a parcel under a fixed transaction
 * code. On the service side, Stub.onTransact unpacks them, calls the abstract method and writes
 * the result. Both sides must agree on the TRANSACTION_ numbering and on the order of values in
 * each parcel, since nothing else identifies a field. Callback objects given to the register
 * methods travel as binders.
 */
package com.zalvidor.mvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the VPN service: settings, state queries and callback registration.
 * getCredentials and getStatisticInfo fill the object passed in, also across processes.
 */
public interface IVpnService extends IInterface {

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IVpnService {
        private static final String DESCRIPTOR = "com.zalvidor.mvpn.api.IVpnService";

        public Stub() {
            // Attaching under DESCRIPTOR lets asInterface return the service object itself when
            // the client lives in the same process. No parcels are used in that case.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IVpnService interface, generating a proxy if needed.
         */
        public static IVpnService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds an object only for a binder that lives in this process.
            // For a binder from another process it yields null, and the caller gets a Proxy
            // wrapping that binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof IVpnService) {
                return (IVpnService) iin;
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
            // INTERFACE_TRANSACTION lets a peer ask which interface this binder implements. It is
            // answered with the descriptor and no interface check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_setRemoteGateway: {
                // enforceInterface checks the token that Proxy writes first. A parcel written for
                // another interface is rejected with a SecurityException before any argument is
                // read.
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // The int from the implementation is written after the no-exception marker,
                // because that is the order in which Proxy reads them.
                int _result = this.setRemoteGateway(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_setCredentials: {
                data.enforceInterface(DESCRIPTOR);
                // Flag 0 stands for a null argument, so setCredentials may receive null. Otherwise
                // the Credentials are read from the bytes that follow.
                Credentials _arg0 = (data.readInt() != 0) ? Credentials.CREATOR.createFromParcel(data) : null;
                int _result = this.setCredentials(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_setAutoconnect: {
                data.enforceInterface(DESCRIPTOR);
                // Booleans travel as ints: Proxy writes 1 or 0, and any nonzero value is read as
                // true.
                boolean _arg0 = (data.readInt() != 0);
                int _result = this.setAutoconnect(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_getStatus: {
                data.enforceInterface(DESCRIPTOR);
                // getStatus carries no arguments and no result in either direction. The reply
                // holds only the exception status.
                this.getStatus();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_getStatisticInfo: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                // The client's StatisticInfo is never sent. The implementation fills a fresh
                // object, so anything the client stored in its own instance beforehand is not seen
                // here.
                StatisticInfo _arg1 = new StatisticInfo();
                this.getStatisticInfo(_arg0, _arg1);
                reply.writeNoException();
                // Out-parameter: the filled object travels back in the reply.
                reply.writeInt(1);
                // PARCELABLE_WRITE_RETURN_VALUE marks this write as a result going back to the
                // caller rather than an argument.
                _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_getRemoteGateway: {
                data.enforceInterface(DESCRIPTOR);
                String _result = this.getRemoteGateway();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case TRANSACTION_getCredentials: {
                data.enforceInterface(DESCRIPTOR);
                // As with getStatisticInfo, the implementation receives an empty Credentials, not
                // the client's object, and fills it in.
                Credentials _arg0 = new Credentials();
                this.getCredentials(_arg0);
                reply.writeNoException();
                // Out-parameter: the filled object travels back in the reply.
                reply.writeInt(1);
                _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                return true;
            }
            case TRANSACTION_getUserId: {
                data.enforceInterface(DESCRIPTOR);
                String _result = this.getUserId();
                reply.writeNoException();
                reply.writeString(_result);
                return true;
            }
            case TRANSACTION_getAutoconnect: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.getAutoconnect();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }
            case TRANSACTION_getCertificates: {
                data.enforceInterface(DESCRIPTOR);
                // Like getStatus, getCertificates exchanges nothing but the exception status.
                this.getCertificates();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_register: {
                data.enforceInterface(DESCRIPTOR);
                // readStrongBinder yields the observer's binder, and asInterface turns it into a
                // callback proxy. If the client passed null, asInterface returns null, so register
                // can receive null.
                IVpnObserverCallback _arg0 = IVpnObserverCallback.Stub.asInterface(data.readStrongBinder());
                int _result = this.register(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_deregister: {
                data.enforceInterface(DESCRIPTOR);
                // Only an int travels here. Nothing in this dispatch ties it to a value that
                // register returned earlier.
                int _arg0 = data.readInt();
                this.deregister(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_registerRequestStatusCallback: {
                data.enforceInterface(DESCRIPTOR);
                // Same binder-to-proxy conversion as for register, producing an
                // IVpnRequestStatusCallback. A null observer arrives as null.
                IVpnRequestStatusCallback _arg0 = IVpnRequestStatusCallback.Stub.asInterface(data.readStrongBinder());
                int _result = this.registerRequestStatusCallback(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_deregisterRequestStatusCallback: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                this.deregisterRequestStatusCallback(_arg0);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_registerCertificatesCallback: {
                data.enforceInterface(DESCRIPTOR);
                // Same conversion again, this time into an IVpnCertificatesCallback.
                IVpnCertificatesCallback _arg0 = IVpnCertificatesCallback.Stub.asInterface(data.readStrongBinder());
                int _result = this.registerCertificatesCallback(_arg0);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_deregisterCertificatesCallback: {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                this.deregisterCertificatesCallback(_arg0);
                reply.writeNoException();
                return true;
            }
            }
            // Codes this switch does not handle, such as any beyond
            // TRANSACTION_deregisterCertificatesCallback, go to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnService {
            /**
             * mRemote is the service's binder, and every method of this Proxy is one transaction
             * on it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder rather than this Proxy means that passing the Proxy
                // into another call sends the service's binder itself.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int setRemoteGateway(String remoteGateway) throws RemoteException {
                // Parcels come from a shared pool, so both are recycled in finally even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(remoteGateway);
                    // Flags 0 makes the call synchronous. The calling thread stalls until the
                    // service's onTransact has written its reply.
                    mRemote.transact(Stub.TRANSACTION_setRemoteGateway, _data, _reply, 0);
                    // readException must come before any result read. It rethrows an exception
                    // written on the service side, and only when there is none does the int get
                    // read.
                    _reply.readException();
                    // The result is read inside try but returned after finally, so both parcels
                    // are released before the caller gets the value.
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setCredentials(Credentials credentials) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The 0 or 1 written before the object is what lets onTransact pass null
                    // through. For example, setCredentials(null) sends only the token and 0.
                    if (credentials != null) {
                        _data.writeInt(1);
                        credentials.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_setCredentials, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int setAutoconnect(boolean autoconnect) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // true is sent as 1 and false as 0, which matches the nonzero test in
                    // onTransact.
                    _data.writeInt(autoconnect ? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setAutoconnect, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getStatus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void getStatisticInfo(int tunnelId, StatisticInfo statisticInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only tunnelId goes out. The contents of statisticInfo are not written.
                    _data.writeInt(tunnelId);
                    mRemote.transact(Stub.TRANSACTION_getStatisticInfo, _data, _reply, 0);
                    _reply.readException();
                    // The Stub above always writes flag 1, so statisticInfo is overwritten here by
                    // readFromParcel and must be non-null.
                    if (_reply.readInt() != 0) {
                        statisticInfo.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getRemoteGateway() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRemoteGateway, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getCredentials(Credentials credentials) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCredentials, _data, _reply, 0);
                    _reply.readException();
                    // This is the same out-parameter pattern as getStatisticInfo: credentials is
                    // filled in place from the reply and has to be non-null.
                    if (_reply.readInt() != 0) {
                        credentials.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getUserId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getUserId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean getAutoconnect() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getAutoconnect, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int from the reply counts as true, matching the 1 or 0 the Stub
                    // writes.
                    _result = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getCertificates() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCertificates, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int register(IVpnObserverCallback observer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The observer's binder is sent, not the object. For a local Stub, asBinder
                    // returns the Stub itself, so the service gets a binder it can call back into
                    // this process.
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_register, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void deregister(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_deregister, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerRequestStatusCallback(IVpnRequestStatusCallback observer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null observer is sent as a null binder and reaches
                    // registerRequestStatusCallback as null.
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerRequestStatusCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void deregisterRequestStatusCallback(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the int id travels; the callback binder is not sent again.
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_deregisterRequestStatusCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int registerCertificatesCallback(IVpnCertificatesCallback observer) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same binder hand-off as register, for an IVpnCertificatesCallback.
                    _data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    mRemote.transact(Stub.TRANSACTION_registerCertificatesCallback, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void deregisterCertificatesCallback(int id) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_deregisterCertificatesCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus the method's index. With FIRST_CALL_TRANSACTION
         * equal to 1, setRemoteGateway is 1 and getStatisticInfo is 5. Reordering or inserting an
         * entry shifts the codes, and a peer still using the current numbering would then dispatch
         * to the wrong method.
         */
        static final int TRANSACTION_setRemoteGateway = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setCredentials = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_setAutoconnect = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getStatus = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getStatisticInfo = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getRemoteGateway = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getCredentials = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getUserId = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getAutoconnect = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getCertificates = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_register = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_deregister = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_registerRequestStatusCallback = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_deregisterRequestStatusCallback = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_registerCertificatesCallback = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_deregisterCertificatesCallback = IBinder.FIRST_CALL_TRANSACTION + 15;
    }

    /**
     * The int results of the set and register methods reach the client unchanged. Their meaning is
     * decided by the implementation.
     */
    public int setRemoteGateway(String remoteGateway) throws RemoteException;

    public int setCredentials(Credentials credentials) throws RemoteException;

    public int setAutoconnect(boolean autoconnect) throws RemoteException;

    public void getStatus() throws RemoteException;

    /**
     * statisticInfo is an out-parameter. Remotely it is filled from the reply, but in-process the
     * implementation receives the caller's own object.
     */
    public void getStatisticInfo(int tunnelId, StatisticInfo statisticInfo) throws RemoteException;

    public String getRemoteGateway() throws RemoteException;

    /**
     * Same out-parameter rule as getStatisticInfo. In-process the implementation writes directly
     * into the caller's Credentials.
     */
    public void getCredentials(Credentials credentials) throws RemoteException;

    public String getUserId() throws RemoteException;

    public boolean getAutoconnect() throws RemoteException;

    public void getCertificates() throws RemoteException;

    public int register(IVpnObserverCallback observer) throws RemoteException;

    public void deregister(int id) throws RemoteException;

    public int registerRequestStatusCallback(IVpnRequestStatusCallback observer) throws RemoteException;

    public void deregisterRequestStatusCallback(int id) throws RemoteException;

    public int registerCertificatesCallback(IVpnCertificatesCallback observer) throws RemoteException;

    public void deregisterCertificatesCallback(int id) throws RemoteException;

}
