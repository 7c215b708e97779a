package unnamed;

import androidx.appcompat.app.AlertDialog;

import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.R;

import java.util.Map;

/**
 * Shows the duplicate-alias dialog, whose Replace puts the new certificate in place of the one at
 * index. Only mode 0 is posted.
 */
public final class DialogRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final int index;
    public final Object payload;

    public DialogRunnable(Object target, int index, Object payload, int mode) {
        this.mode = mode;
        this.target = target;
        this.index = index;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Mode 0 requires target to be a CertificateListActivity and payload a Map, or the casts
        // throw.
        CertificateListActivity activity = (CertificateListActivity)this.target;
        Map map = (Map)this.payload;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Replace hands the index and the map on to the listener. Cancel uses
        // DialogDismissClickListener kind 0.
        builder.setMessage(R.string.duplicate_alias).setPositiveButton(R.string.replace, new CertificateReplaceClickListener(activity, this.index, map)).setNegativeButton(R.string.button_cancel, new DialogDismissClickListener(0)).show();
    }
}
