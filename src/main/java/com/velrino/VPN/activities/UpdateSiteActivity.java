/*
 * Updates one stored VPN site. onCreate builds a SiteUtils from the intent's site map and
 * restriction bundle, and onResume then asks it what the update still needs. Missing realms are
 * fetched through the service with showProgress and arrive in onCccReply. A missing certificate is
 * picked in the KeyChain chooser and arrives in alias. An UPDATED result on any of these paths is
 * merged into the stored site list by updateSite. onStop clears siteDetails, configurationResult
 * and siteUtils, so onResume or any later callback finds null and stops.
 */
package com.velrino.VPN.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.util.Pair;
import android.widget.Toast;

import com.velrino.VPN.BaseActivity;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.R;
import com.velrino.VPN.SiteCreation.ConfigurationResult;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.data.PerAppConfiguration;
import com.velrino.VPN.utils.SiteUtils;

import java.util.ArrayList;
import java.util.Map;

import unnamed.UpdateSiteRunner;

public class UpdateSiteActivity extends BaseActivity implements KeyChainAliasCallback {
  /**
   * Built in onCreate and cleared in onStop; onResume, alias and onCccReply check it for null
   * before using it.
   */
  public SiteUtils siteUtils;
  public ConfigurationResult configurationResult;

  @Override
  public final void alias(final String chosenAlias) {
    // onStop dropped the update when the user left while the chooser was open.
    if (siteUtils == null) {
      L.warning("In UpdateSiteActivity::alias(): the update was left", null);
      return;
    }
    // A chosen alias should settle the certificate, so a result that still asks for one is treated
    // as a failure by falling through into ERROR.
    final SiteUtils.UpdateResult result = siteUtils.updateCertificate(chosenAlias);

    switch (result) {
      case NEED_CERTIFICATE:
        L.error("In UpdateSiteActivity::alias(): failed to update certificate", null);
        // fall through
      case ERROR:
        L.info("In UpdateSiteActivity(): failed to update.");
        // Code 1 follows each final outcome here (failure, updated, no update), and code 0 follows
        // NEED_REALMS; posting through runOnUiThread keeps this work off whichever thread delivers
        // the KeyChain callback.
        runOnUiThread(new UpdateSiteRunner(this, 1));
        break;
      case NEED_REALMS:
        runOnUiThread(new UpdateSiteRunner(this, 0));
        break;
      case UPDATED:
        updateSite(siteUtils.settings);
        runOnUiThread(new UpdateSiteRunner(this, 1));
        break;
      case NO_UPDATE:
        L.info("In UpdateSiteActivity(): no update needed.");
        runOnUiThread(new UpdateSiteRunner(this, 1));
        break;
      default:
        break;
    }
  }

  // Handles the service reply carrying the authentication realms of the site.
  @Override
  public final void onCccReply(final int event, final int errorCode,
                               final boolean success, final Bundle params) {
    super.onCccReply(event, errorCode, success, params);

    // A failed reply does nothing beyond the base class, and no runner is posted. Nor does a
    // reply that comes after onStop dropped the update; onResume has finished the activity.
    if (success && siteUtils != null) {
      // A successful reply without this key reaches only the else branch, which posts no runner
      // and leaves the activity open.
      if (params.containsKey("authentication_realms")) {
        final ArrayList<AuthRealm> realms = params.getParcelableArrayList("authentication_realms");
        final String storedRealmsConfigId = params.getString("auth_realms_conf_id");

        // Mirrors alias(): a result that still asks for realms after they have arrived counts as a
        // failure, and NEED_CERTIFICATE posts code 2.
        final SiteUtils.UpdateResult result = siteUtils.updateRealms(storedRealmsConfigId, realms);

        switch (result) {
          case NEED_REALMS:
            L.error("In UpdateSiteActivity::onCCCReply(): failed to update realms", null);
            // fall through
          case ERROR:
            L.info("In UpdateSiteActivity(): failed to update.");
            runOnUiThread(new UpdateSiteRunner(this, 1));
            break;
          case NEED_CERTIFICATE:
            runOnUiThread(new UpdateSiteRunner(this, 2));
            break;
          case UPDATED:
            updateSite(siteUtils.settings);
            runOnUiThread(new UpdateSiteRunner(this, 1));
            break;
          case NO_UPDATE:
            L.info("In UpdateSiteActivity(): no update needed.");
            runOnUiThread(new UpdateSiteRunner(this, 1));
            break;
          default:
            break;
        }
      } else {
        L.error("In UpdateSiteActivity::onCCCReply(): reply doesn't contain REALMS", null);
      }
    }
  }

  @Override
  public final void onCccError(final int errorCode, final String errorMessage, final String realmID) {
    super.onCccError(errorCode, errorMessage, realmID);
    // Any service error ends the activity without changing the stored site.
    finish();
  }

  @Override
  public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Intent intent = this.getIntent();

    if (intent == null) {
      L.warning("In UpdateSiteActivity(): intent is null, bailing out!", null);
      finish();
      return;
    }

    // The site map travels as a Serializable extra; if it is missing, siteDetails stays null and
    // the activity finishes, and siteID is read only for the warning.
    siteDetails = (Map<String, String>) intent.getSerializableExtra("siteBundle");

    if (siteDetails == null) {
      L.warning("In UpdateSiteActivity(): failed to get site " + intent.getIntExtra("siteID", -1) + ", bailing out!", null);
      finish();
      return;
    }

    final Bundle bundle = intent.getBundleExtra("extra");

    if (bundle == null) {
      L.warning("In UpdateSiteActivity(): failed to get restriction bundle, bailing out!", null);
      finish();
      return;
    }

    // name and uriString form the server pair, and per_app is parsed only when the key is present;
    // otherwise null is passed.
    configurationResult = new ConfigurationResult(
            new Pair<String, Uri>(bundle.getString("name"), (Uri) bundle.getParcelable("uriString")),
            bundle.getBoolean("automatic_reconnect"),
            bundle.getBoolean("always_on"),
            bundle.getString("certificate_alias"),
            bundle.getString("devid"),
            bundle.containsKey("per_app") ? PerAppConfiguration.fromBundle(bundle.getBundle("per_app")) : null);

    // Nothing is requested yet; the first handleSiteUpdate call waits for onResume.
    siteUtils = new SiteUtils(configurationResult, siteDetails);
  }

  @Override
  public final void onResume() {
    super.onResume();

    if (siteUtils == null) {
      L.warning("UpdateSiteActivity::onResume: called but updater is null!", null);
      finish();
      return;
    }

    // Only NEED_REALMS and NEED_CERTIFICATE keep the activity open, waiting for onCccReply or
    // alias; every other result finishes it.
    final SiteUtils.UpdateResult result = siteUtils.handleSiteUpdate();

    L.debugWithException("UpdateSiteActivity::onResume: UpdateResult " + result, null);

    switch (result) {
      case ERROR:
        L.warning("UpdateSiteActivity::onResume: failed to update.", null);
        finish();
        break;
      case NEED_REALMS:
        requestRealms();
        break;
      case NEED_CERTIFICATE:
        requestCertificate();
        break;
      case UPDATED:
        updateSite(siteUtils.settings);
        finish();
        break;
      case NO_UPDATE:
        L.debugWithException("UpdateSiteActivity::onResume: no updated needed.", null);
        finish();
        break;
      default:
        L.warning("UpdateSiteActivity::onResume: unknown result " + result, null);
        finish();
        break;
    }
  }

  @Override
  public final void onStop() {
    super.onStop();

    siteDetails = null;
    configurationResult = null;
    siteUtils = null;
  }

  public final void requestCertificate() {
    L.debugWithException("UpdateSiteActivity::getCertificate() choosePrivateKeyAlias('" + configurationResult.certificateAlias + "') call", null);

    // Offers only RSA keys from any issuer, passes the site host with no port (-1), and preselects
    // the alias from the restriction bundle; the user's choice comes back through alias().
    KeyChain.choosePrivateKeyAlias(
            this,
            this,
            new String[]{"RSA"},
            null,
            (String) siteDetails.get("host"),
            -1,
            configurationResult.certificateAlias
    );
  }

  public final void requestRealms() {
    // host and port are always sent; fingerprint, cn and cacert are added only when the site map
    // has them, so absent values are left out rather than sent as null.
    final Bundle bundle = new Bundle();
    bundle.putString("host", (String) siteDetails.get("host"));
    bundle.putString("port", (String) siteDetails.get("port"));

    if (siteDetails.containsKey("fingerprint"))
      bundle.putString("fingerprint", (String) siteDetails.get("fingerprint"));
    if (siteDetails.containsKey("cn"))
      bundle.putString("cn", (String) siteDetails.get("cn"));
    if (siteDetails.containsKey("cacert"))
      bundle.putString("cacert", (String) siteDetails.get("cacert"));

    // A false return means the request was not started; it is shown as a toast, and nothing here
    // finishes the activity.
    if (!showProgress(R.string.get_realms, R.string.get_realms_failed, 30, 30, true, (String) siteDetails.get("name"), bundle, true))
      Toast.makeText(this, "Service is handling another request", Toast.LENGTH_LONG).show();
  }

  public final void updateSite(final Map<String, String> updatedSite) {
    // The stored entry is looked up by the name inside the updated map; if it is not found,
    // nothing is merged or saved.
    final Map<String, String> site = applicationManager.findSiteByName((String) updatedSite.get("name"));

    if (site == null) {
      L.error("In UpdateSiteActivity(): failed to get site from AppMgr", null);
      return;
    }

    SiteUtils.mergeSiteConfig(site, updatedSite);

    // saveSites runs only after mergeSiteConfig has received the stored entry and the new values.
    applicationManager.saveSites();

    L.debugWithException("In UpdateSiteActivity(): site updated.", null);
  }
}
