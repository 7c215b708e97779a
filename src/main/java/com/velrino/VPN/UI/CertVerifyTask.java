/*
 * Finishes a pending WebView SSL-error decision off the main thread when the quick checks in
 * onReceivedSslError have not accepted the certificate. It first validates a chain rebuilt from
 * the leaf with trust managers. It then falls back to the selected site's pinned host and
 * fingerprint, matched against each chain certificate and then against NetworkUtils' chain
 * fingerprints. It ends by calling proceed when verified and cancel otherwise. On success the
 * host;fingerprint key is also added to the shared set and persisted, so later errors for the same
 * key proceed at once.
 */
package com.velrino.VPN.UI;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;

import androidx.fragment.app.Fragment;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.Service;
import com.velrino.VPN.utils.NetworkUtils;

import java.security.cert.X509Certificate;
import java.util.HashSet;

public final class CertVerifyTask implements Runnable {

    /**
     * The client that queued this task; it supplies the owning fragment and both trust-manager
     * factories.
     */
    public final IdpAuthFragment.CheckServerTrustedWebViewClient client;
    public final X509Certificate certificate;
    public final String host;
    /**
     * False when WebView reported SSL_IDMISMATCH, which is how the caller computes it.
     */
    public final boolean hostMatches;
    public final String expectedHost;
    public final String expectedFingerprint;
    /**
     * The set the caller copied from preferences; on success it gains cacheKey and is written back
     * whole.
     */
    public final HashSet<String> checkedUrls;
    /**
     * Host and leaf fingerprint joined by a semicolon, so host "a.b" with fingerprint "F1" gives
     * "a.b;F1".
     */
    public final String cacheKey;
    public final SharedPreferences prefs;
    public final SslErrorHandler handler;

    public CertVerifyTask(final IdpAuthFragment.CheckServerTrustedWebViewClient client, final X509Certificate certificate, final String host, final boolean hostMatches, final String expectedHost, final String expectedFingerprint, final HashSet<String> checkedUrls, final String cacheKey, final SharedPreferences prefs, final SslErrorHandler handler) {
        this.client = client;
        this.certificate = certificate;
        this.host = host;
        this.hostMatches = hostMatches;
        this.expectedHost = expectedHost;
        this.expectedFingerprint = expectedFingerprint;
        this.checkedUrls = checkedUrls;
        this.cacheKey = cacheKey;
        this.prefs = prefs;
        this.handler = handler;
    }

    @Override
    public void run() {
        // getActivity is null once the fragment is detached; the resulting exception is caught in
        // each block below and leaves verified false, which ends in cancel.
        Fragment fragment = client.getFragment();
        boolean verified = false;

        // Builds the full chain from the leaf, then tries the supplied CA and after it the system
        // store, for the host that the certificate was issued for only. Any exception leaves
        // verified false.
        try { // verify
            X509Certificate[] chain = Service.buildCertificateChain(fragment.getActivity().getApplicationContext(), certificate);
            verified = hostMatches && IdpAuthFragment.CheckServerTrustedWebViewClient.isTrustedByAny(client.customFactory.getTrustManagers(), chain);
            if (!verified && hostMatches && client.defaultFactory != null)
                verified = IdpAuthFragment.CheckServerTrustedWebViewClient.isTrustedByAny(client.defaultFactory.getTrustManagers(), chain);
        } catch (Exception ex) {
            L.error("IdpAuthFragment::onReceivedSslError: verify cert fail", ex);
        }

        if (!verified) {
            try { // verify
                // The pinned path applies only when the error's host equals the selected site's
                // host, ignoring case; any other host is logged and cancelled.
                if (host.equalsIgnoreCase(expectedHost)) {
                    L.debugWithException("IdpAuthFragment::onReceivedSslError: host match <" + expectedHost + "> <" + host + ">", null);
                    final X509Certificate[] chain = Service.buildCertificateChain(fragment.getActivity().getApplicationContext(), certificate);
                    // The pinned fingerprint may belong to any certificate in the rebuilt chain,
                    // leaf or issuer; the first match stops the loop.
                    for (X509Certificate cert : chain) {
                        final String fingerprint = NetworkUtils.getFingerprint(Service.encodeCertificate(cert));
                        if (!TextUtils.isEmpty(fingerprint) && fingerprint.equalsIgnoreCase(expectedFingerprint)) {
                            L.debugWithException("IdpAuthFragment::onReceivedSslError: FP match <" + expectedFingerprint + "> <" + fingerprint + ">", null);
                            verified = true;
                            break;
                        }
                    }
                    // Skipped when the expected fingerprint is empty, since every string contains
                    // the empty string and the check would always pass.
                    if (!verified && !TextUtils.isEmpty(expectedFingerprint)) {
                        final String chainFP = NetworkUtils.getChainFingerprints();
                        if (chainFP.contains(expectedFingerprint)) {
                            L.debugWithException("IdpAuthFragment::onReceivedSslError: FP found in chain <" + expectedFingerprint + "> <" + chainFP + ">", null);
                            verified = true;
                        }
                    }
                    if (!verified) {
                        L.warning("IdpAuthFragment::onReceivedSslError: FP mismatch <" + expectedFingerprint + ">", null);
                    }
                } else {
                    L.warning("IdpAuthFragment::onReceivedSslError: host mismatch <" + expectedHost + "> <" + host + ">", null);
                }
            } catch (Throwable ex) {
                L.error("IdpAuthFragment::onReceivedSslError: verify host fail", ex);
            }
        }

        // Reached after both blocks, whether either one threw or not.
        if (verified) {
            checkedUrls.add(cacheKey);
            // Writes the whole set under CHECKED_URLS, the key that onReceivedSslError reads
            // before any other check.
            prefs.edit().putStringSet("CHECKED_URLS", checkedUrls).apply();
            handler.proceed();
        } else {
            handler.cancel();
        }
    }
}
