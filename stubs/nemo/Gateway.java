/*
 * Stand-in for the VPN gateway that the native engine "nemo" talks to. It is read from a profile
 * (stubs/gateway.properties, or the file named by -Dnemo.gateway) and answers what a gateway
 * decides: its certificate chain, whether it is trusted, the realms, the accounts, the challenge,
 * the certificate password policy and the registration keys. It also issues the certificates that
 * enroll and renew ask for, signed by its CA.
 */
package nemo;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class Gateway {
    private static Gateway current;

    final Properties profile = new Properties();
    final List<X509Certificate> chain = new ArrayList<>();
    final PrivateKey caKey;

    private Gateway(File file) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(file)) {
            profile.load(in);
        }
        File dir = file.getAbsoluteFile().getParentFile();
        try (InputStream in = new FileInputStream(new File(dir, profile.getProperty("chain")))) {
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                chain.add((X509Certificate) c);
            }
        }
        String pem = new String(Files.readAllBytes(new File(dir, profile.getProperty("ca.key")).toPath()));
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    /** The gateway of the profile in force; a changed -Dnemo.gateway is read again. */
    public static synchronized Gateway get() {
        String path = System.getProperty("nemo.gateway", "stubs/gateway.properties");
        if (current == null || !path.equals(current.path)) {
            try {
                current = new Gateway(new File(path));
                current.path = path;
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("cannot read gateway profile " + path, e);
            }
        }
        return current;
    }

    private String path;

    String get(String key) {
        return profile.getProperty(key);
    }

    X509Certificate leaf() {
        return chain.get(0);
    }

    /** The CN of a certificate's subject. */
    static String commonName(X509Certificate cert) {
        for (String part : cert.getSubjectX500Principal().getName().split(",")) {
            if (part.startsWith("CN=")) return part.substring(3);
        }
        return "";
    }

    /** A certificate's fingerprint as the engine shows it: its MD5 digest in btoe form. */
    static String fingerprint(byte[] der) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(der)) hex.append(String.format("%02X", b));
            return btoe(hex.toString());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The engine's readable form of a 128-bit key given in hex: groups of four digits. */
    static String btoe(String hex) {
        StringBuilder words = new StringBuilder();
        String digits = hex.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        for (int i = 0; i < digits.length(); i += 4) {
            if (words.length() > 0) words.append(' ');
            words.append(digits, i, Math.min(i + 4, digits.length()));
        }
        return words.toString();
    }

    static String encode(X509Certificate cert) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }

    /**
     * Trusted when the client pinned this gateway's fingerprint (in either form, words or hex) or
     * the system trusts its CA.
     */
    boolean trusts(String pinnedFingerprint) {
        try {
            if (pinnedFingerprint != null && fingerprint(leaf().getEncoded()).equals(btoe(pinnedFingerprint))) return true;
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(chain.toArray(new X509Certificate[0]), "RSA");
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** The CA's name, the issuer of every certificate that enroll and renew hand out. */
    X509Certificate ca() {
        return chain.get(chain.size() - 1);
    }

    /** Issues a one-year certificate to user and stores it with a new key in a PKCS#12 file. */
    X509Certificate issue(String user, String p12file, char[] password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                ca(), new BigInteger(64, new SecureRandom()),
                new Date(now - 86400000L), new Date(now + 365L * 86400000L),
                new X500Name("O=Velrino Test Gateway,CN=" + user), pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("vpn", pair.getPrivate(), password, new Certificate[]{cert, ca()});
        try (OutputStream out = new FileOutputStream(p12file)) {
            store.store(out, password);
        }
        return cert;
    }

    /** The certificate in a PKCS#12 file, or null when the password does not open it. */
    static X509Certificate readP12(String file, char[] password) {
        try (InputStream in = new FileInputStream(file)) {
            return readP12(in, password);
        } catch (IOException e) {
            return null;
        }
    }

    static X509Certificate readP12(InputStream in, char[] password) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            return (X509Certificate) store.getCertificate(store.aliases().nextElement());
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }

    /** The token the identity provider hands back for a sign-in session. */
    String idpToken(String session) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((session + ":" + get("idp.secret")).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The factors of a realm, in the order they are asked; none for a site without a realm. */
    List<org.json.JSONObject> factors(String realm) {
        List<org.json.JSONObject> factors = new ArrayList<>();
        try {
            org.json.JSONArray realms = new org.json.JSONArray(get("realms"));
            for (int i = 0; i < realms.length(); i++) {
                org.json.JSONObject r = realms.getJSONObject(i);
                if (r.getString("name").equals(realm)) {
                    org.json.JSONArray schemes = r.getJSONArray("authSchemesInfo");
                    for (int j = 0; j < schemes.length(); j++) factors.add(schemes.getJSONObject(j));
                }
            }
        } catch (org.json.JSONException ignored) {
        }
        return factors;
    }

    /** True when the typed secret is the user's password, or for a SecurID factor his PIN and token code. */
    boolean accepts(String user, org.json.JSONObject factor, char[] typed) {
        boolean token = factor != null && "AUTH_METHOD_SECURE_ID".equals(factor.optString("authMethodType"));
        String secret = get((token ? "token." : "account.") + user);
        return secret != null && typed != null && secret.replace("|", "").equals(new String(typed).trim());
    }

    /** True when the certificate was issued by this gateway's CA. */
    boolean issued(X509Certificate cert) {
        try {
            cert.verify(ca().getPublicKey());
            cert.checkValidity();
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
