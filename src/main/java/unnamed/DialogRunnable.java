package unnamed;

import androidx.appcompat.app.AlertDialog;

import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.R;

import java.util.Map;

/**
 * Runnable whose mode is the constructor's last argument. Mode 0 builds a dialog, and any other
 * mode dispatches to DeviceProfileWriter.
 */
public final class DialogRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;
    public final Object payload;

    public DialogRunnable(Object object, int n, Object object2, int n2) {
        this.mode = n2;
        this.target = object;
        this.index = n;
        this.payload = object2;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: 
        }
        // Mode 0 requires target to be a CertificateListActivity and payload a Map, or the casts
        // throw.
        CertificateListActivity activity = (CertificateListActivity)this.target;
        Map map = (Map)this.payload;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Replace hands the index and the map on to the listener. Cancel uses DialogClickListener
        // mode 0.
        builder.setMessage(R.string.duplicate_alias).setPositiveButton(R.string.replace, new CertificateReplaceClickListener(activity, this.index, map)).setNegativeButton(R.string.button_cancel, new DialogDismissClickListener(0)).show();
    }
}
