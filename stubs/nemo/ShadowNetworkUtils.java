/*
 * Stand-in for the native half of NetworkUtils: this machine offers IPv4, and fingerprints are
 * computed from the certificate given, as the engine shows them.
 */
package nemo;

import com.velrino.VPN.utils.NetworkUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Base64;

@Implements(NetworkUtils.class)
public class ShadowNetworkUtils {

    @Implementation
    protected static boolean isIPv4Available(long networkHandle) {
        return true;
    }

    @Implementation
    protected static boolean isIPv6Available(long networkHandle) {
        return false;
    }

    /** The gateway's certificates carry no issuer URL to follow. */
    @Implementation
    protected static String getIssuerURL(String certificate) {
        return "";
    }

    @Implementation
    protected static String getFingerprint(String certificate) {
        try {
            return Gateway.fingerprint(Base64.getMimeDecoder().decode(certificate));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** The fingerprints of the chain of the gateway last reached. */
    @Implementation
    protected static String getChainFingerprints() {
        StringBuilder all = new StringBuilder();
        try {
            for (X509Certificate c : Gateway.get().chain) {
                all.append(Gateway.fingerprint(c.getEncoded())).append('\n');
            }
        } catch (GeneralSecurityException ignored) {
        }
        return all.toString();
    }

    @Implementation
    protected static void setSdkVersion(int sdkVersion) {
    }

    @Implementation
    protected static void setDefaultGwsNative(long ipv4DefaultGateway, byte[] ipv6DefaultGateway) {

    }
}
