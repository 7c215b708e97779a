/*
 * Static helpers used around the VPN service, none of which keep state between calls. They turn
 * ASN.1 UTC times into epoch milliseconds, build a reason-set string inside a Bundle, map names to
 * fixed indices or codes, and convert between bytes, hex text and dotted IPv4 strings. Bundles,
 * maps and URIs are turned into log text with values masked when their key is in
 * Service.sensitiveKeys or, for Bundles and maps, is "cacert". A device UUID is kept in shared
 * preferences, and certificate subjects are reduced to a user name.
 */
package com.velrino.VPN;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import unnamed.StringHelpers;

public abstract class Utils implements Constants {
    public enum DeviceType {PHONE, TABLET, TV}

    /**
     * Accepts only the UTCTime forms YYMMDDHHMMZ (11 characters) and YYMMDDHHMMSSZ (13
     * characters), and returns epoch milliseconds as a string or null.
     */
    public static String parseAsn1Time(String date) {
        String result = null;
        String timeZone = "UTC";
        String dateFormat = null;

        int len = date.length();
        if (len == 11 && date.charAt(10) == 'Z') {
            char firstChar = date.charAt(0);
            // Two-digit years 00 to 49 become 20xx and 50 to 99 become 19xx; for example,
            // "5001010000Z" becomes "195001010000UTC" and is parsed with yyyyMMddHHmmz.
            if (firstChar < '5') {
                // The trailing 'Z' is replaced with "UTC" so that the 'z' pattern letter can read
                // the zone.
                date = "20" + date.substring(0, 10) + timeZone;
            } else {
                date = "19" + date.substring(0, 10) + timeZone;
            }
            dateFormat = "yyyyMMddHHmmz";
        } else if (len == 13 && date.charAt(12) == 'Z') {
            char firstChar = date.charAt(0);
            if (firstChar < '5') {
                date = "20" + date.substring(0, 12) + timeZone;
            } else {
                date = "19" + date.substring(0, 12) + timeZone;
            }
            dateFormat = "yyyyMMddHHmmssz";
        }

        if (dateFormat != null) {
            SimpleDateFormat f = new SimpleDateFormat(dateFormat, Locale.ROOT);
            try {
                Date expirationDate = f.parse(date);
                if (expirationDate == null) {
                    L.error("Failed to parse time stamp format='" + dateFormat + "', input='" + date + "'", null);
                } else {
                    result = Long.toString(expirationDate.getTime());
                }
            } catch (ParseException e) {
                L.error("Failed to parse time stamp format='" + dateFormat + "', input='" + date + "'", e);
            }
        } else {
            L.error("Unable to recognize ASN1Time format, input='" + date + "'", null);
        }

        return result;
    }

    public static void addTrustFailedReason(Bundle vData, TRUST_FAILED_REASONS vReason) {
        // "reasons" holds the text of an EnumSet, such as "[A]"; a new reason is inserted before
        // the closing bracket, giving "[A,B]", and duplicates are not removed.
        String reason = vData.getString("reasons");
        if (reason == null)  { // create a new set if necessary
            Set<TRUST_FAILED_REASONS> s = EnumSet.noneOf(TRUST_FAILED_REASONS.class);
            s.add(vReason);
            reason = s.toString();
        }
        else { // add to existing set
            reason = new StringBuffer(reason).insert(reason.length() - 1, "," + vReason.toString()).toString();
        }

        vData.putString("reasons", reason);
    }

    /**
     * Types 1, 3 and 6 map to "c", "r" and "t"; every other value, including 0 and negative
     * numbers, maps to "p".
     */
    public static String typeToCode(int type) {
        switch (type) {
            case 1:
                return "c";
            case 3:
                return "r";
            case 6:
                return "t";
        }
        return "p";
    }

    public static int authTypeIndex(String authType) {
        // The auth_array resource must have at least seven entries when a non-empty name reaches
        // the later comparisons.
        String[] types = ApplicationManager.appContext.getResources().getStringArray(R.array.auth_array);
        if (authType != null && !authType.isEmpty()) {
            // Spaces are removed from both sides and case is ignored, so "Two Factor" matches
            // "twofactor".
            authType = authType.replace(" ", "");

            if (authType.compareToIgnoreCase(types[0].replace(" ", "")) == 0) {
                return 0;
            }
            if (authType.compareToIgnoreCase(types[1].replace(" ", "")) == 0) {
                return 1;
            }
            if (authType.compareToIgnoreCase(types[2].replace(" ", "")) == 0) {
                return 2;
            }
            if (authType.compareToIgnoreCase(types[3].replace(" ", "")) == 0) {
                return 3;
            }
            // Index 5 is checked before index 4, so if both entries match the same text, 5 is
            // returned.
            if (authType.compareToIgnoreCase(types[5].replace(" ", "")) == 0) {
                return 5;
            }
            if (authType.compareToIgnoreCase(types[4].replace(" ", "")) == 0) {
                return 4;
            }
            if (authType.compareToIgnoreCase(types[6].replace(" ", "")) == 0) {
                return 6;
            }
        }
        // A null, empty or unmatched name falls back to index 0.
        return 0;
    }

    public static String bytesToHex(byte[] arr) {
        StringBuilder s = new StringBuilder();
        for (byte b : arr) {
            // Each byte is printed unsigned, in lowercase and without zero padding: {10, -1}
            // becomes "0xa 0xff". hexStringToBytes reads this format back.
            s.append("0x").append(Integer.toString(b & 0xFF, 16)).append(' ');
        }
        if (s.length() > 0) {
            s.deleteCharAt(s.length() - 1);
        }

        return s.toString();
    }

    public static String bundleToString(Bundle bundle) {
        StringBuilder s = new StringBuilder();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object o = bundle.get(key);
                // check whether the key is in the list of parameters that should be hidden
                // for security reasons
                if (((Service.sensitiveKeys.contains(key)) || "cacert".equalsIgnoreCase(key)) == false) {
                    if (o instanceof Uri) {
                        s.append(key).append("=").append(uriToString((Uri) o));
                    } else if (o instanceof String[]) {
                        s.append(key).append("=[").append(TextUtils.join(",", (String[])o)).append(']');
                    } else if (o instanceof Parcelable[]) {
                        // Every element of a Parcelable array must be a Bundle for the cast; each
                        // element is rendered recursively inside brackets.
                        Bundle reasons[] =
                                (((Parcelable[])o).length == 0) ?
                                        null :
                                        new Bundle[((Parcelable[])o).length];
                        for (int i = 0; i < ((Parcelable[])o).length; ++i) {
                            reasons[i] = (Bundle)((Parcelable[])o)[i];
                        }
                        s.append(key).append("=[");
                        for (int i = 0; reasons != null && i < reasons.length; ++i) {
                            if (i > 0) {
                                s.append(", ");
                            }
                            s.append(bundleToString(reasons[i]));
                        }
                        s.append(']');
                    }
                    else if (o instanceof Bundle) {
                        s.append(key).append("=<").append(bundleToString((Bundle)o)).append('>');
                    }
                    else {
                        s.append(key).append("=").append((o == null) ? "null" : o.toString().trim());
                    }
                }
                else {
                    s.append(key).append("=").append((o == null) ? "null" : "***"); // replace value with ***
                }
                s.append(", ");
            }
        }

        // Each entry is followed by ", ", and trim removes only the last space, so the output ends
        // with a comma, for example "a=1, b=***,".
        return s.toString().trim();
    }

    /**
     * Rebuilds only the scheme, host, path and query, so user info, port and fragment are not
     * shown; a query value whose name is sensitive is masked.
     */
    public static String uriToString(Uri vUri) {
        StringBuilder s = new StringBuilder();
        s.append(vUri.getScheme()).append("://");
        if (!TextUtils.isEmpty(vUri.getHost())) {
            s.append(vUri.getHost());
        }
        s.append(vUri.getPath());
        if (!TextUtils.isEmpty(vUri.getQuery())) {
            s.append('?');
        }
        Set<String> pNames = vUri.getQueryParameterNames();
        String val;
        for (String pName : pNames) {
            s.append(pName).append('=');
            // getQueryParameter returns the first value for a name, so a repeated parameter
            // appears once.
            val = vUri.getQueryParameter(pName);
            if (Service.sensitiveKeys.contains(pName)) {
                s.append("***");
            }
            else {
                s.append(val);
            }
            s.append('&');
        }
        // remove the trailing '&'
        if (!pNames.isEmpty()) {
            s.deleteCharAt(s.length() - 1);
        }
        return s.toString();
    }

    public static UUID getDeviceId(Context vContext) {
        final String PREFS_NAME = "Nemo";
        final String KEY_DEVID = "devID";

        SharedPreferences settings = vContext.getSharedPreferences(PREFS_NAME, 0);
        UUID id = null;
        // Stored in the "Nemo" preferences under "devID"; a stored value that is not a valid UUID
        // makes fromString throw IllegalArgumentException.
        String strId = settings.getString(KEY_DEVID, "");
        if (!Utils.isEmpty(strId)) {
            id = UUID.fromString(strId);
        } else {
            id = UUID.randomUUID();
            // If the commit fails, the new id is still returned but is not saved, so the next call
            // creates a different one.
            if (!settings.edit().putString(KEY_DEVID, id.toString()).commit()) {
                L.error("In Utils.getDeviceId(): failed to save device ID to shared preferences", null);
            }
        }

        return id;
    }

    public static String ipToString(long lIp) {
        if (lIp == 0) {
            return "0.0.0.0";
        } else {
            return (((lIp >>> 24) & 0xFF) + "." +
                    ((lIp >>> 16) & 0xFF) + "." +
                    ((lIp >>> 8) & 0xFF) + "." +
                    (lIp & 0xFF));
        }
    }

    public static String ipToStringReversed(long lIp) {
        if (lIp == 0) {
            return "0.0.0.0";
        } else {
            return ((lIp & 0xFFL) + "." +
                    ((lIp >>> 8) & 0xFF) + "." +
                    ((lIp >>> 16) & 0xFF) + "." +
                    ((lIp >>> 24) & 0xFF));
        }
    }

    public static String getQueryParam(Uri uri, String vParamName) {
        if (uri != null) {
            String str = uri.getQueryParameter(vParamName);
            if (str != null) {
                // The '+' signs left in the query value are turned into spaces; a null uri or a
                // missing parameter gives "".
                return (str.replace("+", " "));
            }
        }

        return "";
    }

    static public String parseCertUser(String vUserName, String vSeparator) {
        Map<String, String> nps = new HashMap<>(); // name parts
        String split[];
        // The separator is a regular expression, because String.split is used. Each part must look
        // like NAME=value, and parts without '=' are logged and skipped.
        for (String namePart : vUserName.split(vSeparator)) {
            if (!Utils.isEmpty(namePart)) {
                split = namePart.split("=", 2);
                if (split.length < 2) {
                    L.error("bad name part: '" + namePart + "'", null);
                }
                else {
                    String s0 = split[0].trim().toUpperCase();

                    //if there are 2+ attributes of the same type, then only the first one will be used
                    if (false == nps.containsKey(s0)) {
                        nps.put(s0, split[1].trim());
                    }
                }
            }
        }

        String user = "certificate user";
        // UID is preferred over CN: "CN=host1,UID=u7" with separator "," gives "u7", and when
        // neither is present the result is "certificate user".
        if (nps.containsKey("UID")) {
            user = nps.get("UID");
        }
        else if (nps.containsKey("CN")) {
            user = nps.get("CN");
        }

        return user;
    }

    /**
     * True for an IPv4 dotted quad or an IPv6 literal, so no name lookup is needed.
     */
    public static boolean isIpAddress(String vStr) {
        return vStr != null && (vStr.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")
                || vStr.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*(%\\w+)?"));
    }

    public static boolean isEmpty(String vStr) {
        return ((vStr == null) || (vStr.length() == 0));
    }

    public static String mapToString(Map map) {
        StringBuilder s = new StringBuilder();
        if (map != null) {
            for (Object key : map.keySet()) {
                // The separator goes before each entry after the first, so unlike bundleToString
                // there is no trailing comma.
                if (s.length() > 0) {
                    s.append(", ");
                }
                Object o = map.get(key);
                // check whether the key is in the list of parameters that should be hidden
                // for security reasons
                if (((Service.sensitiveKeys.contains(key)) || "cacert".equalsIgnoreCase((String)key))) {
                    s.append(key).append("=").append((o == null) ? "null" : "***"); // replace value with ***
                }
                else {
                    s.append(key).append("=").append((o == null) ? "null" : o.toString().trim());
                }
            }
        }

        return s.toString().trim();
    }

    public static ProgressDialog showProgressDialog(Context c, CharSequence message) {
        ProgressDialog dlg = null;
        try {
            // The dialog is indeterminate and has an empty title; if showing it throws, null is
            // returned, so callers must check for null.
            dlg = ProgressDialog.show(c, "", message, true);
        } catch (Throwable t) {
            L.error("showProgressDialog", t);
        }

        return dlg;
    }

    public static byte[] hexStringToBytes(String str) {
        byte res[] = null;
        if (str != null) {
            // Expects the space-separated output of bytesToHex; Integer.decode accepts the "0x"
            // prefix, and byteValue keeps the low 8 bits, so "0xff" gives -1.
            String hexz[] = str.split(" ");
            res = new byte[hexz.length];
            for (int i = 0; i < hexz.length; i++) {
                try {
                    res[i] = Integer.decode(hexz[i]).byteValue();
                } catch (NumberFormatException vE) {
                    L.error("In Utils.stob(): invalid string", vE);
                    // Any token that cannot be decoded, including the empty token produced by an
                    // empty string, makes the whole result null.
                    res = null;
                    break;
                }
            }
        }

        return res;
    }

    static public String getKeyFilePath(Context vContext, String vKeyId) {
        // The file lies in the certs entry under the app's files directory, named by
        // StringHelpers.concat from "key", the id and ".p12"; no directory is created here.
        return (new File(vContext.getFileStreamPath("certs").getAbsolutePath(), StringHelpers.concat("key", vKeyId, ".p12")).getAbsolutePath());
    }
}
