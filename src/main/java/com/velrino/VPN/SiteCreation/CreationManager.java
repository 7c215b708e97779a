/*
 * Merges the reconnect and always-on restrictions into a site map and hands the map to
 * ApplicationManager. The constructor pairs a Messenger on a fresh SCHandler with a
 * ServiceConnector and gives the handler only a weak reference back, so once this manager is
 * collected, replies are logged and dropped. createSite copies extras into restrictions before
 * populating, so extras and site must be set first.
 */
package com.velrino.VPN.SiteCreation;

import android.os.Bundle;
import android.os.Messenger;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.MDMIntegration.ServiceConnector;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CreationManager implements CreationFlowCallbacks {

    public HashMap site;
    public Bundle certificateParams;
    public Bundle extras;
    public Bundle restrictions;
    public final ServiceConnector serviceConnector;
    public final Messenger messenger;
    public CreationCallback callback;

    public CreationManager() {
        SCHandler siteCreationHandler = new SCHandler();
        messenger = new Messenger(siteCreationHandler);
        serviceConnector = new ServiceConnector();
        siteCreationHandler.callbacksRef = new WeakReference<>(this);
    }

    /**
     * Stores the site built from the restrictions, with their reconnect and always-on choices.
     */
    public final void createSite() {
        restrictions = extras;
        populateSettings();
    }

    /**
     * Requires site and restrictions to be non-null. Values are stored as the strings
     * "true"/"false".
     */
    public final void populateSettings() {
        // The snake_case key is applied second, so it wins when both spellings are present:
        // AutoReconnect=true with automatic_reconnect=false stores "false". The same holds for
        // AlwaysConnect and always_on below.
        if (restrictions.containsKey("AutoReconnect")) {
            site.put("automatic_reconnect", restrictions.getBoolean("AutoReconnect") ? "true" : "false");
        }
        if (restrictions.containsKey("automatic_reconnect")) {
            site.put("automatic_reconnect", restrictions.getBoolean("automatic_reconnect") ? "true" : "false");
        }

        if (restrictions.containsKey("AlwaysConnect")) {
            site.put("always_on", restrictions.getBoolean("AlwaysConnect") ? "true" : "false");
        }
        if (restrictions.containsKey("always_on")) {
            site.put("always_on", restrictions.getBoolean("always_on") ? "true" : "false");
        }

        ApplicationManager.instance.addSite(site);
    }

}
