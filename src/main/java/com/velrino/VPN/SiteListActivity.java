/*
 * Lists the VPN sites held by ApplicationManager, lets the user pick one to connect to, and offers
 * edit and delete. A tap selects the site, stores it as the selected site and finishes with
 * RESULT_OK. Each row's details area opens a context menu whose choices launch EditSiteActivity
 * (request code 1) or a delete confirmation dialog with id 2. The toolbar menu launches
 * SiteCreateActivity (request code 0). The sites list, activeSiteIndex and siteToDelete are shared
 * between the activity, its adapter and the dialog listeners, and are refreshed after creates and
 * deletes. A "siteID" extra in the starting intent jumps straight into creating or editing.
 */
package com.velrino.VPN;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;

import java.util.List;
import java.util.Map;

public class SiteListActivity extends BaseActivity implements Constants, View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Snapshot from applicationManager.getSites(); it must be refreshed after sites are added or
     * removed, because the adapter counts sites through ApplicationManager but reads rows from
     * this list.
     */
    public List sites = null;
    public SiteListItemAdapter adapter = null;
    /**
     * Row that shows the check icon; mirrors applicationManager.selectedSite.
     */
    public int activeSiteIndex = -1;
    /**
     * Row index awaiting delete confirmation, or -1. It is kept in the saved state so
     * onPrepareDialog still finds it after the activity is recreated.
     */
    public int siteToDelete = -1;

    // A custom Adapter used for the sites list
    // This is pretty much a normal BaseAdapter implementation
    // with custom content (an image and two texts per row)
    public class SiteListItemAdapter extends BaseAdapter {
        public final SiteListActivity activity;
        public final LayoutInflater inflater;

        /**
         * The first argument supplies the inflater and the second receives clicks on each row's
         * details area.
         */
        public SiteListItemAdapter(SiteListActivity context, SiteListActivity site_list_activity) {
            activity = site_list_activity;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            // The count comes from ApplicationManager rather than from sites, so the two must
            // agree in size or getView can index past the list.
            return applicationManager.getSiteCount();
        }

        @Override
        public final Object getItem(int position) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Each row is a Map with a "name" entry and an optional "user" entry.
            Map site = (Map) sites.get(position);

            // New rows are inflated and their child views cached in a ViewHolder tag; recycled
            // rows reuse the cached views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.site_list_item, null);

                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.site_list_item_title);
                holder.subTitleView = (TextView) convertView.findViewById(R.id.site_list_item_sub_title);
                holder.checkIcon = (ImageView) convertView.findViewById(R.id.site_list_item_check);

                // The details area, not the row, gets the activity as click listener; onClick
                // turns that into a context menu.
                convertView.findViewById(R.id.site_list_item_details_layout).setOnClickListener(activity);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }

            // Setting title and subtitle from the site data
            holder.titleView.setText((CharSequence) site.get("name"));

            // A missing user shows as an empty subtitle.
            CharSequence username = site.get("user") == null ? "" : (CharSequence) site.get("user");
            holder.subTitleView.setText(username);

            Resources res = getResources();
            Drawable vpnDraw = res.getDrawable(R.drawable.vpn);

            // Only the row equal to activeSiteIndex shows the check icon; every other row hides
            // it.
            if (activeSiteIndex != position) {
                vpnDraw.mutate().setAlpha(70);
                holder.checkIcon.setVisibility(View.GONE);
            } else { // (activeSiteIndex == position)
                holder.checkIcon.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        // This class defines the layout of each row of the list
        public class ViewHolder {
            public TextView titleView;
            public TextView subTitleView;
            public ImageView checkIcon;
        }
    }

    /**
     * Hides the list entirely when there are no sites.
     */
    public final void updateListVisibility() {
        if (applicationManager.getSiteCount() > 0) {
            findViewById(R.id.siteListView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.siteListView).setVisibility(View.GONE);
        }

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationManager = (ApplicationManager) getApplication();
        sites = applicationManager.getSites();

        int numOfSites = applicationManager.getSiteCount();

        Bundle intentData = getIntent().getExtras();
        int siteIDToEdit = -1;
        // Defaults to -1, which opens neither the create nor the edit screen.
        if (intentData != null) siteIDToEdit = intentData.getInt("siteID", -1);
        activeSiteIndex = applicationManager.selectedSite;

        setContentView(R.layout.site_list);

        // Apply system window insets
        ActivityUtils.applyWindowInsets(this);

        // Set up the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.site_list_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setLogo(R.drawable.banner_logo);
        }

        if (savedInstanceState != null) {
            // Restores the pending deletion so a dialog shown again after recreation names the
            // same site.
            siteToDelete = savedInstanceState.getInt("toDeleteSite", -1);
        }

        ListView siteListView = (ListView) findViewById(R.id.siteListView);
        adapter = new SiteListItemAdapter(this, this);
        siteListView.setAdapter(adapter);

        siteListView.setOnItemClickListener(this);

        updateListVisibility();

        // hide the new site button in the sites list
        findViewById(R.id.site_list_new_site).setEnabled(false);
        findViewById(R.id.site_list_new_site).setVisibility(View.GONE);

        // A siteID equal to the current count means the next free slot: with 3 sites, siteID 3
        // opens creation and 0 to 2 open editing.
        if (siteIDToEdit == numOfSites) {
            Intent i = new Intent(this, SiteCreateActivity.class);
            i.putExtra("siteID", siteIDToEdit);
            i.putExtra("sitecreationtype", "manual");
            startActivityForResult(i, 0);
            return;
        }

        if (siteIDToEdit >= 0 && siteIDToEdit < numOfSites) {
            Intent i = new Intent(this, EditSiteActivity.class);
            i.putExtra("siteID", siteIDToEdit);
            startActivityForResult(i, 1);
            return;
        }

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putInt("toDeleteSite", siteToDelete);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // If there is no sites, there couldn't be an active site.
        // Finish this activity.
        if (0 == applicationManager.getSiteCount()) {
            finish();
        }
    }

    @Override
    public final void onPause() {
        // Upon leaving the sites list, set site result to RESULT_OK.
        setResult(RESULT_OK);

        // Save the state
        applicationManager.saveState();

        super.onPause();
    }

    // Construction of the options menu
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuItem mi = menu.add(0, R.id.newSite, 0, R.string.newSite);
        mi.setIcon(R.drawable.ic_menu_new_site);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    // Handles item selections
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (android.R.id.home == id) {
            finish();
            return true;
        } else if (R.id.newSite == id) {
            Intent i = new Intent(this, SiteCreateActivity.class);
            // The current count is passed as the new site's id, the index it will occupy.
            i.putExtra("siteID", applicationManager.getSiteCount());
            i.putExtra("sitecreationtype", "manual");
            startActivityForResult(i, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(AdapterView parent, View v, int position, long id) {
        // On site click, we select it and return to the caller
        L.debugWithException("user chose site to connect to site " + position, null);

        // The list is refreshed so the check moves, though finish follows right away.
        activeSiteIndex = position;
        applicationManager.setSelectedSite(position);
        adapter.notifyDataSetChanged();

        setResult(RESULT_OK);
        finish();
    }

    /*
     * On click event handler for the site item detail button (info)
     * The function triggers a context menu
     */
    @Override
    public void onClick(View v) {
        final ListView siteListView = (ListView) findViewById(R.id.siteListView);
        // The clicked view sits inside the row, so its parent's position identifies the site.
        int siteNumber = siteListView.getPositionForView((View) v.getParent());

        L.debugWithException("open context menu for site " + siteNumber, null);

        // Registering only around this call means the menu appears from the details button and not
        // from a long press on the list.
        this.registerForContextMenu(siteListView);
        siteListView.showContextMenuForChild((View) v.getParent());
        this.unregisterForContextMenu(siteListView);
    }

    // Handle events of context menu selection
    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int id = item.getItemId();

        if (R.id.site_list_context_menu_delete_site == id) {
            // Remembered for onPrepareDialog and DeleteConfirmListener; the dialog itself carries
            // no index.
            siteToDelete = info.position;
            showDialog(2);
            return true;
        } else if (R.id.site_list_context_menu_edit_site == id) {
            Intent i = new Intent(this, EditSiteActivity.class);
            i.putExtra("siteID", info.position);
            startActivityForResult(i, 1);
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Fills the context menu with content and display it
    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.select_action);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.site_list_context_menu, menu);
    }

    /**
     * Handling retuning result from site create or edit activity
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Code 0 (create) needs a fresh sites list and visibility update because the count
            // changed; code 1 (edit) only needs the rows redrawn.
            if (requestCode == 0 || requestCode == 1) {
                if (requestCode == 0) {
                    sites = applicationManager.getSites();
                    updateListVisibility();
                    adapter.notifyDataSetChanged();
                    return;
                }
                if (requestCode == 1) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            } else
                L.debugWithException("Unknown request code " + requestCode, null);
        } else {
            // Edit results redraw the rows even when not OK; a cancelled create changes nothing.
            if (requestCode == 1) {
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    // Handles dialogs creation for deletion on user confirmation
    @Override
    public final Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The message is filled in by onPrepareDialog each time the dialog is shown, so it
            // always names the site in siteToDelete.
            return new AlertDialog.Builder(this).setMessage("").setPositiveButton(R.string.button_ok,
                    new DeleteConfirmListener(this)).setNegativeButton(R.string.button_cancel,
                    new DeleteCancelListener(this)).create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        if (id == 2) {
            AlertDialog alert = (AlertDialog) dialog;
            // Message is the confirmation text, a newline, then the name of the site at
            // siteToDelete.
            alert.setMessage(getString(R.string.confirm_site_deletion_text) + "\n"
                    + (String) ((Map) sites.get(siteToDelete)).get("name"));
            return;
        }

        super.onPrepareDialog(id, dialog);
    }

    /**
     * Handle 'site delete' confirmation
     */
    static final class DeleteConfirmListener implements DialogInterface.OnClickListener {
        public final SiteListActivity activity;

        public DeleteConfirmListener(SiteListActivity siteListActivity) {
            this.activity = siteListActivity;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public final void onClick(DialogInterface dialog, int whichButton) {
            // Deletes the site chosen in the context menu, keeps the selection valid, saves, and
            // refreshes or closes the list.
            int siteid = this.activity.siteToDelete;
            ApplicationManager applicationManager = this.activity.applicationManager;
            boolean deleted = false;
            synchronized (applicationManager.sitesLock) {
                // An index out of range, including the -1 default, is only logged, and nothing is
                // removed or saved.
                if (applicationManager.sites.isEmpty() || siteid < 0 || siteid >= applicationManager.sites.size()) {
                    L.debugWithException("invalid site requested", null);
                } else {
                    applicationManager.sites.remove(siteid);
                    // keep the selected site pointing at the same entry
                    int selectedSite = applicationManager.selectedSite;
                    // Deleting the selected site falls back to index 0. Deleting an earlier site
                    // shifts the selection down: with A, B, C, D and C (2) selected, removing A
                    // gives 1, still C. Removing a later site leaves it unchanged.
                    if (siteid == selectedSite) {
                        applicationManager.selectedSite = 0;
                    } else if (siteid < selectedSite) {
                        selectedSite--;
                        applicationManager.selectedSite = selectedSite;
                    }
                    deleted = true;
                }
            }
            if (deleted) {
                // Saving happens outside the lock and only after a real removal.
                applicationManager.saveSites();
            }
            this.activity.activeSiteIndex = applicationManager.selectedSite;
            this.activity.sites = applicationManager.getSites();

            this.activity.adapter.notifyDataSetChanged();

            this.activity.updateListVisibility();

            // With no sites left the list has nothing to show, so the activity closes.
            if (0 == this.activity.applicationManager.getSiteCount()) {
                this.activity.finish();
            }

            // Removing the dialog makes the next deletion build a fresh one through
            // onCreateDialog.
            this.activity.removeDialog(2);
        }
    }

    /**
     * Handle 'site delete' cancellation
     */
    static final class DeleteCancelListener implements DialogInterface.OnClickListener {
        public final SiteListActivity activity;

        public DeleteCancelListener(SiteListActivity siteListActivity) {
            this.activity = siteListActivity;
        }

        @Override // android.content.DialogInterface.OnClickListener
        public final void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
            // Removing the dialog here too means it is rebuilt on the next delete request.
            this.activity.removeDialog(2);
        }
    }
}
