/*
 * Copies a certificate chosen in another activity into a site's settings, finding it in the
 * application's certificate list by the certPos extra of the returned Intent. The certificate type
 * picks the authentication mode. A pkcs#12 entry, or an entry without a type that holds p12file,
 * stores its file name; a KeyChain entry stores its alias. Both kinds of id end up under p12file.
 */
package com.velrino.VPN.utils;

import android.content.Intent;
import android.text.TextUtils;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.R;

import java.util.Map;

public abstract class SitesUtils {

    /**
     * check data returned and apply certificate to the site settings
     * @param vpnSiteSettings the site settings
     * @param certIntent Intent received from ActivityResult
     * @param tag for logging, the name of the caller function to be used in the log messages
     * @return true if extracted data and applied to the site settings; false otherwise
     */
    public static boolean applyCertificate(Map<String,String> vpnSiteSettings, Intent certIntent,
                                    String tag)
    {
        if (certIntent != null) {
            final ApplicationManager app = ApplicationManager.instance;
            String certTypes[] = app.getResources().getStringArray(R.array.auth_array);
            String id;
            Map<String, String> certInfo;
            // A missing extra yields -1, and the lookup result alone decides whether the call
            // fails here.
            int certPos = certIntent.getIntExtra("certPos", -1);
            certInfo = app.getCertificate(certPos);
            if (certInfo == null) {
                L.error("In " + tag + ": activity returned an invalid certificate id", null);
                return false;
            } else {
                String tmp = certInfo.get("certuser");
                vpnSiteSettings.put("certuser", tmp);
                vpnSiteSettings.put("user", tmp);
                vpnSiteSettings.put("certnotafter", certInfo.get("not_after"));
                String type = certInfo.get("type");
                // The display label is index 1 of auth_array for file certificates and index 6 for
                // KeyChain ones, so the array needs at least seven entries.
                if ((type == null && certInfo.containsKey("p12file")) || "pkcs#12".equals(type)) {
                    id = certInfo.get("p12file");
                    if (!TextUtils.isEmpty(id)) {
                        vpnSiteSettings.put("auth", "c");
                        vpnSiteSettings.put("authString", certTypes[1]);
                        vpnSiteSettings.put("cert_type", "Certificate");
                    }
                } else if ("KeyChain".equals(type)){
                    id = certInfo.get("alias");
                    if (!TextUtils.isEmpty(id)) {
                        vpnSiteSettings.put("auth", "t");
                        vpnSiteSettings.put("authString", certTypes[6]);
                        vpnSiteSettings.put("cert_type", "Certificate Token");
                    }
                } else {
                    L.error("In " + tag + ": unknown certificate type =" + type, null);
                    return false;
                }
                // An empty id leaves auth and cert_type unset and returns false, although
                // certuser, user and certnotafter have already been written.
                if (!TextUtils.isEmpty(id)) {
                    vpnSiteSettings.put("p12file", id);
                    L.debugWithException("In " + tag + ": id=" + id, null);
                    return true;
                }
            }
        }
        return false;
    }
}
