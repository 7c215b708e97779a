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
    public final void onClick(DialogInterface _dialog, int _which) {
        // Only modes 0 and 1 dismiss the dialog themselves.
        switch (mode) {
            case 0: {
                SiteCreateActivity act = activity;
                int unsetCode = SiteCreateActivity.UNSET_CODE;
                _dialog.dismiss();
                // Dismissing returns the form to a usable state by enabling the create button
                // again.
                act.findViewById(R.id.site_create_create_button).setEnabled(true);
                break;
            }
            case 1: {
                SiteCreateActivity act = activity;
                int unsetCode = SiteCreateActivity.UNSET_CODE;
                _dialog.dismiss();
                L.debugWithException("In SiteCreateActivity: user chose not proceed with external site creation, will finish.", null);
                // Finishing here ends external site creation with no result set.
                act.finish();
                break;
            }
            case 2: {
                SiteCreateActivity act = activity;
                int unsetCode = SiteCreateActivity.UNSET_CODE;
                Intent intent = new Intent(act, SendLogActivity.class);
                // The log screen is started from this activity, which stays open.
                intent.addFlags(268435456);
                act.startActivity(intent);
                break;
            }
            default: {
                SiteCreateActivity act = activity;
                int unsetCode = SiteCreateActivity.UNSET_CODE;
                // Any other mode asks for realms again.
                act.requestRealms();
                break;
            }
        }
    }
}
