package com.velrino.VPN;

import android.content.DialogInterface;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;

/**
 * Handle 'site delete' confirmation
 */
class SiteListActivity$2 implements DialogInterface.OnClickListener {
    public final SiteListActivity activity;

    public SiteListActivity$2(SiteListActivity siteListActivity) {
        this.activity = siteListActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int whichButton) {
        int siteid = this.activity.siteToDelete;
        ApplicationManager applicationManager = this.activity.applicationManager;
        boolean deleted = false;
        // Bounds are checked under the lock because the list may have changed since the menu was
        // opened.
        synchronized (applicationManager.sitesLock) {
            if (applicationManager.sites.isEmpty() || siteid < 0 || siteid >= applicationManager.sites.size()) {
                L.debugWithException("invalid site requested", null);
            } else {
                applicationManager.sites.remove(siteid);
                // keep the selected site pointing at the same entry
                int selectedSite = applicationManager.selectedSite;
                // Deleting the selected site selects the first one. Deleting an earlier site
                // shifts the index down, e.g. selected 3, delete 1 gives 2.
                if (siteid == selectedSite) {
                    applicationManager.selectedSite = 0;
                } else if (siteid < selectedSite) {
                    selectedSite--;
                    applicationManager.selectedSite = selectedSite;
                }
                deleted = true;
            }
        }
        // Sites are saved outside the lock and only after a removal.
        if (deleted) {
            applicationManager.saveSites();
        }
        SiteListActivity siteListActivity2 = this.activity;
        siteListActivity2.activeSiteIndex = siteListActivity2.applicationManager.selectedSite;
        SiteListActivity siteListActivity3 = this.activity;
        // Refresh the activity's copy so the adapter reads the updated list.
        siteListActivity3.sites = siteListActivity3.applicationManager.getSites();

        this.activity.adapter.notifyDataSetChanged();

        this.activity.updateListVisibility();

        if (0 == this.activity.applicationManager.getSiteCount()) {
            this.activity.finish();
        }

        this.activity.removeDialog(2);
    }
}
