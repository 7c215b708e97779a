/*
 * Stand-in for the system half of VpnService.Builder, which Robolectric lacks: it keeps the
 * tunnel's settings and establishes the tunnel as a file that stands for its interface.
 */
package nemo;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The settings of the tunnel last established, for whoever looks at the device's state. */
    public static List<String> established = new ArrayList<>();
    private final List<String> settings = new ArrayList<>();
    @RealObject
    private VpnService.Builder real;

    /** Keeps the setting; like the system's builder, it returns itself for the next call. */
    private VpnService.Builder add(String setting) {
        settings.add(setting);
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return add("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return add("dns " + address);
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        return add("search " + domain);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return add("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        return add("allow " + packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return add("disallow " + packageName);
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return add("session " + session);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) throw new IllegalArgumentException("Bad mtu");
        return add("mtu " + mtu);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = File.createTempFile("tun", ".if");
            tun.deleteOnExit();
            established = new ArrayList<>(settings);
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
