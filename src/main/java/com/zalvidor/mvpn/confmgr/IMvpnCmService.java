/*
 * Lets a client call the configuration manager service across processes through Binder. The client
 * obtains an object from asInterface: the Stub itself when the service is in the same process,
 * otherwise a Proxy wrapping the remote binder. Each Proxy method writes the interface token and
 * its arguments into a Parcel and makes a synchronous transact call with its transaction code.
 * Stub.onTransact switches on that code, checks the token, reads the arguments in the same order,
 * calls the implementation, then writes a no-exception marker followed by the result. For each
 * method the two sides must agree on the transaction code and on the order and types of the
 * values, since nothing else in the Parcel identifies them.
 */
package com.zalvidor.mvpn.confmgr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the configuration manager service. Requests return an id, or -1 when refused;
 * answers arrive through IMvpnCmCallback.
 */
public interface IMvpnCmService extends IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IMvpnCmService {
		/**
		 * Interface token. The Proxy writes it first in every request, and enforceInterface on the
		 * Stub side compares against it, throwing SecurityException on a mismatch. Both processes
		 * must use exactly this string.
		 */
		private static final String DESCRIPTOR = "com.zalvidor.mvpn.confmgr.IMvpnCmService";

		public Stub() {
			// Registers this object under DESCRIPTOR, so queryLocalInterface in the same process
			// returns it and asInterface can skip the Proxy.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IMvpnCmService interface, generating a proxy if needed.
		 */
		public static IMvpnCmService asInterface(IBinder obj) {
			// A null binder gives a null interface rather than a Proxy, so callers must check the
			// result.
			if (obj == null) {
				return null;
			}
			// This finds the Stub only in the process that created it. Calls then become plain
			// Java calls with no parcelling, so arguments are passed by reference rather than
			// marshalled.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IMvpnCmService) {
				return (IMvpnCmService) iin;
			}
			// Every other binder is wrapped in a new Proxy on each call; Proxies are not cached or
			// shared.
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
			// This is the system's descriptor query. It is answered before any token check because
			// the caller sends no token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback: {
				// Each case checks the token first, so a request marshalled for another interface
				// fails here instead of being misread.
				data.enforceInterface(DESCRIPTOR);
				// The callback arrives as a binder and is turned back into an interface. When the
				// client sent null, this yields null, and the implementation receives null.
				IMvpnCmCallback _arg0 = IMvpnCmCallback.Stub.asInterface(data.readStrongBinder());
				int _result = this.registerCallback(_arg0);
				// The marker must come before the result, because the Proxy calls readException
				// before reading the result.
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				// The key is the int that registerCallback returned earlier.
				int _arg0 = data.readInt();
				this.unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getDefaultPolicy: {
				data.enforceInterface(DESCRIPTOR);
				long _result = this.getDefaultPolicy();
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}
			case TRANSACTION_getDefaultPolicyRevision: {
				data.enforceInterface(DESCRIPTOR);
				long _result = this.getDefaultPolicyRevision();
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}
			case TRANSACTION_getPolicyByName: {
				data.enforceInterface(DESCRIPTOR);
				// readString yields null when the Proxy wrote a null policy name.
				String _arg0 = data.readString();
				long _result = this.getPolicyByName(_arg0);
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}
			case TRANSACTION_getPolicyRevisionByName: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				long _result = this.getPolicyRevisionByName(_arg0);
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}
			case TRANSACTION_getPolicies: {
				data.enforceInterface(DESCRIPTOR);
				long _result = this.getPolicies();
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}
			case TRANSACTION_getPoliciesRevision: {
				data.enforceInterface(DESCRIPTOR);
				long _result = this.getPoliciesRevision();
				reply.writeNoException();
				reply.writeLong(_result);
				return true;
			}
			case TRANSACTION_applyPolicyByName: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				this.applyPolicyByName(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getLastPolicies: {
				data.enforceInterface(DESCRIPTOR);
				String[] _result = this.getLastPolicies();
				reply.writeNoException();
				reply.writeStringArray(_result);
				return true;
			}
			case TRANSACTION_parseConfigFromXml: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				String _result = this.parseConfigFromXml(_arg0);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_updateConfigFileFromXml: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				boolean _result = this.updateConfigFileFromXml(_arg0);
				reply.writeNoException();
				// Parcel has no boolean write here, so true travels as 1 and false as 0; the Proxy
				// treats any nonzero value as true.
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_setServersIp: {
				data.enforceInterface(DESCRIPTOR);
				String _arg0 = data.readString();
				// The addresses are read in the order the Proxy writes them: primary first, then
				// secondary. Swapping either side would swap the two values.
				String _arg1 = data.readString();
				this.setServersIp(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getServersIp: {
				data.enforceInterface(DESCRIPTOR);
				// The boolean argument arrives as an int; any nonzero value counts as true.
				boolean _arg0 = (data.readInt() != 0);
				String _result = this.getServersIp(_arg0);
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_getPolicyName: {
				data.enforceInterface(DESCRIPTOR);
				String _result = this.getPolicyName();
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_setUpdateInterval: {
				data.enforceInterface(DESCRIPTOR);
				long _arg0 = data.readLong();
				this.setUpdateInterval(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startUpdateHandler: {
				data.enforceInterface(DESCRIPTOR);
				this.startUpdateHandler();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopUpdateHandler: {
				data.enforceInterface(DESCRIPTOR);
				this.stopUpdateHandler();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopAllDownloads: {
				data.enforceInterface(DESCRIPTOR);
				this.stopAllDownloads();
				reply.writeNoException();
				return true;
			}
			}
			// Codes that no case handles go to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client-side half. Each method turns a call into one blocking transaction on mRemote and
		 * decodes the reply.
		 */
		private static class Proxy implements IMvpnCmService {
			/**
			 * The remote service's binder. It is set once and used for every transaction.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * This is the same token each method writes first.
			 */
			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public int registerCallback(IMvpnCmCallback callback) throws RemoteException {
				// Parcels come from a shared pool. Both are recycled in finally, so they go back
				// to the pool even when transact or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				int _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder; the service side then receives
					// null.
					_data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					// Flags 0 makes the call synchronous: the calling thread waits until the
					// service has replied.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
					// Any exception the service wrote into the reply is rethrown here, before the
					// result is read. Reading the result first would misread the reply.
					_reply.readException();
					_result = _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void unregisterCallback(int key) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The key is the value registerCallback returned for the callback to drop.
					_data.writeInt(key);
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public long getDefaultPolicy() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getDefaultPolicy, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long getDefaultPolicyRevision() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getDefaultPolicyRevision, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long getPolicyByName(String policy) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The policy name is the only argument and goes straight after the token,
					// where onTransact reads it.
					_data.writeString(policy);
					mRemote.transact(Stub.TRANSACTION_getPolicyByName, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long getPolicyRevisionByName(String policy) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(policy);
					mRemote.transact(Stub.TRANSACTION_getPolicyRevisionByName, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long getPolicies() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPolicies, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public long getPoliciesRevision() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				long _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPoliciesRevision, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readLong();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void applyPolicyByName(String policy) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(policy);
					mRemote.transact(Stub.TRANSACTION_applyPolicyByName, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String[] getLastPolicies() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getLastPolicies, _data, _reply, 0);
					_reply.readException();
					// createStringArray returns null when the service wrote a null array, so
					// callers must handle a null result as well as an empty one.
					_result = _reply.createStringArray();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String parseConfigFromXml(String xml) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(xml);
					mRemote.transact(Stub.TRANSACTION_parseConfigFromXml, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean updateConfigFileFromXml(String xml) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(xml);
					mRemote.transact(Stub.TRANSACTION_updateConfigFileFromXml, _data, _reply, 0);
					_reply.readException();
					// The int written by the Stub is decoded back to a boolean; 1 becomes true.
					_result = (_reply.readInt() != 0);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setServersIp(String primary, String secondary) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(primary);
					// The write order primary then secondary must match the two readString calls
					// in onTransact.
					_data.writeString(secondary);
					mRemote.transact(Stub.TRANSACTION_setServersIp, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String getServersIp(boolean primary) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Encoded as 1 or 0, matching the nonzero test on the Stub side.
					_data.writeInt(primary ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_getServersIp, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public String getPolicyName() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_getPolicyName, _data, _reply, 0);
					_reply.readException();
					_result = _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setUpdateInterval(long mSec) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The interval travels as a full 64-bit long, unchanged.
					_data.writeLong(mSec);
					mRemote.transact(Stub.TRANSACTION_setUpdateInterval, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void startUpdateHandler() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_startUpdateHandler, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stopUpdateHandler() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stopUpdateHandler, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void stopAllDownloads() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_stopAllDownloads, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Transaction codes are positional offsets from FIRST_CALL_TRANSACTION; for example,
		 * stopAllDownloads is FIRST_CALL_TRANSACTION + 18. Client and service must be built with
		 * the same numbering, or a call reaches the wrong case.
		 */
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_getDefaultPolicy = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getDefaultPolicyRevision = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getPolicyByName = IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getPolicyRevisionByName = IBinder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getPolicies = IBinder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_getPoliciesRevision = IBinder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_applyPolicyByName = IBinder.FIRST_CALL_TRANSACTION + 8;
		static final int TRANSACTION_getLastPolicies = IBinder.FIRST_CALL_TRANSACTION + 9;
		static final int TRANSACTION_parseConfigFromXml = IBinder.FIRST_CALL_TRANSACTION + 10;
		static final int TRANSACTION_updateConfigFileFromXml = IBinder.FIRST_CALL_TRANSACTION + 11;
		static final int TRANSACTION_setServersIp = IBinder.FIRST_CALL_TRANSACTION + 12;
		static final int TRANSACTION_getServersIp = IBinder.FIRST_CALL_TRANSACTION + 13;
		static final int TRANSACTION_getPolicyName = IBinder.FIRST_CALL_TRANSACTION + 14;
		static final int TRANSACTION_setUpdateInterval = IBinder.FIRST_CALL_TRANSACTION + 15;
		static final int TRANSACTION_startUpdateHandler = IBinder.FIRST_CALL_TRANSACTION + 16;
		static final int TRANSACTION_stopUpdateHandler = IBinder.FIRST_CALL_TRANSACTION + 17;
		static final int TRANSACTION_stopAllDownloads = IBinder.FIRST_CALL_TRANSACTION + 18;
	}

	/**
	 * The returned int is the key to pass to unregisterCallback.
	 */
	public int registerCallback(IMvpnCmCallback callback) throws RemoteException;

	public void unregisterCallback(int key) throws RemoteException;

	public long getDefaultPolicy() throws RemoteException;

	public long getDefaultPolicyRevision() throws RemoteException;

	public long getPolicyByName(String policy) throws RemoteException;

	public long getPolicyRevisionByName(String policy) throws RemoteException;

	public long getPolicies() throws RemoteException;

	public long getPoliciesRevision() throws RemoteException;

	public void applyPolicyByName(String policy) throws RemoteException;

	public String[] getLastPolicies() throws RemoteException;

	public String parseConfigFromXml(String xml) throws RemoteException;

	/**
	 * The boolean result crosses the process boundary as an int.
	 */
	public boolean updateConfigFileFromXml(String xml) throws RemoteException;

	public void setServersIp(String primary, String secondary) throws RemoteException;

	public String getServersIp(boolean primary) throws RemoteException;

	public String getPolicyName() throws RemoteException;

	public void setUpdateInterval(long mSec) throws RemoteException;

	public void startUpdateHandler() throws RemoteException;

	public void stopUpdateHandler() throws RemoteException;

	public void stopAllDownloads() throws RemoteException;

}
