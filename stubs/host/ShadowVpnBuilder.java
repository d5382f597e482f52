package host;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's VpnService.Builder, which Robolectric can't run: it validates
 * addresses, prefixes, routes and the MTU as Android does (IllegalArgumentException), and
 * establish() gives a real descriptor once the user has consented (null before, as Android) and
 * records the interface for runs to read.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    /** The interface the last establish() brought up. */
    public static final class Interface {
        public final List<String> addresses = new ArrayList<String>();
        public final List<String> routes = new ArrayList<String>();
        public int mtu = -1;
        public String session;
        public PendingIntent configureIntent;
        public ParcelFileDescriptor descriptor;
    }

    private static volatile Interface sEstablished;

    @RealObject
    private VpnService.Builder mBuilder;

    private Interface mConfig = new Interface();

    public static Interface getEstablished() {
        return sEstablished;
    }

    public static void reset() {
        sEstablished = null;
    }

    private static InetAddress parse(String address) {
        // Numeric addresses only, as InetAddress.parseNumericAddress takes them.
        if (address == null || !address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Bad address");
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Bad address");
        }
    }

    private static void check(InetAddress address, int prefixLength) {
        if (address.isLoopbackAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        int max = (address instanceof Inet4Address) ? 32 : 128;
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress inet = parse(address);
        check(inet, prefixLength);
        if (inet.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        mConfig.addresses.add(inet.getHostAddress() + "/" + prefixLength);
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        InetAddress inet = parse(address);
        check(inet, prefixLength);
        byte[] bytes = inet.getAddress();
        int offset = prefixLength / 8;
        if (offset < bytes.length) {
            // The bits past the prefix must be zero.
            for (bytes[offset] <<= prefixLength % 8; offset < bytes.length; ++offset) {
                if (bytes[offset] != 0) {
                    throw new IllegalArgumentException("Bad address");
                }
            }
        }
        mConfig.routes.add(inet.getHostAddress() + "/" + prefixLength);
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        mConfig.mtu = mtu;
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        mConfig.session = session;
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
        mConfig.configureIntent = intent;
        return mBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (!ShadowVpnDevice.isConsented()) {
            return null;
        }
        if (mConfig.addresses.isEmpty()) {
            throw new IllegalStateException("At least one address must be specified");
        }
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            mConfig.descriptor = pipe[1];
            sEstablished = mConfig;
            // The app gets the read end of a pipe, not a two-way tun descriptor as on Android. It
            // reads what runs write into Interface.descriptor and cannot write packets back
            // through it.
            return pipe[0];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
