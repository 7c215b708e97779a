package com.velrino.VPN;

import android.content.DialogInterface;

class SiteListActivity$1 implements DialogInterface.OnClickListener {
    public final SiteListActivity activity;

    public SiteListActivity$1(SiteListActivity siteListActivity) {
        this.activity = siteListActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.cancel();
        // Removing the managed dialog makes the next deletion build it anew.
        this.activity.removeDialog(2);
    }
}
