/*
 * Boots the app inside Robolectric and lets tests talk to its services from spawned threads while
 * the test thread keeps driving the paused main looper. bindVpnApi sends the boot broadcast, binds
 * by action through bind, and then polls getStatus through call. call runs blocking work on a
 * fresh thread. Every wait goes through runUntil, which alternates a short real sleep with
 * advancing the looper clock by the same step, so only the test thread ever drives the looper.
 */
package com.zalvidor.mvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.zalvidor.mvpn.api.IVpnService;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the host's paused main looper for the tests, as the device's main thread would run. */
public final class Device {

    /**
     * Step for both the real sleep and the looper advance; a 5000 ms timeout is therefore checked
     * over roughly 500 rounds.
     */
    private static final long STEP_MILLIS = 10;

    private Device() {
    }

    /**
     * Boots the device and binds the public VPN API as another app does; the binder is a proxy,
     * so every call crosses the process boundary.
     */
    public static IVpnService bindVpnApi() throws Exception {
        // The boot broadcast starts the services before binding, as the receivers do on a device.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        final IVpnService vpn = IVpnService.Stub.asInterface(bind("com.zalvidor.mvpn.service.cleanIVpnService"));
        // Ready once the engine answers through the service.
        runUntil(20000, () -> call(() -> {
            try {
                vpn.getStatus();
                return true;
            } catch (RemoteException e) {
                return false;
            }
        }));
        return vpn;
    }

    /** Binds a service by its action, as a client does, and returns its binder. */
    public static IBinder bind(String action) throws Exception {
        final AtomicReference<IBinder> binder = new AtomicReference<IBinder>();
        // The connection callback runs on the main looper during runUntil's idling, so the binder
        // lands in the AtomicReference only while the loop below drives it; a disconnect is
        // ignored and leaves the last binder in place.
        RuntimeEnvironment.getApplication().bindService(new Intent(action), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder.set(service);
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        runUntil(5000, () -> binder.get() != null);
        return binder.get();
    }

    /**
     * Runs a call on a thread of its own, as a client in another process would make it, while the
     * app's main looper keeps running; returns its result or rethrows its failure.
     */
    public static <T> T call(final Callable<T> call) throws Exception {
        final FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        // Waiting here instead of blocking in task.get() keeps the looper running; a call whose
        // answer needs main-thread work would otherwise never finish. Once the task is done, get
        // returns at once.
        runUntil(20000, () -> task.isDone());
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Runs the main looper until the condition holds, failing after the timeout. The host's clock
     * moves with the time that passes, so delayed messages come due as on the device.
     */
    public static void runUntil(long timeoutMillis, Callable<Boolean> condition) throws Exception {
        // Counted in steps: the host's clock in this class is the paused one.
        for (long waited = 0; !condition.call(); waited += STEP_MILLIS) {
            // The condition is checked before each step, so with a 5000 ms timeout the failure
            // comes when waited reaches 5010, after 501 steps.
            if (waited > timeoutMillis) {
                fail("Condition not reached in " + timeoutMillis + " ms");
            }
            Thread.sleep(STEP_MILLIS);
            // The real sleep gives the spawned threads time to run; idleFor then moves the paused
            // clock by the same step and runs whatever has come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        }
    }
}
