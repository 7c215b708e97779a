/*
 * Shared dialog button handler whose action depends on the kind given at construction: kind 0
 * dismisses and passes a message to L.error, kind 4 leaves the dialog untouched, and every other
 * kind cancels it.
 */
package unnamed;

import android.content.DialogInterface;

import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.Logging.L;


public final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DialogDismissClickListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Unlike dismiss, cancel also notifies the dialog's cancel listener, so kinds 1 to 3 and
        // the default fire that listener while kind 0 does not.
        switch (this.kind) {
            case 0:
                dialogInterface.dismiss();
                L.error("CertificateListActivity: user discarded cert from AndroidKeyStore", null);
                return;
            case 1:
                dialogInterface.cancel();
                return;
            case 2:
                dialogInterface.cancel();
                return;
            case 3:
                dialogInterface.cancel();
                return;
            case 4:
                return;
            default:
                dialogInterface.cancel();
                return;
        }
    }
}
