/*
 * Validates a site URI's query parameters and copies them into a site map, turning yes/no style
 * flags into "true" or "false" strings. createSiteFromUri checks the required parameters first and
 * fills the map only after they pass. It returns 0 on success, -1 for invalid parameters and -2
 * when the name already exists and may not be replaced.
 */
package com.velrino.VPN.SiteCreation;

import android.net.Uri;
import android.text.TextUtils;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.ParseAPIResource;
import com.velrino.VPN.R;
import com.velrino.VPN.utils.SiteUtils;

import java.util.Map;

public abstract class Utils {
    public static int createSiteFromUri(Uri url, String tag, Map item, Boolean isAuthenticationRequired,
                                 boolean bCanReplace) {
        L.debugWithException("Utils::createSiteFromUri: type <" + tag + "> uri <"
                + com.velrino.VPN.Utils.uriToString(url) + '>', null);
        int result = R.string.site_ok;
        // Because of the else-if chain, only the first failing check is recorded. A "manual" tag
        // is the one case allowed without a fingerprint, and where values are listed they are
        // passed as the allowed choices, e.g. tun with kmp or snx.
        if (!"manual".equals(tag) && !ParseAPIResource.queryParameterMatches(url, "fingerprint")) {
            result = R.string.site_missing_fingerprint;
        } else if (!ParseAPIResource.queryParameterMatches(url, "host")) {
            result = R.string.site_missing_host;
        } else if (!ParseAPIResource.queryParameterMatches(url, "tun", "kmp", "snx")) {
            result = R.string.site_bad_tuntype;
        } else if (!ParseAPIResource.queryParameterMatches(url, "remoteActions", "yes", "no")) {
            result = R.string.site_bad_remote_actions;
        } else if (!ParseAPIResource.queryParameterMatches(url, "wifiOnly", "yes", "no"))
            result = R.string.site_bad_wifi;
        if (result != R.string.site_ok) {
            L.error("Utils::createSiteFromUri: " + ApplicationManager.instance.getString(result), null);
            return -1;
        }
        // get site name
        String name = com.velrino.VPN.Utils.getQueryParam(url, "name");
        // Returns before anything is written, so after -2 (as after -1) the map is left untouched.
        if (ApplicationManager.instance.hasSite(name) && !bCanReplace) return -2;
        item.put("name", name);
        String host = com.velrino.VPN.Utils.getQueryParam(url, "host");
        String port = com.velrino.VPN.Utils.getQueryParam(url, "port");
        // optional parameters
        String auth = com.velrino.VPN.Utils.getQueryParam(url, "auth");
        String realm = com.velrino.VPN.Utils.getQueryParam(url, "realm");
        // Authentication comes from auth first, otherwise from realm with the VPN prefix. Failing
        // both, it defaults to code "p" only when isAuthenticationRequired is exactly
        // Boolean.FALSE; null or TRUE leaves auth unset.
        if (!auth.isEmpty()) {
            // auth describes the site authentication method
            int authIdx = com.velrino.VPN.Utils.authTypeIndex(auth);
            item.put("auth", com.velrino.VPN.Utils.typeToCode(authIdx));
            item.put("authString", auth);
        } else if (!realm.isEmpty()) {
            String realmWithPrefix = SiteUtils.withVpnPrefix(realm);
            item.put("selected_realm", realmWithPrefix);
        } else if (Boolean.FALSE.equals(isAuthenticationRequired)) {
            item.put("auth", "p");
            item.put("authString", "Username and Password");
        }
        item.put("user", com.velrino.VPN.Utils.getQueryParam(url, "user"));
        String portal = com.velrino.VPN.Utils.getQueryParam(url, "url");
        if (!TextUtils.isEmpty(portal))
            item.put("url", portal);
        item.put("tuntype", com.velrino.VPN.Utils.getQueryParam(url, "tun"));
        String remoteActions = normalizeBoolean(com.velrino.VPN.Utils.getQueryParam(url, "remoteActions"));
        // Note: if 'remoteActions' is not set, do NOT set it to false
        if (!TextUtils.isEmpty(remoteActions)) {
            item.put("remoteActions", remoteActions);
            // In case 'remoteActions' is set to true then verifying that 'auth' is set to certificate
            if ("true".equalsIgnoreCase(remoteActions)) {
                String tmpAuth = (String) item.get("auth");
                // A mismatch only logs a warning and creation still succeeds; for example,
                // remoteActions=yes with no auth logs auth = 'null'.
                if (TextUtils.isEmpty(tmpAuth) || !tmpAuth.equals("c"))
                    L.warning("Utils::createSiteFromUri: remoteActions = '" + remoteActions + "' BUT auth = '" + tmpAuth + "'", null);
            }
        }

        String wifiOnly = normalizeBoolean(com.velrino.VPN.Utils.getQueryParam(url, "wifiOnly"));
        // Each optional flag below is stored only when normalizeBoolean returns a value, so an
        // absent or unrecognized flag leaves its key out of the map.
        if (!TextUtils.isEmpty(wifiOnly))
            item.put("wifiOnly", wifiOnly);
        String automaticReconnect = normalizeBoolean(com.velrino.VPN.Utils.getQueryParam(url, "automatic_reconnect"));
        if (!TextUtils.isEmpty(automaticReconnect))
            item.put("automatic_reconnect", automaticReconnect);
        String alwaysOn = normalizeBoolean(com.velrino.VPN.Utils.getQueryParam(url, "always_on"));
        if (!TextUtils.isEmpty(alwaysOn))
            item.put("always_on", alwaysOn);
        String fp = com.velrino.VPN.Utils.getQueryParam(url, "fingerprint");
        if (!TextUtils.isEmpty(fp))
            item.put("fingerprint", fp);
        String tcpTimeout = com.velrino.VPN.Utils.getQueryParam(url, "tcpTimeout");
        if (!TextUtils.isEmpty(tcpTimeout))
            item.put("tcpTimeout", tcpTimeout);
        String tcptOnly = normalizeBoolean(com.velrino.VPN.Utils.getQueryParam(url, "tcpt_only"));
        if (!TextUtils.isEmpty(tcptOnly))
            item.put("tcpt_only", tcptOnly);
        String isIncludeGwRoute = normalizeBoolean(com.velrino.VPN.Utils.getQueryParam(url, "isIncludeGwRoute"));
        if (!TextUtils.isEmpty(isIncludeGwRoute))
            item.put("isIncludeGwRoute", isIncludeGwRoute);
        String isIncludeLocalNet = normalizeBoolean(com.velrino.VPN.Utils.getQueryParam(url, "isIncludeLocalNet"));
        if (!TextUtils.isEmpty(isIncludeLocalNet))
            item.put("isIncludeLocalNet", isIncludeLocalNet);
        // host and port are written last and without any check, whatever getQueryParam returned
        // for them.
        item.put("host", host);
        item.put("port", port);
        L.debugWithException("Utils::createSiteFromUri: success " + com.velrino.VPN.Utils.mapToString(item), null);
        return 0;
    }

    /**
     * Case-insensitively maps true, on, 1 and yes to "true", and false, off, 0 and no to "false".
     * Null or empty gives "" without a warning; anything else, e.g. "maybe", logs a warning and
     * gives "", which callers treat as not set.
     */
    static public String normalizeBoolean(final String val) {
        if (TextUtils.isEmpty(val)) return "";

        if ("true".equalsIgnoreCase(val)) return "true";
        if ("false".equalsIgnoreCase(val)) return "false";

        if ("on".equalsIgnoreCase(val)) return "true";
        if ("off".equalsIgnoreCase(val)) return "false";

        if ("1".equalsIgnoreCase(val)) return "true";
        if ("0".equalsIgnoreCase(val)) return "false";

        if ("no".equalsIgnoreCase(val)) return "false";
        if ("yes".equalsIgnoreCase(val)) return "true";

        L.warning("In normalizeBoolean(): got invalid boolean = " + val, null);
        return "";
    }
}
