/*
 * Stand-in for the identity provider's sign-in page and for the WebView that renders it. Loading
 * the gateway's sign-in URL signs the user in at once: the provider sends the browser back to the
 * gateway's /ServiceProvider page, whose connector script answers with the token that the provider
 * computes from the session in the URL (see Gateway.idpToken).
 */
package nemo;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowIdpWebView extends ShadowWebView {
    @RealObject
    private WebView real;
    private String page = "";

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        Uri signIn = Uri.parse(url);
        String session = signIn.getQueryParameter("session");
        if (session == null) return;
        page = signIn.getScheme() + "://" + signIn.getAuthority() + "/ServiceProvider?session=" + session;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getWebViewClient() != null) getWebViewClient().onPageFinished(real, page);
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String session = Uri.parse(page).getQueryParameter("session");
        String result = "";
        if (script.contains("getSamlRespond") && session != null) {
            try {
                result = new JSONObject().put("data", new JSONObject().put("token", Gateway.get().idpToken(session))).toString();
            } catch (org.json.JSONException e) {
                result = "";
            }
        }
        String answer = JSONObject.quote(result);
        if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
    }
}
