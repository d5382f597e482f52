package host;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * A new boot of the stand-in device, once per run (each test, or the start command): what the
 * previous run's process left behind dies with it (its threads) and every stand-in starts from its
 * initial state. ShadowDeviceInstrumentation calls it before the application is created.
 */
public final class Boot {

    private Boot() {
    }

    @SuppressWarnings("deprecation")
    static synchronized void boot() {
        // Initialized here, on the run's own thread: a stopped app thread (a notification that
        // decodes its icon) must not leave the JDK's image classes half-initialized for later runs.
        javax.imageio.ImageIO.getCacheDirectory();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread != Thread.currentThread() && runsAppCode(thread)) {
                thread.stop();
            }
        }
        ShadowServiceManager.resetServices();
        ShadowLocalSocketImpl.reset();
        ShadowKeyChain.reset();
        ShadowVpnDevice.resetDevice();
        ShadowVpnBuilder.reset();
        ShadowDeviceNetwork.resetNetwork();
        VpnEngine.reset();
        CmServer.start();
        Firmware.reset();
        // The device has been up for a while when the app first runs.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
    }

    private static boolean runsAppCode(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().startsWith("com.zalvidor.mvpn.") || frame.getClassName().startsWith("host.")) {
                return true;
            }
        }
        return false;
    }
}
