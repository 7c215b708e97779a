/*
 * Handles a button click in one of three dialogs, chosen by the type code, with the host activity
 * and the dialog given at construction. Code 0 forwards a progress cancel to BaseActivity, code 1
 * stops a certificate scan, and code 2 checks a new password typed twice, re-encrypts the site's
 * p12 file with it and updates the site settings. Other codes do nothing, since the switch has no
 * default.
 */
package unnamed;

import android.app.Dialog;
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
import java.util.Map;

public final class DialogButtonClickHandler implements View.OnClickListener {
    public final int type;
    public final Object host;
    public final Object payload;

    public DialogButtonClickHandler(int type, Object host, Object payload) {
        this.type = type;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (type) {
            case 0:
                BaseActivity baseActivity = (BaseActivity) host;
                // commandOpaque is read at click time, so the handler gets the activity's current
                // value.
                baseActivity.onProgressCancel((Dialog) payload, view, baseActivity.commandOpaque);
                return;
            case 1:
                CertificateListActivity certificateListActivity = (CertificateListActivity) host;
                Dialog dialog = (Dialog) payload;
                dialog.dismiss();
                // Cancelling and then nulling the scanner lets a repeat click skip it.
                if (certificateListActivity.mSDCardScanner != null) {
                    certificateListActivity.mSDCardScanner.cancel(true);
                    certificateListActivity.mSDCardScanner = null;
                }
                certificateListActivity.removeDialog(100);
                return;
            case 2:
                EditSiteActivity editSiteActivity = (EditSiteActivity) host;
                Dialog passwordDialog = (Dialog) payload;
                char[] password = PasswordUtils.concatChars(((EditText) passwordDialog.findViewById(R.id.set_password_password_input_edit)).getText());
                char[] password2 = PasswordUtils.concatChars(((EditText) passwordDialog.findViewById(R.id.set_password_password2_input_edit)).getText());
                TextView textView = (TextView) passwordDialog.findViewById(R.id.set_password_error_text);
                // A mismatch shows one message, and a matching password that fails checkPassword
                // against the site settings shows another; both keep the dialog open.
                if (!Arrays.equals(password2, password)) {
                    textView.setText(R.string.passwordsDoNotMatch);
                    textView.setVisibility(View.VISIBLE);
                } else if (PasswordUtils.checkPassword(password, editSiteActivity.siteSettings)) {
                    textView.setVisibility(View.GONE);
                    Map certificate = editSiteActivity.appManager.findCertificate(editSiteActivity.p12File);
                    // A null lookup returns at once, before the fields are cleared below, so the
                    // typed text stays in the dialog.
                    if (certificate == null) {
                        L.error("EditSiteActivity::onPrepareDialog(): failed to get certificate information", null);
                        return;
                    }
                    Arrays.fill(password2, (char) 0);
                    // The file's current password is rebuilt from the device id and the
                    // certificate's stored hex salt; a null result sends control to the
                    // salt-invalid branch.
                    char[] currentPassword = PasswordDerivation.derivePassword(Utils.getDeviceId(editSiteActivity), Utils.hexStringToBytes((String) certificate.get("cert_pass_salt")), false);
                    if (currentPassword != null) {
                        int rc = Certificate.recode(editSiteActivity.p12File, currentPassword, password);
                        // Only rc 0 updates the certificate and site settings; any other value
                        // leaves them as they were.
                        if (rc != 0) {
                            L.error("In EditSiteActivity: failed to re-encrypt the p12 file. rc = " + rc, null);
                        } else {
                            // Removing the salt means the derivation above can no longer run for
                            // this certificate.
                            certificate.remove("cert_pass_salt");
                            certificate.put("cert_pass_req", "true");
                            editSiteActivity.siteSettings.put("p12file", editSiteActivity.p12File);
                            editSiteActivity.siteSettings.put("certuser", (String) certificate.get("certuser"));
                            String certType = (String) certificate.get("type");
                            boolean pkcs12 = true;
                            // pkcs12 stays true only for a null type with a non-null file ending
                            // in .p12; otherwise it is whether the type equals "pkcs#12". For
                            // example, a null type with site.p12 gives true, while type "KeyChain"
                            // gives false and takes the token branch.
                            if (certType != null || editSiteActivity.p12File == null || !editSiteActivity.p12File.endsWith(".p12")) {
                                pkcs12 = "pkcs#12".equals(certType);
                            }
                            if (pkcs12) {
                                editSiteActivity.siteSettings.put("auth", "c");
                                editSiteActivity.siteSettings.put("authString", editSiteActivity.authMethods[1]);
                                editSiteActivity.siteSettings.put("cert_type", "Certificate");
                            } else if ("KeyChain".equals(certType)) {
                                editSiteActivity.siteSettings.put("auth", "t");
                                editSiteActivity.siteSettings.put("authString", editSiteActivity.authMethods[6]);
                                editSiteActivity.siteSettings.put("cert_type", "Certificate Token");
                            }
                            editSiteActivity.AuthMethodPreference.setTitle(String.format(editSiteActivity.getResources().getString(R.string.cert_for), certificate.get("certuser")));
                            ApplicationManager.instance.saveState();
                        }
                    } else {
                        L.error("In EditSiteActivity: certificate salt is invalid for certificate #"
                                + editSiteActivity.appManager.indexOfCertificate((String) editSiteActivity.siteSettings.get("p12file")), null);
                    }
                    // The dialog closes after any attempt that got past the certificate lookup,
                    // successful or not, with the new and derived passwords wiped first.
                    Arrays.fill(password, (char) 0);
                    PasswordUtils.wipe(currentPassword);
                    passwordDialog.dismiss();
                } else {
                    textView.setText(R.string.password_doesnt_comply);
                    textView.setVisibility(View.VISIBLE);
                }
                ((EditText) passwordDialog.findViewById(R.id.set_password_password_input_edit)).setText("");
                ((EditText) passwordDialog.findViewById(R.id.set_password_password2_input_edit)).setText("");
                return;
        }
    }
}
