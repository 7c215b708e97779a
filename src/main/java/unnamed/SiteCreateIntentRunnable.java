/*
 * Runs one of three SiteCreateActivity steps, chosen by mode. Mode 1 consumes the activity's
 * intent and decides how site creation starts. A siteBundle extra resumes a partial site: the
 * saved map and state are restored, and the state's ordinal decides whether realm verification
 * starts or saved realms are delivered. Otherwise the siteCreationURI extra is parsed into the
 * site URI. A pending warning is shown instead if there is one; if not, creation starts with any
 * original and extra bundles copied over.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;


import com.velrino.VPN.Logging.L;
import com.velrino.VPN.ParseAPIResource;
import com.velrino.VPN.R;
import com.velrino.VPN.SiteCreateActivity;
import com.velrino.VPN.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class SiteCreateIntentRunnable implements Runnable {
    public final SiteCreateActivity activity;
    public final int mode;  // 0 = request realms, 1 = handle the intent, otherwise finish site creation

    public SiteCreateIntentRunnable(SiteCreateActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.activity.requestRealms();
                break;
            }
            case 1: {
                SiteCreateActivity act = this.activity;
                L.debugWithException("SiteCreateActivity::handleIntent()", null);

                Intent intent = act.getIntent();
                // clear the intent once read
                act.setIntent(null);
                if (intent.hasExtra("siteBundle")) {
                    // The intent carries a partial site: continue site creation from its saved state
                    Bundle siteInfo = intent.getExtras();
                    Serializable serializedSite = intent.getSerializableExtra("siteBundle");

                    // Only a HashMap is accepted. A missing or different value logs an error and
                    // returns before the map or the state is assigned.
                    if (!(serializedSite instanceof HashMap)) {
                        L.error("In handlePartialSite(): not a site map", null);
                        return;
                    }
                    act.siteDetails = (Map) serializedSite;
                    // Enum.valueOf throws if the saved state name is absent or matches no
                    // constant.
                    act.state = SiteCreateActivity.CreateSiteState.valueOf(siteInfo.getString("siteCreationState"));

                    // Only ordinals 1 and 2 trigger further work. Any other state just keeps the
                    // restored map and state.
                    switch (act.state.ordinal()) {
                        case 1:
                            // A false return means the service is busy, and this is reported with
                            // a long toast. The 30 is passed through as given.
                            if (!act.startVerification(R.string.get_realms, R.string.get_realms_failed, 30)) {
                                Toast.makeText(act, "Service is handling another request", Toast.LENGTH_LONG).show();
                            }
                            break;
                        case 2:
                            if (siteInfo.containsKey("authentication_realms")) {
                                // If we have Realms already, no need to go ask them..
                                act.onRealmsReceived(siteInfo.getParcelableArrayList("authentication_realms"));
                            } else {
                                L.error("In handlePartialSite(): no realms", null);
                            }
                            break;
                        default:
                    }
                    return;
                }
                // A null extra becomes the empty string, so one isEmpty check covers both a
                // missing URI and a blank one.
                String siteUriString = intent.getStringExtra("siteCreationURI");
                if (siteUriString == null) {
                    siteUriString = "";
                }
                if (siteUriString.isEmpty()) {
                    L.warning("SiteCreateActivity::handleIntent(): don't know what to do with " + intent, null);
                    return;
                }

                // The extra is read again here and yields the same value as the check above.
                siteUriString = intent.getStringExtra("siteCreationURI");
                if (siteUriString == null) {
                    siteUriString = "";
                }
                String siteCreationType = intent.getStringExtra("sitecreationtype");
                if (siteCreationType == null) {
                    siteCreationType = "";
                }
                act.creationType = siteCreationType;
                // A missing extra was turned into the empty string earlier, so an absent type also
                // falls back to external.
                if (Utils.isEmpty(act.creationType)) {
                    act.creationType = "external";
                }
                // A null result means the URI could not be parsed. Creation stops after logging an
                // error.
                act.siteUri = ParseAPIResource.parseToValidSiteUri(siteUriString);
                if (act.siteUri == null) {
                    L.error("In SiteCreateActivity::handleIntent(): failed to parse URI", null);
                    return;
                }
                if (act.warningMessage != null) {
                    // A warning is pending: show it instead of creating the site directly
                    act.showExternalWarning(act.siteUri, act.warningMessage);
                    return;
                }
                // Start site creation now
                Bundle bundle = new Bundle();
                // Only the original and extra bundles are carried over, and each only when it is
                // present.
                if (intent.hasExtra("original")) {
                    bundle.putBundle("original", intent.getBundleExtra("original"));
                }
                if (intent.hasExtra("extra")) {
                    bundle.putBundle("extra", intent.getBundleExtra("extra"));
                }
                act.createSiteFromUri(act.siteUri, Boolean.FALSE, bundle);
                break;
            }
            default: {
                // Mode 2 and every value other than 0 and 1 land here.
                SiteCreateActivity act = this.activity;
                act.finishSiteCreation();
                break;
            }
        }
    }
}
