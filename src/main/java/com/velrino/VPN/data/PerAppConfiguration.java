/*
 * Turns a configuration Bundle into an immutable pair of a per-app action and a list of package
 * names. fromBundle accepts the list either as a String array or as an array of Bundles that each
 * carry a "package" string. It falls back to the default instance, Block with no packages, when
 * the action key is missing, the list is absent or has an empty entry, or the action string is
 * empty or not recognised.
 */
package com.velrino.VPN.data;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velrino.VPN.Logging.L;

public class PerAppConfiguration {

    public final String[] packages;
    public final Action action;

    public PerAppConfiguration(Action action, String[] packages) {
        this.packages = packages;
        this.action = action;
    }

    /**
     * Default used by every fallback in fromBundle: Block with an empty package list.
     */
    public PerAppConfiguration() {
        this.packages = new String[0];
        this.action = Action.Block;
    }

    public enum Action {
        Allow,
        Block,
    }

    public static PerAppConfiguration fromBundle(Bundle configBundle) {
        if (!configBundle.containsKey("per_app_action")) {
            return new PerAppConfiguration();
        }
        final String[] packages;
        // There are 2 api formats for per-app configuration lists
        boolean oldFormat = configBundle.get("per_app_list") instanceof String[];
        if (oldFormat) {
            packages = configBundle.getStringArray("per_app_list");
        } else {
            // new format that expects a list of Bundle where each element has
            // a "package" field
            Bundle[] per_app_list = null;

            Parcelable[] per_app_array = configBundle.getParcelableArray("per_app_list");
            if (per_app_array != null && per_app_array.length != 0) {
                per_app_list = new Bundle[per_app_array.length];
                for (int i = 0; i < per_app_array.length; i++) {
                    // The cast assumes every element is a Bundle; any other Parcelable throws
                    // ClassCastException, which fromBundle does not catch.
                    per_app_list[i] = (Bundle) per_app_array[i];
                }
            }

            // An absent or empty array leaves per_app_list null, so the result is the default
            // rather than an explicit empty list.
            if (per_app_list == null) {
                return new PerAppConfiguration();
            }

            packages = new String[per_app_list.length];
            for (int i = 0; i < per_app_list.length; i++) {
                packages[i] = per_app_list[i].getString("package", "");
                // One entry without a non-empty "package" discards the whole list.
                if (TextUtils.isEmpty(packages[i])) {
                    L.error("In PerAppConfiguration: got empty app package", null);
                    return new PerAppConfiguration();
                }
            }
        }

        // Only the String[] format can reach here with zero packages; it is logged but still used.
        if (packages.length == 0) {
            L.debugWithException("In PerAppConfiguration: got empty app list", null);
        }

        try {
            String actionString = configBundle.getString("per_app_action");

            if (!TextUtils.isEmpty(actionString)) {
                // "block" and "allow" match in any case; other text goes to valueOf, which only
                // accepts the exact constant names already matched here, so it throws and the
                // catch below returns the default.
                Action action = "block".equalsIgnoreCase(actionString) ? Action.Block :
                                "allow".equalsIgnoreCase(actionString) ? Action.Allow : Action.valueOf(actionString);
                return new PerAppConfiguration(action, packages);
            }
        } catch (Throwable e) {
            // just ignore
        }
        return new PerAppConfiguration();
    }
}
