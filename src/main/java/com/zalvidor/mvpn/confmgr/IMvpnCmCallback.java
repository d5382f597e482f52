/*
 * Lets the configuration manager push results and change notices to a client through Binder,
 * whether the client lives in the same process or another. The client subclasses Stub and
 * implements the seven methods, and the manager calls them on the object that Stub.asInterface
 * returns. For a remote client, Proxy packs each call into a transaction, and onTransact unpacks
 * and dispatches it. No method returns a value, so a reply carries only the exception status. Each
 * call is still synchronous and holds the calling thread until the client's method returns.
 */
package com.zalvidor.mvpn.confmgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface through which the configuration manager answers its clients; long values are
 * the request ids returned by IMvpnCmService.
 */
public interface IMvpnCmCallback extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IMvpnCmCallback {
		private static final String DESCRIPTOR = "com.zalvidor.mvpn.confmgr.IMvpnCmCallback";

		public Stub() {
			// Attaching under DESCRIPTOR lets asInterface hand back this object directly when the
			// manager runs in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IMvpnCmCallback interface, generating a proxy if needed.
		 */
		public static IMvpnCmCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A binder from another process has no local interface, so the caller gets a Proxy for
			// it.
			if (iin != null && iin instanceof IMvpnCmCallback) {
				return (IMvpnCmCallback) iin;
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
			case TRANSACTION_policyReceived: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// The string is read before the long because Proxy writes them in that order.
				// Swapping the order on either side would misread both values.
				long _arg1 = data.readLong();
				this.policyReceived(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_policyRevisionReceived: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				long _arg1 = data.readLong();
				this.policyRevisionReceived(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_policyListReceived: {
				data.enforceInterface(DESCRIPTOR);
				// createStringArray rebuilds the array written by writeStringArray, including a
				// null array, which arrives as null.
				String[] _arg0 = data.createStringArray();
				long _arg1 = data.readLong();
				this.policyListReceived(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_policyListRevisionReceived: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				long _arg1 = data.readLong();
				this.policyListRevisionReceived(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_error: {
				data.enforceInterface(DESCRIPTOR);
				// error carries only the long, with no message or code alongside it.
				long _arg0 = data.readLong();
				this.error(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_policyListUpdated: {
				data.enforceInterface(DESCRIPTOR);
				// policyListUpdated and policyUpdated carry no arguments, so only the token is
				// checked before dispatch.
				this.policyListUpdated();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_policyUpdated: {
				data.enforceInterface(DESCRIPTOR);
				this.policyUpdated();
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above fall through to Binder's own handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMvpnCmCallback {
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
			public void policyReceived(String policy, long timestamp) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(policy);
					_data.writeLong(timestamp);
					// With flags 0, the manager's thread waits until policyReceived returns in the
					// client. An exception thrown there comes back through readException.
					mRemote.transact(Stub.TRANSACTION_policyReceived, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void policyRevisionReceived(String revision, long timestamp) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(revision);
					_data.writeLong(timestamp);
					mRemote.transact(Stub.TRANSACTION_policyRevisionReceived, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void policyListReceived(String[] policies, long timestamp) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The array's length is written first and its strings follow, so a null
					// policies array is written as null and arrives as null.
					_data.writeStringArray(policies);
					_data.writeLong(timestamp);
					mRemote.transact(Stub.TRANSACTION_policyListReceived, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void policyListRevisionReceived(String revision, long timestamp) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(revision);
					_data.writeLong(timestamp);
					mRemote.transact(Stub.TRANSACTION_policyListRevisionReceived, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void error(long timestamp) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The long is the only payload, so the client's error handler receives nothing
					// else to tell requests apart.
					_data.writeLong(timestamp);
					mRemote.transact(Stub.TRANSACTION_error, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void policyListUpdated() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_policyListUpdated, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void policyUpdated() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_policyUpdated, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Numbering by FIRST_CALL_TRANSACTION plus the index gives policyReceived code 1 and
		 * policyUpdated code 7. Both ends must use the same order.
		 */
		static final int TRANSACTION_policyReceived = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_policyRevisionReceived = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_policyListReceived = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_policyListRevisionReceived = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_error = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_policyListUpdated = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_policyUpdated = IBinder.FIRST_CALL_TRANSACTION + 6;
	}

	public void policyReceived(String policy, long timestamp) throws RemoteException;

	public void policyRevisionReceived(String revision, long timestamp) throws RemoteException;

	public void policyListReceived(String[] policies, long timestamp) throws RemoteException;

	public void policyListRevisionReceived(String revision, long timestamp) throws RemoteException;

	public void error(long timestamp) throws RemoteException;

	public void policyListUpdated() throws RemoteException;

	public void policyUpdated() throws RemoteException;

}
