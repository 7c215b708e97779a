/*
 * Reads a subject string and an expiration long from a Bundle, which must be non-null.
 */
package com.velrino.VPN.SiteCreation;

import android.os.Bundle;

public class EnrollResult {

    public final String subject;
    public final long expiration;

    public EnrollResult(Bundle data) {
        this.subject = data.getString("subject");
        // A missing "expiration" yields 0.
        this.expiration = data.getLong("expiration");
    }

}
