/*
 * Stand-in for the TUN device under Robolectric: a shadow of VpnService.Builder, registered for
 * every run in robolectric.properties. The platform's builder parses addresses with
 * InetAddress.parseNumericAddress, which the JDK lacks, and establish() needs the system's VPN
 * service. This one keeps what the service sets, where a test can read it (see last), and
 * establish() returns a real ParcelFileDescriptor, on a temporary file, that stands for the TUN.
 */
package tun;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** The builder whose establish() made the latest TUN, or null. */
    public static volatile ShadowTunBuilder last;

    @RealObject private VpnService.Builder real;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setMtu(int value) {
        mtu = value;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        last = this;
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Resetter
    public static void reset() {
        last = null;
    }

    /** VpnService.setUnderlyingNetworks also needs the system's VPN service; this keeps the networks. */
    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        public static volatile Network[] underlyingNetworks;

        @Implementation
        protected boolean setUnderlyingNetworks(Network[] networks) {
            underlyingNetworks = networks;
            return true;
        }
    }
}
