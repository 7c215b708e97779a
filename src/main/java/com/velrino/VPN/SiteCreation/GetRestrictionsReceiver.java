/*
 * Receives broadcasts and hands the work to a RestrictionsRunnable on ExecUtils, passing along the
 * PendingResult from goAsync so the broadcast stays open after onReceive returns. Only a
 * restriction-entries request supplies a bundle; any other action passes null. The nested callback
 * only logs site-creation failures.
 */
package com.velrino.VPN.SiteCreation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.utils.ExecUtils;

public class GetRestrictionsReceiver extends BroadcastReceiver {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Called inside onReceive before handing off, since goAsync is only valid there.
        final PendingResult pendingResult = goAsync();
        Bundle bundle = null;
        String action = intent.getAction();
        if (Intent.ACTION_GET_RESTRICTION_ENTRIES.equals(action)) {
            bundle = intent.getBundleExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE);
        }
        ExecUtils.execute(new RestrictionsRunnable(this, context, pendingResult, bundle));
    }

    public static class CreationCallback implements com.velrino.VPN.SiteCreation.CreationCallback {
        public final GetRestrictionsReceiver receiver;

        public CreationCallback(GetRestrictionsReceiver receiver) {
            this.receiver = receiver;
        }

        public final void onFailure(String errorMessage) {
            String error = "In GetRestrictionsReceiver::handleSiteCreation(): site creation failed - ".concat(errorMessage);
            L.error(error, null);
        }
    }

}
