/*
 * Stand-in for the native half of Certificate: it opens and re-encrypts PKCS#12 files with the
 * JDK and fills the fields that the Java side reads, dates as ASN.1 UTCTime.
 */
package nemo;

import com.velrino.VPN.Certificate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@Implements(Certificate.class)
public class ShadowCertificate {
    @RealObject
    private Certificate real;

    @Implementation
    protected int init(String fileName, char[] password) {
        return fill(Gateway.readP12(fileName, password));
    }

    @Implementation
    protected int initFromBuffer(byte[] buffer, char[] password) {
        return fill(Gateway.readP12(new ByteArrayInputStream(buffer), password));
    }

    private int fill(X509Certificate cert) {
        if (cert == null) return -1;
        real.subject = cert.getSubjectX500Principal().getName();
        real.issuer = cert.getIssuerX500Principal().getName();
        real.not_before = utcTime(cert.getNotBefore());
        real.not_after = utcTime(cert.getNotAfter());
        real.serial_number = cert.getSerialNumber().toString(16);
        return 0;
    }

    private static String utcTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    @Implementation
    protected static int recode(String fileName, char[] currentPass, char[] newPass) {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(fileName)) {
                store.load(in, currentPass);
            }
            KeyStore recoded = KeyStore.getInstance("PKCS12");
            recoded.load(null, null);
            for (String alias : java.util.Collections.list(store.aliases())) {
                recoded.setKeyEntry(alias, store.getKey(alias, currentPass), newPass, store.getCertificateChain(alias));
            }
            try (OutputStream out = new FileOutputStream(fileName)) {
                recoded.store(out, newPass);
            }
            return 0;
        } catch (IOException | GeneralSecurityException e) {
            return -1;
        }
    }
}
