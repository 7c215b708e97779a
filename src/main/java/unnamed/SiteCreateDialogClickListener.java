/*
 * Dialog button handler for SiteCreateActivity that picks its action by mode. Mode 0 dismisses the
 * dialog and re-enables the create button, mode 1 dismisses, logs and finishes the activity, mode
 * 2 opens SendLogActivity, and any other value asks the activity to request realms.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.R;
import com.velrino.VPN.SendLogActivity;
import com.velrino.VPN.SiteCreateActivity;

public final class SiteCreateDialogClickListener implements DialogInterface.OnClickListener {
    public final SiteCreateActivity activity;
    public final int mode;

    public SiteCreateDialogClickListener(SiteCreateActivity activity, int mode) {
        super();
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                // Re-enabling the create button lets the user start creation again once the dialog
                // closes.
                dialog.dismiss();
                activity.findViewById(R.id.site_create_create_button).setEnabled(true);
                break;
            }
            case 1: {
                dialog.dismiss();
                L.debugWithException("In SiteCreateActivity: user chose not proceed with external site creation, will finish.", null);
                activity.finish();
                break;
            }
            case 2: {
                Intent intent = new Intent(activity, SendLogActivity.class);
                // The log screen opens in a new task. Neither this branch nor the default one
                // dismisses the dialog.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                break;
            }
            default: {
                activity.requestRealms();
                break;
            }
        }
    }
}
