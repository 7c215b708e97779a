/*
 * Decides whether IPv4 and IPv6 can be used on the active network, and declares several native
 * entry points. detectIPVersions reads the active network's LinkProperties. For each family it
 * requires an address, a default route and a native check on the network handle. It then passes
 * the default gateways to native code through setDefaultGwsNative before returning. An exception
 * or missing link properties gives both flags false, and the gateways are only passed on the path
 * that returns a result.
 */
package com.velrino.VPN.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.RouteInfo;
import android.system.OsConstants;

import com.velrino.VPN.Logging.L;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class NetworkUtils {

    /**
     * Immutable result of detectIPVersions.
     */
    public static class IPVersions {
        public final boolean ipv4Available;
        public final boolean ipv6Available;

        public IPVersions(boolean ipv4, boolean ipv6) {
            this.ipv4Available = ipv4;
            this.ipv6Available = ipv6;
        }
    }

    /**
     * The native checks receive the value from Network.getNetworkHandle, or 0 when no active
     * network was found.
     */
    private static native boolean isIPv4Available(long networkHandle);

    private static native boolean isIPv6Available(long networkHandle);

    public static native String getIssuerURL(String serverURL);

    public static native String getFingerprint(String gatewayURL);

    public static native String getChainFingerprints();

    public static native void setSdkVersion(int sdkVersion);

    public static IPVersions detectIPVersions(Context context) {

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = null;
            LinkProperties linkProperties =null;
            // Stays 0 if there is no active network or the lookup throws; the native checks still
            // run with it.
            long nativeHandle = 0;
            try {
                activeNetwork = cm.getActiveNetwork();
                // If this throws, linkProperties stays null and the method takes the warning path.
                linkProperties = cm.getLinkProperties(activeNetwork);
                if (activeNetwork != null) {
                    nativeHandle = activeNetwork.getNetworkHandle();
                }
            } catch (Throwable e) {
                /* keep what was found so far; the handle stays 0 */
            }

            if (linkProperties != null) {
                boolean ipv4Available = false, ipv6Available = false;
                boolean ipv4LinkAvailable = false, ipv6LinkAvailable = false;
                boolean ipv4DefaultRouteAvailable = false, ipv6DefaultRouteAvailable = false;
                InetAddress ipv4DefaultRoute = null;
                InetAddress ipv6DefaultRoute = null;
                boolean ipv4DNSAvailable = false, ipv6DNSAvailable = false;
                byte[] ipv4DefaultGateway = null;

                for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                    InetAddress inetAddress = linkAddress.getAddress();
                    // IPv6 addresses count only when global unicast, so link-local and ULA
                    // addresses do not enable IPv6; any IPv4 address counts.
                    if (inetAddress instanceof Inet6Address) {
                        if (!isGlobalUnicast(linkAddress)) {
                            continue;
                        }
                        ipv6LinkAvailable = true;
                    } else if (inetAddress instanceof Inet4Address) {
                        ipv4LinkAvailable = true;
                    }
                }

                for (RouteInfo routeInfo : linkProperties.getRoutes()) {
                    // Only default routes matter; when a family has several, the last one seen
                    // becomes the gateway passed to native code.
                    if (!routeInfo.isDefaultRoute()) {
                        continue;
                    }

                    InetAddress inetAddress = routeInfo.getGateway();
                    if (inetAddress instanceof Inet6Address) {
                        ipv6DefaultRouteAvailable = true;
                        ipv6DefaultRoute = inetAddress;
                    } else if (inetAddress instanceof Inet4Address) {
                        ipv4DefaultRouteAvailable = true;
                        ipv4DefaultRoute = inetAddress;
                    }
                }

                // DNS availability is only logged; it does not affect the result.
                for (InetAddress dnsServerAddress : linkProperties.getDnsServers()) {
                    if (dnsServerAddress instanceof Inet6Address) {
                        ipv6DNSAvailable = true;
                    } else if (dnsServerAddress instanceof Inet4Address) {
                        ipv4DNSAvailable = true;
                    }
                }

                // && short-circuits, so the native check runs only when the family has both an
                // address and a default route.
                ipv4Available = ipv4LinkAvailable &&
                                ipv4DefaultRouteAvailable &&
                                isIPv4Available(nativeHandle);
                ipv6Available = ipv6LinkAvailable &&
                                ipv6DefaultRouteAvailable &&
                                isIPv6Available(nativeHandle);

                IPVersions ret = new IPVersions(ipv4Available, ipv6Available);

                L.debugWithException("checkIPVersions: " + linkProperties.getInterfaceName() +
                                          " isIPv4Available:" + ipv4Available + "(addr " + ipv4LinkAvailable + " defroute " + ipv4DefaultRouteAvailable + " dns " + ipv4DNSAvailable + ")" +
                                          " isIPv6Available:" + ipv6Available + "(addr " + ipv6LinkAvailable + " defroute " + ipv6DefaultRouteAvailable + " dns " + ipv6DNSAvailable + ")",
                                          null);

                // Pass the default gateways to native code; 0 / empty when there is none
                long ipv4DefaultGatewayInt = 0;
                if (ipv4DefaultRoute != null) {
                    ipv4DefaultGateway = ipv4DefaultRoute.getAddress();
                    ipv4DefaultGatewayInt = ((ipv4DefaultGateway[0] & 0xFFL) << 24) +
                                            ((ipv4DefaultGateway[1] & 0xFF) << 16) +
                                            ((ipv4DefaultGateway[2] & 0xFF) << 8) +
                                            (ipv4DefaultGateway[3] & 0xFF);
                }
                // The IPv6 gateway goes as its 16 raw bytes, or an empty array when there is no
                // IPv6 default route.
                setDefaultGwsNative(ipv4DefaultGatewayInt, ipv6DefaultRoute != null ? ipv6DefaultRoute.getAddress() : new byte[0]);

                return ret;
            } else {
                L.warning("checkIPVersions:  No link properties?", null);
            }
        } catch (Throwable e) {
            L.error("checkIPVersions", e);
        }

        return new IPVersions(false , false);
    }

    // True for a universe-scope address that is not IPv6 ULA (fc00::/7)
    // and is neither failed, deprecated nor (non-optimistic) tentative
    public static boolean isGlobalUnicast(LinkAddress linkAddress){
        int flags = linkAddress.getFlags();
        int scope = linkAddress.getScope();

        if (scope == OsConstants.RT_SCOPE_UNIVERSE) {
            InetAddress address = linkAddress.getAddress();

            // Both sides are sign-extended bytes, so clearing the low bit maps first bytes 0xFC
            // and 0xFD to 0xFC; for example 0xFD & ~1 = 0xFC. A tentative address passes only if
            // it is also optimistic.
            return (!(address instanceof Inet6Address) ||
                   (address.getAddress()[0] & ~1) != (byte)0xFC) &&
                   (flags & (OsConstants.IFA_F_DADFAILED | OsConstants.IFA_F_DEPRECATED)) == 0 &&
                   ((flags & OsConstants.IFA_F_TENTATIVE) == 0 || (flags & OsConstants.IFA_F_OPTIMISTIC) != 0);
        }

        // Any scope other than universe, such as link or host, is not global.
        return false;
    }

    /**
     * Takes the IPv4 gateway as an unsigned 32-bit value in a long, 0 if none, and the IPv6
     * gateway bytes, empty if none.
     */
    private static native void setDefaultGwsNative(long ipv4DefaultGateway, byte[] ipv6DefaultGateway);
}
