/*
 * Turns a site description string into a cpvpn:/? URI that holds only known site parameters, with
 * defaults filled in. parseToValidSiteUri wraps the input as a query and keeps each allowed
 * parameter under its canonical spelling, logging and dropping the rest. It then adds missing
 * values through setQueryParameter and maps the realm. queryParameterMatches tests a parameter of
 * such a URI against expected values.
 */
package com.velrino.VPN;

import android.net.Uri;
import android.text.TextUtils;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.utils.SiteUtils;

import java.util.Set;

public abstract class ParseAPIResource implements Constants
{
    /**
     * Canonical parameter names. Incoming names match them ignoring case and are rewritten to this
     * spelling, so "HOST" becomes "host".
     */
    public static final String[] validParams = {"host", "name", "fingerprint", "user", "regkey", "auth", "tun", "port",
            "url", "remoteActions", "wifiOnly", "tcpTimeout", "realm", "tcpt_only", "isIncludeGwRoute","isIncludeLocalNet" };
    public static Uri parseToValidSiteUri(String site)
    {
        // With no '?' the whole input is the query: "host=a&port=1" becomes
        // "cpvpn:/?host=a&port=1".
        String uriString = "cpvpn:/?" + site;

        String[] arr = site.contains("?") ? site.split("\\?") : null;
        if (arr != null && arr.length > 1)
        {
            // A leading cpvpn:/ is kept once and the parts after it are joined back with '?', so
            // "cpvpn:/?host=a" gives "cpvpn:/?host=a".
            if (arr[0].startsWith("cpvpn:/"))
            {
                uriString = "cpvpn:/";
                for (int i = 1; i < arr.length; i++)
                {
                    uriString += "?" + arr[i];
                }
            }
            else
            {
                uriString = "cpvpn:/?" + site;
            }
        }

        Uri uri = Uri.parse(uriString);

        Set<String> qpNames = uri.getQueryParameterNames();
        StringBuilder builder = new StringBuilder("cpvpn:/?");
        // Each name is visited once, and getQueryParameter returns its first decoded value, so a
        // repeated parameter keeps only its first value.
        for (String qp : qpNames)
        {
            String value = uri.getQueryParameter(qp);
            String validParam = null;

            for(String param : validParams)
            {
                if (param.compareToIgnoreCase(qp) == 0)
                {
                    validParam = param;
                    break;
                }
            }

            if (validParam==null)
            {
                L.error("parseToValidSiteUri(): invalid URI parameter: '" + qp + "'", null);
            }
            else
            {
                // Encoded again, so a value holding '&', '=' or '%' stays one value.
                builder.append("&").append(validParam).append("=").append(Uri.encode(value));
            }
        }

        // Drops the '&' put before the first pair. With no allowed parameters, the result is just
        // "cpvpn:/?".
        Uri parsedURI = Uri.parse(builder.toString().replace("cpvpn:/?&", "cpvpn:/?"));

        // if required, add name parameter
        String host = parsedURI.getQueryParameter("host");
        String name = parsedURI.getQueryParameter("name");
        // A missing or empty name takes the host value, if there is a host.
        if ((null == name || name.isEmpty()) && host != null)
        {
            parsedURI = setQueryParameter(parsedURI, "name", host);
        }
        // add default values for additional parameters missing from URI

        // default port number
        String port = parsedURI.getQueryParameter("port");
        // Each default below is applied only when its parameter is missing or empty, and
        // setQueryParameter moves that pair to the end.
        if (null == port || port.isEmpty()) {
            parsedURI = setQueryParameter(parsedURI, "port", "443");

        }
        // default tun stack
        String tunStack = parsedURI.getQueryParameter("tun");
        if (null == tunStack || tunStack.isEmpty()) {
            parsedURI = setQueryParameter(parsedURI, "tun", "kmp");
        }


        // default remoteActions
        String remoteActions = parsedURI.getQueryParameter("remoteActions");
        if (null == remoteActions || remoteActions.isEmpty()) {
            parsedURI = setQueryParameter(parsedURI, "remoteActions", "no");
        }


        // default wifiOnly
        String wifiOnly = parsedURI.getQueryParameter("wifiOnly");
        if (null == wifiOnly || wifiOnly.isEmpty()) {
            parsedURI = setQueryParameter(parsedURI, "wifiOnly", "no");
        }


        // default tcpTimeout
        String tcpTimeout = parsedURI.getQueryParameter("tcpTimeout");
        if (null == tcpTimeout || tcpTimeout.isEmpty()) {
            parsedURI = setQueryParameter(parsedURI, "tcpTimeout", "0");
        }

        // realm validation
        String realm = parsedURI.getQueryParameter("realm");
        if (!TextUtils.isEmpty(realm))
        {
            // The words standard and legacy, in any case, become "vpn". Any other non-empty realm
            // is replaced by what SiteUtils.withVpnPrefix returns for it.
            if (realm.equalsIgnoreCase("standard") || realm.equalsIgnoreCase("legacy"))
            {
                parsedURI = setQueryParameter(parsedURI, "realm", "vpn");
            }
            else {
                realm = SiteUtils.withVpnPrefix(realm);
                parsedURI = setQueryParameter(parsedURI,"realm", realm);
            }
        }


        return parsedURI;
    }

    /**
     * Removes existing name=value pairs by regex and appends the new pair, encoded, with spaces
     * turned into "+". The other pairs keep their encoded form. Example: "cpvpn:/?port=1&tun=x"
     * with port 443 gives "cpvpn:/?tun=x&port=443".
     */
    public static Uri setQueryParameter(Uri uri, String name, String value)
    {
        String encodedValue = Uri.encode(value, " ").replaceAll(" ", "+");

        // The regex removes each pair for the name, with spaces allowed before '=', along with the
        // '&' after it. Removing a last pair leaves a trailing '&', so "a=1&port=1" becomes
        // "a=1&&port=443" before the next line collapses "&&".
        String temp = (uri.getScheme() + ":/?" + uri.getEncodedQuery()).replaceAll(name + "[ ]*=[^&]*&*", "") + "&" + name + "=" + encodedValue;

        return Uri.parse(temp.replaceAll("&&", "&").replaceAll(":/?&", ":/?"));
    }

    /**
     * Returns true only when the parameter is present and non-empty and either no expected values
     * are given or one of them equals it ignoring case. Example: "tun=KMP" matches "kmp".
     */
    public static boolean queryParameterMatches(Uri uri, String paramName, String... expectedValue)
    {
        String paramValue = uri.getQueryParameter(paramName);
        if (!TextUtils.isEmpty(paramValue))
        {
            if (expectedValue.length == 0)
            {
                return true;
            }
            else
            {
                for (String value : expectedValue)
                {
                    if (value.equalsIgnoreCase(paramValue))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
