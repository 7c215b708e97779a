/*
 * Opens the authentication method picker for the site being edited when its preference is clicked,
 * passing the activity's site settings, the fixed value 5 and its auth realms.
 */
package unnamed;

import android.preference.Preference;

import com.velrino.VPN.ActivityUtils;
import com.velrino.VPN.EditSiteActivity;

public final class EditSitePreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final EditSiteActivity activity;

    public EditSitePreferenceClickListener(EditSiteActivity editSiteActivity) {
        this.activity = editSiteActivity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        EditSiteActivity editSiteActivity = this.activity;
        ActivityUtils.startAuthMethodSelection(editSiteActivity, editSiteActivity.siteSettings, 5, editSiteActivity.authRealms);
        // Returning false tells the preference framework the click was not consumed, so the
        // preference's own default handling, such as an attached intent, still runs.
        return false;
    }
}
