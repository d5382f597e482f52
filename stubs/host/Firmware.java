package host;

/**
 * The device configuration a run chooses for what the firmware decides on the devices this VPN
 * ships preloaded on: whether the MSI wrapper exists, whether the user selected the MSI VPN and
 * whether Cryptr mode is on. With none chosen the device is a plain one without the wrapper.
 */
public final class Firmware {

    private static volatile boolean sWrapper;
    private static volatile boolean sVpnSelected;
    private static volatile boolean sCryptr;

    private Firmware() {
    }

    /** A device with the MSI wrapper. */
    public static void preload(boolean vpnSelected, boolean cryptr) {
        sWrapper = true;
        sVpnSelected = vpnSelected;
        sCryptr = cryptr;
    }

    public static boolean hasWrapper() {
        return sWrapper;
    }

    public static boolean isVpnSelected() {
        return sVpnSelected;
    }

    public static boolean isCryptr() {
        return sCryptr;
    }

    static void reset() {
        sWrapper = false;
        sVpnSelected = false;
        sCryptr = false;
    }
}
