/*
 * Delivers a list of EventInfo tunnel events across process boundaries through Binder.
 * Stub.asInterface gives callers either the receiver's own object, when it lives in the same
 * process, or a Proxy. Proxy.notify writes the interface token and the list into a Parcel and
 * transacts TRANSACTION_notify. Stub.onTransact then checks the token, rebuilds the list with
 * EventInfo.CREATOR and invokes the implementer's notify.
 */
package com.zalvidor.mvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IVpnObserverCallback extends IInterface {
	
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements
        IVpnObserverCallback {
        /**
         * Must be identical on both ends, since it is the token the Proxy writes and onTransact
         * enforces.
         */
        private static final String DESCRIPTOR = "com.zalvidor.mvpn.api.IVpnObserverCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IVpnObserverCallback interface, generating a
         * proxy if needed.
         */
        public static IVpnObserverCallback asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result.
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IVpnObserverCallback))) {
                return ((IVpnObserverCallback) iin);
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
            // INTERFACE_TRANSACTION is the framework's descriptor query. Answering with DESCRIPTOR
            // lets a remote side confirm which interface this binder implements.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_notify: {
                data.enforceInterface(DESCRIPTOR);
                // Rebuilds each element through EventInfo.CREATOR, so EventInfo's Parcel layout
                // must be the same for sender and receiver. A null list written by the sender
                // comes back as null.
                List<EventInfo> event = data.createTypedArrayList(EventInfo.CREATOR);
                this.notify(event);
                reply.writeNoException();
                return true;
            }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IVpnObserverCallback {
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
            public void notify(List<EventInfo> event)
                throws RemoteException {

                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeTypedList pairs with createTypedArrayList on the receiving side;
                    // switching either one to a different Parcel method breaks decoding.
                    _data.writeTypedList(event);
                    mRemote.transact(Stub.TRANSACTION_notify, _data,
                        _reply, 0);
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
     * Notify about state information
     * 
     * @param event state information
     * @throws RemoteException
     */
    public void notify(List<EventInfo> event) 
                                    throws RemoteException;

    

}
