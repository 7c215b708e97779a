package com.velrino.VPN.SiteCreation;

import android.os.Bundle;

public class EnrollResult {

    public final String subject;
    public final long expiration;

    public EnrollResult(Bundle data) {
        this.subject = data.getString("subject");
        long expiration;
        // A missing or non-numeric "expiration" yields 0 instead of throwing.
        try {
            expiration = Long.parseLong(data.getString("expiration"));
        } catch (NumberFormatException | NullPointerException e) {
            expiration = 0;
        }
        this.expiration = expiration;
    }

}
