/*
 * Shows an identity-provider login page in a WebView and pulls the SAML result out of it once
 * navigation reaches a path ending in /ServiceProvider. onCreateView reads the URL and a Base64
 * certificate from the arguments, builds a trust store from the first certificate, and picks a
 * WebView client. It uses ReportingWebClient when that certificate is not a CA, and otherwise
 * CheckServerTrustedWebViewClient, which also decides SSL errors against that CA, the system
 * store, and the selected site's pinned host and fingerprint. On the main thread both clients call
 * extractToken, which evaluates script in the page and hands the decoded string to HtmlListener;
 * HtmlListener then posts SetTokenTask to connect or ToastFailureTask to report failure. Accepted
 * host;fingerprint pairs persist in the Nemo preferences under CHECKED_URLS, which CertVerifyTask
 * also updates.
 */
package com.velrino.VPN.UI;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.R;
import com.velrino.VPN.Service;
import com.velrino.VPN.Utils;
import com.velrino.VPN.utils.ExecUtils;
import com.velrino.VPN.utils.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.LifecycleRunnable;

public class IdpAuthFragment extends Fragment {

    /**
     * Bound to the main looper, so work posted from a WebView callback running on another thread
     * runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.idp_auth_screen, container, false);

        // Each missing input returns the Fragment default view instead of root, so the inflated
        // layout is dropped and no page loads.
        Bundle args = getArguments();
        if (args == null) {
            L.error("IdpAuthFragment::onCreateView: failed to get arguments", null);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        String url = args.getString("idp_auth_url");
        if (url == null) {
            L.error("IdpAuthFragment::onCreateView: failed to get url", null);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        String ca = args.getString("idp_auth_ca");
        if (ca == null) {
            L.error("IdpAuthFragment::onCreateView: failed to get CA", null);
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // Null means no line break was found, the certificate could not be parsed, or the key
        // store failed; a non-CA certificate still gives a result, with trusted false.
        InitResult initResult = initTrustStore(ca);
        if (initResult == null) {
            L.error("IdpAuthFragment::onCreateView: failed to initialize TrustStore", null);
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        WebView webview = root.findViewById(R.id.idp_auth_webview);

        if (!initResult.trusted) {
            // certificate is not a CA
            webview.setWebViewClient(new ReportingWebClient());
        } else {
            // CA certificate: verify the server against it
            webview.setWebViewClient(new CheckServerTrustedWebViewClient(initResult.trustManagerFactory));
        }

        String userAgent;
        Utils.DeviceType deviceType;
        Context ctx = webview.getContext();
        DisplayMetrics dm = new DisplayMetrics();
        ctx = ctx.getApplicationContext();
        WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        // Diagonal in inches from pixels and dpi: a 1080x2340 screen at 420 dpi on both axes gives
        // about 2.57 by 5.57 inches, a 6.1-inch diagonal, so PHONE; 7 up to 16 inches is TABLET,
        // and anything larger is TV.
        float _y = dm.heightPixels / dm.ydpi;
        float _x = dm.widthPixels / dm.xdpi;
        double screenInches = Math.sqrt(_y * _y + _x * _x);
        if (screenInches < 7) {
            deviceType = Utils.DeviceType.PHONE;
        } else if (screenInches < 16) {
            deviceType = Utils.DeviceType.TABLET;
        } else {
            deviceType = Utils.DeviceType.TV;
        }
        // Drops the "; wv" token from the default WebView user agent, which is set back on the
        // view below.
        userAgent = webview.getSettings().getUserAgentString().replace("; wv", "");
        // Only TABLET narrows the view, to a width of 640 pixels; a failure is logged and the page
        // still loads at the original size.
        if (deviceType == Utils.DeviceType.TABLET) {
            try {
                ViewGroup.LayoutParams lp = webview.getLayoutParams();
                lp.width = 640;
                webview.setLayoutParams(lp);
            } catch (Throwable ex) {
                L.error("IdpAuthFragment: resize " + ex, null);
            }
        }
        L.debugWithException("IdpAuthFragment: UA <" + userAgent + ">", null);
        webview.getSettings().setUserAgentString(userAgent);

        // The page and the script run by extractToken both need JavaScript.
        webview.getSettings().setJavaScriptEnabled(true);

        // The suffix is joined with "&", so the given URL must already carry a query string.
        webview.loadUrl(url + "&notab=1");

        return root;
    }

    /**
     * Holds the result of initTrustStore: trusted says whether the first certificate is a CA, and
     * trustManagerFactory is set only when it is.
     */
    public static class InitResult {
        public final boolean trusted;
        public final TrustManagerFactory trustManagerFactory;
        public InitResult(final boolean trusted,
                   final TrustManagerFactory trustManagerFactory) {
            this.trusted = trusted;
            this.trustManagerFactory = trustManagerFactory;
        }
    }

    /**
     * Parses the first line of ca as a Base64 DER certificate. A CA becomes the only entry of an
     * empty in-memory key store, and a default-algorithm TrustManagerFactory is built over that
     * store. A non-CA gives trusted false. The method returns null when ca has no line break from
     * index 3 on, or when any step throws.
     */
    InitResult initTrustStore(final String ca) {
        InitResult initResult = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            // get first certificate from the chain
            String firstCert = null;
            // The newline search starts at index 3, and the first break from there ends the
            // certificate text: for "ABCD\nEFG" the break is at 4 and firstCert is "ABCD". A
            // string of three or fewer characters skips the loop and gives null.
            int start = 3;
            while (start > -1 && start < ca.length()) {
                start = ca.indexOf('\n', start);
                if (start > -1) {
                    firstCert = ca.substring(0, start);
                    break;
                }
            }
            Certificate cert = null;
            if (firstCert != null) {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // Base64.decode throws IllegalArgumentException on bad input; the outer catch
                // turns that into a null result.
                byte[] bytes = Base64.decode(firstCert, Base64.NO_WRAP);
                try (InputStream is = new ByteArrayInputStream(bytes)) {
                    cert = cf.generateCertificate(is);
                }
            }
            if (cert != null) {
                X509Certificate x509Cert = (X509Certificate) cert;
                // getBasicConstraints returns -1 for a certificate that is not a CA, and otherwise
                // its path length constraint.
                if (x509Cert.getBasicConstraints() == -1) {
                    // not CA
                    initResult = new InitResult(false, null);
                } else {
                    L.debugWithException("IdpAuthFragment::initTrustStore: ca-root DN=" + x509Cert.getSubjectX500Principal(), null);
                    keyStore.setCertificateEntry("ca", cert);
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmf.init(keyStore);
                    initResult = new InitResult(true, tmf);
                }
            }
        } catch (Exception ex) {
            L.error("IdpAuthFragment::initTrustStore", ex);
        }
        return initResult;
    }

    /**
     * Runs script that returns getJsConnector().getSamlRespond(), or an empty string if that
     * throws, and passes the decoded result to HtmlListener.setToken from the callback.
     * evaluateJavascript must be called on the UI thread, which is why the clients call this
     * directly only from the main looper.
     */
    public static void extractToken(final WebView view) {
        try {
            final FragmentActivity activity = findActivity(view.getContext());
            if (activity == null) {
                L.error("IdpAuthFragment::extractToken: no activity", null);
                return;
            }
            final HtmlListener listener = new HtmlListener(activity);
            String js = "(function(){try{return getJsConnector().getSamlRespond();}catch(e){return '';}})();";
            view.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    listener.setToken(decodeScriptResult(value));
                }
            });
        } catch (Throwable ex) {
            L.error("IdpAuthFragment::extractToken: <" + ex + ">", null);
        }
    }

    /**
     * Unwraps ContextWrapper layers until a FragmentActivity appears; it returns null for a
     * context that is not a wrapper or when the chain ends without one.
     */
    private static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * evaluateJavascript gives the result as JSON, so a returned string arrives quoted and
     * escaped, and JSONTokener turns "\"abc\"" back into abc. Null, a JSON null, a number or a
     * parse error all give an empty string, which setToken treats as failure.
     */
    private static String decodeScriptResult(final String value) {
        if (value == null) {
            return "";
        }
        try {
            Object decoded = new JSONTokener(value).nextValue();
            if (decoded instanceof String) {
                return (String) decoded;
            }
        } catch (Throwable ex) {
            L.error("IdpAuthFragment::extractToken: <" + ex + ">", null);
        }
        return "";
    }

    /**
     * Used when the supplied certificate is not a CA; it does not override onReceivedSslError, so
     * SSL errors get WebViewClient's default handling.
     */
    public class ReportingWebClient extends WebViewClient {
        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            L.debugWithException("IdpAuthFragment::2::onPageStarted: Saw url = " + url, null);
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public final void onPageFinished(WebView view, String url) {
            L.debugWithException("IdpAuthFragment::2::onPageFinished: Saw url = " + url, null);
            // A path ending in /ServiceProvider marks the end of the login flow; for that page the
            // superclass callback is skipped.
            String path = Uri.parse(url).getEncodedPath();
            if (path == null || TextUtils.isEmpty(path)) {
                L.error("IdpAuthFragment::2::onPageFinished: path is empty", null);
                return;
            } else if (path.endsWith("/ServiceProvider")) {
                L.debugWithException("IdpAuthFragment::2::onPageFinished: found final Url", null);
                // On the main looper, extractToken runs directly; from any other thread a
                // LifecycleRunnable is posted to mainHandler instead.
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    extractToken(view);
                } else {
                    mainHandler.post(new LifecycleRunnable(9, view));
                }
                return;
            }
            super.onPageFinished(view, url);
        }
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }
    }

    /**
     * Used when the supplied certificate is a CA. Besides the same page tracking as
     * ReportingWebClient, it decides SSL errors whose primary error is SSL_UNTRUSTED.
     */
    public class CheckServerTrustedWebViewClient extends WebViewClient {

        public final TrustManagerFactory customFactory;
        /**
         * The platform trust managers, from init with a null KeyStore; null if that setup threw,
         * in which case only the supplied CA and the pinned checks can accept a certificate.
         */
        public final TrustManagerFactory defaultFactory;

        public CheckServerTrustedWebViewClient(final TrustManagerFactory tmf) {
            customFactory = tmf;
            TrustManagerFactory dtmf = null;
            try {
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init((KeyStore) null);
                dtmf = factory;
            } catch (NoSuchAlgorithmException|KeyStoreException ex) {
                ex.printStackTrace();
            }
            defaultFactory = dtmf;
        }

        // the fragment that owns this client
        public Fragment getFragment() {
            return IdpAuthFragment.this;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            L.debugWithException("IdpAuthFragment::onPageStarted: Saw url = " + url, null);
            super.onPageStarted(view, url, favicon);
        }
        @Override
        public final void onPageFinished(WebView view, String url) {
            String path = Uri.parse(url).getEncodedPath();
            L.debugWithException("IdpAuthFragment::pageDone: Saw url = " + url, null);
            if (path == null || TextUtils.isEmpty(path)) {
                L.error("IdpAuthFragment::pageDone: path is empty", null);
            } else if (path.endsWith("/ServiceProvider")) {
                L.debugWithException("IdpAuthFragment::pageDone:: found final Url", null);
                if (Looper.getMainLooper().equals(Looper.myLooper())) {
                    extractToken(view);
                } else {
                    mainHandler.post(new LifecycleRunnable(9, view));
                }
                return;
            }
            super.onPageFinished(view, url);
        }
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }

        @Override
        public final void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            L.debugWithException("IdpAuthFragment::onReceivedSslError: " + error, null);

            // Any other primary error, such as an expired or not-yet-valid certificate, is
            // cancelled without further checks.
            if (error.getPrimaryError() != SslError.SSL_UNTRUSTED) {
                handler.cancel();
                return;
            }

            // App-private preferences; CHECKED_URLS holds the accepted host;fingerprint keys.
            final SharedPreferences nemoPrefs = ApplicationManager.appContext.getSharedPreferences("Nemo", Context.MODE_PRIVATE);
            // A fresh copy, because the set returned by getStringSet must not be modified; this
            // copy gains the new key and is written back.
            final HashSet<String> checked = new HashSet<>();
            if (nemoPrefs.contains("CHECKED_URLS")) {
                Set<String> urls = nemoPrefs.getStringSet("CHECKED_URLS", checked);
                if (urls != null) {
                    checked.addAll(urls);
                }
            }

            final SslCertificate sslCert = error.getCertificate();
            final String subjectDN = sslCert.getIssuedTo().getDName();
            final String issuerDN = sslCert.getIssuedBy().getDName();
            L.debugWithException("IdpAuthFragment::onReceivedSslError: subject DN: " + subjectDN + ", issuer DN: " + issuerDN, null);

            try {
                URL theUrl = new URL(error.getUrl());
                final String theHost = theUrl.getHost();

                final X509Certificate cert;
                // From API 29, SslCertificate exposes the X509Certificate directly; earlier
                // versions read the private mX509Certificate field by reflection, and any failure
                // there reaches the outer catch and cancels.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cert = sslCert.getX509Certificate();
                } else {
                    final Field certField = sslCert.getClass().getDeclaredField("mX509Certificate");
                    certField.setAccessible(true);
                    cert = (X509Certificate) certField.get(sslCert);
                }

                final String fingerprint = NetworkUtils.getFingerprint(Service.encodeCertificate(cert));
                // Host "a.b" with fingerprint "F1" gives "a.b;F1"; a cached key proceeds without
                // any other check.
                final String cacheKey = theHost + ";" + fingerprint;
                if (checked.contains(cacheKey)) {
                    L.debugWithException("IdpAuthFragment::onReceivedSslError: cache <" + theHost + ">", null);
                    handler.proceed();
                    return;
                }

                // getActivity is null once the fragment is detached; the exception then reaches
                // the outer catch and cancels.
                final ApplicationManager app = (ApplicationManager)getActivity().getApplication();
                final Map<String, String> selSite = app.getSite(app.selectedSite);
                final String expectedHost = selSite.get("host");
                final String expectedFingerprint = selSite.get("fingerprint");
                // Compares only the leaf certificate's fingerprint; issuer certificates are
                // compared in CertVerifyTask. An empty leaf fingerprint never matches.
                if (theHost.equalsIgnoreCase(expectedHost) && !TextUtils.isEmpty(fingerprint) && fingerprint.equalsIgnoreCase(expectedFingerprint)) {
                    checked.add(cacheKey);
                    nemoPrefs.edit().putStringSet("CHECKED_URLS", checked).apply();
                    L.debugWithException("IdpAuthFragment::onReceivedSslError: FP match <" + expectedFingerprint + "> <" + fingerprint + ">", null);
                    handler.proceed();
                    return;
                }

                // A chain that a CA trusts is accepted only for the host that it was issued for.
                // The pinned fingerprints above and in CertVerifyTask do not depend on it.
                final boolean hostMatches = !error.hasError(SslError.SSL_IDMISMATCH);
                try {
                    // Only the leaf is checked here; CertVerifyTask retries with a chain rebuilt
                    // by Service.buildCertificateChain.
                    final List<Certificate> chain = Collections.singletonList(cert);
                    final X509Certificate[] certs = chain.toArray(new X509Certificate[1]);
                    if (hostMatches && isTrustedByAny(customFactory.getTrustManagers(), certs)) {
                        checked.add(cacheKey);
                        nemoPrefs.edit().putStringSet("CHECKED_URLS", checked).apply();
                        L.debugWithException("IdpAuthFragment::onReceivedSslError: proceed 1", null);
                        handler.proceed();
                        return;
                    }
                    if (hostMatches && defaultFactory != null && isTrustedByAny(defaultFactory.getTrustManagers(), certs)) {
                        checked.add(cacheKey);
                        nemoPrefs.edit().putStringSet("CHECKED_URLS", checked).apply();
                        L.debugWithException("IdpAuthFragment::onReceivedSslError: proceed 2", null);
                        handler.proceed();
                        return;
                    }
                } catch (Throwable ex) {
                    L.error("IdpAuthFragment::onReceivedSslError:", ex);
                }

                // Exceptions from the trust checks above are logged and fall through to here; the
                // handler stays pending until this task calls proceed or cancel.
                ExecUtils.defaultExecutor.submit(
                        new CertVerifyTask(this, cert, theHost, hostMatches, expectedHost, expectedFingerprint, checked, cacheKey, nemoPrefs, handler));
            } catch (Throwable ex) {
                L.error("IdpAuthFragment::onReceivedSslError:", ex);
                handler.cancel();
            }
        }

        /**
         * Returns true as soon as any X509TrustManager accepts the chain with auth type "generic".
         * Other manager types are skipped and each rejection is ignored, so an empty array or
         * universal rejection gives false.
         */
        public static boolean isTrustedByAny(final TrustManager[] trustManagers, final X509Certificate[] chain) {
            for (TrustManager trustManager : trustManagers) {
                if (trustManager instanceof X509TrustManager) {
                    X509TrustManager x509TrustManager = (X509TrustManager)trustManager;
                    try {
                        x509TrustManager.checkServerTrusted(chain, "generic");
                        return true;
                    } catch (Exception ex) {
                        // continue
                    }
                }
            }
            return false;
        }
    }


    /**
     * Holds the activity so that the outcome runs on its UI thread and the activity can be cast
     * for connecting.
     */
    public static class HtmlListener {
        public final Activity activity;
        public HtmlListener(final FragmentActivity activity) {
            this.activity = activity;
        }
        @JavascriptInterface
        public void setToken(String result) {
            // Expects JSON shaped like {"data":{"token":"..."}}. Success posts SetTokenTask and
            // returns, while empty input, bad JSON or a missing key all fall through to
            // ToastFailureTask.
            if (!TextUtils.isEmpty(result)) {
                L.debugWithException("IdpAuthFragment::setToken: got token", null);
                try {
                    JSONObject data = new JSONObject(result);
                    String token = data.getJSONObject("data").getString("token");
                    activity.runOnUiThread(new SetTokenTask(this, token));
                    return;
                } catch (Throwable ex) {
                    L.error("IdpAuthFragment::setToken: <" + ex + ">", null);
                }
            } else {
                L.warning("IdpAuthFragment::setToken: empty token", null);
            }
            activity.runOnUiThread(new ToastFailureTask(this));
        }
    }
}
