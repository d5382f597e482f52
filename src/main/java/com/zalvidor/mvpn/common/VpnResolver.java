/*
 * Loads the optional class com.msi.vpnwrapper.MsiSelectedVpnResolver through reflection, builds
 * one instance of it with the application context, caches four of its methods and its
 * CryptrMode.Cryptr constant, then forwards the public queries to that instance. Any lookup
 * failure caught in the constructor clears mMsiSelectedResolverExists. After that, isPreload
 * returns false, isPostload returns true, and each forwarding method logs a warning and returns
 * false or does nothing. Reflection errors during a forwarded call are logged and turned into
 * false rather than thrown. No field changes after the constructor returns.
 */
package com.zalvidor.mvpn.common;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Resolves if preloaded VPN Wrapper package is available It also
 * resolves if preloaded VPN Wrapper package identifies that the current
 * Cryptr mode is before or post loading the STRONG VPN
 * 
 * Wrapper functions should resolve in the following way:
 * 
 * if (isIntentFromMsi) return isIntentFromMsi(intent) else if
 * (isMSIVpnSelected) return isMSIVpnSelected() else return
 * !isPostload()
 */
public class VpnResolver {
	private static final String TAG = "MVPN_VPNResolver";
	/**
	 * Methods and constants used to call the ZalviDor VPN app's
	 * MsiSelectedVpnResolver class
	 */
	private boolean mMsiSelectedResolverExists = true;
	/**
	 * Wrapper instance built by the constructor. It stays null when the class or its Context
	 * constructor cannot be found or called.
	 */
	private Object mInstance = null;
	private Method mIsIntentFromMsiMethod = null;
	private Method mIsMSIVpnSelectedMethod = null;
	private Method mGetCryptrModeMethod = null;
	private Method mMarkIntentAsMSIMethod = null;
	/**
	 * Value of the static field Cryptr from the nested CryptrMode class. isCryptr compares the
	 * mode returned by the wrapper to it with equals.
	 */
	private Object mCryptrObject = null;

	public VpnResolver(Context context) {
		Log.d(TAG, "Initializing new MsiSelectedVpnResolver");

		Class<?> vpnResolver = null;
		try {
			// Perform a lookup to see if we have an VPN wrapper for msi
			Log.d(TAG, "Finding class com.msi.vpnwrapper.MsiSelectedVpnResolver");
			vpnResolver = Class
					.forName("com.msi.vpnwrapper.MsiSelectedVpnResolver");

			Log.d(TAG, "Finding constructor for MsiSelectedVpnResolver");
			Constructor<?> constructor = vpnResolver
					.getDeclaredConstructor(Context.class);

			// The wrapper gets the application context rather than the one passed in, so an
			// activity or service context given here is not held by mInstance.
			Context globalContext = context.getApplicationContext();
			Object parameters[] = { globalContext };

			Log.d(TAG, "Creating new instance of MsiSelectedVpnResolver with param: " + globalContext);

			mInstance = constructor.newInstance(parameters);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "Class com.msi.vpnwrapper.MsiSelectedVpnResolver not found!");
			mMsiSelectedResolverExists = false;
		} catch (NoSuchMethodException e) {
			Log.w(TAG, "Constructor for MsiSelectedVpnResolver not found!");
			mMsiSelectedResolverExists = false;
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "Can't call constructor for MsiSelectedVpnResolver: "
					+ "IllegalArgumentException!");
			mMsiSelectedResolverExists = false;
		} catch (InstantiationException e) {
			Log.w(TAG, "Can't call constructor for MsiSelectedVpnResolver: " +
					"mMsiSelectedResolverExists!");
			mMsiSelectedResolverExists = false;
		} catch (IllegalAccessException e) {
			Log.w(TAG, "CCan't call constructor for MsiSelectedVpnResolver: " +
					"IllegalAccessException!");
			mMsiSelectedResolverExists = false;
		} catch (InvocationTargetException e) {
			Log.w(TAG, "Can't call constructor for MsiSelectedVpnResolver: " +
					"InvocationTargetException!");
			mMsiSelectedResolverExists = false;
		}

		// Methods are looked up only when the instance was built. Each missing method clears the
		// flag on its own, but the remaining lookups still run, so some Method fields can be set
		// while the flag is false; every caller checks the flag first.
		if (mMsiSelectedResolverExists && vpnResolver != null) {
			Log.d(TAG, "Finding methods for MsiSelectedVpnResolver");
			// Obtain the method for getCryptrMode
			try {
				mGetCryptrModeMethod = vpnResolver.getDeclaredMethod("getCryptrMode");
				Log.d(TAG, "getCryptrMode found.");
			} catch (NoSuchMethodException e) {
				Log.w(TAG, "getCryptrMode not found!");
				mMsiSelectedResolverExists = false;
			}

			// Obtain the method for isMSIVpnSelected
			try {
				mIsMSIVpnSelectedMethod = vpnResolver.getDeclaredMethod("isMSIVpnSelected");
				Log.d(TAG, "isMSIVpnSelected found.");
			} catch (NoSuchMethodException e) {
				Log.w(TAG, "isMSIVpnSelected not found!");
				mMsiSelectedResolverExists = false;
			}

			// Obtain the method for isIntentFromMsi
			try {
				mIsIntentFromMsiMethod = vpnResolver.getDeclaredMethod("isIntentFromMsi", Intent.class);
				Log.d(TAG, "isIntentFromMsi found.");
			} catch (NoSuchMethodException e) {
				Log.w(TAG, "isIntentFromMsi not found!");
				mMsiSelectedResolverExists = false;
			}

			// Obtain the method for markIntentAsMSI
			try {
				mMarkIntentAsMSIMethod = vpnResolver.getDeclaredMethod("markIntentAsMSI", Intent.class);
				// Only this method is made accessible. The other three are invoked as found, and
				// an IllegalAccessException from them is logged and gives false.
				mMarkIntentAsMSIMethod.setAccessible(true);
				Log.d(TAG, "markIntentAsMSI found.");
			} catch (NoSuchMethodException e) {
				Log.w(TAG, "markIntentAsMSI not found!");
				mMsiSelectedResolverExists = false;
			}
		}

		// Runs even after an earlier failure. When the wrapper class is absent, this lookup fails
		// too, and the flag stays false.
		try {
			Class<?> cryptrMode = Class.forName(
					"com.msi.vpnwrapper.MsiSelectedVpnResolver$CryptrMode");

			Field cryptrField = cryptrMode.getDeclaredField("Cryptr");

			// Cryptr is read as a static field, so the object argument passed to get is not used
			// as a receiver.
			mCryptrObject = cryptrField.get(cryptrMode);
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "Class com.msi.vpnwrapper.MsiSelectedVpnResolver.CryptrMode not found!");
			mMsiSelectedResolverExists = false;
		} catch (NoSuchFieldException e) {
			Log.w(TAG, "Field Cryptr not found in CryptrMode!");
			mMsiSelectedResolverExists = false;
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "CryptrMode: IllegalArgumentException!");
			mMsiSelectedResolverExists = false;
		} catch (IllegalAccessException e) {
			Log.w(TAG, "CryptrMode: IllegalAccessException!");
			mMsiSelectedResolverExists = false;
		}
	}

	/**
	 * True only when getCryptrMode returns an object equal to mCryptrObject. A failed invoke
	 * leaves cryptrMode null, which gives false.
	 */
	public boolean isCryptr() {
		boolean ret = false;

		if (mMsiSelectedResolverExists && mInstance != null && mGetCryptrModeMethod != null) {
			Object cryptrMode = null;
			try {
				cryptrMode = mGetCryptrModeMethod.invoke(mInstance);
				Log.d(TAG, "getCryptrModeMethod called");
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "isCryptr: IllegalArgumentException");
			} catch (IllegalAccessException e) {
				Log.w(TAG, "isCryptr: IllegalAccessException");
			} catch (InvocationTargetException e) {
				Log.w(TAG, "isCryptr: InvocationTargetException");
			}

			if (cryptrMode != null) {
				ret = cryptrMode.equals(mCryptrObject);
			}
		} else {
			Log.w(TAG, "Uninitialized Resolver (" + mMsiSelectedResolverExists + " : " + mInstance + " : " + mGetCryptrModeMethod + ")");
		}

		return ret;
	}

	/**
	 * Exact complement of isPreload. Both only read the flag fixed by the constructor.
	 */
	public boolean isPostload() {
		return !mMsiSelectedResolverExists;
	}

	public boolean isPreload() {
		return mMsiSelectedResolverExists;
	}

	public boolean isIntentFromMsi(Intent intent) {
		boolean ret = false;

		if (mMsiSelectedResolverExists && mInstance != null && mIsIntentFromMsiMethod != null) {
			Boolean isIntentFromMsi = null;
			try {
				// The wrapper's result is cast to Boolean. A failed invoke leaves the local null.
				isIntentFromMsi = (Boolean) mIsIntentFromMsiMethod.invoke(mInstance, intent);
				Log.d(TAG, "isIntentFromMsi called");
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "isIntentFromMsi: IllegalArgumentException");
			} catch (IllegalAccessException e) {
				Log.w(TAG, "isIntentFromMsi: IllegalAccessException");
			} catch (InvocationTargetException e) {
				Log.w(TAG, "isIntentFromMsi: InvocationTargetException");
			}

			// Guards the unboxing, so a null result gives false instead of a NullPointerException.
			ret = (isIntentFromMsi != null) ? isIntentFromMsi : false;
		} else {
			Log.w(TAG, "Uninitialized Resolver (" + mMsiSelectedResolverExists + " : " + mInstance + " : " + mIsIntentFromMsiMethod + ")");
		}

		return ret;
	}

	public boolean isMSIVpnSelected() {
		boolean ret = false;

		if (mMsiSelectedResolverExists && mInstance != null && mIsMSIVpnSelectedMethod != null) {
			Boolean isMSIVpnSelected = null;
			try {
				isMSIVpnSelected = (Boolean) mIsMSIVpnSelectedMethod.invoke(mInstance);
				Log.d(TAG, "isMSIVpnSelected called");
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "isMSIVpnSelected: IllegalArgumentException");
			} catch (IllegalAccessException e) {
				Log.w(TAG, "isMSIVpnSelected: IllegalAccessException");
			} catch (InvocationTargetException e) {
				Log.w(TAG, "isMSIVpnSelected: InvocationTargetException");
			}

			ret = (isMSIVpnSelected != null) ? isMSIVpnSelected : false;
		} else {
			Log.w(TAG, "Uninitialized Resolver (" + mMsiSelectedResolverExists + " : " + mInstance + " : " + mIsMSIVpnSelectedMethod + ")");
		}

		return ret;
	}

	/**
	 * Hands the intent to the wrapper's markIntentAsMSI. Nothing is returned, so a caller cannot
	 * tell whether the call ran; failures appear only in the log.
	 */
	public void markIntentAsMSIWrapper(Intent intent) {
		if (mMsiSelectedResolverExists && mInstance != null && mMarkIntentAsMSIMethod != null) {
			try {
				mMarkIntentAsMSIMethod.invoke(mInstance, intent);
				Log.d(TAG, "markIntentAsMSIWrapper called");
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "markIntentAsMSI: IllegalArgumentException");
			} catch (IllegalAccessException e) {
				Log.w(TAG, "markIntentAsMSI: IllegalAccessException");
			} catch (InvocationTargetException e) {
				Log.w(TAG, "markIntentAsMSI: InvocationTargetException");
			}
		} else {
			Log.w(TAG, "Uninitialized Resolver (" + mMsiSelectedResolverExists + " : " + mInstance + " : " + mMarkIntentAsMSIMethod + ")");
		}
	}
}
