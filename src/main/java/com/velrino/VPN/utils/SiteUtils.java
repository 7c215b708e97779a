/*
 * Merges site parameters parsed from a configuration URI into a cloned settings map and reports
 * through UpdateResult whether the site changed or which input is still missing. handleSiteUpdate
 * dispatches on state, while updateRealms and updateCertificate store the supplied data, move
 * state to GOT_REALMS or GOT_CERTIFICATE, and call it again. The static helpers selectRealm,
 * checkCertificateAlias and mergeSiteConfig act on whatever map is passed in. Every step writes
 * into the settings field, so the map handed to the constructor is left unchanged.
 */
package com.velrino.VPN.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.SiteCreation.ConfigurationResult;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.data.PerAppConfiguration;
import com.velrino.VPN.data.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one site update as a state machine over a private copy of the settings. A result that
 * asks for realms or a certificate parks the state until updateRealms or updateCertificate
 * supplies the data and re-enters.
 */
public class SiteUtils {
    /**
     * Runs one step for the current state and returns its outcome; this result also decides the
     * next state, as handled at the end of the method.
     */
    public final UpdateResult handleSiteUpdate() {
        L.debugWithException("SiteUpdater::updateSite: state = " + state.toString() + " <" + com.velrino.VPN.Utils.mapToString(settings) + ">", null);
        UpdateResult result = UpdateResult.ERROR;
        switch (state) {
        case START: {
            // build the site parameters from the configuration URI
            Map<String, String> siteParams = new HashMap<>();
            Uri uri = configuration.uri;
            // A return of 0 means the URI was parsed into siteParams; any other value is logged as
            // the error code and ends the step with ERROR.
            int res = com.velrino.VPN.SiteCreation.Utils.createSiteFromUri(uri, "", siteParams, Boolean.TRUE, true);
            if (res == 0) {
                // The flags are stored as the strings "true" or "false" so that mergeSiteConfig
                // can compare them as text with the stored values.
                siteParams.put("automatic_reconnect", configuration.automaticReconnect ? "true" : "false");
                siteParams.put("always_on", configuration.alwaysOn ? "true" : "false");
                String devId = configuration.deviceId;
                if (!TextUtils.isEmpty(devId)) {
                    // add the optional device id
                    siteParams.put("devid", devId);
                }
                // serialize per app configuration, if present
                PerAppConfiguration perApp = configuration.perAppConfiguration;
                if (perApp != null) {
                    String[] packages = perApp.packages;
                    // The per_app entry is JSON holding per_app_action and the per_app_list array,
                    // added only for a non-empty package list; if serialization fails the entry is
                    // left out and the merge treats per_app as absent.
                    if (packages.length > 0) {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("per_app_action", perApp.action.toString());
                            json.put("per_app_list", new JSONArray(packages));
                            siteParams.put("per_app", json.toString());
                        } catch(JSONException e) {
                            L.warning("SiteUtils::handleSiteUpdate(): failed to serialize per-app", null);
                        }
                    }
                }
                // The merge runs before the realm and certificate checks so they see the new
                // parameters; selected_realm is skipped by the merge and handled just below.
                boolean update = mergeSiteConfig(settings, siteParams);

                L.debugWithException("SiteUtils::handleSiteUpdate(): got configuration <" + com.velrino.VPN.Utils.mapToString(siteParams) + ">", null);

                if (siteParams.containsKey("selected_realm")) {
                    String realmId = siteParams.get("selected_realm");
                    if (realmId != null) {
                        String prevRealmId = settings.get("selected_realm");
                        // A realm is selected only when it differs from the stored one;
                        // NEED_REALMS parks the update until updateRealms supplies the realm list.
                        if (!realmId.equals(prevRealmId)) {
                            UpdateRealmsResult realmsResult = selectRealm(settings, realmId);
                            if (realmsResult == UpdateRealmsResult.NEED_REALMS) {
                                result = UpdateResult.NEED_REALMS;
                                break;
                            } else if (realmsResult == UpdateRealmsResult.NO_UPDATE) {
                                L.error("SiteUtils::handleSiteUpdate(): failed to update realm", null);
                                result = UpdateResult.ERROR;
                                break;
                            } else {
                                update = true;
                            }
                        }
                    }
                }
                // The certificate check runs only when the configuration names an alias, and it
                // succeeds only if settings already hold a p12file naming a known certificate of
                // KeyChain type.
                String certificateAlias = configuration.certificateAlias;
                if (!TextUtils.isEmpty(certificateAlias)) {
                    UpdateResult certResult = checkCertificateAlias(settings);
                    if (certResult == UpdateResult.ERROR) {
                        result = UpdateResult.ERROR;
                        break;
                    } else if (certResult == UpdateResult.NEED_CERTIFICATE) {
                        result = UpdateResult.NEED_CERTIFICATE;
                        break;
                    } else {
                        update = true;
                    }
                }
                // update stays false only when the merge changed nothing, no new realm was
                // selected and no alias was configured.
                if (update) {
                    result = UpdateResult.UPDATED;
                } else {
                    result = UpdateResult.NO_UPDATE;
                }
            } else {
                L.error("SiteUtils::handleSiteUpdate(): failed to parse URI: uri=" + uri.toString() + ", error (" + String.format(Locale.ENGLISH, "%d", res) + ")", null);
                result = UpdateResult.ERROR;
            }
            break;
        }
        // Re-entering while parked repeats the request; state leaves NEED_REALMS only through
        // updateRealms.
        case NEED_REALMS: {
            result = UpdateResult.NEED_REALMS;
            break;
        }
        case GOT_REALMS: {
            // select the realm given in the configuration URI
            String realmId = configuration.uri.getQueryParameter("realm");
            if (realmId == null) {
                L.error("SiteUtils::handleSiteUpdate(): failed to parse realm parameter", null);
                result = UpdateResult.ERROR;
                break;
            }
            UpdateRealmsResult realmsResult = selectRealm(settings, withVpnPrefix(realmId));
            if (realmsResult == UpdateRealmsResult.NEED_REALMS) {
                result = UpdateResult.NEED_REALMS;
                break;
            } else if (realmsResult == UpdateRealmsResult.NO_UPDATE) {
                L.error("SiteUtils::handleSiteUpdate(): failed to update realm", null);
                result = UpdateResult.ERROR;
                break;
            }
            // With the realm set, a configured alias still needs the certificate check; a
            // NEED_CERTIFICATE result here moves state to NEED_CERTIFICATE.
            String certificateAlias = configuration.certificateAlias;
            if (TextUtils.isEmpty(certificateAlias)) {
                result = UpdateResult.UPDATED;
            } else {
                UpdateResult certResult = checkCertificateAlias(settings);
                if (certResult == UpdateResult.ERROR) {
                    L.error("SiteUtils::handleSiteUpdate(): failed to update certificate alias", null);
                    result = UpdateResult.ERROR;
                    break;
                } else if (certResult == UpdateResult.NEED_CERTIFICATE) {
                    result = UpdateResult.NEED_CERTIFICATE;
                } else {
                    result = UpdateResult.UPDATED;
                }
            }
            break;
        }
        // Re-entering while parked repeats the request; state leaves NEED_CERTIFICATE only through
        // updateCertificate.
        case NEED_CERTIFICATE: {
            result = UpdateResult.NEED_CERTIFICATE;
            break;
        }
        case GOT_CERTIFICATE: {
            // check the certificate stored in the settings
            UpdateResult certResult = checkCertificateAlias(settings);
            // updateCertificate has just written p12file, so the outcome turns on findCertificate
            // returning an entry whose type is KeyChain; any other type asks for a certificate
            // again.
            if (certResult == UpdateResult.ERROR) {
                L.error("SiteUtils::handleSiteUpdate(): failed to update certificate alias", null);
                result = UpdateResult.ERROR;
            } else if (certResult == UpdateResult.NEED_CERTIFICATE) {
                result = UpdateResult.NEED_CERTIFICATE;
            } else {
                result = UpdateResult.UPDATED;
            }
            break;
        }
        default: {
            result = UpdateResult.ERROR;
        }
        }
        L.debugWithException("SiteUpdater::updateSite: update result = " + result, null);
        // Only the two waiting results are remembered in state; ERROR, UPDATED and NO_UPDATE leave
        // it unchanged, so GOT_REALMS stays GOT_REALMS after a successful step.
        switch (result) {
        case NEED_CERTIFICATE:
            state = State.NEED_CERTIFICATE;
            break;
        case NEED_REALMS:
            state = State.NEED_REALMS;
            break;
        default:
        }
        return result;
    }

    /**
     * Looks up realmId in the JSON realm list stored under authentication_realms. A missing or
     * empty list, an unparsable list or an unknown id gives NEED_REALMS; a match writes
     * selected_realm into the map and gives UPDATED.
     */
    public static UpdateRealmsResult selectRealm(Map<String, String> map, String realmId) {
        L.debugWithException("SiteUpdater::handleNewRealm()", null);
        String realmsData = map.get("authentication_realms");
        if (realmsData == null || TextUtils.isEmpty(realmsData)) {
            L.debugWithException("SiteUpdater::handleNewRealm() site doesn't contain authentication realms, go get realms", null);
            return UpdateRealmsResult.NEED_REALMS;
        }
        // use the new realm id if it is one of the known realms
        ArrayList<AuthRealm> rlms = Utils.parseRealms(realmsData);
        if (rlms != null) {
            for (AuthRealm r : rlms) {
                if (r.id.equals(realmId)) {
                    map.put("selected_realm", realmId);
                    return UpdateRealmsResult.UPDATED;
                }
            }
        }
        // realm not found, the realms are needed
        L.debugWithException("SiteUpdater::handleNewRealm() realm = " + realmId + " not in authentication realms", null);
        return UpdateRealmsResult.NEED_REALMS;
    }

    /**
     * Resolves the alias from the application's certificate list, or else through
     * CertUtils.keyChainCertInfo, adding a hit from the latter to the list. A null alias or no
     * certificate info returns ERROR without touching state or settings. On success it stores the
     * user (as both certuser and user), the expiry and the alias under p12file, drops
     * certificate_alias, and re-enters at GOT_CERTIFICATE.
     */
    public final UpdateResult updateCertificate(String certificateAlias) {
        if (certificateAlias == null) {
            L.error("SiteUtils::updateCertificate(): got null alias", null);
            return UpdateResult.ERROR;
        }

        L.debugWithException("SiteUpdater::updateCCertificate()", null);
        final ApplicationManager app = ApplicationManager.instance;
        int pos = app.indexOfCertificate(certificateAlias);
        Map<String, String> certInfo;
        if (pos == -1) {
            certInfo = CertUtils.keyChainCertInfo(ApplicationManager.appContext, certificateAlias);
            if (certInfo != null) {
                app.addCertificate(certInfo);
            }
        } else {
            certInfo = app.getCertificate(pos);
        }
        if (certInfo == null) {
            L.error("SiteUtils::updateCertificate(): got null certificate info", null);
            return UpdateResult.ERROR;
        }

        state = State.GOT_CERTIFICATE;

        String tag = certInfo.get("certuser");
        settings.put("certuser", tag);
        settings.put("user", tag);
        settings.put("certnotafter", certInfo.get("not_after"));
        settings.put("p12file", certInfo.get("alias"));
        settings.remove("certificate_alias");

        return handleSiteUpdate();
    }

    /**
     * Stores the realm list as JSON together with its configuration id, then re-enters at
     * GOT_REALMS, where the realm named in the URI is matched against this list.
     */
    public final UpdateResult updateRealms(String realmsConfigurationId, ArrayList<AuthRealm> realms) {
        L.debugWithException("SiteUpdater::updateRealms()", null);
        String realmsData = Utils.realmsToJson(realms);
        settings.put("authentication_realms", realmsData);
        settings.put("auth_realms_conf_id", realmsConfigurationId);

        // update state
        state = State.GOT_REALMS;

        return handleSiteUpdate();
    }

    public final ConfigurationResult configuration;
    /**
     * Private working copy of the site settings; every step reads and writes this map.
     */
    public final Map<String, String> settings;
    /**
     * Current step: START on construction, set to GOT_ by the update methods and to NEED_ by
     * handleSiteUpdate.
     */
    public State state;

    /**
     * Leaves "vpn" and ids already starting with "vpn_" as they are and prefixes all others, so
     * "vpn_x" stays "vpn_x" and "x" becomes "vpn_x"; the argument must not be null.
     */
    public static String withVpnPrefix(String s) {
        if (s.equals("vpn") || s.startsWith("vpn_")) {
            return s;
        } else {
            final String r = "vpn_" + s;
            return r;
        }
    }

    /**
     * START and the two GOT_ states do the work; the two NEED_ states only report that the update
     * is parked.
     */
    public static enum State {
        START, NEED_REALMS, GOT_REALMS, NEED_CERTIFICATE, GOT_CERTIFICATE;
    }

    /**
     * Without a p12file key the certificate is still needed. With one, only a known certificate of
     * type KeyChain gives UPDATED, so an unknown alias and a pkcs#12 entry both give
     * NEED_CERTIFICATE.
     */
    public static UpdateResult checkCertificateAlias(Map<String, String> map) {
        L.debugWithException("SiteUpdater::handleCertificateAlias()", null);
        if (!map.containsKey("p12file")) {
            L.verbose("SiteUpdater::handleCertificateAlias(): no CERT_ID");
            return UpdateResult.NEED_CERTIFICATE;
        } else {
            Map<String, String> certInfo = ApplicationManager.instance.findCertificate(map.get("p12file"));
            if (certInfo == null) {
                L.verbose("SiteUpdater::handleCertificateAlias(): failed to get certificate information");
            }
            if (certInfo != null &&
                "KeyChain".equals(certInfo.get("type"))) {
                return UpdateResult.UPDATED;
            } else {
                return UpdateResult.NEED_CERTIFICATE;
            }
        }
    }

    /**
     * Copies new or changed values into mySettings, then removes stored keys that newSettings
     * lacks, returning true if anything was added, changed or removed. selected_realm and
     * chosen_factor are never copied here.
     */
    public static boolean mergeSiteConfig(Map<String, String> mySettings, Map<String, String> newSettings) {
        boolean ret = false;
        for (Map.Entry<String, String> e : newSettings.entrySet()) {
            String ek = e.getKey();
            if (ek.equals("selected_realm") || ek.equals("chosen_factor")) {
                continue;
            }
            String ev = e.getValue();
            // Values must be non-null, since equals is called on them; an equal value already
            // stored counts as no change.
            if (mySettings.containsKey(ek) && ev.equals(mySettings.get(ek))) {
                continue;
            }
            mySettings.put(ek, ev);
            ret = true;
        }
        // password keys are kept only when a certificate file is present and requires a password
        boolean remove_password = !(TextUtils.isEmpty(mySettings.get("p12file")) ||
                !mySettings.containsKey("cert_pass_req"))
                &&
                Boolean.parseBoolean(mySettings.get("cert_pass_req"));

        // For example, p12file="a" with cert_pass_req="true" sets the flag and keeps password keys
        // absent from newSettings, while cert_pass_req="false" or an empty p12file clears it, so
        // those keys are removed.
        List<String> attributes_to_remove = new ArrayList<>();
        // A key missing from newSettings is removed unless it is a certificate key, a realm or
        // factor key kept while the realm list contains "vpn" and "vpn" is selected, or a password
        // key kept by the flag above.
        for (Map.Entry<String, String> e : mySettings.entrySet()) {
            String ek = e.getKey();
            if (!newSettings.containsKey(ek)) {
                if (ApplicationManager.certKeys.contains(ek)) {
                    // never remove these keys
                    continue;
                }
                if (ek.equals("chosen_factor") || ek.equals("selected_realm")) {
                    // keep the selected realm and factor while the "vpn" realm is known and selected
                    String realmsData = mySettings.get("authentication_realms");
                    if (realmsData != null) {
                        ArrayList<AuthRealm> realms = Utils.parseRealms(realmsData);
                        if (realms != null) {
                            if (Utils.findRealmById("vpn", realms) != null) {
                                if ("vpn".equals(mySettings.get("selected_realm"))) {
                                    continue;
                                }
                            }
                        }
                    }
                }
                if (remove_password &&
                    ApplicationManager.passwordKeys.contains(ek)) {
                    continue;
                }
                // we found an attribute to remove
                attributes_to_remove.add(ek);
            }
        }
        // Keys are collected first and removed only after the loop, because removing from a
        // HashMap while iterating its entrySet would break the iteration.
        if (!attributes_to_remove.isEmpty()) {
            ret = true;
            for (String x : attributes_to_remove) {
                L.verbose("SiteUtils::siteUpdate: removing " + x);
                mySettings.remove(x);
            }
        }
        return ret;
    }

    /**
     * NO_UPDATE means the merge changed nothing and no realm or certificate step applied.
     */
    public static enum UpdateResult {
        ERROR, NEED_REALMS, NEED_CERTIFICATE, UPDATED, NO_UPDATE;
    }

    public static enum UpdateRealmsResult {
        NEED_REALMS, UPDATED, NO_UPDATE;
    }

    /**
     * The cast requires a HashMap, and any other Map type throws ClassCastException; a shallow
     * clone is enough because keys and values are immutable strings.
     */
    public SiteUtils(ConfigurationResult configuration, Map<String, String> settings) {
        this.settings = (Map<String, String>) ((HashMap) settings).clone();
        this.configuration = configuration;
        this.state = State.START;
    }
}
