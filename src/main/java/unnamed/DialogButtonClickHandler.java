package unnamed;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.BaseActivity;
import com.velrino.VPN.Certificate;
import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.PasswordDerivation;
import com.velrino.VPN.EditSiteActivity;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.R;
import com.velrino.VPN.Utils;
import com.velrino.VPN.utils.PasswordUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Shared click listener for dialog buttons. The types of host and payload depend on type: 0 is a
 * BaseActivity with a Dialog, 1 is a CertificateListActivity with a Dialog, 2 is an
 * EditSiteActivity with the set-password Dialog, and any other value is a Snackbar with a
 * View.OnClickListener.
 */
public final class DialogButtonClickHandler implements View.OnClickListener {
    public final int type;
    public final Object host;
    public final Object payload;

    public DialogButtonClickHandler(int i, Object obj, Object obj2) {
        this.type = i;
        this.host = obj;
        this.payload = obj2;
    }

    @Override
    public final void onClick(View view) {
        int i = this.type;
        Object obj = this.payload;
        Object obj2 = this.host;
        switch (i) {
            case 0:
                BaseActivity baseActivity = (BaseActivity) obj2;
                // commandOpaque is read when the button is clicked, not when the listener is
                // built.
                baseActivity.onProgressCancel((Dialog) obj, view, baseActivity.commandOpaque);
                return;
            case 1:
                CertificateListActivity certificateListActivity = (CertificateListActivity) obj2;
                Dialog dialog = (Dialog) obj;
                List list = CertificateListActivity.CERT_FIELD_NAMES;
                // The scan is cancelled with interruption and the field is nulled so a later scan
                // can start. removeDialog(100) drops the cached dialog so the next show rebuilds
                // it.
                dialog.dismiss();
                AsyncTask asyncTask = certificateListActivity.mSDCardScanner;
                if (asyncTask != null) {
                    asyncTask.cancel(true);
                    certificateListActivity.mSDCardScanner = null;
                }
                certificateListActivity.removeDialog(100);
                return;
            case 2:
                EditSiteActivity editSiteActivity = (EditSiteActivity) obj2;
                Dialog dialog2 = (Dialog) obj;
                String[] strArr = EditSiteActivity.tunType;
                // Both inputs are read as char arrays so they can be zeroed later instead of
                // staying in immutable Strings.
                char[] password = PasswordUtils.concatChars(((EditText) dialog2.findViewById(R.id.set_password_password_input_edit)).getText());
                char[] password2 = PasswordUtils.concatChars(((EditText) dialog2.findViewById(R.id.set_password_password2_input_edit)).getText());
                TextView textView = (TextView) dialog2.findViewById(R.id.set_password_error_text);
                // The match check comes before the policy check, so a mismatch is reported even if
                // the password would also fail the policy.
                if (!Arrays.equals(password2, password)) {
                    textView.setText(R.string.passwordsDoNotMatch);
                    textView.setVisibility(0);
                } else if (PasswordUtils.checkPassword(password, editSiteActivity.siteSettings)) {
                    textView.setVisibility(8);
                    // This early return skips the field clearing and the dismiss below, so the
                    // dialog stays open with its input.
                    Map findCertificate = editSiteActivity.appManager.findCertificate(editSiteActivity.p12File);
                    if (findCertificate == null) {
                        L.error("EditSiteActivity::onPrepareDialog(): failed to get certificate information", null);
                        return;
                    }
                    // The confirmation copy has already matched, so it is zeroed before key
                    // derivation.
                    Arrays.fill(password2, (char) 0);
                    // The current key for the p12 file is derived from the device id and the
                    // certificate's hex-encoded salt. A null result goes to the salt error below.
                    char[] derivePassword = PasswordDerivation.derivePassword(Utils.getDeviceId(editSiteActivity), Utils.hexStringToBytes((String) findCertificate.get("cert_pass_salt")), false);
                    if (derivePassword != null) {
                        // A non-zero rc is logged as a failed re-encryption, and the certificate
                        // map and site settings are not changed.
                        int recode = Certificate.recode(editSiteActivity.p12File, derivePassword, password);
                        if (recode != 0) {
                            L.error("In EditSiteActivity: failed to re-encrypt the p12 file. rc = " + recode, null);
                        } else {
                            // Once the salt entry is removed and cert_pass_req is set, the
                            // certificate is marked as needing the user's password.
                            findCertificate.remove("cert_pass_salt");
                            findCertificate.put("cert_pass_req", "true");
                            editSiteActivity.siteSettings.put("p12file", editSiteActivity.p12File);
                            editSiteActivity.siteSettings.put("certuser", (String) findCertificate.get("certuser"));
                            String str = (String) findCertificate.get("type");
                            int i2 = 1;
                            // If the type is null, a file such as "a.p12" counts as PKCS#12.
                            // Otherwise only the type "pkcs#12" does. Type "KeyChain" takes the
                            // token branch, and any other type leaves the auth settings as they
                            // are.
                            if (str != null || editSiteActivity.p12File == null || !editSiteActivity.p12File.endsWith(".p12")) {
                                i2 = !"pkcs#12".equals(str) ? 0 : 1;
                            }
                            if (i2 != 0) {
                                editSiteActivity.siteSettings.put("auth", "c");
                                editSiteActivity.siteSettings.put("authString", editSiteActivity.authMethods[1]);
                                editSiteActivity.siteSettings.put("cert_type", "Certificate");
                            } else if ("KeyChain".equals(str)) {
                                editSiteActivity.siteSettings.put("auth", "t");
                                editSiteActivity.siteSettings.put("authString", editSiteActivity.authMethods[6]);
                                editSiteActivity.siteSettings.put("cert_type", "Certificate Token");
                            }
                            editSiteActivity.AuthMethodPreference.setTitle(String.format(editSiteActivity.getResources().getString(R.string.cert_for), findCertificate.get("certuser")));
                            ApplicationManager.instance.saveState();
                        }
                    } else {
                        L.error("In EditSiteActivity: certificate salt is invalid for certificate #"
                                + editSiteActivity.appManager.indexOfCertificate((String) editSiteActivity.siteSettings.get("p12file")), null);
                    }
                    // Reached on both the success path and the salt-failure path, before the
                    // dialog is dismissed.
                    Arrays.fill(password, (char) 0);
                    PasswordUtils.wipe(derivePassword);
                    dialog2.dismiss();
                } else {
                    textView.setText(R.string.password_doesnt_comply);
                    textView.setVisibility(0);
                }
                ((EditText) dialog2.findViewById(R.id.set_password_password_input_edit)).setText("");
                ((EditText) dialog2.findViewById(R.id.set_password_password2_input_edit)).setText("");
                return;
        }
    }
}
