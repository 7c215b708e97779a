/*
 * Collects enrollment input for one site and hands it to doEnrollOrRenew from the base class.
 * onCreate finds the site details from saved state, a name extra or a serialized bundle extra,
 * picks a random key file path, and shows or hides the password rows by the site's cert_pass_req
 * value. Each shown submit path (a button tap, an editor action, the automatic start in onCreate,
 * or updateSiteAndContinue) goes through onClick, which checks the input and disables the button.
 * A failed check re-enables the button at once; once a request has started, onCccError re-enables
 * it. The password arrays are wiped on a cancel with opaque 0 and on destroy.
 */
package com.velrino.VPN;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.utils.PasswordUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * Enrollment screen. It takes a registration key and, when the site sets cert_pass_req to "true",
 * a certificate password typed twice. It then writes a new key file through doEnrollOrRenew.
 */
public class EnrollActivity extends BaseActivity.WithEnrollRenew implements TextView.OnEditorActionListener, View.OnClickListener
{
    /**
     * Filled from the two password fields in onClick and compared there. Both start as empty
     * arrays in onCreate, and password is set to null when the site needs no certificate password.
     */
    public char[] password;
    public char[] password2;
    public EditText regkeyEdit;
    public EditText passwordEdit;
    public EditText password2Edit;
    public TextView errorText;
    /**
     * Key file target, named by a random UUID in each onCreate, so a recreated screen uses a new
     * file name. onClick creates its parent directory when it is missing.
     */
    public File certFile;
    /**
     * Sent as the last argument of doEnrollOrRenew, so a resubmit from updateSiteAndContinue
     * differs from a first submit.
     */
    public boolean regkeyReceived = false;
    /**
     * Holds the progress dialog last passed to onProgressCancel.
     */
    public Dialog dialog = null;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // retrieve site from intent or bundle
        Intent intent = this.getIntent();

        // Saved state wins over the name extra, which wins over the bundle extra, so a recreated
        // screen keeps the site it already had.
        if (savedInstanceState != null)
        {
            siteDetails = (HashMap<String, String>) savedInstanceState.getSerializable("siteBundle");
        }
        else if (intent.hasExtra("name"))
        {
            siteDetails = applicationManager.findSiteByName(intent.getStringExtra("name"));
        }
        else
        {
            siteDetails = (HashMap<String, String>) intent.getSerializableExtra("siteBundle");
        }

        // Returns before setContentView, so the screen has no layout and the view fields stay
        // null. The activity is not finished here.
        if (null == siteDetails)
        {
            L.error("No site was received by intent for enroll activity", null);
            return;
        }

        String name = UUID.randomUUID().toString();
        // May be null or empty. In that case focus goes to the key field and the no-key help text
        // is shown.
        String regkey = intent.getStringExtra("regkey");

        // Empty arrays give onDestroy something to wipe before any submit.
        password = new char[0];
        password2 = new char[0];

        certFile = new File(Utils.getKeyFilePath(this, name));

        setContentView(R.layout.enroll_screen);
        ActivityUtils.applyWindowInsets(this);

        Toolbar toolbar = findViewById(R.id.enroll_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setLogo(R.drawable.banner_logo);
        }


        findViewById(R.id.enroll_screen_enroll).setOnClickListener(this);

        ((TextView) findViewById(R.id.enroll_screen_site)).setText(String.format(getString(R.string.enroll_site), siteDetails.get("name")));
        this.regkeyEdit = findViewById(R.id.enroll_screen_regkey_input_edit);
        this.passwordEdit = findViewById(R.id.enroll_screen_password_input_edit);
        this.regkeyEdit.setText(regkey);
        if (Utils.isEmpty(regkey))
        {
            this.regkeyEdit.requestFocus();
            ((TextView) findViewById(R.id.enroll_screen_help_text)).setText(R.string.enroll_no_regkey);
        }
        this.errorText = findViewById(R.id.enroll_screen_error_text);
        this.errorText.setVisibility(View.GONE);
        // Only the exact string "true" turns on the password rows. A missing or different value
        // hides both rows.
        if ("true".equals(siteDetails.get("cert_pass_req")))
        {
            // With a key already filled in, focus moves to the password field and the help text
            // changes.
            if (!Utils.isEmpty(regkey))
            {
                passwordEdit.requestFocus();
                ((TextView) findViewById(R.id.enroll_screen_help_text)).setText(R.string.enroll_has_regkey);
            }
            // password2Edit is found only in this branch. onClick reads it only when a password is
            // required, and onProgressCancel checks it for null.
            this.password2Edit = findViewById(R.id.enroll_screen_password2_input_edit);
            this.password2Edit.setOnEditorActionListener(this);
        }
        else
        {
            findViewById(R.id.enroll_screen_password_input_row).setVisibility(View.GONE);
            findViewById(R.id.enroll_screen_password2_input_row).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.enroll_screen_help_text)).setText(R.string.enroll_help_no_password);
            // With no password rows, the key field takes the Go action and submits the form.
            this.regkeyEdit.setOnEditorActionListener(this);
            this.regkeyEdit.setImeOptions(EditorInfo.IME_ACTION_GO);
            // A supplied key with no password needed starts enrollment at once, with no user
            // input; a recreated screen does not start it again.
            if (!Utils.isEmpty(regkey) && savedInstanceState == null)
            {
                findViewById(R.id.enroll_screen_enroll).performClick();
            }
        }
    }

    @Override
    public final void onDestroy()
    {
        // Wipes the password buffers before the base class tears down the activity.
        PasswordUtils.wipe(password);
        PasswordUtils.wipe(password2);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreate reads back first when the activity is recreated.
        outState.putSerializable("siteBundle", (HashMap) siteDetails);
        // The key field is unset when onCreate found no site.
        if (regkeyEdit != null)
            outState.putString("regkey", regkeyEdit.getText().toString());
    }

    @Override
    public final void onCccReply(int code, int status, boolean success, Bundle bundle)
    {
        super.onCccReply(code, status, success, bundle);
        L.debugWithException("In EnrollActivity::onCCCReply()", null);
    }

    @Override
    public final void updateSiteAndContinue()
    {
        L.debugWithException("In EnrollActivity::updateSiteAndContinue()", null);
        super.updateSiteAndContinue();
        // Marks the key as received and submits again. The flag goes to doEnrollOrRenew and is
        // cleared in onCccError.
        this.regkeyReceived = true;
        findViewById(R.id.enroll_screen_enroll).performClick();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        L.debugWithException("In EnrollActivity::onActivityResult(): got request = " + requestCode + "with result = " + resultCode, null);
        super.onActivityResult(requestCode, resultCode, data);
        boolean callingActivityFinished = false;

        switch (requestCode)
        {

            case 20:
                // For request code 20, any result other than RESULT_OK also finishes this screen,
                // while RESULT_OK keeps it open. Other codes are only logged.
                callingActivityFinished = resultCode != RESULT_OK;
                break;
            default:
                L.debugWithException("Unknown request code " + requestCode, null);
        }
        if (callingActivityFinished)
        {
            finish();
        }
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // The second password field always submits. The key field submits only when cert_pass_req
        // is not "true", as onCreate decides. A null event is an IME action. Of real key events
        // only ACTION_DOWN counts, so one key press does not submit twice.
        if ((((v.getId() == R.id.enroll_screen_password2_input_edit)) || ((v.getId() == R.id.enroll_screen_regkey_input_edit)
                && (!"true".equals(siteDetails.get("cert_pass_req")))))
                && ((event == null) || (event.getAction() == KeyEvent.ACTION_DOWN)))
        {
            findViewById(R.id.enroll_screen_enroll).performClick();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(final View view)
    {
        // Disabled at once so repeated taps do not start two requests. Each failed check below
        // enables it again before returning; after doEnrollOrRenew, only onCccError enables it.
        view.setEnabled(false);
        String regkey = regkeyEdit.getText().toString();
        final boolean passwordRequired = "true".equals(siteDetails.get("cert_pass_req"));
        if (passwordRequired)
        {
            // Both fields are read into new arrays on each submit, so the comparison below uses
            // what is shown now.
            password = PasswordUtils.concatChars(passwordEdit.getText());
            password2 = PasswordUtils.concatChars(password2Edit.getText());
        }
        else
        {
            // doEnrollOrRenew receives null when no certificate password is asked for.
            password = null;
        }

        // The key is checked first, so an empty key is reported even when the passwords are also
        // wrong.
        if (Utils.isEmpty(regkeyEdit.getText().toString()))
        {
            errorText.setText(R.string.emptyRegKey);
            errorText.setVisibility(View.VISIBLE);
            regkeyEdit.requestFocus();
            findViewById(R.id.enroll_screen_help_text).setVisibility(View.GONE);
            view.setEnabled(true);
            return;
        }

        if ("true".equals(siteDetails.get("cert_pass_req")))
        {
            // Checks run in order: empty, then mismatch, then site policy. Example: "abc" and
            // "abd" stop at the mismatch and never reach checkPassword.
            if (password.length == 0)
            {
                errorText.setText(R.string.emptyPassword);
                errorText.setVisibility(View.VISIBLE);
                passwordEdit.requestFocus();
                findViewById(R.id.enroll_screen_help_text).setVisibility(View.GONE);
                view.setEnabled(true);
                return;
            }

            if (!Arrays.equals(password, password2))
            {
                errorText.setText(R.string.passwordsDoNotMatch);
                errorText.setVisibility(View.VISIBLE);
                passwordEdit.requestFocus();
                findViewById(R.id.enroll_screen_help_text).setVisibility(View.GONE);
                view.setEnabled(true);
                return;
            }

            if (!PasswordUtils.checkPassword(password, siteDetails))
            {
                StringBuilder errorString = new StringBuilder();
                Resources resources = getResources();
                // The message is built from the site's own policy values. It always shows the
                // minimum length, adds the alpha line when cert_pass_alphanum is "true", and adds
                // the complexity line when the count is above zero.
                errorString.append(String.format(resources.getString(R.string.password_policy_prefix), siteDetails.get("cert_pass_min_len")));
                if ("true".equals(siteDetails.get("cert_pass_alphanum")))
                {
                    errorString.append(resources.getString(R.string.password_policy_alpha));
                    errorString.append('\n');
                }
                // Integer.decode also accepts hex and octal forms, so "0x02" counts as 2, and "0"
                // adds no line.
                if (Integer.decode((String) siteDetails.get("cert_pass_min_complex")) > 0)
                {
                    errorString.append(String.format(resources.getString(R.string.password_policy_complex), siteDetails.get("cert_pass_min_complex")));
                    errorString.append('\n');
                }
                errorText.setText(errorString.toString());
                errorText.setVisibility(View.VISIBLE);
                passwordEdit.requestFocus();
                findViewById(R.id.enroll_screen_help_text).setVisibility(View.GONE);
                view.setEnabled(true);
                return;
            }
        }
        // Past every check, the help text comes back and the error text is hidden.
        findViewById(R.id.enroll_screen_help_text).setVisibility(View.VISIBLE);
        errorText.setVisibility(View.GONE);

        File keyFileDir = certFile.getParentFile();

        // The directory is created only when it is missing. If mkdirs fails, dialog 0 shows the
        // file system message and the button is enabled again.
        if (!keyFileDir.exists())
        {
            if (!keyFileDir.mkdirs())
            {
                L.error("In Enroll: couldn't create path = " + keyFileDir.getAbsolutePath(), null);
                errorMessage = "Error on file system";
                showDialog(0);
                view.setEnabled(true);
                return;
            }
        }

        final String host = (String) siteDetails.get("host");
        final String port = (String) siteDetails.get("port");
        final String fingerprint = (String) siteDetails.get("fingerprint");
        final String commonName = (String) siteDetails.get("cn");
        final String checksum = (String) siteDetails.get("cacert");

        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(regkeyEdit.getWindowToken(), 0);
        // The tenth argument is true here, where RenewActivity passes false. The key file path is
        // the one fixed in onCreate.
        doEnrollOrRenew(regkey, certFile.getAbsolutePath(), password, host, port, fingerprint, commonName, checksum, passwordRequired, true, this.regkeyReceived);

    }

    @Override
    public final void onProgressCancel(final Dialog dialog, final View view, final int opaque)
    {
        // Only opaque 0 is handled. It cancels the command, wipes both passwords and clears the
        // inputs. It then switches the dialog text to "cancelling" and hides the passed view.
        if (opaque == 0)
        {
            // Cancels the running command through the base class before the buffers and inputs are
            // cleared.
            cancelCommand(false);

            PasswordUtils.wipe(password2);
            PasswordUtils.wipe(password);
            regkeyEdit.setText("");
            if (passwordEdit != null)
            {
                passwordEdit.setText("");
            }
            if (password2Edit != null)
            {
                password2Edit.setText("");
            }
            TextView pdMessage = dialog.findViewById(R.id.progress_dialog_message);
            pdMessage.setText(getString(R.string.cancelling));
            pdMessage.setSingleLine();
            view.setVisibility(View.GONE);
            pdMessage.requestLayout();
            this.dialog = dialog;

        }
    }

    @Override
    public final void onCccError(final int status, final String errorMessage, final String detail)
    {
        L.debugWithException("In EnrollActivity::onCCCError() msg:" + errorMessage, null);

        super.onCccError(status, errorMessage, detail);
        // The base class handles the error first. Enabling the button then lets the user submit
        // again, since a started request leaves it disabled.
        findViewById(R.id.enroll_screen_enroll).setEnabled(true);

        // Clearing the flag makes the next submit go out as a first submit again.
        this.regkeyReceived = false;
    }
}
