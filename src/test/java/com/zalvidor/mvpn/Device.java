package com.zalvidor.mvpn;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Drives the host's paused main looper for the tests, as the device's main thread would run. */
public final class Device {

    private static final long STEP_MILLIS = 10;

    private Device() {
    }

    /**
     * Runs a call on a thread of its own, as a client in another process would make it, while the
     * app's main looper keeps running; returns its result or rethrows its failure.
     */
    public static <T> T call(final Callable<T> call) throws Exception {
        final FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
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
            if (waited > timeoutMillis) {
                fail("Condition not reached in " + timeoutMillis + " ms");
            }
            Thread.sleep(STEP_MILLIS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MILLIS));
        }
    }
}
