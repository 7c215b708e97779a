/*
 * Stand-in for the system's KeyChain, which Robolectric lacks. It holds one real key and its
 * certificate, issued by the gateway's CA to the user "dave" under the alias "velrino-device",
 * and the user picks that alias whenever the app asks for one.
 */
package nemo;

import android.app.Activity;
import android.net.Uri;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

@Implements(KeyChain.class)
public class ShadowKeyChain {
    public static final String ALIAS = "velrino-device";
    private static KeyStore store;

    private static synchronized KeyStore store() throws Exception {
        if (store == null) {
            File p12 = File.createTempFile("keychain", ".p12");
            char[] password = "keychain".toCharArray();
            Gateway.get().issue("dave", p12.getPath(), password);
            KeyStore loaded = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(p12)) {
                loaded.load(in, password);
            }
            KeyStore held = KeyStore.getInstance("PKCS12");
            held.load(null, null);
            held.setKeyEntry(ALIAS, loaded.getKey("vpn", password), password, loaded.getCertificateChain("vpn"));
            store = held;
        }
        return store;
    }

    /**
     * Android's KeyChain throws IllegalStateException when this or getPrivateKey runs on the main
     * thread, but this stub makes no such check.
     */
    @Implementation
    protected static X509Certificate[] getCertificateChain(android.content.Context context, String alias) throws Exception {
        Certificate[] chain = ALIAS.equals(alias) ? store().getCertificateChain(ALIAS) : null;
        return chain == null ? null : Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    @Implementation
    protected static PrivateKey getPrivateKey(android.content.Context context, String alias) throws Exception {
        return ALIAS.equals(alias) ? (PrivateKey) store().getKey(ALIAS, "keychain".toCharArray()) : null;
    }

    /**
     * Android's KeyChain shows a system dialog whose answer may be null, whereas this stub ignores
     * every argument and always answers ALIAS on a new thread.
     */
    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
                                                java.security.Principal[] issuers, Uri uri, String alias) {
        new Thread(() -> response.alias(ALIAS), "keychain").start();
    }

    @Implementation
    protected static void choosePrivateKeyAlias(Activity activity, KeyChainAliasCallback response, String[] keyTypes,
                                                java.security.Principal[] issuers, String host, int port, String alias) {
        new Thread(() -> response.alias(ALIAS), "keychain").start();
    }
}
