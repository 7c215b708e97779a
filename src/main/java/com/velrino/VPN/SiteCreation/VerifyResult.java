/*
 * Unpacks a verify reply Bundle; matched is true only when the "matched" entry is exactly "true",
 * so a missing entry or "TRUE" gives false.
 */
package com.velrino.VPN.SiteCreation;

import android.os.Bundle;

public class VerifyResult {
    @SuppressWarnings("CanBeFinal")
    public final String cn;
    public final String fingerprint;
    public final boolean matched;
    public final String cacert;

    public VerifyResult(Bundle data) {
        cn = data.getString("cn");
        fingerprint = data.getString("fingerprint");
        cacert = data.getString("cacert");
        matched = "true".equals(data.getString("matched"));
    }
}
