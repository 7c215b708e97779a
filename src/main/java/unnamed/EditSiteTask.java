/*
 * Runnable that defers one of two site-editing actions: kind 0 starts the authentication method
 * picker with the same arguments as the preference listener, and any other kind opens certificate
 * enrollment.
 */
package unnamed;

import com.velrino.VPN.ActivityUtils;
import com.velrino.VPN.EditSiteActivity;

public final class EditSiteTask implements Runnable {
    public final EditSiteActivity activity;
    public final int kind;

    public EditSiteTask(EditSiteActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        EditSiteActivity editSiteActivity = this.activity;
        // kind is not range-checked, so every value except 0 takes the enrollment path.
        switch (kind) {
            case 0:
                ActivityUtils.startAuthMethodSelection(editSiteActivity, editSiteActivity.siteSettings, 5, editSiteActivity.authRealms);
                return;
            default:
                editSiteActivity.openCertificateEnrollment();
                return;
        }
    }
}
