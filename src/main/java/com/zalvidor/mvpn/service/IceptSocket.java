/*
 * Connects the VPN service to a native engine over a local socket and carries a newline-delimited
 * text protocol plus passed file descriptors both ways. openSocket must succeed before run is
 * started on its own thread. run reads text, hands any descriptors that arrive with a read to
 * protectRequest, and splits complete lines into commands for processCommand. A create_tun request
 * is forwarded to the service under its lock, and the service answers through sendTun or
 * sendTunError. setInterrupted ends the loop once the current read returns.
 */
package com.zalvidor.mvpn.service;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.zalvidor.mvpn.common.WeakObjectNotFoundException;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class IceptSocket implements Runnable {

	/**
	 * With a 300 ms sleep after each failed connect, 8 tries wait roughly 2.4 seconds in total
	 * before giving up.
	 */
	private static final int TRIES_COUNT = 8;
	/**
	 * Volatile so the run thread sees a value set from another thread; it is checked only between
	 * reads, so a blocked read keeps the loop alive until data or an error arrives.
	 */
	private volatile boolean interrupted = false;
	private LocalSocket mEngineSocket;
	/**
	 * Held weakly so this runnable does not keep the service alive; every use resolves it again
	 * and returns quietly once it is gone.
	 */
	private WeakReference<CIPVpnService> mServiceRef;
	private static final String TAG = "CIP_SOCKET";
	private String mSocketName;

	public IceptSocket(CIPVpnService serviceRef) {
		mServiceRef = new WeakReference<CIPVpnService>(serviceRef);
	}


	/**
	 * Each call replaces mEngineSocket with a new socket and remembers the name for reconnects;
	 * the return value is the final connected state, false after all tries fail.
	 */
	public boolean openSocket(String socketName) {
		int tries = TRIES_COUNT;
		mSocketName = socketName;

		mEngineSocket = new LocalSocket();

		// retry until the socket reports itself connected or the tries run out
		while (tries > 0 && !mEngineSocket.isConnected()) {
			try {
				mEngineSocket.connect(new LocalSocketAddress(socketName));
			} catch (IOException e) {
				try {
					// the server socket might not be created at this time
					Thread.sleep(300);
				} catch (InterruptedException e1) {
					// The interrupt is only logged, and the loop goes on to the next try.
					Log.i(TAG, "openSocket interrupted");
				}
			}
			--tries;
		}

		Log.i(TAG, "Connected");
		
		return mEngineSocket.isConnected();
	}
	
	/**
	 * openSocket's result is ignored, so if reconnecting fails, the next read in run throws again
	 * and this runs again.
	 */
	private void reconnect2Socket () {
		Log.i(TAG, "Try to reopen socket");
		try {
			mEngineSocket.close();
		} catch (IOException e) {
			Log.i(TAG, "Close of the old socket failed");
		}
		openSocket(mSocketName);
	}

	public void run() {
		byte[] receiveBuffer = new byte[2048];
		String inputString = "";

		Log.i(TAG, "Listening");

		while (!interrupted) {
			try {
				// Fetched on every pass because a reconnect replaces mEngineSocket.
				InputStream localInput = mEngineSocket.getInputStream();

				Log.i(TAG, "Waiting for input information.");

				int bytesRead = localInput.read(receiveBuffer);
				// Descriptors come with the data just read, so they are handled before the
				// end-of-stream check.
				FileDescriptor[] fds = mEngineSocket
						.getAncillaryFileDescriptors();

				if (fds != null)
					protectRequest(fds);

				// something bad happened when socket is disconnected read()
				// returns -1
				if (bytesRead == -1) {
					Log.i(TAG, "Socket failed.");
					throw new IOException();
				}

				String tempString = new String(receiveBuffer, 0, bytesRead,
						"UTF-8");

				inputString = inputString.concat(tempString);

				// Text after the last newline is kept for the next read: "close_tun\ncreate" runs
				// close_tun and keeps "create".
				inputString = processInput(inputString);

			} catch (IOException e) {
				Log.i(TAG, "IOException");
				reconnect2Socket(); 
				// reinitiate input as there is no new line symbol in the end to
				// process previous string
				inputString = "";
				continue;
			}
		}

		Log.i(TAG, "Thread interrupted");
	}

	private void protectRequest(FileDescriptor[] fds) {
		CIPVpnService service;
		try {
			service = CIPVpnService.getCIPVpnService(mServiceRef);
		} catch (WeakObjectNotFoundException e) {
			return;
		}
		int intFd = -1;

		Log.i(TAG, "Protect request called for FD array");

		if (fds == null) {
			Log.w(TAG, "fds is null");
			return;

		}

		Method getInt;
		try {
			// getInt$ is a hidden method of Android's FileDescriptor that returns the raw int
			// descriptor, so it is reached by reflection.
			getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
		} catch (NoSuchMethodException e) {
			Log.w(TAG, "Could not get getInt method for file descriptor");
			return;
		}

		for (int i = 0; i < fds.length; ++i) {
			if (fds[i] == null) {
				continue;
			}

			Log.i(TAG, "Starting protect process for FD #" + i + ": " + fds[i]);

			try {
				intFd = (Integer) getInt.invoke(fds[i]);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "IllegalArgumentException for calling getInt");
				continue;
			} catch (IllegalAccessException e) {
				Log.w(TAG, "IllegalAccessException for calling getInt");
				continue;
			} catch (InvocationTargetException e) {
				Log.w(TAG, "InvocationTargetException for calling getInt");
				continue;
			}

			// The result is only logged; the descriptor is closed below either way.
			if (service.protect(intFd)) {
				Log.i(TAG,
						String.format("FD=%d was successfully protected", intFd));
			} else {
				Log.w(TAG, "FD NOT protected");
			}

			Log.i(TAG,
					String.format("Closing FD=%d on java side", intFd));
			// Closes this process's copy through the native method once protect has been tried.
			close(intFd);

		}
	}

	private String processInput(String inputString) {
		while (inputString.contains("\n")) {
			final String[] parts = inputString.split("\\n", 2);

			processCommand(parts[0]);

			if (parts.length == 1)
				inputString = "";
			else
				inputString = parts[1];
		}

		return inputString;

	}

	private void processCommand(String command) {

		Log.i(TAG, "Processing command: " + command);
		
		CIPVpnService service;

		try {
			service = CIPVpnService.getCIPVpnService(mServiceRef);
		} catch (WeakObjectNotFoundException e) {
			return;
		}

		// Command handling runs under the service's own lock, so it is serialized with other code
		// holding that lock.
		synchronized (service.getLock()) {

			// close_tun and protect_sock are only logged here.
			if (command.equals("close_tun")) {
				Log.i(TAG, "Close tun requested.");

			} else if (command.equals("protect_sock")) {
				Log.i(TAG, "Protect socket received");
			} else {
			// create_tun: <ip> <netmask> [<mtu> [<routes>]]

			String[] parts = command.split(" ");

				if (parts.length < 3 || parts.length > 5)
					return;

				if (parts[0].equals("create_tun:")) {
					Log.i(TAG, "Creating tunnel. Param count: " + parts.length);

					String localIP = parts[1];
					String localNetmask = parts[2];
					// Stays -1 when the MTU is absent or cannot be parsed.
					int mtuValue = -1;
					String[] routes = null;
					
					
					if (parts.length == 4 || parts.length == 5) {
						try {
							mtuValue = Integer.parseInt(parts[3]);
						} catch (NumberFormatException e) {
							Log.i(TAG,
									"MTU couldn't be parsed from request");
						}
					}
					
					if (parts.length == 5)
						routes = parts[4].split(",");
					
					service.processTunnelRequest(localIP, localNetmask,
							mtuValue, routes);
				}
			}
		}
	}

	/**
	 * Replies "create_tun: FAIL n" with codes 1 to 5 for a null descriptor or a reflection
	 * failure, or "create_tun: OK" carrying the tunnel descriptor.
	 */
	public void sendTun(ParcelFileDescriptor fileDesc) {
		Log.i(TAG, "Sending tunnel descriptor to interceptor.");

		if (fileDesc == null) {
			String command = "create_tun: FAIL 1\n";

			managmentCommand(command);
			return;
		}

		int fd = fileDesc.getFd();

		Method setInt;
		try {
			setInt = FileDescriptor.class.getDeclaredMethod("setInt$",
					int.class);
		} catch (NoSuchMethodException e) {

			String command = "create_tun: FAIL 2\n";
			managmentCommand(command);
			return;
		}

		// setInt$ wraps the raw int in a new FileDescriptor so it can be sent as ancillary data.
		FileDescriptor fdtosend = new FileDescriptor();

		try {
			setInt.invoke(fdtosend, fd);

		} catch (IllegalArgumentException e) {
			String command = "create_tun: FAIL 3\n";
			managmentCommand(command);
			return;

		} catch (IllegalAccessException e) {
			String command = "create_tun: FAIL 4\n";
			managmentCommand(command);
			return;

		} catch (InvocationTargetException e) {
			String command = "create_tun: FAIL 5\n";
			managmentCommand(command);
			return;
		}

		FileDescriptor[] fds = { fdtosend };

		// The descriptor rides on the next write, the OK line, and is cleared afterwards so later
		// commands do not resend it.
		mEngineSocket.setFileDescriptorsForSend(fds);
		String command = "create_tun: OK\n";

		managmentCommand(command);

		mEngineSocket.setFileDescriptorsForSend(null);
		try {
			Log.d(TAG,
					"Close ParcelFileDescriptor on Java side. pfd = "
							+ fileDesc);
			// The receiving process gets its own copy of the descriptor through the socket, so the
			// local one can be closed.
			fileDesc.close();
		} catch (IOException e) {
			Log.d(TAG,
					"Could not close ParcelFileDescriptor on Java side");
		}
	}

	private void managmentCommand(String command) {
		Log.i(TAG, "Sending command to interceptor: " + command);

		try {
			// A failed write is only logged; no reconnect is attempted here.
			if (mEngineSocket != null
					&& mEngineSocket.getOutputStream() != null) {

				mEngineSocket.getOutputStream().write(command.getBytes());
				mEngineSocket.getOutputStream().flush();
			}

		} catch (IOException e) {
			Log.w(TAG, "Cann't send management command.");
		}

	}

	public void sendTunError(Integer errorno) {
		// %d prints the integer error code, which becomes the FAIL reason sent to the engine.
		managmentCommand(String.format("create_tun: FAIL %d\n", errorno));
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	private native void close(int fd);

}
