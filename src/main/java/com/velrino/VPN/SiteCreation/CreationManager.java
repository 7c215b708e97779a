package com.velrino.VPN.SiteCreation;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Messenger;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.MDMIntegration.ServiceConnector;
import com.velrino.VPN.MDMIntegration.SiteCreationUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class CreationManager implements CreationFlowCallbacks {

    public HashMap site;
    public Bundle certificateParams;
    public Bundle extras;
    public Bundle restrictions;
    public final ServiceConnector serviceConnector;
    public final Messenger messenger;
    public CreationCallback callback;

    public CreationManager() {
        // The handler refers back only weakly. The messenger therefore does not keep this manager
        // alive, and SCHandler drops messages once it is collected.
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

        final Map settingsMap = site;
        final BaseBundle restrictionBundle = restrictions;

        Pattern pattern = SiteCreationUtils.HEX_PATTERN;

        if (restrictionBundle.containsKey("AutoReconnect")) {
            settingsMap.put("automatic_reconnect", restrictionBundle.getBoolean("AutoReconnect") ? "true" : "false");
        }
        // Checked after the camel-case key, so the snake_case key wins when both are present.
        if (restrictionBundle.containsKey("automatic_reconnect")) {
            settingsMap.put("automatic_reconnect", restrictionBundle.getBoolean("automatic_reconnect") ? "true" : "false");
        }

        if (restrictionBundle.containsKey("AlwaysConnect")) {
            settingsMap.put("always_on", restrictionBundle.getBoolean("AlwaysConnect") ? "true" : "false");
        }
        // Likewise overrides "AlwaysConnect" when both are present.
        if (restrictionBundle.containsKey("always_on")) {
            settingsMap.put("always_on", restrictionBundle.getBoolean("always_on") ? "true" : "false");
        }

        // The site is added with the merged settings map.
        ApplicationManager.instance.addSite(site);
        String name = (String) site.get("name");
        GetRestrictionsReceiver receiver = ((GetRestrictionsReceiver.CreationCallback) callback).receiver;
    }

}
