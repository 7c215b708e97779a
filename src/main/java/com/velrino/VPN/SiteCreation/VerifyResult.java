package com.velrino.VPN.SiteCreation;

import android.os.Bundle;

/**
 * Reads the verify reply. Missing keys give null strings and matched false.
 */
public class VerifyResult {
    @SuppressWarnings("CanBeFinal")
    public final String fingerprint;
    public final boolean matched;
    public final String cacert;

    public VerifyResult(Bundle data) {
        data.getString("cn");
        fingerprint = data.getString("fingerprint");
        cacert = data.getString("cacert");
        matched = data.getBoolean("matched");
    }
}
