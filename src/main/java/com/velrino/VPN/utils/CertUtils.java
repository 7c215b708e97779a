/*
 * Builds string-keyed HashMaps that describe a certificate loaded from a KeyChain alias or from a
 * PKCS#12 file. Both entry points load a Certificate, fill the shared fields through certInfo,
 * then add keys for their source. The file path also replaces the raw validity dates with parsed
 * ones through putValidityDates. A failed load is logged and returns null.
 */
package com.velrino.VPN.utils;

import android.content.Context;

import com.velrino.VPN.Certificate;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.Utils;

import java.util.HashMap;

import unnamed.ThrowHelper;

public abstract class CertUtils {
    public static HashMap keyChainCertInfo(Context context, String alias) {
        Certificate cert;
        try {
            cert = new Certificate(context, alias);
        } catch (Exception e) {
            L.error("", e);
            return null;
        }

        // certInfo may rewrite cert.issuer; the alias and type keys are added after it.
        HashMap ret = certInfo(cert);
        ret.put("alias", alias);
        ret.put("type", "KeyChain");
        return ret;
    }

    public static HashMap certInfo(Certificate cert) {
        HashMap params = new HashMap();

        params.put("subject", cert.subject);
        // Shortens the issuer in place on the Certificate: an "O = " prefix is dropped, so "O =
        // Example" becomes "Example"; otherwise text containing CN is reduced to what
        // parseCertUser extracts, unless that is empty or the placeholder "certificate user".
        if (cert.issuer.startsWith("O = ")) {
            cert.issuer = cert.issuer.substring(4);
        } else if (cert.issuer.toUpperCase().contains("CN")) { //take the CN part from the issuer string
            String CN = Utils.parseCertUser(cert.issuer, ",");
            if (!Utils.isEmpty(CN) && !CN.equals("certificate user"))
                cert.issuer = CN;
        }
        params.put("issuer", cert.issuer);
        params.put("certuser", cert.user);
        params.put("serial", cert.serial_number);
        params.put("not_before", cert.not_before);
        params.put("not_after", cert.not_after);
        return params;
    }

    public static HashMap certInfoFromFile(String fileName, char[] password) {
        try {
            Certificate cert = new Certificate(fileName, password);

            HashMap p = certInfo(cert);

            // Overwrites the raw not_before and not_after set by certInfo with parsed forms and
            // adds the file keys.
            putValidityDates(p, cert);

            return p;
        } catch (Exception e) {
            L.error("In Utils.certInfoFromFile():", e);
            return null;
        }
    }

    public static void putValidityDates(HashMap p, Certificate cert) {
        String notBefore = Utils.parseAsn1Time(cert.not_before);
        // On a failed parse the method stops, so later keys are not written; for NOT_AFTER that
        // leaves not_before parsed but no p12file or type.
        if (notBefore == null) {
            ThrowHelper.throwIllegalStateMessage("failed to parse NOT_BEFORE");
            return;
        }
        p.put("not_before", notBefore);

        String notAfter = Utils.parseAsn1Time(cert.not_after);
        if (notAfter == null) {
            ThrowHelper.throwIllegalStateMessage("failed to parse NOT_AFTER");
            return;
        }
        p.put("not_after", notAfter);

        p.put("p12file", cert.file_name);
        p.put("type", "pkcs#12");
    }
}
