/*
 * Holds one site configuration read from managed restrictions and turns it into a Bundle. The
 * no-argument form leaves every field null or false. toBundle writes the per-app settings as a
 * nested "per_app" bundle only when they are present.
 */
package com.velrino.VPN.SiteCreation;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.velrino.VPN.data.PerAppConfiguration;

public class ConfigurationResult {
    public final String name;
    public final Uri uri;
    public final boolean automaticReconnect;
    public final boolean alwaysOn;
    public final String deviceId;
    public final String certificateAlias;
    public final PerAppConfiguration perAppConfiguration;

    /**
     * Name and URI arrive as one pair, the way RestrictionHandler builds them; the pair must be
     * non-null, but either half may be null.
     */
    public ConfigurationResult(Pair<String, Uri> data, boolean automaticReconnect, boolean alwaysOn, String certificateAlias, String deviceId, PerAppConfiguration perAppConfiguration) {
        this.name = data.first;
        this.uri = data.second;
        this.automaticReconnect = automaticReconnect;
        this.alwaysOn = alwaysOn;
        this.certificateAlias = certificateAlias;
        this.deviceId = deviceId;
        this.perAppConfiguration = perAppConfiguration;
    }

    // Empty result, returned while restrictions are still pending
    public ConfigurationResult() {
        this.name = null;
        this.uri = null;
        this.automaticReconnect = false;
        this.alwaysOn = false;
        this.certificateAlias = null;
        this.deviceId = null;
        this.perAppConfiguration = null;
    }

    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        // The Uri is stored as a Parcelable under "uriString", not as its string form.
        bundle.putParcelable("uriString", uri);
        bundle.putBoolean("automatic_reconnect", automaticReconnect);
        bundle.putBoolean("always_on", alwaysOn);
        bundle.putString("certificate_alias", certificateAlias);
        bundle.putString("devid", deviceId);
        if (perAppConfiguration != null) {
            Bundle perAppBundle = new Bundle();
            // Throws NullPointerException if the configuration's action is null.
            perAppBundle.putString("per_app_action", perAppConfiguration.action.toString());
            perAppBundle.putStringArray("per_app_list", perAppConfiguration.packages);
            bundle.putBundle("per_app", perAppBundle);
        }
        return bundle;
    }
}
