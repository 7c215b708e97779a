/*
 * Dialog button listener that opens EditSiteActivity for the site whose id was captured at
 * construction, sending it as the int extra "siteID". The stored handler is cast to Activity, so
 * it must be one, and the pressed button index is ignored.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.velrino.VPN.EditSiteActivity;
import com.velrino.VPN.MainHandler;

public final class EditSiteClickListener implements DialogInterface.OnClickListener {
    public final int siteId;
    public final MainHandler activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        Intent intent = new Intent((Activity)this.activity, EditSiteActivity.class);
        intent.putExtra("siteID", this.siteId);
        ((Activity)this.activity).startActivity(intent);
    }

    public EditSiteClickListener(MainHandler mainHandler, int siteId) {
        this.activity = mainHandler;
        this.siteId = siteId;
    }
}
