package com.velrino.VPN.SiteCreation;

import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Pair;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.ParseAPIResource;
import com.velrino.VPN.data.PerAppConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class RestrictionHandler {

    /**
     * Keys copied into the site URI query string. Arrays.asList wraps the array, so contains does
     * a linear scan.
     */
    public static final List<String> knownKeys = Arrays.asList(com.velrino.VPN.ParseAPIResource.validParams);
    // Keys whose bundle values are read as booleans and written as "yes"/"no"
    public static final List<String> booleanKeys = Arrays.asList("wifiOnly", "remoteActions", "isIncludeGwRoute", "isIncludeLocalNet");
    /**
     * Read with getInt, so a value that is not an int is written as 0.
     */
    public static final List<String> integerKeys = Arrays.asList("port", "tcpTimeout");

    /**
     * Requires a non-null bundle. Keys are visited in keySet order, which Bundle does not fix, so
     * the order of query parameters may vary. Returns null unless a known "name" key holds a
     * string.
     */
    public static ConfigurationResult getSiteConfigurationFromBundle(Bundle bundle) {
        StringBuilder sb = new StringBuilder("cpvpn://?");
        ConfigurationResult result = null;
        boolean automaticReconnect = false;
        boolean alwaysOn = false;
        // Defaults when the bundle lacks these keys are empty strings, not the nulls of the
        // no-argument ConfigurationResult.
        String certificateAlias = "";
        String deviceId = "";
        PerAppConfiguration perAppConfiguration = null;

        String name = null;
        boolean writeSeparator = false;
        for (String key : bundle.keySet()) {
            if (knownKeys.contains(key)) {
                if (key.equals("name")) {
                    name = bundle.getString(key);
                }
                if (writeSeparator) {
                    sb.append("&");
                } else {
                    writeSeparator = true;
                }
                sb.append(key).append("=");
                if (booleanKeys.contains(key)) {
                    // A value that is not a boolean reads as false and is written as "no".
                    sb.append(bundle.getBoolean(key) ? "yes" : "no");
                } else if (integerKeys.contains(key)) {
                    sb.append(bundle.getInt(key));
                } else {
                    String value = bundle.getString(key);
                    // A null or non-string value still leaves "key=" in the query, with an empty
                    // value.
                    if (value == null) {
                        L.warning("In RestrictionHandler::processRestrictionBundle(): invalid value (null) for key = " + key, null);
                    } else {
                        try {
                            // Form encoding turns spaces into "+", so "My Site" becomes "My+Site".
                            sb.append(URLEncoder.encode(value, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is always available in Java, so this branch is not expected to
                            // run; if it did, the value would stay empty.
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                switch (key) {
                    case "automatic_reconnect":
                        automaticReconnect = bundle.getBoolean(key);
                        break;
                    case "always_on":
                        alwaysOn = bundle.getBoolean(key);
                        break;
                    case "certificate_alias":
                        // getString returns null for a non-string value, which replaces the ""
                        // default.
                        certificateAlias = bundle.getString(key);
                        break;
                    case "deviceId":
                        deviceId = bundle.getString(key);
                        break;
                    case "per_app_action":
                        // This should skipped and processed as "per_app_list"
                        break;
                    case "per_app_list":
                        // fromBundle receives the whole bundle, not just this value.
                        perAppConfiguration = PerAppConfiguration.fromBundle(bundle);
                        break;
                    default:  // Not valid restriction key
                        L.warning("In RestrictionHandler::processRestrictionBundle(): invalid key = " + key, null);
                        break;
                }
            }
        }

        // Without a name, the fields parsed above are dropped and null is returned.
        if (name != null) {
            Uri uri = ParseAPIResource.parseToValidSiteUri(sb.toString());
            result = new ConfigurationResult(new Pair<>(name, uri), automaticReconnect, alwaysOn, certificateAlias, deviceId, perAppConfiguration);
        }
        return result;
    }

    public static ConfigurationResult getSiteConfiguration(Context context, Intent restrictionIntent) {
        Bundle bundle = null;
        // A later source is asked only when the earlier one returned null; an empty bundle still
        // stops the search.
        if (restrictionIntent != null) {
            bundle = restrictionIntent.getBundleExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE);
        }
        if (bundle == null) {
            bundle = ((UserManager) context.getSystemService(Context.USER_SERVICE)).getApplicationRestrictions(context.getPackageName());
        }
        if (bundle == null) {
            bundle = ((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).getApplicationRestrictions();
        }

        // Checked on the bundle even when an entry list is present, so the pending flag takes
        // precedence over entries.
        if (bundle != null && bundle.getBoolean("restrictions_pending")) {
            return new ConfigurationResult();
        }

        L.debug("RestrictionHandler::getSiteConfigurationFromRestrictions: input <" + com.velrino.VPN.Utils.bundleToString(bundle) + ">", null);

        ArrayList<RestrictionEntry> entryList = null;
        if (restrictionIntent != null) {
            entryList = restrictionIntent.getParcelableArrayListExtra(Intent.EXTRA_RESTRICTIONS_LIST);
        }

        ConfigurationResult result = null;

        // When an entry list is present, it is used on its own, and the bundle matters only for
        // the pending flag above.
        if (entryList != null) {

            StringBuilder sb = new StringBuilder("cpvpn://?");
            String name = null;
            boolean writeSeparator = false;
            for (final RestrictionEntry entry : entryList) {
                // The name is taken before the knownKeys check, unlike on the bundle path, and a
                // later "name" entry overrides an earlier one.
                if (entry.getKey().equals("name")) {
                    name = entry.getSelectedString();
                }

                if (knownKeys.contains(entry.getKey())) {
                    if (writeSeparator) {
                        sb.append("&");
                    } else {
                        writeSeparator = true;
                    }
                    sb.append(entry.getKey()).append("=");
                    // Types that write no value (null, bundle, multi-select) still leave "key=" in
                    // the query.
                    switch (entry.getType()) {
                        case RestrictionEntry.TYPE_NULL:
                            // Unknown or no parameter for this key
                            break;
                        case RestrictionEntry.TYPE_BOOLEAN:
                            // Single boolean flag
                            sb.append(entry.getSelectedState() ? "yes" : "no");
                            break;
                        case RestrictionEntry.TYPE_BUNDLE:
                        case RestrictionEntry.TYPE_BUNDLE_ARRAY:
                            // A bundle that has other restriction entries nested inside
                            break;
                        case RestrictionEntry.TYPE_STRING:
                        case RestrictionEntry.TYPE_CHOICE:
                            // Single string value, or value selected from a list. An entry with
                            // no value is left empty, like the types above.
                            if (entry.getSelectedString() == null) break;
                            try {
                                sb.append(URLEncoder.encode(entry.getSelectedString(), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            break;
                        case RestrictionEntry.TYPE_MULTI_SELECT:
                            // Values selected from a list
                            break;
                        case RestrictionEntry.TYPE_INTEGER:
                            // Integer number value
                            sb.append(entry.getIntValue());
                            break;
                    }

                } else {
                    L.warning("In RestrictionHandler::processRestrictionEntries(): invalid key = " + entry.getKey(), null);
                }
            }

            // The query is parsed even when no name was found, and its Uri is then discarded.
            Uri uri = ParseAPIResource.parseToValidSiteUri(sb.toString());
            Pair<String, Uri> parsedData = new Pair<>(name, uri);

            // TextUtils.isEmpty rejects both a null and an empty name, which is stricter than the
            // bundle path, where an empty string is accepted.
            if (!TextUtils.isEmpty(parsedData.first)) {
                boolean automaticReconnect = false;
                boolean alwaysOn = false;
                String certificateAlias = "";
                String deviceId = "";
                PerAppConfiguration perAppConfiguration = null;

                // A second pass over the same entries fills the fields outside the URI; these keys
                // are matched whatever knownKeys holds.
                for (final RestrictionEntry entry : entryList) {
                    switch (entry.getKey()) {
                        case "automatic_reconnect":
                            automaticReconnect = entry.getSelectedState();
                            break;
                        case "always_on":
                            alwaysOn = entry.getSelectedState();
                            break;
                        case "certificate_alias":
                            certificateAlias = entry.getSelectedString();
                            break;
                        case "deviceId":
                            deviceId = entry.getSelectedString();
                            break;
                        case "per_app_list":
                            ArrayList<String> pkgList = new ArrayList<>();
                            // Each nested entry contributes its selected string, which may be
                            // null.
                            RestrictionEntry[] pkgEntries = entry.getRestrictions();
                            for (RestrictionEntry pkgEntry : pkgEntries) {
                                pkgList.add(pkgEntry.getSelectedString());
                            }

                            // The action defaults to Block when no per_app_action entry exists.
                            // The key is matched ignoring case, and the last match wins. valueOf
                            // throws IllegalArgumentException for a string that names no Action.
                            PerAppConfiguration.Action action = PerAppConfiguration.Action.Block;
                            for (final RestrictionEntry entryAction : entryList) {
                                if (entryAction.getKey().equalsIgnoreCase("per_app_action")) {
                                    action = PerAppConfiguration.Action.valueOf(entryAction.getSelectedString());
                                }
                            }
                            perAppConfiguration = new PerAppConfiguration(action, pkgList.toArray(new String[0]));
                            break;
                    }
                }
                result = new ConfigurationResult(parsedData, automaticReconnect, alwaysOn, certificateAlias, deviceId, perAppConfiguration);
            }
        } else if (bundle != null) {
            result = getSiteConfigurationFromBundle(bundle);
        }
        L.debug("RestrictionHandler::getSiteConfigurationFromRestrictions: result + <" + (result == null ? "null" : com.velrino.VPN.Utils.bundleToString(result.toBundle())) + ">", null);
        return result;
    }

}
