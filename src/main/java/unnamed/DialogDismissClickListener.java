package unnamed;

import android.content.DialogInterface;
import android.os.Handler;

import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.MainHandler;
import com.velrino.VPN.SiteCreateActivity;

import java.util.List;

/**
 * kind 0 dismisses and logs the discarded certificate, kind 4 does nothing with the dialog, and
 * kinds 1, 2, 3 and any other value cancel it.
 */
public final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public DialogDismissClickListener(int i) {
        this.kind = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                List list = CertificateListActivity.CERT_FIELD_NAMES;
                // dismiss, unlike cancel, does not fire the dialog's cancel listener.
                dialogInterface.dismiss();
                L.error("CertificateListActivity: user discarded cert from AndroidKeyStore", null);
                return;
            case 1:
                List list2 = CertificateListActivity.CERT_FIELD_NAMES;
                dialogInterface.cancel();
                return;
            case 2:
                Handler handler = MainHandler.uiHandler;
                dialogInterface.cancel();
                return;
            case 3:
                Handler handler2 = MainHandler.uiHandler;
                dialogInterface.cancel();
                return;
            case 4:
                int unsetCode = SiteCreateActivity.UNSET_CODE;
                return;
            default:
                int unsetCode2 = SiteCreateActivity.UNSET_CODE;
                dialogInterface.cancel();
                return;
        }
    }
}
