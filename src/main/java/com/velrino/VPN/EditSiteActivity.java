/*
 * Shows and edits one VPN site's settings, held in the siteSettings map that the application
 * manager returns for a site id taken from saved state or the launching intent. onCreate fills the
 * labels and the auth method, tunnel type, always-on and reconnect preferences from that map.
 * Preference changes write string values back into the map and then call saveState. Choices from
 * other screens return through onActivityResult: request 5 (auth method selection) can lead to
 * request 4 (certificate list with enrolment), which stores certificate fields or shows password
 * dialog 8. onCreate sets pendingCertSelection, and onResume uses it to start the auth selection
 * once.
 */
package com.velrino.VPN;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.UI.AppCompatPreferenceActivity;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.data.AuthSchemeInfo;
import com.velrino.VPN.data.AuthenticationMethod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EditSitePreferenceClickListener;
import unnamed.EditSiteTask;
import unnamed.DialogButtonClickHandler;

public class EditSiteActivity extends AppCompatPreferenceActivity
        implements Preference.OnPreferenceChangeListener, Constants, TextView.OnEditorActionListener {
    /**
     * Holds -1 when no site id was supplied. The onCreate checks treat that value as "no site".
     */
    public int siteId;
    public ApplicationManager appManager;
    /**
     * Settings of the edited site. Values are read and written as strings, with flags stored as
     * "true" or "false".
     */
    public HashMap siteSettings;

    public ListPreference TunnelTypePreference;
    public Preference AuthMethodPreference;

    /**
     * Filled from R.array.auth_array. In this class, index 1 goes with auth code "c" and index 6
     * with auth code "t".
     */
    public String[] authMethods;  // array of all authentication methods

    /**
     * Index 0 is stored when the SSL tunnel label is chosen; index 1 is stored for anything else.
     */
    public static final String[] tunType = {"snx", "kmp"}; // an array of all possible tunnel types

    /**
     * Holds a .p12 path for file certificates or a KeyChain alias for KeyChain certificates. It is
     * null when the site does not use certificate authentication.
     */
    public String p12File; // current p12 file
    /**
     * Set in onCreate and cleared in onResume, so the auth method selection is started at most
     * once per flag.
     */
    public boolean pendingCertSelection;
    /**
     * Assigned each time dialog 8 is prepared. onEditorAction clicks it when the second password
     * field submits.
     */
    public Button passwordOkButton = null;
    /**
     * Set only for non-legacy sites that have "authentication_realms". It stays null otherwise.
     */
    public ArrayList authRealms;

    /**
     *
     * Description: instantiate an instance of the EditSiteActivity
     * @param savedInstanceState
     */
    @Override
    public final void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        addPreferencesFromResource( R.xml.editsitepreference);
        setContentView(R.layout.editsite);
        ActivityUtils.applyWindowInsets(this);

        Toolbar topToolbar = findViewById(R.id.edit_site_toolbar);
        AppCompatDelegate delegate = this.getAppCompatDelegate();
        delegate.setSupportActionBar(topToolbar);

        appManager = (ApplicationManager) getApplication();
        Intent thisIntent = getIntent();
        siteId = -1;

        // A recreated screen takes the site id from its saved state first, so it keeps the same
        // site even if the intent differs.
        if (savedInstanceState != null) {
            siteId = savedInstanceState.getInt("siteID", -1);
        }
        else {
            siteId = thisIntent.getIntExtra("siteID", -1);
        }

        // The lookup runs even for -1. Each early return below leaves both preference fields null,
        // and onSaveInstanceState checks for that.
        siteSettings = (HashMap) appManager.getSite(siteId);

        if (siteId == -1) {
            L.error("No site ID given to EditSiteActivity!", null);
            return;
        }
        else if (siteSettings == null) {
            L.error("Invalid site ID given to EditSiteActivity!", null);
            return;
        }

        AuthRealm selectedRealm = null;
        // Realm-based sites keep their realm list as a string. The selected realm is looked up by
        // the id stored under "selected_realm".
        if (!MainHandler.isLegacy(siteSettings) && siteSettings.containsKey("authentication_realms")) {
            this.authRealms =
                    com.velrino.VPN.data.Utils.parseRealms((String) siteSettings.get("authentication_realms"));

            if (siteSettings.containsKey("selected_realm")) {
                selectedRealm = com.velrino.VPN.data.Utils.findRealmById(
                        (String) siteSettings.get("selected_realm"), this.authRealms);
            }

            // A realm site with no resolvable selected realm triggers auth method selection in
            // onResume, once: a screen recreated while the selection is open waits for its result.
            if (selectedRealm == null && savedInstanceState == null) {
                pendingCertSelection = true;
            }
        }

        // get authentication method
        int auth = Utils.authTypeIndex((String) siteSettings.get("authString"));
        // Indices 1 and 6 are the certificate kinds, matching the "c" and "t" codes stored in
        // onActivityResult. A realm with a certificate counts too. Only these cases read p12file.
        if ((auth == 1) || (auth == 6) ||
                (selectedRealm != null && selectedRealm.hasCertificate()))
            p12File = (String) siteSettings.get("p12file");
        else
            p12File = null;

        final ActionBar ab = delegate.getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setLogo(R.drawable.banner_logo);
        }

        // Activate the right hand of edit site window
        AuthMethodPreference = findPreference("authMethodKey");
        AuthMethodPreference.setOnPreferenceClickListener(new EditSitePreferenceClickListener(this));

        authMethods = this.getResources().getStringArray(R.array.auth_array);


        // Adjust the site name and host name labels
        Display display = ((WindowManager) this.getBaseContext().getSystemService(ApplicationManager.WINDOW_SERVICE)).
                getDefaultDisplay();

        // The raw display width in pixels. It is the budget that setLabelAndFitValue shares
        // between each label and its value.
        int width = display.getWidth();

        setLabelAndFitValue((TextView) findViewById(R.id.editsite_host_label),
                (TextView) findViewById(R.id.editsite_host_name),
                (String) siteSettings.get("host"), width);

        setLabelAndFitValue((TextView) findViewById(R.id.editsite_name_label),
                (TextView) findViewById(R.id.editsite_site_name),
                (String) siteSettings.get("name"), width);

        // Change authentication method
        if (!MainHandler.isLegacy(siteSettings) && siteSettings.containsKey("authentication_realms")) {
            AuthMethodPreference.setTitle(getAuthDisplayName(
                    (String) siteSettings.get("selected_realm")));
        }
        else if (p12File != null) {
            // A registered certificate supplies its own certuser. The site's saved certuser is
            // used only when no match is found.
            Map map = ((ApplicationManager) getApplication()).findCertificate(p12File);

            String certuser;
            if (map != null)
                certuser = (String) map.get("certuser");
            else
                certuser = (String) siteSettings.get("certuser");

            AuthMethodPreference.setTitle(String.format(
                    this.getResources().getString(R.string.cert_for),
                    certuser));
        }
        else {
            AuthMethodPreference.setTitle((CharSequence) siteSettings.get("authString"));
        }

        // Set up the tunnel type
        String strTunnelType = (String) siteSettings.get("tuntype");
        // "snx" maps to index 0. Any other value, or no value, maps to index 1, so a missing
        // tuntype shows the second tunnel type label.
        int tunType = strTunnelType != null && strTunnelType.equals("snx") ? 0 : 1;
        String tt = this.getResources().getStringArray(R.array.vpnTunnelType)[tunType];
        TunnelTypePreference = (ListPreference) findPreference("tunnelTypeKey");
        TunnelTypePreference.setTitle(tt);
        TunnelTypePreference.setValueIndex(tunType);
        TunnelTypePreference.setOnPreferenceChangeListener(this);

        CheckBoxPreference alwaysOnPreference = (CheckBoxPreference) findPreference("alwaysOnKey");
        String alwaysOn = (String) siteSettings.get("always_on");
        if (alwaysOnPreference != null) {
            // Not persisting keeps the checkbox state out of shared preferences. Its value lives
            // only in siteSettings as a "true"/"false" string written by onPreferenceChange.
            alwaysOnPreference.setPersistent(false);
            alwaysOnPreference.setChecked("true".equals(alwaysOn));
            alwaysOnPreference.setOnPreferenceChangeListener(this);
        }

        CheckBoxPreference autoReconnectPreference = (CheckBoxPreference) findPreference("automaticReconnectKey");
        String autoReconnect = (String) siteSettings.get("automatic_reconnect");
        if (autoReconnectPreference != null) {
            autoReconnectPreference.setPersistent(false);
            autoReconnectPreference.setChecked("true".equals(autoReconnect));
            autoReconnectPreference.setOnPreferenceChangeListener(this);
        }

        // Check if changes from the child activities
        if (thisIntent.hasExtra("chosenAuthMethod")) {
            // Posting defers the task through this thread's message queue until after onCreate
            // returns, so the preferences above are set first. Argument 0 marks the
            // chosen-auth-method case.
            final Handler h = new Handler();
            final EditSiteActivity editSite = this;
            h.post(new EditSiteTask(editSite, 0));
        }

        // If a user enrolled a new certificate
        if (thisIntent.hasExtra("chooseCertificate")) {
            final Handler h = new Handler();
            final EditSiteActivity editSite = this;
            // Argument 1 marks the certificate case. This task is also deferred past onCreate.
            h.post(new EditSiteTask(editSite, 1));
        }
    }

    /**
     *
     * Description: respond the changes on preferences
     * @param p Preference that was changed
     * @param newValue The new value of the changed preference
     * @return boolean
     */
    @Override
    public final boolean onPreferenceChange( final Preference p, final Object newValue) {
        // store change in the internal list of sites...

        // updates the tunnel type value and caption
        if (TunnelTypePreference.getKey().equals(p.getKey())) {
            // The selected entry text becomes the title. It is then compared with the SSL label: a
            // match stores "snx", anything else stores "kmp".
            String val = newValue.toString();
            TunnelTypePreference.setTitle(val);
            int num = val != null && val.equals(ApplicationManager.appContext.getString(R.string.SSL)) ? 0 : 1;
            siteSettings.put("tuntype", tunType[num]);
            ApplicationManager.instance.saveState();

            // Returning true lets the preference keep the new value. Returning false for other
            // keys rejects the change.
            return true;
        }
        else if ("alwaysOnKey".equals(p.getKey())) {
            // CheckBoxPreference delivers a Boolean. It is stored as the text "true" or "false",
            // matching how onCreate reads it back.
            boolean alwaysOn = (Boolean) newValue;
            siteSettings.put("always_on", Boolean.toString(alwaysOn));
            ApplicationManager.instance.saveState();

            return true;
        }
        else if ("automaticReconnectKey".equals(p.getKey())) {
            boolean autoReconnect = (Boolean) newValue;
            siteSettings.put("automatic_reconnect", Boolean.toString(autoReconnect));
            ApplicationManager.instance.saveState();

            return true;
        }
        // something has gone wrong.... or the value is not applicable to store in the persistence.
        return false;
    }

    /**
     * Limits the value view so that label, value and a 40 px margin fit into displaySize. For
     * example, with displaySize 1080 and a label 300 px wide, a 900 px value is narrowed to 740 px
     * and aligned to the end.
     */
    public static void setLabelAndFitValue(final TextView label, final TextView value,
                                            final String valueText, final int displaySize) {
        // Measuring with spec 0 (UNSPECIFIED) gives each view's natural, unconstrained width.
        label.measure(0, 0);

        int labelSize = label.getMeasuredWidth();
        value.setText(valueText);

        value.measure(0, 0);
        int valueSize = value.getMeasuredWidth();

        // keep a 40 pixel margin next to the label
        if (valueSize > (displaySize - labelSize - 40)) {
            value.setWidth(displaySize - labelSize - 40);
            value.setGravity(Gravity.END);
        }
    }

    /**
     * Resolves a realm id to the text shown as the auth method title. An unknown realm returns the
     * id itself. A user-select realm returns the label of the factor stored in chosen_factor. Any
     * other realm returns its display name if one is set. Every other path falls back to the id.
     */
    public final String getAuthDisplayName(String realmId) {
        AuthRealm selectedRealm = com.velrino.VPN.data.Utils.findRealmById(realmId, this.authRealms);
        if (selectedRealm == null) {
            return realmId;
        }
        else if (selectedRealm.authSchemes != null
                && selectedRealm.authSchemes[0].type == AuthenticationMethod.AUTH_METHOD_USER_SELECT) {
            try {
                // chosen_factor is the JSON string that onActivityResult stores. An exception
                // while parsing it or mapping it falls through to realmId.
                JSONObject json = new JSONObject((String) siteSettings.get("chosen_factor"));
                AuthSchemeInfo authScheme = AuthSchemeInfo.fromJSONObject(json);
                String[] authArray  = getResources().getStringArray(R.array.auth_array);

                switch (authScheme.type) {
                    case AUTH_METHOD_PASSWORD:
                        return authArray[0];
                    case AUTH_METHOD_CERTIFICATE:
                        return authArray[1];

                    case AUTH_METHOD_SECURE_ID: {
                        // Formats 4 and 5 add the matching auth_array entry after the SecurID
                        // label. For example, 5 gives authArray[2] + " - " + authArray[5]. Other
                        // formats give the plain SecurID label.
                        int securIdFormat = AuthFragment.selectAuthId(siteSettings, authScheme);
                        switch (securIdFormat) {
                            case 4:
                                return authArray[2] + " - " + authArray[4];
                            case 5:
                                return authArray[2] + " - " + authArray[5];
                        }
                        return authArray[2];
                    }

                    case AUTH_METHOD_USERNAME_ONLY:
                        return authArray[3];
                }
            }
            catch (Throwable t) {}
        }
        else if (!TextUtils.isEmpty(selectedRealm.displayName)) {
            return selectedRealm.displayName;
        }

        return realmId;
    }

    /**
     * Description: override the saveInstanceState method to save the current index
     * @param savedInstanceState the saved instance state from the calling activity
     */
    @Override
    public final void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("siteID", siteId);
        // The preference is unset when onCreate found no site.
        CharSequence as = AuthMethodPreference == null ? null : AuthMethodPreference.getTitle();
        if (as==null) return;
        String authStr = as.toString();
        // The tunnel title is reduced to 0 for the SSL label and 1 otherwise, using the same rule
        // as onPreferenceChange.
        String tunStr = TunnelTypePreference.getTitle().toString();
        // The auth index is taken from the title text, so a title that is a realm name or a
        // certificate owner is passed to authTypeIndex as it stands.
        savedInstanceState.putInt("authID", Utils.authTypeIndex(authStr));
        int num = tunStr != null && tunStr.equals(ApplicationManager.appContext.getString(R.string.SSL)) ? 0 : 1;
        savedInstanceState.putInt("tunID", num);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The flag is cleared before the selection starts, so a later resume does not start it
        // again. The result returns with request code 5.
        if (pendingCertSelection) {
            pendingCertSelection = false;
            ActivityUtils.startAuthMethodSelection(this, siteSettings, 5, authRealms);
        }
    }

    /**
     * Description: prepare a dialog to show to the user
     * @param dialogId the dialog to prepare
     * @param dialog the dialog to prepare
     */
    @Override
    public final void onPrepareDialog(final int dialogId, final Dialog dialog) {
        // Runs every time the dialog is shown, so the policy text, the editor listener and
        // passwordOkButton are refreshed from the current site settings.
        switch (dialogId) {
            case 8:
                final TextView passwordPolicyTextView =
                        (TextView) dialog.findViewById(R.id.set_password_message);
                StringBuilder passwordPolicyBuilder = new StringBuilder();
                Resources r = this.getResources();
                passwordPolicyBuilder.append(r.getString(R.string.site_req_cert_pass)).append('\n');
                // For example, a cert_pass_min_len of "8" fills the prefix format with 8.
                passwordPolicyBuilder.append(String.format(r.getString(R.string.password_policy_prefix),
                        siteSettings.get("cert_pass_min_len")));

                if ("true".equals(siteSettings.get("cert_pass_alphanum")))
                    passwordPolicyBuilder.append(r.getString(R.string.password_policy_alpha))
                            .append('\n');

                // cert_pass_min_complex must be a string that Integer.decode accepts, in decimal,
                // 0x hex or leading-0 octal. A value above 0 adds the complexity line.
                if (Integer.decode((String)siteSettings.get("cert_pass_min_complex")) > 0)
                    passwordPolicyBuilder.append(String.format(
                            r.getString(R.string.password_policy_complex),
                            siteSettings.get("cert_pass_min_complex"))).append('\n');

                passwordPolicyTextView.setText(passwordPolicyBuilder.toString());

                ((EditText) dialog.findViewById(R.id.set_password_password2_input_edit)).
                        setOnEditorActionListener(EditSiteActivity.this);

                passwordOkButton = (Button) dialog.findViewById(R.id.set_password_ok);
                if (passwordOkButton != null) {
                    // The OK click goes to DialogButtonClickHandler with code 2, together with
                    // this activity and the dialog.
                    passwordOkButton.setOnClickListener(new DialogButtonClickHandler(2, this, dialog));
                }

                return;
        }
        super.onPrepareDialog(dialogId, dialog);
    }

    /**
     * Description: create a dialog to show to the user
     * @param dialogId create the dialog id
     */
    @Override
    public final Dialog onCreateDialog(final int dialogId)
    {
        switch (dialogId)
        {
            case 8:
                LayoutInflater factory = LayoutInflater.from(this);
                View myView = factory.inflate(R.layout.set_password, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // The password dialog cannot be dismissed by back or an outside touch, so it
                // closes only through its own buttons.
                builder.setMessage(R.string.site_req_cert_pass).setCancelable(false).setView(myView);
                // onPrepareDialog looks up the content's views, so the content is made now.
                Dialog dialog = builder.create();
                dialog.create();
                return dialog;
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Description: handle the onEditInput action
     * @param v the calling View
     * @param actionId the id of the action that was used to initiate the Edit
     * @param event the event that initiated the Edit
     * @return boolean
     */
    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.set_password_password2_input_edit:
                // IME actions such as Done arrive with a null event. Hardware Enter delivers both
                // a down and an up event, and only the down event acts, so one press gives one
                // click.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    passwordOkButton.performClick();
                    return true;
                }
        }
        return false;
    }

    /**
     *
     * @param resultCode The integer result code returned by the child activity
     * through its setResult().
     * @param data An Intent, which can return result data to the caller
     */
    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled or failed child screens change nothing.
        if (resultCode != Activity.RESULT_OK) {
            L.warning("EditSiteActivity::onActivityResult: result code = " + resultCode, null);
            return;
        }

        AuthSchemeInfo authScheme = null;
        switch(requestCode) {
            // Request 4 is the certificate list opened by openCertificateEnrollment.
            case 4:
                // Get the index of selection
                int pos = -1;
                if (data != null) {
                    // -1 means the list returned without a selection.
                    pos = data.getIntExtra("certPos", -1);
                }
                if (pos != -1) { // something was selected
                    // Get data from the appManager's state.
                    final Map<String, String> certificateData = appManager.getCertificate(pos);

                    if (certificateData == null) {
                        L.error("EditSiteActivity::handleCertificateResult(): failed to get certificate information",
                                null);
                        break;
                    }

                    String type = certificateData.get("type");
                    // A missing type is handled like a pkcs#12 file. For KeyChain certificates the
                    // alias is stored in p12File instead of a path.
                    if (type == null || "pkcs#12".equals(type)) {
                        p12File = certificateData.get("p12file");
                    }
                    else if ("KeyChain".equals(type)) {
                        p12File = certificateData.get("alias");
                    }
                    else {
                        L.error("In EditSiteActivity::handleCertificateResult(): unknown certificate type = " +
                                type, null);
                        return;
                    }

                    // A site that requires a certificate password, given a file certificate that
                    // has none, gets password dialog 8. In that case none of the certificate
                    // fields below are stored here, although p12File has already changed.
                    if ((type == null || "pkcs#12".equals(type)) &&
                            "true".equals(siteSettings.get("cert_pass_req")) &&
                            "false".equals(certificateData.get("cert_pass_req"))) {
                        showDialog(8);
                    }
                    else {
                        siteSettings.put("p12file", p12File);
                        siteSettings.put("certuser", certificateData.get("certuser"));
                        siteSettings.put("user", certificateData.get("certuser"));

                        // Legacy sites get an auth code and label from the certificate kind, and
                        // the title is set to the certificate owner. Realm sites keep their realm
                        // and only record cert_type.
                        if (!siteSettings.containsKey("selected_realm")) {
                            if ("pkcs#12".equals(type)) {
                                siteSettings.put("auth", "c");
                                siteSettings.put("authString", authMethods[1]);
                                siteSettings.put("cert_type", "Certificate");
                            }
                            else if (type == null && p12File != null && p12File.endsWith(".p12")) {
                                siteSettings.put("auth", "c");
                                siteSettings.put("authString", authMethods[1]);
                                siteSettings.put("cert_type", "Certificate");
                            }
                            else if ("KeyChain".equals(type)) {
                                siteSettings.put("auth", "t");
                                siteSettings.put("authString", authMethods[6]);
                                siteSettings.put("cert_type", "Certificate Token");
                            }

                            AuthMethodPreference.setTitle(String.format(this.getResources().getString(R.string.cert_for),
                                    certificateData.get("certuser")));
                        }
                        else {
                            siteSettings.put("cert_type", type);
                        }

                        // When the screen was opened only to pick a certificate, the choice is
                        // saved and the screen closes.
                        if (getIntent().hasExtra("chooseCertificate")) {
                            ApplicationManager.instance.saveState();
                            finish();
                        }
                    }
                } else if (!siteSettings.containsKey("p12file")) {
                    ActivityUtils.startAuthMethodSelection(this, siteSettings,
                            5, authRealms);
                }

                break;

            case 5:
                // 0 is the fallback index when the extra is absent.
                int auth = data.getIntExtra("chosenAuthMethod", 0);

                if (data.hasExtra("selected_realm")) {
                    String selectedRealmId = data.getStringExtra("selected_realm");

                    siteSettings.put("selected_realm", selectedRealmId);
                    if (data.hasExtra("selected_securid")) {
                        siteSettings.put("selected_securid",
                                Integer.toString(data.getIntExtra("selected_securid", -1)));
                    }
                    if (data.hasExtra("chosen_factor")) {
                        // The factor is stored as JSON text so that getAuthDisplayName can rebuild
                        // it later.
                        authScheme  = data.getParcelableExtra("chosen_factor");
                        try {
                            siteSettings.put("chosen_factor", authScheme.toJSONObject().toString());
                        }
                        catch (JSONException e) {
                            L.error("EditSite", e);
                        }
                    }

                    AuthMethodPreference.setTitle(getAuthDisplayName(selectedRealmId));

                    AuthRealm selectedRealm = com.velrino.VPN.data.Utils.findRealmById(selectedRealmId,
                            this.authRealms);
                    // A certificate realm, or a certificate factor chosen inside a realm, goes on
                    // to the certificate list. The method returns before saveState in that case.
                    if (selectedRealm != null &&
                            (selectedRealm.hasCertificate() ||
                             (authScheme != null && authScheme.type == AuthenticationMethod.AUTH_METHOD_CERTIFICATE))) {
                        openCertificateEnrollment();
                        return;
                    }
                }
                else {
                    // On the legacy path, code "c" opens the certificate list instead of being
                    // stored. Any other code replaces the auth settings and drops the stored
                    // certificate.
                    String authCode = Utils.typeToCode(auth);
                    if (authCode.equals("c")) {
                        openCertificateEnrollment();
                        return;
                    }

                    siteSettings.put("auth", authCode);
                    siteSettings.put("authString", authMethods[auth]);
                    siteSettings.remove("p12file");
                    p12File = null;

                    AuthMethodPreference.setTitle(authMethods[auth]);
                }

                ApplicationManager.instance.saveState();
                break;
        }
    }

    public final void openCertificateEnrollment() {
        // The result returns with request code 4. The current certificate is passed only when
        // p12File is non-empty.
        final Intent intent = new Intent(this, CertificateListActivity.class);
        intent.putExtra("with_enroll", true);
        intent.putExtra("siteID", siteId);

        if (!Utils.isEmpty(p12File)) {
            intent.putExtra("p12file", p12File);
        }

        startActivityForResult(intent, 4);
    }

    /**
     * Description: handle the home button by saving the state and closing the screen
     * @param item the selected item
     * @return boolean
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up saves all state and then closes the screen.
                ApplicationManager.instance.saveState();
                finish();
                return true;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
