package com.velrino.VPN.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public abstract class OSUtils {
    private static final String VPN_ALWAYS_ON = "always_on_vpn_app";

    /**
     * Checks whether this app is the device's always-on VPN app.
     * @param ctx - App Context.
     * @return true when the always-on VPN app setting names this app's package.
     */
    public static boolean isAlwaysOnVpn(Context ctx) {
        String vpnApp = null;
        try {
            vpnApp = Settings.Secure.getString(ctx.getContentResolver(), VPN_ALWAYS_ON);
        } catch (Throwable e) { /* setting unreadable, treated as not set */ }
        // An unreadable or empty setting counts as not always-on.
        return TextUtils.isEmpty(vpnApp)? false : vpnApp.equals(ctx.getPackageName());
    }
}
