/*
 * Replaces a stored certificate when the user confirms: it removes the entry at the given index,
 * adds the new map, saves, reloads the activity's list and then runs a follow-up task on the UI
 * thread.
 */
package unnamed;

import android.content.DialogInterface;

import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.Logging.L;

import java.util.Map;

public final class CertificateReplaceClickListener implements DialogInterface.OnClickListener {
    public final Map certificate;
    public final CertificateListActivity activity;
    public final int index;

    public CertificateReplaceClickListener(CertificateListActivity activity, int index, Map certificate) {
        this.activity = activity;
        this.index = index;
        this.certificate = certificate;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        final CertificateListActivity certificateListActivity = this.activity;
        // Deleting before adding keeps index pointing at the old entry; saving after both steps
        // stores the finished swap.
        certificateListActivity.applicationManager.deleteCertificate(this.index);
        certificateListActivity.applicationManager.addCertificate(this.certificate);
        certificateListActivity.applicationManager.saveCertificates();
        certificateListActivity.certificates = certificateListActivity.applicationManager.getCertificates();
        // Clicks already arrive on the UI thread, so runOnUiThread runs the task at once instead
        // of posting it.
        certificateListActivity.runOnUiThread(new CertificateImportTask(certificateListActivity, 6));
        L.error("CertificateListActivity: replaced cert from AndroidKeyStore", null);
    }
}
