/*
 * Handles a dialog button in one of two screens, chosen by kind. Kind 0 reads a certificate
 * password from the dialog view, keeps a copy on the certificate list activity and moves that
 * activity on according to its next stage. Any other kind dismisses the dialog and starts site
 * creation from the stored URI.
 */
package unnamed;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.velrino.VPN.BaseActivity;
import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.R;
import com.velrino.VPN.SiteCreateActivity;
import com.velrino.VPN.utils.ExecUtils;
import com.velrino.VPN.utils.PasswordUtils;

import java.util.Arrays;

public final class CertificateDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Holds the dialog's root view for kind 0 and a Uri for other kinds; the cast happens in
     * onClick.
     */
    public final Object target;
    public final BaseActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0: {
                CertificateListActivity certificateListActivity = (CertificateListActivity)this.activity;
                View inputDialog = (View)this.target;
                EditText passwordInput = (EditText)inputDialog.findViewById(R.id.cert_password_dialog_password_input_edit);
                char[] password = PasswordUtils.concatChars(passwordInput.getText());
                // wipe the previously entered password before replacing it
                if (certificateListActivity.password != null) {
                    PasswordUtils.wipe(certificateListActivity.password);
                }
                certificateListActivity.password = Arrays.copyOf(password, password.length);
                // Ordinal 0 renews with a fresh char array read again from the field. Ordinal 1
                // does nothing beyond storing the password. Ordinal 2 hands an import task to
                // ExecUtils, and any other ordinal is logged.
                switch (certificateListActivity.nextStage.ordinal()) {
                    case 0: {
                        certificateListActivity.doRenew(PasswordUtils.concatChars(passwordInput.getText()));
                        break;
                    }
                    case 1: {
                        break;
                    }
                    case 2: {
                        ExecUtils.execute(new CertificateImportTask(certificateListActivity, 5));
                        break;
                    }
                    default: {
                        L.error("In CertificateListActivity: unknown state in mNextStage = " + certificateListActivity.nextStage.toString(), null);
                    }
                }
                // Clearing the field afterwards keeps the typed password out of the view once it
                // has been copied.
                passwordInput.setText("");
                return;
            }
        }
        SiteCreateActivity siteCreateActivity = (SiteCreateActivity)this.activity;
        dialogInterface.dismiss();
        siteCreateActivity.creationType = "externalTrusted";
        siteCreateActivity.createSiteFromUri((Uri)this.target, Boolean.FALSE, null);
    }

    /**
     * Arguments come in the order activity, target, kind, unlike the field order.
     */
    public CertificateDialogListener(BaseActivity baseActivity, Object target, int kind) {
        this.kind = kind;
        this.activity = baseActivity;
        this.target = target;
    }
}
