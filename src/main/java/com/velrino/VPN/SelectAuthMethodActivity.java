/*
 * Lets the user choose a login realm, a legacy authentication method or a SecurID type, and
 * returns the choice to the caller through setResult. onCreate reads the "authentication_realms"
 * extra. With realms, it lists the visible realm names; with none, it lists the legacy entries
 * from the auth_array resource. A single realm may be returned at once, switched to legacy mode,
 * or sent straight to the SecurID spinner. Taps on the list go to onItemClick, which either
 * returns immediately or opens the SecurID spinner or the legacy list. Spinner picks then arrive
 * in onItemSelected, which finishes through returnSelection. The flags hasRealms and legacyMode
 * are shared by these callbacks and decide how a position is read.
 */
package com.velrino.VPN;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.data.AuthRealm;
import com.velrino.VPN.data.AuthSchemeInfo;
import com.velrino.VPN.data.AuthenticationMethod;
import com.velrino.VPN.data.SecurIdType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Activity for displaying and selecting authentication type.

public class SelectAuthMethodActivity extends AppCompatActivity  implements AdapterView.OnItemClickListener, Constants, AdapterView.OnItemSelectedListener {
    public ListView authListView;
    /**
     * Holds every realm, including hidden ones, whereas realmNames holds only the visible ones, so
     * list positions must be mapped back through showRealm.
     */
    public ArrayList realms;
    public ArrayList realmNames;
    public String selectedRealmId;
    public AuthRealm selectedRealm;
    public boolean hasRealms = false;
    /**
     * Set when the chosen realm's factors include a user-selected one, or when the only realm's
     * first scheme is one; from then on, list positions are read as legacy method indices.
     */
    public boolean legacyMode = false;
    public ArrayAdapter adapter;

    /**
     * Returns a plain method index when there are no realms or in legacy mode; otherwise it
     * returns the realm id and, for user-selected factors, a chosen_factor built from the
     * selection. SecurID selections arrive as 4 or 5 from the spinner.
     */
    public final void returnSelection(int selection, boolean securId) {
        StringBuilder logMsg = new StringBuilder("User chose: ");

        Bundle bundle = new Bundle();

        if (!hasRealms || legacyMode) {
            // SelectAuthMethod finished successfully. Return selected authentication.
            bundle.putInt("chosenAuthMethod", selection);

            if (securId)
                 logMsg.append("SecurID=").append(selection);
            else
                logMsg.append(realmNames.get(selection));
        }
        else {
            bundle.putString("selected_realm", selectedRealmId);

            logMsg.append("realm=").append(selectedRealmId);

            if (securId){
                bundle.putInt("selected_securid", selection);
                logMsg.append(", SecurId=").append(selection);

                // This reads selectedRealm, so it requires a realm to have been set by onCreate or
                // onItemClick before the SecurID spinner was used.
                AuthSchemeInfo factor = selectedRealm.authSchemes[0];
                if (factor.type == AuthenticationMethod.AUTH_METHOD_USER_SELECT){
                    bundle.putParcelable("chosen_factor", AuthSchemeInfo.fromOldAuthenticationId(2));
                }
            }
            else {
                AuthSchemeInfo factor = selectedRealm.authSchemes[0];
                if (factor.type == AuthenticationMethod.AUTH_METHOD_USER_SELECT){
                    AuthSchemeInfo authSchemeInfo = AuthSchemeInfo.fromOldAuthenticationId(selection);
                    bundle.putParcelable("chosen_factor", authSchemeInfo);
                    logMsg.append(", chosen factor=").append(authSchemeInfo.type.name());
                }
            }
        }

        Intent retVal = new Intent();
        retVal.putExtras(bundle);

        setResult(Activity.RESULT_OK, retVal);
        // finish() only schedules closing, so the log line after it still runs, and so does the
        // rest of onCreate when this is reached from there.
        finish();

        L.info("SelectAuthMethodActivity: ".concat(logMsg.toString()));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_auth_method);

        ActivityUtils.applyWindowInsets(this);

        Toolbar toolbar = findViewById(R.id.select_auth_toolbar);
        setSupportActionBar(toolbar);
        authListView = findViewById(R.id.select_auth_list);
        authListView.setOnItemClickListener(this);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            actionBar.setLogo(R.drawable.banner_logo);
        }

        Intent incomingIntent = getIntent();

        if (incomingIntent.hasExtra("authentication_realms")) {
            // A present but null extra is treated as an error and ends the activity without a
            // result.
            realms = incomingIntent.getParcelableArrayListExtra("authentication_realms");
            if (realms == null){
                L.error("SelectAuthMethodActivity::onCreate(): auth realms are null", null);
                finish();
                return;
            }

            for (AuthRealm ar : (ArrayList<AuthRealm>)realms){
                L.info("SelectAuthMethodActivity::onCreate(): " + ar.displayName + " show " + ar.showRealm);
            }

            realmNames = new ArrayList<String>();
            int j = 0;
            // j counts only visible realms, so realmNames positions match the counting done in
            // onItemClick.
            for (int i = 0; i < realms.size(); ++i){
                AuthRealm ar = (AuthRealm)realms.get(i);
                if (ar.showRealm)
                    realmNames.add(j++, ar.displayName.replace("vpn_", ""));
            }

            hasRealms = true;

            adapter = new ArrayAdapter(this, R.layout.select_auth_row_layout, R.id.auth_label, realmNames);

            if (realms.size() == 1){
                selectedRealm = (AuthRealm)realms.get(0);
                selectedRealmId = ((AuthRealm)realms.get(0)).id;
                // A single realm whose first scheme is user-selected swaps the realm list for the
                // legacy method list.
                if (((AuthRealm)realms.get(0)).authSchemes[0].type == AuthenticationMethod.AUTH_METHOD_USER_SELECT){
                    L.info("SelectAuthMethodActivity: only one realm, user select - showing legacy");
                    populateLegacyMethods();
                    legacyMode = true;
                }
                else {
                    boolean hasSecureId = false;
                    for (AuthSchemeInfo factor : ((AuthRealm)realms.get(0)).authSchemes){
                        if (factor.type == AuthenticationMethod.AUTH_METHOD_SECURE_ID){
                            hasSecureId = true;
                            break;
                        }
                    }
                    // The flag is stored on the intent so that the check near the end of onCreate
                    // opens the SecurID spinner once it has been built.
                    if (hasSecureId){
                        getIntent().putExtra("onlySecureIDWasChosen", true);
                        L.info("SelectAuthMethodActivity: only one realm, has SecurId");
                    }
                    else {
                        L.info("SelectAuthMethodActivity: only one realm, chose by default");
                        // With one realm and no SecurID factor, the result is returned without
                        // showing a choice; onCreate still continues to build the spinner below.
                        returnSelection(0, false);
                    }
                }
            }
        }
        else {
            L.info("SelectAuthMethodActivity::onCreate(): no realms - use legacy");
            populateLegacyMethods();
        }

        // The third spinner entry, "None", is a placeholder: the dropdown hides it and
        // onItemSelected ignores it.
        List authList = new ArrayList();
        Map hm = new HashMap();
        hm.put("Name","PinPad");
        hm.put("Icon", R.drawable.pinpad);
        authList.add(hm);

        hm = new HashMap();
        hm.put("Name","KeyFob");
        hm.put("Icon", R.drawable.keyfob);
        authList.add(hm);

        hm = new HashMap();
        hm.put("Name","None");
        hm.put("Icon", R.drawable.keyfob);
        authList.add(hm);

        Spinner spinner = findViewById(R.id.securidSpinner);
        Context ctx = this.getApplicationContext();
        LayoutInflater inflater = getLayoutInflater();

        MySpinnerAdapter simpleAdapter = new MySpinnerAdapter(ctx, authList,
                R.layout.secur_id_list_item, new String[]{"Name", "Icon"}, new int[]{R.id.secur_id_list_item_securIDname, R.id.secur_id_list_item_securIDicon});
        simpleAdapter.context = ctx;
        simpleAdapter.inflater = inflater;

        spinner.setAdapter(simpleAdapter);
        // Starting on the hidden "None" entry means the initial selection event does not return a
        // result; only a real pick of entry 0 or 1 does.
        spinner.setSelection(2);
        spinner.setOnItemSelectedListener(this);
        if (getIntent().getBooleanExtra("onlySecureIDWasChosen", false))
            spinner.performClick();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        boolean fallGate = true;
        boolean securID = false;
        AuthRealm clickedRealm = null;

        // Maps the tapped position back to the realm by counting only realms with showRealm,
        // matching how realmNames was built.
        if (hasRealms && !legacyMode){
            int j = 0;
            for (int i = 0; i < realms.size(); ++i){
                AuthRealm ar = (AuthRealm)realms.get(i);
                if (ar.showRealm) {
                    if (j++ == position) {
                        clickedRealm = ar;
                        break;
                    }
                }
            }
            if (clickedRealm == null){
                L.error("SelectAuthMethodActivity: clickedRealm == NULL", null);
                return;
            }
            selectedRealm = clickedRealm;

            // The first matching factor wins: a user-selected factor listed before an any-card
            // SecurID factor sets legacyMode and stops the scan.
            for (AuthSchemeInfo factor : clickedRealm.authSchemes){
                if (factor.type == AuthenticationMethod.AUTH_METHOD_SECURE_ID && factor.secureIdType == SecurIdType.ANY_CARD){
                    securID = true;
                    break;
                }
                if (factor.type == AuthenticationMethod.AUTH_METHOD_USER_SELECT){
                    legacyMode = true;
                    break;
                }
            }
            selectedRealmId = clickedRealm.id;

            // Return the realm directly unless a SecurID or user selected factor is needed
            if (securID || legacyMode){
                fallGate = false;
            }
        }

        else {
            // Positions 0, 1 and 3 are returned directly, position 2 opens the SecurID spinner
            fallGate = (position == 0) || (position == 1) || (position == 3);
            securID = (position == 2);
        }

        if (fallGate){
            returnSelection(position, false);
            return;
        }

        // A realm that needs SecurID opens the spinner; a user-selected realm switches the list to
        // legacy methods, and the next tap is then read in legacy mode.
        if (!legacyMode || securID){
            Spinner securIdSpinner = findViewById(R.id.securidSpinner);
            securIdSpinner.performClick();
        }
        else {
            populateLegacyMethods();
        }
    }

    @Override
    public final void onResume(){
        super.onResume();
        // The adapter is attached here rather than in onCreate, so after populateLegacyMethods
        // replaces its contents, the list shows the current entries.
        authListView.setAdapter(adapter);
    }

    /**
     * Uses all but the last three entries of auth_array; for example, seven entries give the first
     * four. The existing adapter is refilled rather than replaced, so the list view keeps the same
     * adapter object.
     */
    public final void populateLegacyMethods(){
        String[] authArray = getResources().getStringArray(R.array.auth_array);

        realmNames = new ArrayList(authArray.length - 3);
        realmNames.addAll(Arrays.asList(authArray).subList(0, authArray.length - 3));

        if (adapter == null){
            adapter = new ArrayAdapter(this, R.layout.select_auth_row_layout, R.id.auth_label, realmNames);
        } else {
            adapter.clear();
            adapter.addAll(realmNames);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Spinner entries 0 and 1 become selections 4 and 5 with the SecurID flag; entry 2 is the
     * hidden placeholder and returns nothing.
     */
    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        if (parent.getId() == R.id.securidSpinner) {
            if (0 == position) {
                returnSelection(4, true);
            } else if (1 == position) {
                returnSelection(5, true);
            }
        }
        else {
            L.error("Item selected from unknown spinner ID: At select auth methods activity!", null);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {}

    /**
     * The context and inflater fields are assigned after construction and must be set before the
     * spinner draws, since both view methods use them.
     */
    public static class MySpinnerAdapter extends SimpleAdapter{
        public Context context;
        public LayoutInflater inflater;

        /**
         * Position 2 is drawn as a zero-height, gone TextView so it cannot be picked. Other rows
         * pass null instead of convertView, so that placeholder view is never reused for a real
         * row.
         */
        @Override
        public final View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            if (position == 2){
                TextView v = new TextView(context.getApplicationContext());
                v.setHeight(0);
                v.setVisibility(View.GONE);
                convertView = v;
            }
            else {
                convertView = super.getDropDownView(position, null, parent);
            }
            parent.setVerticalScrollBarEnabled(false);
            return convertView;
        }

        public MySpinnerAdapter(Context context,
                                List<? extends Map<String, ?>> data, int resource, String[] from,
                                int[] to) {
            super(context, data, resource, from, to);
        }

        /**
         * Only the name is bound here, so the closed spinner shows text from the reused row layout
         * without setting its icon.
         */
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.secur_id_list_item, null);
            }
            HashMap curMap = (HashMap)getItem(position);
            ((TextView)convertView.findViewById(R.id.secur_id_list_item_securIDname)).setText((String)curMap.get("Name"));
            return convertView;
        }
    }
}
