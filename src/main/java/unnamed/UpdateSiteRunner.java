/*
 * Deferred action on an UpdateSiteActivity: code 0 calls requestRealms, code 1 finishes the
 * activity, and any other code calls requestCertificate.
 */
package unnamed;

import com.velrino.VPN.activities.UpdateSiteActivity;

public final class UpdateSiteRunner implements Runnable {

    public final int type;
    public final UpdateSiteActivity activity;

    public UpdateSiteRunner(UpdateSiteActivity activity, int type) {
        this.type = type;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Each run makes exactly one call, chosen only by the type code fixed at construction.
        switch (this.type) {
            case 0:
                this.activity.requestRealms();
                return;
            case 1:
                this.activity.finish();
                return;
            default:
                this.activity.requestCertificate();
                return;
        }
    }
}
