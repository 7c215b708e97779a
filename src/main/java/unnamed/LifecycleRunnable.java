/*
 * Runs one of several tasks chosen by mode, each casting target to the type it needs. Mode 16
 * reads a text stream and passes each line on by its first letter. Modes 10, 9 and 3 make a single
 * call on a MainHandler, a WebView or a BaseActivity. Mode 2 loads the application manager's saved
 * sites, certificates, selected site and debug level from preferences and marks it initialized.
 * Any other mode does nothing.
 */
package unnamed;

import android.os.Build;
import android.webkit.WebView;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.BaseActivity;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.MainHandler;
import com.velrino.VPN.SyncController;
import com.velrino.VPN.UI.IdpAuthFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class LifecycleRunnable implements Runnable {
    public final int mode;
    /**
     * Its type depends on mode: InputStream (16), MainHandler (10), WebView (9), BaseActivity (3)
     * or ApplicationManager (2).
     */
    public final Object target;

    public LifecycleRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 16: {
                // Runs until the stream ends or fails, decoding it as UTF-8.
                InputStream inputStream = (InputStream)this.target;
                L.debugWithException("Log thread started", null);
                StringBuilder stringBuilder = new StringBuilder();
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                    int c;
                    // Reads one char at a time. A line ends at '\n', which is not kept, while a
                    // '\r' stays in the text.
                    while ((c = inputStreamReader.read()) >= 0) {
                        if (c == '\n') {
                            // Empty lines, such as the second of "\n\n", are skipped.
                            if (stringBuilder.length() == 0) continue;
                            // The first character picks the call: "D..." goes to
                            // debugWithException, "V..." to verbose and anything else to error.
                            // Text after the last '\n' is not passed on when the stream ends.
                            switch (stringBuilder.charAt(0)) {
                                case 'D': {
                                    L.debugWithException(stringBuilder.toString(), null);
                                    break;
                                }
                                case 'V': {
                                    L.verbose(stringBuilder.toString());
                                    break;
                                }
                                default: {
                                    L.error(stringBuilder.toString(), null);
                                    break;
                                }
                            }
                            // Clears the buffer so the next line starts empty.
                            stringBuilder.setLength(0);
                            continue;
                        }
                        stringBuilder.append((char)c);
                    }
                    L.debugWithException("EOF on log stream", null);
                }
                catch (IOException iOException) {
                    // A read failure ends the loop, but the closing "done" message below is still
                    // issued.
                    L.error("Debug IO exception", iOException);
                }
                L.debugWithException("Log thread is done", null);
                return;
            }
            case 10: {
                ((MainHandler)this.target).updateView();
                return;
            }
            case 9: {
                IdpAuthFragment.extractToken((WebView)this.target);
                return;
            }
            case 3: {
                ((BaseActivity)this.target).updateSiteAndContinue();
                return;
            }
            case 2: {
                ApplicationManager manager = (ApplicationManager)this.target;
                // Preferences are initialised before prefs is read, here and again before the
                // certificate block.
                manager.initPreferences();
                try {
                    String siteInfo = manager.prefs.getString("siteInfo", null);
                    if (siteInfo != null) {
                        L.debugWithException("loaded site info", null);
                        L.verbose(siteInfo);
                        JSONObject jsonObject = new JSONObject(siteInfo);
                        // A missing "sites" key or a non-object entry throws JSONException. Sites
                        // added before the failure stay in the list.
                        for (int i = 0; i < jsonObject.getJSONArray("sites").length(); i++) {
                            manager.sites.add(ApplicationManager.jsonToMap(jsonObject.getJSONArray("sites").getJSONObject(i)));
                        }
                    }
                }
                catch (JSONException jsonException) {
                    // A stored value that fails to parse is removed, so the next load starts
                    // without it.
                    L.debugWithException("site load - removing siteInfo", jsonException);
                    manager.prefs.edit().remove("siteInfo").apply();
                }
                manager.initPreferences();
                try {
                    String certInfo = manager.prefs.getString("certInfo", null);
                    if (certInfo != null) {
                        L.debugWithException("loaded certificate info", null);
                        L.verbose(certInfo);
                        JSONObject jsonObject = new JSONObject(certInfo);
                        for (int i = 0; i < jsonObject.getJSONArray("certificates").length(); i++) {
                            // Certificates are converted with jsonToMapSecondary, not the
                            // jsonToMap used for sites.
                            manager.certificates.add(ApplicationManager.jsonToMapSecondary(jsonObject.getJSONArray("certificates").getJSONObject(i)));
                        }
                    }
                }
                catch (JSONException jsonException) {
                    L.debugWithException("certificate load - removing certInfo", jsonException);
                    manager.prefs.edit().remove("certInfo").apply();
                }
                // -1 is the default when no selection was ever saved.
                manager.selectedSite = manager.prefs.getInt("selectedSite", -1);
                if (manager.sites.size() > 0) {
                    int selectedSite = manager.selectedSite;
                    // An out-of-range stored selection falls back to the first site
                    if (selectedSite < 0 || selectedSite >= manager.sites.size()) {
                        manager.setSelectedSite(0);
                    }
                }
                // The stored debug level defaults to 1 and is copied to L.level before L.start
                // receives it.
                manager.debugLevel = manager.prefs.getInt("debug", 1);
                L.level = manager.debugLevel;
                L.start(manager, manager.debugLevel);
                // Only below API 31. The check and creation run under the manager's lock, so one
                // SyncController is created even if two threads get here together.
                if (Build.VERSION.SDK_INT < 31) {
                    synchronized (manager) {
                        if (manager.syncController == null) {
                            manager.syncController = new SyncController(ApplicationManager.appContext);
                        }
                    }
                }
                // Set last, after all preferences have been loaded.
                manager.initialized = true;
                return;
            }
        }
    }
}
