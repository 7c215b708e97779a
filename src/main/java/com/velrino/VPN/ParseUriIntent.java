/*
 * Turns an incoming URI into a command Bundle. The "connect" and "disconnect" query parameters
 * each need a non-empty siteName, and connect is checked first, so a URI carrying both is a
 * connect. Any other URI is tried as a site-creation link, and null means nothing usable matched.
 */
package com.velrino.VPN;

import android.net.Uri;
import android.os.Bundle;

import com.velrino.VPN.Logging.L;

public abstract class ParseUriIntent implements Constants {

    // Gets a bundle of relevant data to pass for processing if uri command matches something we expect
    // Makes sure that required data is in uri that is needed for specific command
    // returns null if expectations do not match associated uri not valid for processing
    public static Bundle parse(Uri uri) {
        L.debug("ParseUriIntent");
        if (uri == null) {
            L.debug("ParseUriIntent: No uri supplied");
            return null;
        }
        // Read once and shared by both the connect and the disconnect branch.
        String siteName = Utils.getUriParameter(uri, "siteName");

        String connect = "connect";
        try {
            // If getQueryParameter throws a NullPointerException, connect keeps the literal
            // "connect", which is non-null and so counts as present.
            connect = uri.getQueryParameter(connect);
        } catch (NullPointerException e) {
        }

        if (connect != null) {
            L.debug("ParseUriIntent, Connect API method was called");
            if (Utils.isEmpty(siteName)) {
                L.debug("ParseUriIntent, Connect: Name missing from URI");
                return null;
            } else {
                Bundle args = new Bundle();
                args.putString("siteName", siteName);
                args.putString("apiCommandType", "connect");
                // Marks the command as needing actions on the remote site, which the createSite
                // bundle does not set.
                args.putBoolean("apiRemoteActionsRequired", true);
                L.debug("ParseIntentUri, Successful command - return bundle.");
                return args;
            }
        }

        String disconnect = "disconnect";
        try {
            disconnect = uri.getQueryParameter(disconnect);
        } catch (NullPointerException e) {
        }

        if (disconnect != null) {
            L.debug("ParseUriIntent, Disconnect API method was called");
            if (Utils.isEmpty(siteName)) {
                L.debug("ParseUriIntent, Disconnect: Name missing from URI");
                return null;
            } else {
                Bundle args = new Bundle();
                args.putString("siteName", siteName);
                args.putString("apiCommandType", "disconnect");
                args.putBoolean("apiRemoteActionsRequired", true);
                L.debug("ParseIntentUri, Successful command - return bundle.");
                return args;
            }
        }

        Uri siteCreationURI;
        Bundle siteCreationBundle = new Bundle();

        // Receives the whole URI string; a null result means the URI is not a site-creation link,
        // and the method returns null.
        siteCreationURI = ParseAPIResource.getSiteCreationUri(uri.toString());
        if (null != siteCreationURI) {
            L.debug("ParseUriIntent, Site create api method was called");
            siteCreationBundle.putString("siteCreationURI", siteCreationURI.toString());
            siteCreationBundle.putString("apiCommandType", "createSite");

            L.debug("ParseIntentUri, Successful command - return bundle.");
            return siteCreationBundle;
        }

        return null;
    }
}
