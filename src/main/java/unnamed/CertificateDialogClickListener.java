/*
 * Handles button clicks in the certificate list dialogs, picking one of three actions by the kind
 * fixed at construction. It reads and writes the activity's certificate list, selection index,
 * adapter and password fields directly, and it refreshes the adapter, so it expects to run on the
 * UI thread, where dialog clicks arrive. Kind 0 closes the dialog, kind 1 deletes a certificate
 * and rebuilds the list and selection, and any other kind clears the held password and then
 * cancels.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.R;
import com.velrino.VPN.utils.CertificateListAdapter;
import com.velrino.VPN.utils.PasswordUtils;

import java.util.List;
import java.util.Map;

public final class CertificateDialogClickListener implements DialogInterface.OnClickListener {
    public final CertificateListActivity activity;
    public final int kind;

    public CertificateDialogClickListener(CertificateListActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        CertificateListActivity certificateListActivity = this.activity;
        switch (kind) {
            case 0:
                dialogInterface.dismiss();
                // removeDialog drops the activity's managed dialog 101, so the next
                // showDialog(101) builds it afresh instead of reusing this instance.
                certificateListActivity.removeDialog(101);
                return;
            case 1:
                int selected = certificateListActivity.selectedCertIndex;
                // Remember the selected certificate's file or alias so the selection survives the reload
                String selectedKey;
                if (selected > -1 && selected < certificateListActivity.certificates.size()) {
                    Map map = (Map) certificateListActivity.certificates.get(certificateListActivity.selectedCertIndex);
                    if (map.containsKey("p12file")) {
                        selectedKey = (String) map.get("p12file");
                    } else if (map.containsKey("alias")) {
                        selectedKey = (String) map.get("alias");
                    } else {
                        selectedKey = null;
                    }
                } else {
                    selectedKey = null;
                }
                // selectedPosition is the entry to delete and is separate from selectedCertIndex,
                // which was read above; the two can point at different entries.
                int position = certificateListActivity.selectedPosition;
                // A result of -2 only raises a toast; the list is reloaded either way, so the view
                // shows whatever the manager now holds.
                if (certificateListActivity.applicationManager.deleteCertificate(position) == -2) {
                    Toast.makeText(certificateListActivity, R.string.failed_to_delete_certificate, Toast.LENGTH_LONG).show();
                }
                List updatedCertificates = certificateListActivity.applicationManager.getCertificates();
                certificateListActivity.certificates = updatedCertificates;
                CertificateListAdapter certificateListAdapter = certificateListActivity.certificateAdapter;
                certificateListAdapter.certificates = updatedCertificates;
                certificateListAdapter.notifyDataSetChanged();
                List currentCertificates;
                if (selectedKey != null && (currentCertificates = certificateListActivity.certificates) != null && !currentCertificates.isEmpty()) {
                    // The index is looked up again by the saved key rather than kept, because
                    // removing an earlier entry shifts every later position: a selection at 2
                    // moves once entry 0 is deleted.
                    certificateListActivity.selectedCertIndex = certificateListActivity.applicationManager.indexOfCertificate(selectedKey);
                } else {
                    // With no saved key, or a null or empty list, the selection is set to -1,
                    // which the range check above treats as nothing selected.
                    certificateListActivity.selectedCertIndex = -1;
                }
                certificateListAdapter.selectedIndex = certificateListActivity.selectedCertIndex;
                // A second refresh redraws the rows with the new selected index, because the first
                // refresh ran before that index was set.
                certificateListAdapter.notifyDataSetChanged();
                return;
            default:
                // Any kind other than 0 or 1 ends here: the password array is passed to
                // PasswordUtils.wipe when present, and cancel, unlike dismiss, also notifies any
                // cancel listener.
                char[] password = certificateListActivity.password;
                if (password != null) {
                    PasswordUtils.wipe(password);
                }
                dialogInterface.cancel();
                return;
        }
    }
}
