/*
 * Turns the site configuration in a restrictions broadcast's extras into a site map. It then binds
 * the VPN Service and sends that site with code 6, which starts a CreationManager flow. Whatever
 * happens, it answers the broadcast with RESULT_OK and an empty restrictions list.
 */
package com.velrino.VPN.SiteCreation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.MDMIntegration.CommunicationUtils;
import com.velrino.VPN.MDMIntegration.ServiceConnector;
import com.velrino.VPN.Service;

import java.util.ArrayList;
import java.util.HashMap;

public final class RestrictionsRunnable implements Runnable {
    public final BroadcastReceiver.PendingResult pendingResult;
    public final GetRestrictionsReceiver receiver;
    public final Context context;
    public final Bundle extras;

    public RestrictionsRunnable(GetRestrictionsReceiver receiver,
                                 Context context, BroadcastReceiver.PendingResult pendingResult,
                                 Bundle extras) {
        this.receiver = receiver;
        this.context = context;
        this.pendingResult = pendingResult;
        this.extras = extras;
    }

    @Override
    public void run() {
        if (extras != null) {
            ConfigurationResult configuration = RestrictionHandler.getSiteConfigurationFromBundle(extras);
            if (configuration != null) {
                Uri siteUri = configuration.uri;
                HashMap<String, Object> site = new HashMap<>();
                // Tag "internal" requires a fingerprint, a missing authentication method defaults
                // to username and password, and an existing site with the same name is not
                // replaced. Any non-zero result drops the site.
                if (Utils.createSiteFromUri(siteUri, "internal", site, Boolean.FALSE, false) != 0)
                    site = null;
                if (site != null) {
                    CreationManager manager = new CreationManager();
                    manager.callback = new GetRestrictionsReceiver.CreationCallback(receiver);
                    ServiceConnector connector = manager.serviceConnector;
                    connector.owner = manager;
                    if (!context.bindService(new Intent(context, Service.class), connector, Context.BIND_AUTO_CREATE)) {
                        L.error("In CreationManager::onStartCreation(): failed to connect to Service", null);
                    } else {
                        // The site and extras are set only after a successful bind, just before
                        // code 6 is sent.
                        manager.site = site;
                        manager.extras = extras;
                        connector.sendMessage(CommunicationUtils.createMessage(site, manager.messenger, 6));
                    }
                }
            }
        }
        // Reached on every path, including null extras, a failed parse or a failed bind, so the
        // broadcast always gets an answer.
        Bundle result = new Bundle();
        result.putParcelableArrayList(Intent.EXTRA_RESTRICTIONS_LIST, new ArrayList<Bundle>());

        // finish() releases the pending broadcast and has to run exactly once.
        pendingResult.setResult(Activity.RESULT_OK, null, result);
        pendingResult.finish();
    }
}
