/*
 * Main VPN screen: it reads the service status from the sync controller and swaps a single
 * fragment container between an empty view, an authentication form, an identity provider login
 * page, a connected-status pager and a first-site screen. updateView ties it together: status
 * callbacks, activity results and resume all route into it, and it defers itself through a shared
 * main-thread handler until the activity is resumed and the application is initialized. onResume
 * turns a launch URI into connect, disconnect or create-site request flags, and updateView carries
 * out at most one of them per pass once the status allows it. Login state (selected realm, current
 * factor, challenge) lives in fields that connectSite sends to the connecting activity and
 * handleConnectResult updates from its result. onSaveInstanceState and onCreate carry that state
 * across recreation.
 */
package com.velrino.VPN;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.Logging.LogFileWriter;
import com.velrino.VPN.SiteCreation.ConfigurationResult;
import com.velrino.VPN.SiteCreation.RestrictionHandler;
import com.velrino.VPN.UI.IdpAuthFragment;
import com.velrino.VPN.activities.ConsentActivity;
import com.velrino.VPN.activities.UpdateSiteActivity;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.data.AuthSchemeInfo;
import com.velrino.VPN.data.AuthenticationMethod;
import com.velrino.VPN.utils.SitesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LifecycleRunnable;
import unnamed.MainHandlerClickListener;
import unnamed.StringHelpers;

public class MainHandler extends AppCompatActivity
        implements Constants,
        InitialFragment.OnNewSiteListener,
        AuthFragment.OnConnectListener,
        ConnectedPageFragment.OnConnectedPageListener,
        SyncController.OnOSDisconnectListener,
        SyncController.OnCCCReplyListener,
        SyncController.OnStatusChangeListener {

    /**
     * Static, so every instance shares it. updateView first removes all of its pending callbacks
     * and then posts at most one new deferred refresh, so repeated deferrals replace one another
     * instead of piling up.
     */
    public static final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when updateView first defers and cleared once a full pass runs. The compareAndSet guards
     * mean the postpone messages are logged once per run of deferrals, not on every retry.
     */
    public static final AtomicBoolean statusChangePending = new AtomicBoolean(false);
    /**
     * Read only on the no-site screen: when true and the status has just left STARTING_UP, the
     * site list opens by itself. onSaveInstanceState always stores false, so a recreated activity
     * does not open it a second time.
     */
    public boolean autoLaunch = true;
    public ApplicationManager appManager;
    public ProgressDialog progressDialog = null;
    /**
     * True only between onPostResume and onPause. While it is false, updateView defers instead of
     * touching fragments and onCccError drops the error.
     */
    public boolean resumed = false;
    /**
     * Set in onCreate when a saved state exists. The next onResume then skips the launch intent
     * and clears this flag, so a recreated activity does not run the URI command again.
     */
    public boolean restoringState = false;
    /**
     * Last status updateView read from the sync controller, replaced by NO_SITE_DEFINED when
     * disconnected with no sites. onStatusChanged, onPrepareOptionsMenu and onStop compare against
     * it.
     */
    public VPNStatus currentStatus = VPNStatus.STARTING_UP;
    public boolean importIntentDone = false;
    /**
     * Only carried across recreation here: written to the saved state as a JSON string under
     * newSite and parsed back in onCreate.
     */
    public HashMap pendingSite;
    /**
     * Index of the site the screen works on. It starts from the application's selected site, falls
     * back to 0 in showDisconnectedView, and is the target of certificate results and of the
     * login-options error dialog.
     */
    public int siteId = -1;
    public int toDeleteSite = -1;
    /**
     * Pending challenge from a connect result. When it is non-empty, connectSite sends a response
     * instead of user credentials, and for identity provider realms it is the login URL shown
     * while CONNECTING. challengeDone holds the text true or false, true only when that result
     * reported status 1.
     */
    public String challenge;
    public String challengeDone;
    /**
     * User name of the last credential connect. handleConnectResult writes it into the active
     * site's user entry after a result that carries no challenge.
     */
    public String lastUsername;
    /**
     * Error from the last connect result, 0 when none. The DISCONNECTED branch of updateView reads
     * it once and resets it.
     */
    public int errorCode;
    /**
     * Realm being authenticated and the index of its scheme in use. deserializeRealm sets the
     * realm and resets the index to 0, a NEW_FACTOR result advances the index, and the
     * disconnected branch of updateView clears both.
     */
    public AuthRealm selectedRealm;
    public int currentFactor;
    /**
     * Set only by a NEW_FACTOR result and reset at the start of every handleConnectResult;
     * showDisconnectedView passes it to AuthFragment as is_new_factor.
     */
    public boolean isNewFactor;
    /**
     * Configuration kept by handleRestrictions. updateView consumes it the next time it sees
     * DISCONNECTED, by creating or updating the named site.
     */
    public ConfigurationResult pendingConfiguration;
    /**
     * Requests from a launch URI, set in onResume and carried out and cleared by updateView.
     */
    public boolean connectRequested = false;
    public boolean disconnectRequested = false;
    public boolean createSiteRequested = false;
    /**
     * Site name from a connect request. updateView matches it exactly against site names to pick
     * the site it connects.
     */
    public String apiSiteName = "";
    /**
     * Validated site-creation URI from the launch URI, passed to SiteCreateActivity as an external
     * creation.
     */
    public String apiSiteCreationUri = "";

    /**
     * A site counts as legacy when its realms string is missing, when parseRealms returns null, or
     * when it holds exactly one realm whose first scheme is USER_SELECT. For example, one realm
     * starting with USER_SELECT gives true, while two realms give false whatever their schemes.
     * Legacy sites get the plain auth value in showDisconnectedView.
     */
    public static boolean isLegacy(final Map site) {
        final String realmsString = (String) site.get("authentication_realms");

        if (realmsString != null) {
            final ArrayList<AuthRealm> realms = com.velrino.VPN.data.Utils.parseRealms(realmsString);
            if (realms != null) {
                return realms.size() == 1 &&
                        realms.get(0).authSchemes[0].type == AuthenticationMethod.AUTH_METHOD_USER_SELECT;
            }
        }
        return true;
    }

    // OnStatusChangeListener
    @Override
    public final void onStatusChanged(final VPNStatus status) {
        // The passed status is only compared with currentStatus. updateView reads the status again
        // from the sync controller, so the view follows whatever the controller reports by then,
        // and an equal status triggers no refresh.
        L.debug("MainHandler: got status from service " + status.toString(), null);
        // Ignore equal statuses
        if (status != currentStatus) {
            updateView();
        }
    }

    // OnOSDisconnectListener
    @Override
    public final void onOsDisconnect() {
        // Forwarded to the sync controller as the OS-disconnect request code.
        sendCccRequest(CCC_REQUEST.CCC_REQUEST_OS_DISCONNECT);
    }

    // OnCCCReplyListener
    @Override
    public final void onCccReply(final int requestCode, final int status, final boolean done, final Bundle args) {
        // All reply details are ignored; the view is rebuilt from the status the sync controller
        // now reports.
        updateView();
    }

    @Override
    public final void onCccError(final int requestCode, final String errorMessage, final String causeMessage) {
        // An error that arrives while the activity is paused is dropped, not queued.
        if (resumed) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(errorMessage).create().show();
        }
    }

    /**
     * FAIL means the site's realms are absent, unparseable or empty. NOT_SELECTED means realms
     * exist but the site's selected realm id is missing or matches none of them.
     */
    public enum DeserializeResult {
        OK, FAIL, NOT_SELECTED
    }

    /**
     * sendCccRequest sends the ordinal as the request code, so this order fixes the codes 0, 1 and
     * 2. Reordering or inserting constants changes what is sent.
     */
    public enum CCC_REQUEST {
        CCC_REQUEST_OS_DISCONNECT,
        CCC_REQUEST_USER_DISCONNECT,
        CCC_REQUEST_STATUS
    }

    /**
     * Loads the site's selected realm into selectedRealm. Past the empty check, currentFactor is
     * always reset to 0, so calling this during a multi-factor login restarts it at the first
     * factor; showDisconnectedView therefore calls it only when the realm is missing or differs
     * from the site's.
     */
    public final DeserializeResult deserializeRealm(final Map site) {
        final String realmsSerialized = (String) site.get("authentication_realms");
        if (realmsSerialized == null) {
            L.error("MainHandler::deserializeRealm(): failed to get realms from site", null);
            return DeserializeResult.FAIL;
        }
        final ArrayList<AuthRealm> realms = com.velrino.VPN.data.Utils.parseRealms(realmsSerialized);
        if (realms == null) {
            L.error("MainHandler::deserializeRealm(): failed to deserialize authentication realms", null);
            L.error((String) site.get("authentication_realms"), null);
            return DeserializeResult.FAIL;
        }
        if (realms.isEmpty()) {
            L.error("MainHandler::deserializeRealm(): failed - authentication realms empty", null);
            return DeserializeResult.FAIL;
        }
        final String realmId = (String) site.get("selected_realm");
        // A missing id and an id that matches no realm both leave selectedRealm null and lead to
        // NOT_SELECTED below.
        selectedRealm = (realmId != null) ? com.velrino.VPN.data.Utils.findRealmById(realmId, realms) : null;

        currentFactor = 0;
        if (selectedRealm != null) {
            return DeserializeResult.OK;
        }
        L.error("MainHandler::deserializeRealm(): failed to get selected realm", null);
        // The error dialog is shown here, so callers treat NOT_SELECTED as already reported and
        // just stop.
        ActivityUtils.showErrorDialog(this, siteId, R.string.msg_site_missing_chosen_factor);
        return DeserializeResult.NOT_SELECTED;
    }

    /**
     * Passes this activity and the enum ordinal to the sync controller; the remaining arguments
     * are the same for every request sent from here.
     */
    public final void sendCccRequest(final CCC_REQUEST requestCode) {
        appManager.getSyncController().tryCccRequest(this, requestCode.ordinal(), 10, false, null, null);
    }

    /**
     * Request codes all come from this class: 0 site list, 1 connecting activity, 2 certificate
     * list, 3 internal site creation, 4 consent, 5 site update. The progress dialog that
     * connectSite shows is dismissed first, whatever the request.
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        L.debug("MainHandler::onActivityResult(): got result " + resultCode + " (" + (resultCode == RESULT_OK ? "OK" : "failed") + ") for request id " + requestCode + " data <" + ((data == null) ? "null" : Utils.bundleToString(data.getExtras())) + ">", null);

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                // Unlink the dialog.
                progressDialog = null;
            } catch (Throwable t) {
                // Ignore
            }
        }

        // Consent is handled before the result check: declining finishes the activity, anything
        // else records has_consent so updateView stops showing the consent screen. commit writes
        // synchronously, so the flag is stored before the next updateView reads it.
        if (requestCode == 4) {
            if (resultCode == RESULT_CANCELED) {
                L.debug("MainHandler::onActivityResult(): consent declined", null);
                finish();
            } else {
                final SharedPreferences preferences = ApplicationManager.appContext.getSharedPreferences("Nemo", MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("has_consent", true);
                editor.commit();
            }
            return;
        }

        // Site list, creation and update results refresh the view and connect results are parsed
        // whatever the result code; only the certificate list reacts differently to failure and
        // success.
        if (resultCode != RESULT_OK) {
            switch (requestCode) {
                case 0:
                case 3:
                case 5:
                    // Show the fragment.
                    updateView();
                    break;
                case 1:
                    handleConnectResult(data);
                    break;
                case 2:
                    // Leaving the certificate list without a choice opens the site list instead of
                    // returning to the authentication form.
                    final Intent siteListIntent = new Intent(this, SiteListActivity.class);
                    startActivityForResult(siteListIntent, 0);
                    break;
                default:
                    L.debug("MainHandler::onActivityResult(): result " + resultCode + " unknown request code " + requestCode, null);
            }
        } else {
            switch (requestCode) {
                case 2:
                    // The certificate is applied to the site that showDisconnectedView resolved
                    // into siteId.
                    final Map site = appManager.getSite(siteId);
                    // On failure nothing is saved and the view is not rebuilt, so the container
                    // stays empty as showDisconnectedView left it before opening the certificate
                    // list.
                    if (site == null || !SitesUtils.applyCertificate(site, data, "MainHandler")) {
                        L.error("MainHandler::onCertificateChosen():  failed to update site", null);
                    } else {
                        appManager.saveState();
                        updateView();
                    }
                    break;
                case 0:
                case 3:
                case 5:
                    // Show the fragment.
                    updateView();
                    break;
                case 1:
                    handleConnectResult(data);
                    break;
                default:
                    L.debug("MainHandler::onActivityResult(): result " + resultCode + " unknown request code " + requestCode, null);
            }
        }
    }

    /**
     * While the identity provider login page is shown, back cancels the pending reply instead of
     * leaving, and the activity stays open.
     */
    @Override
    public final void onBackPressed() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final Fragment activeFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (activeFragment instanceof IdpAuthFragment) {
            L.debug("back pressed in SAML login", null);
            appManager.getSyncController().cancelCccReply(null, true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Restores the login and pending-site fields from the saved state and registers the listeners.
     * restoringState set here makes the first onResume skip the launch intent.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            L.debug("MainHandler::onCreate: " + LogFileWriter.appVersion(getApplicationContext()) + " " + LogFileWriter.deviceParams(), null);
        } else {
            L.debug("MainHandler::onCreate: " + LogFileWriter.appVersion(getApplicationContext()) + " " + LogFileWriter.deviceParams() + ", will restore state", null);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.empty_fragment_container_screen);
        ActivityUtils.applyWindowInsets(this);
        final Toolbar toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setLogo(R.drawable.banner_logo);
        }
        // The application object is cast to ApplicationManager; siteId starts from its selected
        // site.
        appManager = (ApplicationManager) getApplication();
        siteId = appManager.selectedSite;

        if (savedInstanceState != null) {
            restoringState = true;
            // Defaults to true only when the key is absent, but onSaveInstanceState always writes
            // false.
            autoLaunch = savedInstanceState.getBoolean("autoLaunch", true);
            importIntentDone = savedInstanceState.getBoolean("importIntentDone", false);

            final String pendingSiteString = savedInstanceState.getString("newSite");
            HashMap site = null;
            // A saved site string that fails to parse as JSON is logged and dropped, leaving
            // pendingSite null.
            if (pendingSiteString != null) {
                try {
                    final JSONObject json = new JSONObject(pendingSiteString);
                    site = ApplicationManager.jsonToMapSecondary(json);
                } catch (JSONException e) {
                    L.debug("siteFromString", e);
                    site = null;
                }
            }

            pendingSite = site;
            toDeleteSite = savedInstanceState.getInt("toDeleteSite");
            challenge = savedInstanceState.getString("challenge");
            challengeDone = savedInstanceState.getString("challenge_done");
            lastUsername = savedInstanceState.getString("lastUsername");

            // The realm and factor exist only if onSaveInstanceState had a realm. The factor is
            // checked against the realm's schemes: a saved factor 3 with two schemes is reset to
            // 0.
            if (savedInstanceState.containsKey("selected_realm")) {
                selectedRealm = savedInstanceState.getParcelable("selected_realm");
                currentFactor = savedInstanceState.getInt("current_factor");
                if (selectedRealm != null) {
                    if (selectedRealm.authSchemes == null) {
                        L.error("MainHandler::onCreate: no reams on schemes", null);
                    } else if (currentFactor >= selectedRealm.authSchemes.length) {
                        L.error("MainHandler::onCreate: factor is out of bounds", null);
                        currentFactor = 0;
                    }
                } else {
                    L.error("MainHandler::onCreate: no reams on schemes", null);
                }
            }
        }

        // A new instance takes the listeners over from one that was destroyed for recreation.
        // onResume takes them back from a screen that set its own.
        appManager.getSyncController().setOsDisconnectListener(this);
        appManager.getSyncController().setStatusChangeListener(this);
    }

    /**
     * Inflates every item; onPrepareOptionsMenu then shows or hides them by status.
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);

        return true;
    }

    /**
     * Dismisses a progress dialog left by connectSite before the activity is destroyed; any error
     * from dismissing is ignored.
     */
    @Override
    public final void onDestroy() {
        L.debug(getClass().getSimpleName() + ":onDestroy", null);

        if (progressDialog != null) {
            try {
                progressDialog.dismiss();

                // Unlink the dialog.
                progressDialog = null;
            } catch (Throwable t) {
                // Ignore
            }
        }
        super.onDestroy();
    }

    /**
     * Sends message 23 to the service before storing the new intent. setIntent makes onStart and
     * the next onResume see this intent instead of the old one.
     */
    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        L.debug("MainHandler::onNewIntent() sending Cancel CCC command to the service to cancel trust pending request", null);
        SyncController.sendMessage(null, 23, true, null, null);
        setIntent(intent);
    }

    /**
     * newSite goes through openSiteList, which passes the current site count as siteID, while
     * siteList starts the same activity with no extra. Both use request code 0, whose result
     * refreshes the view.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        final int id = item.getItemId();
        if (id == R.id.newSite) {
            openSiteList();
            return true;
        } else if (id == R.id.about) {
            final Intent openFileDialogIntent = new Intent(this, AboutActivity.class);
            startActivity(openFileDialogIntent);
            return true;
        } else if (id == R.id.siteList) {
            final Intent siteListIntent = new Intent(this, SiteListActivity.class);
            startActivityForResult(siteListIntent, 0);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves application state on every pause and marks the activity paused, after which updateView
     * defers instead of touching fragments.
     */
    @Override
    public final void onPause() {
        super.onPause();
        L.debug("MainHandler::onPause()", null);
        appManager.saveState();
        resumed = false;
    }

    /**
     * Runs after onResume, so any flags onResume set from a launch URI are already in place when
     * this updateView pass acts on them.
     */
    @Override
    public final void onPostResume() {
        super.onPostResume();

        L.debug("MainHandler::onPostResume()", null);
        // Show the fragment.
        resumed = true;
        updateView();
    }

    /**
     * Runs again after updateView calls invalidateOptionsMenu on a status change. Statuses not
     * listed keep the items as inflated.
     */
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        L.debug("preparing options for status: " + currentStatus.toString(), null);

        // NO_SITE_DEFINED is the status that updateView turns into the InitialFragment screen,
        // where only "new site" is offered.
        switch (currentStatus) {
            // While connecting, connected, reconnecting or without internet, both site entries are
            // hidden and disabled.
            case NO_INTERNET:
            case CONNECTING:
            case RECONNECTING:
            case CONNECTED:
                menu.findItem(R.id.newSite).setEnabled(false);
                menu.findItem(R.id.newSite).setVisible(false);
                menu.findItem(R.id.siteList).setEnabled(false);
                menu.findItem(R.id.siteList).setVisible(false);
                break;
            case NO_SITE_DEFINED:
                menu.findItem(R.id.newSite).setEnabled(true);
                menu.findItem(R.id.newSite).setVisible(true);
                menu.findItem(R.id.siteList).setEnabled(false);
                menu.findItem(R.id.siteList).setVisible(false);
                break;
            // On startup and when disconnected only the site list is offered.
            case STARTING_UP:
            case DISCONNECTED:
                menu.findItem(R.id.newSite).setEnabled(false);
                menu.findItem(R.id.newSite).setVisible(false);
                menu.findItem(R.id.siteList).setEnabled(true);
                menu.findItem(R.id.siteList).setVisible(true);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Takes back either listener that is unset, then, unless restoring state, turns the launch
     * intent into restriction handling or an API request. Only fields and flags are set here;
     * updateView in onPostResume performs the request.
     */
    @Override
    public final void onResume() {
        super.onResume();
        L.debug("MainHandler::onResume()", null);

        if (appManager != null) {
            // A listener is set here only when the controller has none.
            if (appManager.getSyncController().osDisconnectListener == null) {
                appManager.getSyncController().setOsDisconnectListener(this);
                L.debug("MainHandler: registered for OS disconnect event", null);
            }
            if (appManager.getSyncController().statusChangeListener == null) {
                appManager.getSyncController().setStatusChangeListener(this);
                L.debug("MainHandler: registered for Service status event", null);
            }
        }

        if (!restoringState) {
            final Intent intent = getIntent();
            // Consumes the launch intent so later resumes do not run the same command again.
            // onStart then passes null to handleRestrictions.
            setIntent(null);

            if (intent != null) {
                L.debug("MainHandler::handleUriIntent()", null);

                // The URI comes from the intent data, or from a uriString extra when there is no
                // data; an empty extra counts as no URI.
                Uri uri = intent.getData();
                if (uri == null) {
                    String uriString = intent.getStringExtra("uriString");
                    if (uriString == null) {
                        uriString = "";
                    }
                    if (!Utils.isEmpty(uriString)) {
                        uri = Uri.parse(uriString);
                    }
                }

                // An intent without a URI may still carry restriction settings.
                if (uri == null) {
                    // Parse for restrictions
                    handleRestrictions(intent);
                } else {
                    final String scheme = uri.getScheme();
                    // A URI without a scheme is ignored, so no command is built from it.
                    if (scheme != null) {
                        Bundle commandBundle = null;
                        String remoteActions;

                        L.debug("ParseUriIntent", null);

                        final String siteName = Utils.getQueryParam(uri, "siteName");
                        // The connect key is checked before disconnect, so a URI carrying both is
                        // treated as connect. Only the presence of the key matters; its value is
                        // never read.
                        String connectParam = "connect";
                        try {
                            connectParam = uri.getQueryParameter("connect");
                        } catch (NullPointerException e) {
                            // Keep the default.
                        }
                        if (connectParam != null) {
                            L.debug("ParseUriIntent, Connect API method was called", null);
                            if (!Utils.isEmpty(siteName)) {
                                commandBundle = new Bundle();
                                commandBundle.putString("siteName", siteName);
                                commandBundle.putString("apiCommandType", "connect");
                                commandBundle.putBoolean("apiRemoteActionsRequired", true);
                                L.debug("ParseIntentUri, Successful command - return bundle.", null);
                            } else {
                                L.debug("ParseUriIntent, Connect: Name missing from URI", null);
                            }
                        } else {
                            String disconnectParam = "disconnect";
                            try {
                                disconnectParam = uri.getQueryParameter("disconnect");
                            } catch (NullPointerException e) {
                                // Keep the default.
                            }
                            if (disconnectParam != null) {
                                L.debug("ParseUriIntent, Disconnect API method was called", null);
                                if (!Utils.isEmpty(siteName)) {
                                    commandBundle = new Bundle();
                                    commandBundle.putString("siteName", siteName);
                                    commandBundle.putString("apiCommandType", "disconnect");
                                    commandBundle.putBoolean("apiRemoteActionsRequired", true);
                                    L.debug("ParseIntentUri, Successful command - return bundle.", null);
                                } else {
                                    L.debug("ParseUriIntent, Disconnect: Name missing from URI", null);
                                }
                            } else {
                                // With neither key present, the whole URI is treated as a
                                // site-creation request when parseToValidSiteUri accepts it;
                                // otherwise no command is built and nothing happens.
                                final Bundle enrollmentBundle = new Bundle();
                                final Uri validatedEnrollmentUri = ParseAPIResource.parseToValidSiteUri(uri.toString());
                                if (validatedEnrollmentUri != null) {

                                    L.debug("ParseUriIntent, Site create api method was called", null);
                                    enrollmentBundle.putString("siteCreationURI", validatedEnrollmentUri.toString());
                                    enrollmentBundle.putString("apiCommandType", "createSite");

                                    L.debug("ParseIntentUri, Successful command - return bundle.", null);
                                    commandBundle = enrollmentBundle;
                                }
                            }
                        }

                        // The status is read once here and used for every decision below.
                        if (commandBundle != null) {
                            final VPNStatus status = appManager.getSyncController().getStatus();

                            L.debug("MainHandler::handleParsedUriBundle(): intent " + commandBundle, null);
                            final ApplicationManager application = (ApplicationManager) getApplication();

                            String name = commandBundle.getString("siteName");
                            if (name == null) {
                                name = "";
                            }
                            String commandType;

                            // Connect and disconnect commands need an existing site with that name
                            // whose remoteActions value is the text true in any letter case. A
                            // missing site is only logged, a disabled one shows a dialog, and both
                            // stop here.
                            if (commandBundle.getBoolean("apiRemoteActionsRequired", false)) {
                                final ApplicationManager appManager = (ApplicationManager) getApplication();
                                final Map targetSite = appManager.findSiteByName(name);
                                if (targetSite == null) {
                                    L.debug("remoteActionsEnabled, site named:" + name + " does not exist", null);
                                    L.warning("MainHandler::handleParsedUriBundle(): remote actions not enabled for specified site name " + name, null);
                                    return;
                                } else {
                                    remoteActions = (String) targetSite.get("remoteActions");
                                    if (remoteActions == null || !remoteActions.equalsIgnoreCase("true")) {
                                        final AlertDialog.Builder alert = new AlertDialog.Builder(this)
                                                .setTitle(R.string.remote_actions_disabled_error_title)
                                                .setMessage(R.string.remote_actions_disabled_error_message)
                                                .setCancelable(false)
                                                .setPositiveButton(R.string.ok_button, new MainHandlerClickListener(this, 1));
                                        final AlertDialog dialog = alert.create();
                                        dialog.show();
                                        L.warning("MainHandler::handleParsedUriBundle(): remote actions not enabled for specified site name " + name, null);
                                        return;
                                    }
                                }
                            }

                            commandType = commandBundle.getString("apiCommandType");
                            if (commandType == null) {
                                commandType = "";
                            }
                            // Example: while connected to site A, a request for B sets both
                            // disconnect and connect; updateView disconnects first and connects B
                            // on a later pass, once the status has left the connected states. A
                            // request for A itself, or when the active site cannot be read, does
                            // nothing.
                            if (commandType.equals("connect")) {
                                L.debug("MainHandler::handleParsedUriBundle(): Connect command", null);
                                if (!Utils.isEmpty(name)) {
                                    apiSiteName = name;
                                    if (status == VPNStatus.CONNECTED) {
                                        final Map activeSite = application.getSite(siteId);
                                        if (activeSite == null || name.equals(activeSite.get("name"))) {
                                            L.debug("MainHandler::handleParsedUriBundle(): Site not found by name or already connected", null);
                                            return;
                                        }
                                        disconnectRequested = true;
                                    }
                                    connectRequested = true;
                                } else {
                                    L.warning("MainHandler::handleParsedUriBundle(): Connect command, no site name", null);
                                }
                            } else {
                                commandType = commandBundle.getString("apiCommandType");
                                if (commandType == null) {
                                    commandType = "";
                                }
                                // Disconnect applies only while connected and only to the active
                                // site, compared ignoring case; any other name is ignored.
                                if (commandType.equals("disconnect")) {
                                    L.debug("MainHandler::handleParsedUriBundle(): Disconnect command", null);
                                    if (status == VPNStatus.CONNECTED) {
                                        final Map activeSite = application.getSite(siteId);
                                        if (activeSite != null) {
                                            if (name.equalsIgnoreCase((String) activeSite.get("name"))) {
                                                disconnectRequested = true;
                                            }
                                        } else {
                                            L.error("MainHandler::handleParsedUriBundle(): failed to get site", null);
                                        }
                                    }
                                } else {
                                    commandType = commandBundle.getString("apiCommandType");
                                    if (commandType == null) {
                                        commandType = "";
                                    }
                                    // Site creation while connected also disconnects first;
                                    // updateView starts the creation once the status allows it.
                                    if (commandType.equals("createSite")) {
                                        String s = commandBundle.getString("siteCreationURI");
                                        apiSiteCreationUri = (s != null) ? s : "";
                                        if (status == VPNStatus.CONNECTED) {
                                            disconnectRequested = true;
                                        }
                                        createSiteRequested = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Resets the flag so only the first resume after recreation skips intent processing.
            restoringState = false;
        }
    }

    /**
     * Stores the fields onCreate restores. The realm and factor are written only when a realm is
     * present, which is why onCreate checks for the key.
     */
    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        // Always false, so a recreated activity never auto-opens the site list from the no-site
        // screen.
        outState.putBoolean("autoLaunch", false);
        outState.putBoolean("importIntentDone", importIntentDone);
        outState.putInt("toDeleteSite", toDeleteSite);
        // The pending site map is stored as a JSON string; null stays null and is skipped on
        // restore.
        outState.putString("newSite", pendingSite == null ? null : new JSONObject(pendingSite).toString());
        outState.putString("challenge", challenge);
        outState.putString("challenge_done", challengeDone);
        outState.putString("lastUsername", lastUsername);
        if (selectedRealm != null) {
            outState.putParcelable("selected_realm", selectedRealm);
            outState.putInt("current_factor", currentFactor);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * onStart runs before onResume, so on a first launch the intent is checked for restrictions
     * here before onResume consumes it.
     */
    @Override
    public final void onStart() {
        super.onStart();
        handleRestrictions(getIntent());
    }

    /**
     * A connect attempt is cancelled only when the activity is finishing; a stop that is not
     * finishing, such as going to the background, leaves it running.
     */
    @Override
    public final void onStop() {
        if (isFinishing()) {
            if (currentStatus == VPNStatus.CONNECTING) {
                appManager.getSyncController().cancelCccReply(null, true);
            }
        }
        super.onStop();
    }

    /**
     * Clears any earlier configuration first, so each call leaves either the newest configuration
     * with a non-empty name or none. Exceptions are logged and also leave none.
     */
    public final void handleRestrictions(final Intent intent) {
        try {
            pendingConfiguration = null;

            L.debug("MainHandler::handleRestrictions()", null);

            final ConfigurationResult configuration = RestrictionHandler.getSiteConfiguration(getApplicationContext(), intent);
            if (configuration == null) {
                L.debug("MainHandler::handleRestrictions(): no restrictions found", null);
                return;
            }

            if (TextUtils.isEmpty(configuration.name)) {
                L.error("MainHandler::handleRestrictions(): invalid URI - missing name", null);
                return;
            }
            pendingConfiguration = configuration;
        } catch (Throwable t) {
            L.error("MainHandler::handleRestrictions()", t);
        }
    }

    /**
     * Reads the connecting activity's result. A disconnect flag or status 3 ends the attempt,
     * NEW_FACTOR advances the factor and refreshes at once, and other statuses store any challenge
     * or save the user name before refreshing.
     */
    public final void handleConnectResult(final Intent data) {
        L.debug("MainHandler::onConnectActivityResult()", null);

        isNewFactor = false;

        // With no data the error code is set and the factor reset, but the view is not refreshed
        // here.
        if (data == null) {
            L.debug("MainHandler::onConnectActivityResult(): data == null", null);
            errorCode = 100;
            currentFactor = 0;
            return;
        }

        // The disconnect flag is checked before the status and reads -1 when absent.
        final int disconnect = data.getIntExtra("disconnect", -1);

        if (disconnect == 1) {
            L.debug("MainHandler::onConnectActivityResult(): got disconnect", null);
            // The error code is taken only when present, so without it an earlier value stays.
            if (data.hasExtra("error_code")) {
                errorCode = data.getIntExtra("error_code", 0);
            }
            currentFactor = 0;
            try {
                // An error while setting the status is logged and the method still returns.
                appManager.getSyncController().setStatus(VPNStatus.DISCONNECTED);
            } catch (Throwable t) {
                L.error("MainHandler::onConnectActivityResult(): " + t, null);
            }
            return;
        }

        // A missing status reads as 99, which lands in the default branch. done is true only for
        // status 1.
        final int status = data.getIntExtra("status", 99);
        final String challenge = data.getStringExtra("challenge");
        final boolean done = (1 == status);

        // A failed attempt is handled just like a disconnect result and returns before the switch.
        if ((3 == status)) {
            L.debug("MainHandler::onConnectActivityResult(): got AUTH_FAILED_ATTEMPT", null);
            if (data.hasExtra("error_code")) {
                errorCode = data.getIntExtra("error_code", 0);
            }
            currentFactor = 0;
            try {
                appManager.getSyncController().setStatus(VPNStatus.DISCONNECTED);
            } catch (Throwable t) {
                L.error("MainHandler::onConnectActivityResult(): " + t, null);
            }
            return;
        }
        switch (status) {
            case 0:
                L.debug("MainHandler::onConnectActivityResult(): Got NULL", null);
                break;
            case 1:
                L.debug("MainHandler::onConnectActivityResult(): Got AUTH_DONE", null);
                break;
            case 3:
                L.debug("MainHandler::onConnectActivityResult(): Got FAILED_ATTEMPT", null);
                break;
            // The factor advances only while another scheme exists: with three schemes, factor 1
            // becomes 2, while factor 2 stays 2 and logs an error.
            case 2:
                L.debug("MainHandler::onConnectActivityResult(): Got NEW_FACTOR", null);
                if (selectedRealm != null) {
                    if (selectedRealm.authSchemes == null) {
                        L.error("MainHandler::onConnectActivityResult(): NEW_FACTOR no reams on schemes", null);
                    } else if (currentFactor + 1 < selectedRealm.authSchemes.length) {
                        currentFactor++;
                    } else {
                        L.error("MainHandler::onConnectActivityResult(): NEW_FACTOR factor is out of bounds", null);
                    }
                } else {
                    L.error("MainHandler::onConnectActivityResult(): NEW_FACTOR no reams on schemes", null);
                }

                // The new factor's challenge is stored and the view refreshed right away;
                // returning here skips saving the user name below.
                if (!Utils.isEmpty(challenge)) {
                    this.challenge = challenge;
                    challengeDone = done ? "true" : "false";
                }
                isNewFactor = true;
                updateView();
                return;
            case 4:
                L.debug("MainHandler::onConnectActivityResult(): Got NEW_CHALLENGE", null);
                // The challenge stored here is stored again with the same value by the common step
                // below.
                if (!Utils.isEmpty(challenge)) {
                    this.challenge = challenge;
                    challengeDone = done ? "true" : "false";
                }
                break;
            default:
                L.warning("MainHandler::onConnectActivityResult(): got ?? status = " + status + ", done = " + done, null);
        }

        // A result with a challenge keeps it for the next form; without one the last credential
        // user name is saved.
        if (!Utils.isEmpty(challenge)) {
            this.challenge = challenge;
            challengeDone = done ? "true" : "false";
        } else {
            // Identity provider authentication has no user name to save.
            final boolean showUserInterface = selectedRealm == null || selectedRealm.authSchemes[0].type != AuthenticationMethod.AUTH_METHOD_IDENTITY_PROVIDER;
            // The user is written into the selected site's map in place; saveState in onPause runs
            // after it.
            if (lastUsername != null && showUserInterface) {
                // See if we have to set the user name.
                if (appManager.selectedSite > -1) {
                    final Map activeSite = appManager.getSite(appManager.selectedSite);
                    if (activeSite != null) {
                        activeSite.put("user", lastUsername);

                        StringHelpers.logError(new StringBuilder("saving username: "), lastUsername, null);
                    } else {
                        L.warning("MainHandler::onConnectActivityResult(): failed to get active site!", null);
                    }
                } else {
                    L.warning("MainHandler::onConnectActivityResult(): no active site!", null);
                }
            }
        }
        updateView();
    }

    /**
     * Starts the connecting activity with request code 1 behind a progress dialog, passing either
     * a challenge response or the user and password, plus the realm id and factor when a realm is
     * selected. The challenge fields are cleared either way, so each challenge is answered once.
     */
    public final void connectSite(final int siteID, final String user, final char[] password) {
        final Intent connectIntent = new Intent(this, ConnectingTaskActivity.class);

        connectIntent.putExtra("siteID", siteID);
        if (!TextUtils.isEmpty(challenge)) {
            // A challenge already marked done sends an empty response instead of the password.
            connectIntent.putExtra("response", ("true".equals(challengeDone)) ? new char[0] : password);
        } else {
            // Save last user name to check if we need to save it on the site record.
            lastUsername = user;
            connectIntent.putExtra("user", user);
            connectIntent.putExtra("password", password);
        }
        challenge = null;
        challengeDone = null;

        final Map site = appManager.getSite(siteID);
        // With a realm selected, a missing site stops the connect before any dialog is shown;
        // without a realm it does not.
        if (selectedRealm != null) {
            if (site == null) {
                L.error("Connect: failed to get site", null);
                return;
            }

            connectIntent.putExtra("selected_realm", selectedRealm.id);
            // For a first factor of type USER_SELECT the site's chosen_factor string is sent as
            // stored; otherwise the scheme at currentFactor is serialized with its index. A
            // serialization error is logged and the connect still starts without the factor.
            if ((currentFactor == 0) && (selectedRealm.authSchemes[0].type == AuthenticationMethod.AUTH_METHOD_USER_SELECT)) {
                connectIntent.putExtra("current_factor", (String) site.get("chosen_factor"));
            } else {
                try {
                    connectIntent.putExtra("current_factor", selectedRealm.authSchemes[currentFactor].toJSONObject().toString());
                    connectIntent.putExtra("factor_number", currentFactor);
                } catch (JSONException e) {
                    L.error("MainHandler::onConnectRequest(): failed to serialize factor", e);
                }
            }
        }

        // When the site needs a certificate and checkCertificateValidity returns 1 for its record,
        // the edit screen opens to choose a certificate and no connect starts. A missing
        // certificate record does not stop the connect.
        if ((site != null) && ConnectingTaskActivity.requiresCertificate(site)) {
            final String certificateId = (String) site.get("p12file");
            final Map certInfo = appManager.findCertificate(certificateId);
            if ((certInfo != null) && (ConnectingTaskActivity.checkCertificateValidity(certInfo) == 1)) {
                final Intent editIntent = new Intent(this, EditSiteActivity.class);

                editIntent.putExtra("chooseCertificate", true);
                editIntent.putExtra("siteID", siteID);
                startActivity(editIntent);
                return;
            }
        }

        final CharSequence text = getText(R.string.connecting);
        // Any older dialog is dismissed first so the field holds only the newest; onActivityResult
        // dismisses that one.
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                // Unlink the dialog.
                progressDialog = null;
            } catch (Throwable t) {
                // Ignore
            }
        }
        progressDialog = Utils.showProgressDialog(this, text);

        startActivityForResult(connectIntent, 1);
    }

    /**
     * Opens the site list with the current site count as siteID and request code 0, whose result
     * refreshes the view.
     */
    public final void openSiteList() {
        final Intent addSiteIntent = new Intent(this, SiteListActivity.class);
        addSiteIntent.putExtra("siteID", appManager.getSiteCount());
        startActivityForResult(addSiteIntent, 0);
    }

    /**
     * Rebuilds the screen from the service status. It defers while paused or before the
     * application is initialized, shows the consent screen when needed, applies a pending
     * configuration, carries out at most one API request, then picks the fragment for the status.
     */
    public final void updateView() {
        synchronized (uiHandler) {
            // Pending deferred refreshes are dropped first; a null token removes every callback
            // and message on this shared handler.
            uiHandler.removeCallbacksAndMessages(null);
        }

        // Paused: a runnable is posted 100 ms later and the method returns without touching the
        // status or fragments; the uninitialized case below does the same.
        if (!resumed) {
            if (statusChangePending.compareAndSet(false, true)) {
                L.debug("MainHandler::onStatusChange: activity is paused. postponing status change", null);
            }
            synchronized (uiHandler) {
                uiHandler.postDelayed(new LifecycleRunnable(10, this), 100);
            }
            return;
        }
        if (!appManager.initialized) {
            if (statusChangePending.compareAndSet(false, true)) {
                L.debug("MainHandler::onStatusChange: postpone", null);
            }
            synchronized (uiHandler) {
                uiHandler.postDelayed(new LifecycleRunnable(10, this), 100);
            }
            return;
        }

        final SharedPreferences preferences = ApplicationManager.appContext.getSharedPreferences("Nemo", MODE_PRIVATE);
        // Consent is asked only while no sites exist, so once a site is stored the screen is
        // skipped even without the flag. Its result comes back with request code 4.
        if (!preferences.getBoolean("has_consent", false) && (ApplicationManager.instance.getSiteCount() <= 0)) {
            // Show consent screen.
            L.debug("MainHandler::onStatusChange: consent", null);
            final Intent consentIntent = new Intent(this, ConsentActivity.class);

            startActivityForResult(consentIntent, 4);
            return;
        }

        final VPNStatus oldStatus = currentStatus;
        // oldStatus is the status from the previous pass, used below to detect transitions such as
        // CONNECTING to CONNECTED.
        currentStatus = appManager.getSyncController().getStatus();

        // Check for pending identified configuration
        if ((pendingConfiguration != null) && (currentStatus == VPNStatus.DISCONNECTED)) {
            // The configuration is cleared before use, so a failure below is not retried on the
            // next pass. A name with no site starts internal creation with request code 3; an
            // existing site opens for update with request code 5.
            final ConfigurationResult configuration = pendingConfiguration;
            pendingConfiguration = null;

            L.debug("MainHandler::onStatusChange: configuration", null);

            if (!appManager.hasSite(configuration.name)) {
                final String uriStr = configuration.uri.toString();
                final Bundle extra = configuration.toBundle();
                final Intent creationIntent = new Intent(this, SiteCreateActivity.class);

                creationIntent.putExtra("siteCreationURI", uriStr);
                creationIntent.putExtra("sitecreationtype", "internal");
                creationIntent.putExtra("extra", extra);
                startActivityForResult(creationIntent, 3);
                return;
            } else {
                final Map site = appManager.findSiteByName(configuration.name);
                if (site != null) {
                    final Bundle extra = configuration.toBundle();
                    final Intent updateIntent = new Intent(this, UpdateSiteActivity.class);

                    updateIntent.putExtra("siteBundle", (HashMap) site);
                    updateIntent.putExtra("extra", extra);
                    startActivityForResult(updateIntent, 5);
                    return;
                } else {
                    L.error("MainHandler::handleConfiguration(): failed to get site information", null);
                }
            }
        }

        boolean otherActionInProgress = false;

        // Requests wait while STARTING_UP. One request runs per pass, in the order disconnect,
        // connect, create; connect and create also wait out CONNECTED, CONNECTING and
        // RECONNECTING, and a request that cannot run yet stays set for a later pass.
        if (createSiteRequested || connectRequested || disconnectRequested) {
            if (currentStatus != VPNStatus.STARTING_UP) {
                L.debug("MainHandler::onStatusChange: halting flow in favor of api commands", null);
                if (disconnectRequested) {
                    L.debug("Performing disconnect command", null);
                    // otherActionInProgress keeps the no-site screen from opening the site list on
                    // top of the request's own screen.
                    otherActionInProgress = true;
                    disconnectRequested = false;
                    sendCccRequest(CCC_REQUEST.CCC_REQUEST_USER_DISCONNECT);
                } else if (connectRequested && (currentStatus != VPNStatus.CONNECTED) && ((currentStatus != VPNStatus.CONNECTING)) && ((currentStatus != VPNStatus.RECONNECTING))) {
                    L.debug("Performing connect command", null);
                    connectRequested = false;
                    // Select the site with the requested name.
                    boolean siteSelected = false;
                    // The sites are searched under their lock and the first exact name match
                    // becomes the selected site; siteId follows it below.
                    synchronized (appManager.sitesLock) {
                        for (int index = 0; index < appManager.sites.size(); index++) {
                            if (apiSiteName.equals(((Map) appManager.sites.get(index)).get("name"))) {
                                appManager.setSelectedSite(index);
                                siteSelected = true;
                                break;
                            }
                        }
                    }
                    if (siteSelected) {
                        StringHelpers.logError(new StringBuilder("performApiCommandConnect: Selecting site name: "), apiSiteName, null);
                        final Map site = appManager.getSite((siteId = appManager.selectedSite));
                        if (site != null) {
                            final String auth = (String) site.get("auth");
                            try {
                                final Map certInfo = appManager.findCertificate((String) site.get("p12file"));
                                if (certInfo != null) {
                                    // Auto-connect works only for a site with a stored certificate
                                    // that needs no password entry. The certificate password is
                                    // derived from the device id and the salt stored as hex, and
                                    // connectSite gets the site's saved user name. Every other
                                    // case only logs, and the request is dropped since
                                    // connectRequested was already cleared.
                                    if (!certInfo.containsKey("cert_pass_req") || !"true".equals(certInfo.get("cert_pass_req"))) {
                                        final UUID deviceId = Utils.getDeviceId(this);
                                        final String saltStr = (String) certInfo.get("cert_pass_salt");
                                        final byte[] salt = Utils.hexStringToBytes(saltStr);
                                        final char[] certPassword = PasswordDerivation.derivePassword(deviceId, salt, false);
                                        if (certPassword == null) {
                                            L.warning("performApiCommandConnect: certPassword == null, deviceId " + (deviceId != null) +
                                                    " salt " + (saltStr != null) + " stob " + (salt != null) + " <" + certInfo + ">", null);
                                        }
                                        L.debug("performApiCommandConnect: Auto-connecting using certificate", null);
                                        // Loads the site's realm so connectSite can send the realm
                                        // id and factor; the result is not checked.
                                        deserializeRealm(site);
                                        connectSite(siteId, (String) site.get("user"), certPassword);
                                        otherActionInProgress = true;
                                    }
                                    else {
                                        L.warning("performApiCommandConnect: wrong cert info <" + certInfo + ">", null);
                                    }
                                }
                                else {
                                    L.warning("performApiCommandConnect: certInfo == null, auth = " + auth, null);
                                }
                            } catch (Throwable t) {
                                // Any failure while preparing the connect is logged; the request
                                // is not retried.
                                L.error("performApiCommandConnect: EXCEPTION <" + t + ">", null);
                            }
                        }
                        else {
                            L.warning("performApiCommandConnect: not found site name <" + apiSiteName + ">", null);
                        }
                    }
                    else {
                        L.warning("performApiCommandConnect: setActiveSiteByName <" + apiSiteName + ">", null);
                    }
                } else if (createSiteRequested && ((currentStatus != VPNStatus.CONNECTED) && ((currentStatus != VPNStatus.CONNECTING)) && ((currentStatus != VPNStatus.RECONNECTING)))) {
                    // Site creation from a URI starts SiteCreateActivity as an external creation
                    // with request code 0.
                    StringHelpers.logError(new StringBuilder("Performing create site command using: "), apiSiteCreationUri, null);
                    otherActionInProgress = true;
                    createSiteRequested = false;
                    final String uriStr = apiSiteCreationUri;
                    final Intent idpSiteCreationIntent = new Intent(this, SiteCreateActivity.class);

                    idpSiteCreationIntent.putExtra("siteCreationURI", uriStr);
                    idpSiteCreationIntent.putExtra("sitecreationtype", "external");
                    startActivityForResult(idpSiteCreationIntent, 0);
                }
            }
        }

        // Check if we can show no site info
        if ((currentStatus == VPNStatus.DISCONNECTED) && (appManager.getSiteCount() == 0)) {
            // An empty site list turns DISCONNECTED into NO_SITE_DEFINED, the status used for the
            // menu and fragment choice below.
            currentStatus = VPNStatus.NO_SITE_DEFINED;
        }

        // Ends the current run of deferrals, so the next deferral logs again.
        statusChangePending.set(false);

        L.debug("MainHandler::onStatusChange: old status: " + oldStatus.toString() + " new status: " + currentStatus.toString(), null);

        // Process status change
        if (currentStatus != oldStatus) {
            // Menu state might need to change depending on new status
            invalidateOptionsMenu();
        }

        final FragmentManager fragmentManager = getSupportFragmentManager();

        // Each status keeps or replaces the single fragment in the container; STARTING_UP leaves
        // it empty.
        switch (currentStatus) {
            case STARTING_UP: {
                L.debug("MainHandler::showEmptyView", null);
                final Fragment oldFragment = fragmentManager.findFragmentById(R.id.fragment_container);
                if (oldFragment != null) {
                    L.debug("MainHandler::showEmptyView(): remove active fragment " + oldFragment.getClass().getSimpleName(), null);

                    fragmentManager.beginTransaction().remove(oldFragment).commit();
                }
                break;
            }
            case NO_INTERNET:
            case RECONNECTING:
            case CONNECTED: {
                L.debug("MainHandler::showConnectedView", null);

                final Fragment oldFragment = fragmentManager.findFragmentById(R.id.fragment_container);
                // An already shown pager is updated in place: page 0 is taken from its adapter,
                // and when its status text exists the text, session start and expiration are
                // refreshed instead of replacing the fragment.
                if (oldFragment instanceof ConnectedTabPagerFragment) {
                    // Update status.
                    final ConnectedTabPagerFragment pagerFragment = (ConnectedTabPagerFragment) oldFragment;
                    final Object page = pagerFragment.pagerAdapter.instantiateItem(pagerFragment.viewPager, 0);
                    if (page instanceof ConnectedPageFragment) {
                        final ConnectedPageFragment frag = (ConnectedPageFragment) page;
                        if (frag.statusText != null) {
                            final Activity activity = frag.getActivity();
                            if (activity == null) {
                                L.error("In ConnectedPageFragment::updateState(): failed to get activity, bailing out", null);
                            } else {
                                final VPNStatus pageStatus = ((ApplicationManager) activity.getApplication()).getSyncController().getStatus();
                                final String statusString = frag.getActivity().getApplication().getString(pageStatus.textResId);
                                frag.statusText.setText(statusString.toUpperCase());
                                if (pageStatus == VPNStatus.CONNECTED) {
                                    final SyncController controller = ((ApplicationManager) frag.getActivity().getApplication()).getSyncController();
                                    frag.connectTime = controller.sessionStart;
                                    frag.connectInfo = controller.expiration;
                                    frag.updateState();
                                }
                            }
                        }
                    }
                } else {
                    if (oldFragment != null) {
                        L.debug("MainHandler::showConnectedView(): remove active fragment " + oldFragment.getClass().getSimpleName(), null);
                        fragmentManager.beginTransaction().remove(oldFragment).commit();
                    }

                    // Create connected status fragment.
                    final Fragment connectedFragment = new ConnectedTabPagerFragment();

                    L.debug("MainHandler::showConnectedView: add fragment ConnectedTabPagerFragment", null);

                    // Display the fragment.
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fragment_container, connectedFragment, "CONNECTED");
                    transaction.commit();
                }

                if ((currentStatus == VPNStatus.CONNECTED) && (oldStatus == VPNStatus.CONNECTING)) {
                    if (appManager.selectedSite == -1) {
                        L.warning("MainHandler::onStatusChange: no active site!", null);
                        break;
                    }
                    final Map activeSite = appManager.getSite(appManager.selectedSite);
                    if (activeSite == null) {
                        L.warning("MainHandler::onStatusChange: failed to get active site!", null);
                        break;
                    }
                    final String url = (String) activeSite.get("url");
                    if (TextUtils.isEmpty(url)) {
                        break;
                    }
                    try {
                        Uri uri = Uri.parse(url);

                        if (TextUtils.isEmpty(uri.getScheme())) {
                            L.debug("MainHandler::onStatusChange: url <" + url + "> has no scheme. Assuming and adding http://", null);
                            uri = Uri.parse("http://" + url);
                        }

                        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } catch (Throwable t) {
                        L.error("MainHandler::onStatusChange: Failed to launch provided url: <" + url + "> on connect <" + t + ">", null);
                    }
                }
                break;
            }
            // The login in progress is cleared, so showDisconnectedView loads the site's realm
            // afresh and starts at factor 0.
            case DISCONNECTED: {
                // Need to reset pending operation
                challenge = null;
                currentFactor = 0;
                selectedRealm = null;

                // errorCode is set only by a failed connect and read once, by the first
                // disconnected view after it, whether or not this screen saw CONNECTING. Only
                // code 201 shows a dialog here.
                if (errorCode != 0) {
                    final int error = errorCode;
                    errorCode = 0;
                    // Site login options were changed
                    if (error == 201) {
                        final Map site = appManager.getSite(siteId);
                        if (site != null) {
                            ActivityUtils.showErrorDialog(this, siteId, R.string.login_options_changed);
                        } else {
                            L.error("handleConnectError(): failed to get site", null);
                        }
                    }
                }

                // Show disconnected state.
                showDisconnectedView();
                break;
            }
            // A connect in progress shows the identity provider page only for a realm whose first
            // scheme is identity provider, with a challenge starting with http and a readable
            // site; every other case falls back to the disconnected view.
            case CONNECTING: {
                boolean done = Boolean.parseBoolean(challengeDone);
                final String url = challenge;

                L.debug("MainHandler::handleIdentityProviderChallenge: done " + done + " challenge " + url, null);

                if ((selectedRealm == null) || (selectedRealm.authSchemes[0].type != AuthenticationMethod.AUTH_METHOD_IDENTITY_PROVIDER)) {
                    showDisconnectedView();
                    break;
                }

                if ((url == null) || !url.startsWith("http")) {
                    L.error("MainHandler::handleIdentityProviderChallenge: challenge = " + url, null);
                    showDisconnectedView();
                    break;
                }
                final Map site = appManager.getSite(siteId);
                if (site == null) {
                    L.error("MainHandler::handleIdentityProviderChallenge: couldn't get site!", null);
                    showDisconnectedView();
                    break;
                }

                // Remove current fragment
                final Fragment oldFragment = fragmentManager.findFragmentById(R.id.fragment_container);
                if (oldFragment != null) {
                    // An already shown login page is kept as is, so its page state survives
                    // repeated refreshes.
                    if (oldFragment instanceof IdpAuthFragment) {
                        L.debug("MainHandler::handleIdentityProviderChallenge(): already active fragment", null);
                        break;
                    }
                    L.debug("MainHandler::handleIdentityProviderChallenge(): remove active fragment " + oldFragment.getClass().getSimpleName(), null);
                    fragmentManager.beginTransaction().remove(oldFragment).commit();
                }

                // Create Identity provider authentication fragment
                final Fragment idpFragment = new IdpAuthFragment();
                final Bundle arguments = new Bundle();

                // The page gets the challenge URL and the site's cacert value.
                arguments.putString("idp_auth_url", url);
                arguments.putString("idp_auth_ca", (String) site.get("cacert"));
                idpFragment.setArguments(arguments);
                L.debug("MainHandler::handleIdentityProviderChallenge(): add fragment IdpAuthFragment", null);

                // Display the fragment.
                final FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, idpFragment, "CREATE");
                transaction.commit();

                challenge = url;
                break;
            }
            // The initial fragment is added only when not already shown. The site list opens by
            // itself only on the first pass after startup, with autoLaunch on and no request in
            // progress.
            case NO_SITE_DEFINED: {
                L.debug("MainHandler::showNoSiteView", null);
                // Removed current fragment
                final Fragment oldFragment = fragmentManager.findFragmentById(R.id.fragment_container);
                if (!(oldFragment instanceof InitialFragment)) {
                    if (oldFragment != null) {
                        L.debug("MainHandler::showNoSiteView(): remove active fragment " + oldFragment.getClass().getSimpleName(), null);
                        fragmentManager.beginTransaction().remove(oldFragment).commit();
                    }

                    // Create initial fragment
                    final Fragment initialFragment = new InitialFragment();
                    L.debug("MainHandler::showNoSiteView: add fragment InitialFragment", null);

                    // Display the fragment.
                    final FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.replace(R.id.fragment_container, initialFragment, "CREATE");
                    transaction.commit();
                }

                if (!otherActionInProgress) {
                    if (autoLaunch) {
                        if (oldStatus == VPNStatus.STARTING_UP) {
                            openSiteList();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Removes the current fragment before building the authentication form's arguments, so each
     * early return leaves the container empty, in most of them while another activity or a dialog
     * takes over. The site is the selected one, or index 0 when none is selected.
     */
    public final void showDisconnectedView() {
        L.debug("MainHandler::showDisconnectedView", null);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Remove current fragment
        final Fragment oldFragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (oldFragment != null) {
            L.debug("MainHandler::showDisconnectedView(): remove active fragment " + oldFragment.getClass().getSimpleName(), null);
            fragmentManager.beginTransaction().remove(oldFragment).commit();
        }

        // Create auth fragment
        final Fragment authFragment = new AuthFragment();
        final Bundle arguments = new Bundle();
        siteId = appManager.selectedSite;
        if (siteId < 0) {
            // Site is not selected. Set the first site in the list as current one.
            siteId = 0;
        }
        final Map site = appManager.getSite(siteId);
        if (site == null) {
            L.error("MainHandler::populateArgs: failed to get site", null);
            return;
        }
        L.debug("MainHandler::populateArgs: SiteInfo " + Utils.mapToString(site), null);
        // Legacy sites send the plain auth value; others go through their realm and factor.
        final boolean legacy = isLegacy(site);
        L.debug("MainHandler::populateArgs: legacy " + legacy, null);

        arguments.putInt("siteID", siteId);
        arguments.putString("user", (String) site.get("user"));
        // A pending challenge and its done flag go to the form, which then asks for a response.
        if (!Utils.isEmpty(challenge)) {
            arguments.putString("challenge", challenge);
            arguments.putString("done", challengeDone);
        }
        arguments.putString("name", (String) site.get("name"));

        boolean needCertificate = false;
        if (site.containsKey("authentication_realms") && !legacy) {
            // The realm is reloaded only when missing or different from the site's selected realm,
            // since deserializeRealm resets currentFactor and would lose a factor in progress.
            if ((selectedRealm == null) || !selectedRealm.id.equals(site.get("selected_realm"))) {
                final DeserializeResult result = deserializeRealm(site);
                // Removing both keys makes the site take the legacy path on the next pass, and
                // SiteCreateActivity starts from the VERIFIED state with the site map.
                if (result == DeserializeResult.FAIL) {
                    // We failed to read the realms.
                    // We should just run site retrieve and go through standard verification/realm selection flow.
                    site.remove("selected_realm");
                    site.remove("authentication_realms");
                    final Intent retrieveSiteIntent = new Intent(this, SiteCreateActivity.class);
                    retrieveSiteIntent.putExtra("siteCreationState", "VERIFIED");
                    retrieveSiteIntent.putExtra("siteBundle", (HashMap) site);
                    startActivity(retrieveSiteIntent);
                    return;
                } else if (result == DeserializeResult.NOT_SELECTED) {
                    // Bail out.
                    return;
                }
            }
            // A factor past the realm's schemes resets to 0: factor 2 with two schemes becomes 0.
            if (currentFactor >= selectedRealm.authSchemes.length) {
                L.error("MainHandler::extractInfoFromRealms: current factor out of range. currentFactor=" + currentFactor + ", realm.authSchemes.length=" + selectedRealm.authSchemes.length, null);
                currentFactor = 0;
            }
            final AuthSchemeInfo authFactor = selectedRealm.authSchemes[currentFactor];
            // A USER_SELECT factor is replaced by the site's chosen factor parsed from JSON;
            // without it the user sees an error and no form. Other factors pass the scheme itself
            // with its index and whether it just became current.
            if (authFactor.type == AuthenticationMethod.AUTH_METHOD_USER_SELECT) {
                try {
                    final String chosenFactor = (String) site.get("chosen_factor");
                    if (chosenFactor == null) {
                        // No factor was chosen for this site. Show an error; the site has to be enrolled again.
                        L.error("MainHandler::handleLegacy(): factor is USER_SELECT, chosen factor is null, " + selectedRealm.toJSONObject().toString(), null);

                        ActivityUtils.showErrorDialog(this, siteId, R.string.msg_site_missing_chosen_factor);
                        return;
                    }
                    final JSONObject chosenFactorJson = new JSONObject(chosenFactor);
                    arguments.putParcelable("current_factor", AuthSchemeInfo.fromJSONObject(chosenFactorJson));
                } catch (final JSONException e) {
                    L.error("MainHandler::handleLegacy()", e);
                    return;
                }
            } else {
                arguments.putParcelable("current_factor", authFactor);
                arguments.putInt("factor_number", currentFactor);
                arguments.putBoolean("is_new_factor", isNewFactor);
            }
            // Realm sites need a certificate when the realm reports one; legacy sites when auth is
            // c.
            needCertificate = selectedRealm.hasCertificate();
        } else {
            arguments.putString("auth", (String) site.get("auth"));
            if ("c".equals(site.get("auth"))) {
                needCertificate = true;
            }
        }
        // Check if we have a valid certificate
        if (needCertificate) {
            // A certificate site whose certificate record cannot be found opens the certificate
            // list with enrollment under request code 2, and its result applies the choice to
            // siteId. Otherwise the form gets the certificate's not_after value, or an empty
            // string when no certificate is needed.
            final String certId = (String) site.get("p12file");
            final Map certMap = appManager.findCertificate(certId);

            if (certMap == null) {
                L.error("MainHandler::populateArgs: site (" + (String) site.get("name") + ") has authentication method is certificate, but I can't find certificate associated with the id: " + (String) site.get("p12file"), null);

                final Intent intent = new Intent(this, CertificateListActivity.class);
                intent.putExtra("with_enroll", true);
                startActivityForResult(intent, 2);
                return;
            }
            arguments.putString("certnotafter", (String) certMap.get("not_after"));
        } else {
            arguments.putString("certnotafter", "");
        }
        authFragment.setArguments(arguments);
        L.debug("MainHandler::showDisconnectedView(): add fragment AuthFragment", null);

        // Display the fragment.
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_container, authFragment, "AUTH");
        transaction.commit();
    }
}
