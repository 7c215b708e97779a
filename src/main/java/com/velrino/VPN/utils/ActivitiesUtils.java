/*
 * Builds an explicit Intent that opens CertificateListActivity and carries the caller's flag in
 * the "with_enroll" extra.
 */
package com.velrino.VPN.utils;

import android.content.Context;
import android.content.Intent;

import com.velrino.VPN.CertificateListActivity;

public abstract class ActivitiesUtils {
    public static Intent createCertificateListIntent(Context context, boolean withEnroll) {
        Intent intent = new Intent(context, CertificateListActivity.class);
        intent.putExtra("with_enroll", withEnroll);
        return intent;
    }
}
