/*
 * Static helpers used by the VPN service for stored certificate data. findCertificate parses the
 * "certInfo" JSON held in SharedPreferences and returns the first certificate whose "p12file" or
 * "alias" field matches the given name. shouldAutoRenew then decides from such a map whether the
 * certificate is in its final twelfth of validity. Both return a neutral result (null or false)
 * and log instead of throwing when data is missing or malformed.
 */
package com.velrino.VPN;

import android.content.SharedPreferences;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * General helper class for service operations
 */
abstract class ServiceHelper {
    /**
     * Find certificate data by p12 file name or alias
     *
     * @param info.    SharedPreference with certificates data
     * @param p12File. Certificate file name
     * @param type.    p12 file name or alias
     * @return Map of certificate data
     */
    public static HashMap findCertificate(SharedPreferences info, String p12File, int type) {
        // Stays null when p12File is null, the preference is missing, the JSON fails to parse, or
        // nothing matches.
        HashMap res = null;
        if (p12File != null) {
            String cer_info = info.getString("certInfo", null);

            if (cer_info != null) {
                try {
                    JSONObject httpResJson = new JSONObject(cer_info);
                    JSONArray httpResArray = httpResJson.getJSONArray("certificates");
                    int sz = httpResArray.length();
                    for (int i = 0; i < sz; i++) {
                        JSONObject jObject = httpResArray.getJSONObject(i);
                        HashMap aCert = ApplicationManager.jsonToMap(jObject);
                        // type 1 matches on "p12file" and type 6 on "alias"; any other type never
                        // matches, so the whole array is scanned and null is returned.
                        switch (type) {
                            case 1:
                                String p12FileParam = (String) aCert.get("p12file");
                                if (p12FileParam != null && p12FileParam.equals(p12File)) {
                                    res = aCert;
                                }
                                break;
                            case 6:
                                String aliasParam = (String) aCert.get("alias");
                                if (aliasParam != null && aliasParam.equals(p12File)) {
                                    res = aCert;
                                }
                                break;
                            default:
                                break;
                        }
                        // Stops at the first match, so duplicate names resolve to the earliest
                        // entry in the array.
                        if (null != res)
                            break;
                    }
                } catch (JSONException e) {
                    L.error("In Service: internal error - parsing preferences", e);
                }
            } else {
                L.error("In Service::getCertInfo(): failed to get info from SharedPreference", null);
            }
        }
        return res;
    }

    /**
     * Check whether certificate is inside validity period and time elapsed is more than 1/12
     *
     * @param info. Certificate data
     * @return true certificate should be autorenew, false otherwise
     */
    public static boolean shouldAutoRenew(Map info) {
        boolean res = false;
        if (info != null) {
            // Only certificates whose "cert_pass_req" value is exactly the string "false" are
            // considered; a missing key or any other value returns false.
            if ("false".equals(info.get("cert_pass_req"))) {
                Date notBefore = Certificate.getNotBefore(info);
                Date notAfter = Certificate.getNotAfter(info);
                if (notBefore != null && notAfter != null) {
                    Date now = new Date(System.currentTimeMillis());
                    // The validity window is inclusive at both ends: now equal to notBefore or
                    // notAfter still counts as valid.
                    if (!now.before(notBefore) && !now.after(notAfter)) {
                        Calendar begin = Calendar.getInstance();
                        begin.setTime(notBefore);
                        long beginMillisecs = begin.getTimeInMillis();
                        Calendar end = Calendar.getInstance();
                        end.setTime(notAfter);
                        long endMillisecs = end.getTimeInMillis();
                        // True when less than one twelfth of the validity period remains. With a
                        // 360-day validity the twelfth is 30 days: on day 331, 331 + 30 = 361 >
                        // 360 gives true; on day 330, 330 + 30 = 360 is not greater, so false.
                        if (now.getTime() + (endMillisecs - beginMillisecs) /
                                12L > endMillisecs) {
                            res = true;
                        }
                    } else {
                        L.debugWithException("In ServiceHelper::shouldAutoRenew(): certificate not within validity period", null);
                    }
                } else {
                    L.warning("In ServiceHelper::shouldAutoRenew(): failed to get validity period from certificate info", null);
                }
            } else {
                L.debugWithException("In ServiceHelper::shouldAutoRenew(): certificate require password", null);
            }
        } else {
            L.error("In ServiceHelper::shouldAutoRenew(): certificate info is null, bailing out", null);
        }
        return res;
    }
}
