/*
 * Builds the Android Bundles sent to start a VPN connection or to import a P12 certificate, from a
 * site's settings map. constructConnectRequest first copies the site fields, then picks an auth
 * code. Legacy sites, and sites with no selected realm, use the map's "auth" value. Realm sites
 * derive the code from an AuthSchemeInfo, which is either passed in or taken from the selected
 * realm; for a user-selected factor it comes from the JSON in "chosen_factor". Later steps can
 * still rewrite that code, and the bundle is finished with optional tunnel settings, the Wi-Fi
 * IPv4 address, and device and client details.
 */
package com.velrino.VPN;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.data.AuthSchemeInfo;
import com.velrino.VPN.data.AuthenticationMethod;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class Requests {

    /**
     * Returns null when map or ctx is null, when no realm can be selected, or when "chosen_factor"
     * is not valid JSON. A non-null authSchemeInfo from the caller skips the realm lookup
     * entirely.
     */
    static public Bundle constructConnectRequest(final Map map, final ContextWrapper ctx, AuthSchemeInfo authSchemeInfo)
    {

        if ((null == map) || (null == ctx)) {
            return null;
        }

        L.debugWithException("Requests::constructConnectRequest: SiteInfo " + Utils.mapToString(map), null);

        final boolean isLegacy = MainHandler.isLegacy(map);

        L.debugWithException("Requests::constructConnectRequest: legacy " + isLegacy, null);

        final Bundle b = new Bundle();

        // Only non-null values are copied, so a missing site field leaves no key in the bundle
        // rather than a null entry.
        for (final String key : BaseActivity.SITE_FIELD_KEYS) {
            final String val = (String) map.get(key);
            if (null != val) {
                b.putString(key, val);
            }
        }

        // This key is written even when absent from the map, in which case it holds null.
        b.putString("tuntype", (String) map.get("tuntype"));

        // If the map has a "auth_realms_conf_id", add it to the bundle's "loginOptionsMD5" key.
        if (map.containsKey("auth_realms_conf_id")) {
            b.putString("loginOptionsMD5", (String) map.get("auth_realms_conf_id"));
        }

        String auth;

        if (isLegacy) {
            auth = (String) map.get("auth");
            b.putString("auth", auth);
        } else {
            if (!map.containsKey("selected_realm")) {
                auth = (String) map.get("auth");
                b.putString("auth", auth);
            } else {
                b.putString("login_opt", (String) map.get("selected_realm"));
                // This repeats the earlier put without checking containsKey, so it can overwrite
                // that value with null.
                b.putString("loginOptionsMD5", (String) map.get("auth_realms_conf_id"));

                if (null == authSchemeInfo) {
                    final AuthRealm selectedRealm = com.velrino.VPN.data.Utils.selectRealm(map);

                    if (null == selectedRealm) {
                        L.error("Requests::constructConnectRequest: failed to get selected realms", null);
                        return null;
                    }

                    // Only the first scheme of the realm is consulted; a USER_SELECT scheme means
                    // the real factor was chosen elsewhere and stored as JSON under
                    // "chosen_factor".
                    authSchemeInfo = selectedRealm.authSchemes[0];

                    if (authSchemeInfo.type == AuthenticationMethod.AUTH_METHOD_USER_SELECT) {
                        try {
                            authSchemeInfo = AuthSchemeInfo.fromJSONObject(new JSONObject((String) map.get("chosen_factor")));
                        } catch (JSONException e) {
                            L.error("Requests::constructConnectRequest", e);
                            return null;
                        }
                    }
                }

                auth = authSchemeInfo.type.toAuth();

                if (auth.equals("c")) {
                    // A certificate stored in the KeyChain is sent as token authentication.
                    final Context context = ctx.getApplicationContext();
                    // The cast requires the application context to be an ApplicationManager and
                    // throws ClassCastException otherwise.
                    final ApplicationManager app = (ApplicationManager) context;
                    final Map cert = app.findCertificate((String) map.get("p12file"));

                    if ((null != cert) && ("KeyChain".equals(cert.get("type")))) {
                        auth = "t";
                    }
                }

                b.putString("auth", auth);
            }
        }

        // This check also applies to legacy auth values, so a "t" taken straight from the map
        // drops the P12 path too.
        if ("t".equals(auth)) {
            b.remove("p12file");
        }

        // This override runs last among the auth steps, so an identity-provider scheme always ends
        // up as "p", whatever the map or the certificate check produced.
        if ((null != authSchemeInfo) &&
            (authSchemeInfo.type == AuthenticationMethod.AUTH_METHOD_IDENTITY_PROVIDER)) {

            auth = "p";

            b.putString("auth", auth);

            // The user name is not sent for Identity Provider login.

            b.putString("user", "");
        }

        // Each optional setting is copied only when non-null and non-empty; an empty string in the
        // map is treated the same as a missing key.
        final String tcpTimeout = (String) map.get("tcpTimeout");

        if (!TextUtils.isEmpty(tcpTimeout)) {
            b.putString("tcpTimeout", tcpTimeout);
        }

        final String tcptOnly = (String) map.get("tcpt_only");

        if (!TextUtils.isEmpty(tcptOnly)) {
            b.putString("tcpt_only", tcptOnly);
        }

        final String isIncludeGwRoute = (String) map.get("isIncludeGwRoute");

        if (!TextUtils.isEmpty(isIncludeGwRoute)) {
            b.putString("isIncludeGwRoute", isIncludeGwRoute);
        }

        final String isIncludeLocalNet = (String) map.get("isIncludeLocalNet");

        if (!TextUtils.isEmpty(isIncludeLocalNet)) {
            b.putString("isIncludeLocalNet", isIncludeLocalNet);
        }

        // The value stays empty when there is no WifiManager, no connection info, an address of 0,
        // or an exception, and then no "wifi_ifaddr" key is added.
        String ifaddr = "";

        try {
            final WifiManager wifi = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if ((null != wifi)) {
                final WifiInfo info = wifi.getConnectionInfo();

                if ((null != info)) {
                    if ((0 != info.getIpAddress())) {
                        byte[] ipbytes = new byte[4];

                        // getIpAddress packs the first octet in the lowest byte, so it is unpacked
                        // lowest-first; for example 0x0100A8C0 gives bytes C0, A8, 00, 01, which
                        // is 192.168.0.1.
                        ipbytes[3] = (byte)(info.getIpAddress() >> 24);
                        ipbytes[2] = (byte)(info.getIpAddress() >> 16);
                        ipbytes[1] = (byte)(info.getIpAddress() >> 8);
                        ipbytes[0] = (byte)(info.getIpAddress() >> 0);

                        ifaddr = InetAddress.getByAddress(ipbytes).getHostAddress();
                    }
                }
            }
        }

        catch(RuntimeException e) {
            L.debugWithException("In getWifiIf(): got exception ",e);
        }

        catch(UnknownHostException e) {
            // Ignore it.
        }

        if (!TextUtils.isEmpty(ifaddr)) {
            b.putString("wifi_ifaddr", ifaddr);
        }

        b.putString("osname",          "Android"              );
        b.putString("osver",           Build.VERSION.RELEASE  );
        b.putString("devid",           map.containsKey("devid") ? (String)map.get("devid") : Utils.getDeviceId(ctx).toString());
        b.putString("devname",         Build.MODEL            );
        b.putString("devtypeextended", Build.MODEL            );
        b.putString("clname",          "Mobile VPN"           );

        final String version = SendLogActivity.getAppVersion(ctx);

        b.putString("clver",   version                                  );
        // This keeps the text after the last occurrence of character code 46. When that character
        // is absent, lastIndexOf returns -1, so the whole version string is used.
        b.putString("clbuild", version.substring(version.lastIndexOf(46) + 1));

        b.putString("macAddress", map.containsKey("devid") ? (String)map.get("devid") : ApplicationManager.instance.macAddress);

        L.debugWithException("Requests::constructConnectRequest: Request " + Utils.bundleToString(b), null);

        return b;
    }

    /**
     * Returns null for a null map or an empty path; map values are copied as-is, so missing keys
     * become null entries.
     */
    static public Bundle constructP12Request(final Map map, final String path)
    {
        if ((null == map) || Utils.isEmpty(path)) {
            return null;
        }

        final Bundle b = new Bundle();

        final String host        = (String)map.get("host"       );
        final String port        = (String)map.get("port"       );
        final String fingerprint = (String)map.get("fingerprint");
        final String cn          = (String)map.get("cn"         );
        final String cacert      = (String)map.get("cacert"     );

        b.putString("host",        host       );
        b.putString("port",        port       );
        b.putString("fingerprint", fingerprint);
        b.putString("cn",          cn         );
        b.putString("cacert",      cacert     );

        b.putString("p12file", path);

        return b;
    }
}
