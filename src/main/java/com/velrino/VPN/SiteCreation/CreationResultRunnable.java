/*
 * Continues a site creation after each gateway request, with the stage number choosing the work.
 * Stage 0 checks the verify reply against the site's fingerprint, stage 1 stores the enrolled
 * certificate and creates the site, and any other stage handles the realm list. Every stage reads
 * and updates the shared state of a CreationManager (site map, extras, certificateParams,
 * connector and messenger), so the callbacks object passed in must be a CreationManager. The realm
 * stage either creates the site at once or starts an enrollment whose reply comes back as stage 1.
 * Failed requests go to the manager's callback with a short reason.
 */
package com.velrino.VPN.SiteCreation;

import android.content.Context;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.PasswordDerivation;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.MDMIntegration.CommunicationUtils;
import com.velrino.VPN.MDMIntegration.ServiceConnector;
import com.velrino.VPN.MDMIntegration.SiteCreationUtils;
import com.velrino.VPN.Requests;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.utils.CertUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Handles the verify, enroll and realm results of a CreationManager.
 */

public final class CreationResultRunnable implements Runnable {

    /**
     * Payload. A {@link Bundle} for the verify and enroll stages, or a {@link String} of realms
     */
    public final Object mPayload;

    /**
     * Creation stage: 0 verify, 1 enroll, otherwise realms
     */
    public final int currentStage;

    /**
     * A {@link CreationFlowCallbacks} instance
     */
    public final CreationFlowCallbacks creationManager;

    /**
     * A boolean value, requests succeeded (true) or failed (false)
     */
    public final boolean result;

    public CreationResultRunnable(CreationFlowCallbacks creationManager, boolean result, Object payload, int stage){
        currentStage = stage;
        this.creationManager = creationManager;
        this.result = result;
        mPayload = payload;
    }

    @Override
    public final void run() {
        switch (currentStage) {
            case 0: {
                Bundle data = (Bundle) mPayload;
                VerifyResult verifyResult = new VerifyResult(data);
                CreationManager manager = (CreationManager) creationManager;
                ServiceConnector connector = manager.serviceConnector;
                // A failed request ends this creation through the callback alone; no message is
                // sent to the service.
                if (!result) {
                    ((GetRestrictionsReceiver.CreationCallback) manager.callback).onFailure("VERIFY failed");
                } else {
                    Map site = manager.site;
                    // A CN mismatch is only logged here; it then falls through to the shared
                    // failure message below.
                    if (!verifyResult.matched) {
                        L.debugWithException("In SiteCreationUtils::isVerified(): hostname doesn't match certificate CN", null);
                    } else {
                        String fingerprint = (String) site.get("fingerprint");
                        // An empty expected fingerprint cannot be compared, so this case also ends
                        // in the failure message.
                        if (TextUtils.isEmpty(fingerprint)) {
                            L.error("In SiteCreationUtils::isVerified(): failed to get fingerprint from site!", null);
                            L.debugWithException("In SiteCreationUtils::isVerified(): site = " + site.toString(), null);
                        } else {
                            // An expected fingerprint written as hex is first converted with
                            // encodeKey, so both values are in the same form before the
                            // case-insensitive comparison.
                            if (fingerprint != null && SiteCreationUtils.HEX_PATTERN.matcher(fingerprint).matches()) {
                                fingerprint = SiteCreationUtils.encodeKey(fingerprint);
                            }
                            String gatewayFingerprint = verifyResult.fingerprint;
                            if (fingerprint != null && fingerprint.equalsIgnoreCase(gatewayFingerprint)) {
                                // On a match the gateway's own values overwrite the site's, so the
                                // stored fingerprint keeps the gateway's spelling and case. Code
                                // 30 then passes the updated site on with the manager's messenger,
                                // and the early return skips the failure message.
                                site.put("fingerprint", gatewayFingerprint);
                                site.put("cn", verifyResult.cn);
                                site.put("cacert", verifyResult.cacert);
                                connector.sendMessage(CommunicationUtils.createMessage(manager.site, manager.messenger, 30));
                                return;
                            }
                            L.debugWithException("In SiteCreationUtils::isVerified(): fingerprints doesn't match, from request FP = "
                                    + fingerprint + ", from GW FP = " + gatewayFingerprint, null);
                        }
                    }
                    // verification failed
                    Message failure = Message.obtain();
                    // Reached for a CN mismatch, an empty fingerprint or differing fingerprints;
                    // all three send the same code 23 with both args set to 1.
                    failure.what = 23;
                    failure.arg1 = 1;
                    failure.arg2 = 1;
                    connector.sendMessage(failure);
                }
                return;
            }
            case 1: {
                Bundle data = (Bundle) mPayload;
                EnrollResult enrollResult = new EnrollResult(data);
                CreationManager manager = (CreationManager) creationManager;
                if (!result) {
                    ((GetRestrictionsReceiver.CreationCallback) manager.callback).onFailure("ENROLL failed");
                } else {
                    // certificateParams is filled by the realm stage when it starts enrollment;
                    // without it the salt and the key file path are unknown.
                    Bundle certificateParams = manager.certificateParams;
                    if (certificateParams == null) {
                        ((GetRestrictionsReceiver.CreationCallback) manager.callback).onFailure("Missing certificate params");
                    } else {
                        byte[] salt = certificateParams.getByteArray("salt");
                        // Derives the password for the key file from the device ID and the salt
                        // saved when the request was built, this time with the flag false.
                        char[] password = PasswordDerivation.derivePassword(
                                com.velrino.VPN.Utils.getDeviceId(ApplicationManager.appContext), salt, false);
                        HashMap certificate = CertUtils.certInfoFromFile(manager.certificateParams.getString("file"), password);
                        if (certificate == null) {
                            ((GetRestrictionsReceiver.CreationCallback) manager.callback).onFailure("Failed to load certificate");
                        } else {
                            // The certificate is recorded as needing no user password, and its
                            // salt is kept beside it as hex.
                            certificate.put("cert_pass_req", "false");
                            certificate.put("cert_pass_salt", com.velrino.VPN.Utils.bytesToHex(salt));
                            ApplicationManager.instance.addCertificate(certificate);
                            BaseBundle params = manager.certificateParams;
                            Map site = manager.site;
                            // The user name is parsed from the certificate subject with '/' as the
                            // separator, then stored as both the certificate user and the site
                            // user.
                            String user = com.velrino.VPN.Utils.parseCertUser(enrollResult.subject, "/");
                            site.put("certuser", user);
                            manager.site.put("user", user);
                            // The expiration is stored as a decimal string, so 1700000000 becomes
                            // "1700000000".
                            manager.site.put("certnotafter", Long.toString(enrollResult.expiration));
                            manager.site.put("p12file", params.getString("file"));
                            // In the enrollment path this is the only place the site gets created.
                            manager.createSite();
                        }
                    }
                }
                return;
            }
            default: {
                String realmsData = (String) mPayload;
                // The realms are parsed before the result is checked; when the request failed, the
                // parsed list is not used.
                ArrayList realms = com.velrino.VPN.data.Utils.parseRealms(realmsData);
                CreationManager manager = (CreationManager) creationManager;
                if (!result) {
                    ((GetRestrictionsReceiver.CreationCallback) manager.callback).onFailure("GET_REALM failed");
                } else {
                    // the site is created here unless an enrollment is started
                    boolean createNow = true;
                    // A null or empty list leaves the site without realms and skips the lookup of
                    // the requested realm, so no not-found error is logged in that case.
                    if (realms != null && !realms.isEmpty()) {
                        manager.site.put("authentication_realms", com.velrino.VPN.data.Utils.realmsToJson(realms));
                        if (manager.extras.containsKey("realm")) {
                            String realm = manager.extras.getString("realm");
                            boolean notFound = true;
                            if (realm != null) {
                                int size = realms.size();
                                // The loop does not stop at a match; a repeated ID only stores the
                                // same value again.
                                for (int idx = 0; idx < size; idx++) {
                                    if (((AuthRealm) realms.get(idx)).id.equals(realm)) {
                                        manager.site.put("selected_realm", realm);
                                        notFound = false;
                                    }
                                }
                            }
                            // Logged when the requested realm is null or not in the list; creation
                            // still goes on without selected_realm being set here.
                            if (notFound) {
                                L.error("In CreationManager::handleRealms(): failed to find realm = "
                                        + manager.extras.getString("realm"), null);
                            }
                        }
                    }
                    if (manager.extras.containsKey("regkey")) {
                        String regKey = manager.extras.getString("regkey");
                        // A non-empty registration key turns this stage into an enrollment. The
                        // site is then created by stage 1 after the certificate arrives, not here.
                        if (!TextUtils.isEmpty(regKey)) {
                            Bundle certificateParams = new Bundle();
                            // Stored on the manager before the request is sent, because stage 1
                            // reads the salt and the file path from it.
                            manager.certificateParams = certificateParams;
                            ServiceConnector connector = manager.serviceConnector;
                            Context context = ApplicationManager.appContext;
                            HashMap site = manager.site;
                            Messenger messenger = manager.messenger;
                            Message message = null;
                            // A random UUID gives each key file its own name; the file's directory
                            // must exist before the request is built.
                            String certificatePath = com.velrino.VPN.Utils.getKeyFilePath(context, UUID.randomUUID().toString());
                            File parentFile = new File(certificatePath).getParentFile();
                            if (!parentFile.exists() && !parentFile.mkdirs()) {
                                L.error("CommunicationUtils: failed to ensure certificates directory", null);
                            } else {
                                Bundle request = Requests.constructP12Request(site, certificatePath);
                                request.putCharArray("regkey", regKey.toCharArray());
                                byte[] salt = new byte[12];
                                // The same salt array is saved in certificateParams, and stage 1
                                // reads it back to derive the password again with the flag false.
                                char[] password = PasswordDerivation.derivePassword(com.velrino.VPN.Utils.getDeviceId(context), salt, true);
                                certificateParams.putByteArray("salt", salt);
                                certificateParams.putString("file", certificatePath);
                                request.putCharArray("p12pass", password);
                                message = Message.obtain();
                                // Code 7 with replyTo set to the manager's messenger sends the P12
                                // request, so the answer comes back to this manager.
                                message.what = 7;
                                message.arg1 = 1;
                                message.replyTo = messenger;
                                message.setData(request);
                            }
                            connector.sendMessage(message);
                            createNow = false;
                        }
                    }
                    // The alias is copied in both paths; in the enrollment path it is already in
                    // the site map when stage 1 creates the site.
                    if (manager.extras.containsKey("certificate_alias")) {
                        String alias = manager.extras.getString("certificate_alias");
                        if (!TextUtils.isEmpty(alias)) {
                            manager.site.put("certificate_alias", alias);
                        }
                    }
                    if (createNow) {
                        manager.createSite();
                    }
                }
                return;
            }
        }
    }
}
