/*
 * Static helpers shared by several activities: a blocking error dialog, a launcher for the
 * authentication-method picker, and window-insets setup for newer Android versions.
 */
package com.velrino.VPN;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.view.View;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Map;

import unnamed.EditSiteClickListener;
import unnamed.ViewCallbacks;

public abstract class ActivityUtils {
    /**
     * The dialog cannot be cancelled, so OK is the only way out; its listener gets the handler and
     * the error code, and the handler also serves as the dialog's context.
     */
    public static void showErrorDialog(MainHandler handler, int error, int stringId) {
        new AlertDialog.Builder(handler)
        .setTitle(R.string.error)
        .setMessage(stringId)
        .setCancelable(false)
        .setPositiveButton(R.string.ok_button, new EditSiteClickListener(handler, error))
        .create().show();
    }

    public static void startAuthMethodSelection(Activity activity, Map<String, String> site,
            int dialogId, ArrayList<? extends Parcelable> realmsParcelables) {
        Intent intent = new Intent(activity, SelectAuthMethodActivity.class);
        // Realms passed in by the caller take priority; the site's "authentication_realms" string
        // is parsed only when none are given, and if neither exists the extra is left out.
        if (site.containsKey("authentication_realms") && realmsParcelables == null)
            realmsParcelables = com.velrino.VPN.data.Utils.parseRealms(site.get("authentication_realms"));
        if (realmsParcelables != null)
            intent.putParcelableArrayListExtra("authentication_realms", realmsParcelables);
        String authString = site.get("authString");
        // Only an exact, case-sensitive "SecurID" sets the flag; a missing key leaves it unset.
        if (authString != null && authString.equals("SecurID"))
            intent.putExtra("onlySecureIDWasChosen", true);
        // dialogId doubles as the request code, so the picker's result comes back to the caller's
        // onActivityResult under that id.
        activity.startActivityForResult(intent, dialogId);
    }

    // Sets a window insets listener on the content view from API 35 on
    public static void applyWindowInsets(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) { // API level 35
            View rootView = activity.findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(rootView, new ViewCallbacks(0, activity));
        }
    }
}
