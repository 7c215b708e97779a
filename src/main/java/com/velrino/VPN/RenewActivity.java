/*
 * Renews an existing certificate for a site, asking for its password only when the certificate
 * info requires one. onCreate finds the site and certificate either from a siteID extra, through
 * the site's p12file, or from a certPos extra with the currently selected site. onClick fills the
 * password from the input or derives it from the device id and the certificate's salt, checks it,
 * and passes it to doEnrollOrRenew with no registration key. The password array is wiped before
 * each new value and on destroy.
 */
package com.velrino.VPN;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.utils.PasswordUtils;

import java.io.File;
import java.util.Map;
import java.util.UUID;

public class RenewActivity extends BaseActivity.WithEnrollRenew implements TextView.OnEditorActionListener, View.OnClickListener

{
    public File certFile;
    public char[] password;
    public EditText passwordEdit;
    public Map certInfo;
    public TextView errorText;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        L.debugWithException("In RenewActivity::onCreate()", null);

        Intent intent = this.getIntent();
        // A missing or -1 siteID falls through to the certPos lookup. If neither is present, an
        // error is logged and onCreate returns before any layout is set.
        int idx = intent.getIntExtra("siteID", -1);
        if (idx > -1)
        {
            siteDetails = applicationManager.getSite(idx);
            certFile = new File((String) siteDetails.get("p12file"));
            certInfo = applicationManager.findCertificate(certFile.getAbsolutePath());
        }
        else
        {
            idx = intent.getIntExtra("certPos", -1);
            if (idx == -1)
            {
                L.error("Niether site index nor certificate index was supplied by intent to RenewActivity!", null);
                return;
            }
            else
            {
                // With certPos, the site is the application manager's selected site, not one named
                // by the intent.
                siteDetails = applicationManager.getSite(applicationManager.selectedSite);
                certInfo = applicationManager.getCertificate(idx);
                if (null == certInfo)
                {
                    L.error("In RenewActivity: invalid certificate index in intent", null);
                    return;
                }
                // Here the key file path comes from the certificate info; in the siteID path it
                // comes from the site.
                certFile = new File((String) certInfo.get("p12file"));
            }
        }

        // Empty so onClick and onDestroy have an array to wipe before any input.
        this.password = new char[0];

        setContentView(R.layout.renew_screen);
        ActivityUtils.applyWindowInsets(this);

        Toolbar toolbar = findViewById(R.id.renew_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setLogo(R.drawable.banner_logo);
        }

        // The password requirement comes from the certificate info, not the site. Without that
        // info onClick reports the missing certificate.
        if (this.certInfo != null && ((String) this.certInfo.get("cert_pass_req")).equals("true"))
        {
            this.passwordEdit = findViewById(R.id.renew_screen_password_input_edit);
            this.passwordEdit.setOnEditorActionListener(this);
        }
        else
        {
            findViewById(R.id.renew_screen_help_text).setVisibility(View.GONE);
            findViewById(R.id.renew_screen_input_table).setVisibility(View.GONE);
        }

        this.errorText = (TextView) findViewById(R.id.renew_screen_error_text);
        this.errorText.setVisibility(View.GONE);

        findViewById(R.id.renew_screen_renew).setOnClickListener(this);

    }

    @Override
    public final void onDestroy()
    {
        PasswordUtils.wipe(this.password);
        super.onDestroy();
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Only the password field submits. A null event is an IME action, and of real key events
        // only ACTION_DOWN counts.
        if ((v.getId() == R.id.renew_screen_password_input_edit)
                && ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)))
        {
            findViewById(R.id.renew_screen_renew).performClick();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // Wipes the previous value first, since the array is replaced below on every click.
        PasswordUtils.wipe(this.password);
        if (this.certInfo != null)
        {
            final boolean passwordRequired = ((String) this.certInfo.get("cert_pass_req")).equals("true");
            if (passwordRequired)
            {
                this.password = PasswordUtils.concatChars(this.passwordEdit.getText());
            }
            else
            {
                // When no password is asked for, PasswordDerivation derives one from the device id
                // and the certificate's hex-decoded cert_pass_salt, so no input is needed.
                UUID siteID = Utils.getDeviceId(this);
                byte[] salt = Utils.hexStringToBytes((String) certInfo.get("cert_pass_salt"));
                this.password = PasswordDerivation.derivePassword(siteID, salt, false);
            }
            // Only a required password can be empty here; the derived one is not checked.
            if ((((String) this.certInfo.get("cert_pass_req")).equals("true")) && (this.password.length == 0))
            {
                this.errorText.setText(R.string.emptyPassword);
                this.errorText.setVisibility(View.VISIBLE);
                this.passwordEdit.requestFocus();
                return;
            }
            this.errorText.setVisibility(View.GONE);

            final String host = (String) this.siteDetails.get("host");
            final String port = (String) this.siteDetails.get("port");
            final String fingerprint = (String) this.siteDetails.get("fingerprint");
            final String commonName = (String) this.siteDetails.get("cn");
            final String checksum = (String) this.siteDetails.get("cacert");

            // Passes a null regkey and sets the last two flags false, where EnrollActivity passes
            // true and its regkeyReceived flag.
            doEnrollOrRenew(null, this.certFile.getAbsolutePath(), this.password, host, port, fingerprint, commonName,
                    checksum, passwordRequired, false, false);
        }
        else
        {
            // Without certificate info the click only logs; no message is shown.
            L.error("In RenewActivity: site has P12FILE but I can't find the certificate in the AppManager", null);
        }
    }
}
