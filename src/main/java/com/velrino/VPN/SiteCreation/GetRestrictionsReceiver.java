package com.velrino.VPN.SiteCreation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.velrino.VPN.utils.ExecUtils;

public class GetRestrictionsReceiver extends BroadcastReceiver {

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive past onReceive. The runnable receives pendingResult
        // and must finish it.
        final PendingResult pendingResult = goAsync();
        Bundle bundle = null;
        String action = intent.getAction();
        // Only this action supplies a bundle. Any other action passes null to the runnable.
        if (RestrictionsManager.ACTION_GET_RESTRICTION_ENTRIES.equals(action)) {
            bundle = intent.getBundleExtra(RestrictionsManager.EXTRA_RESTRICTIONS_BUNDLE);
        }
        ExecUtils.execute(new RestrictionsRunnable(this, context, pendingResult, bundle));
    }

}
