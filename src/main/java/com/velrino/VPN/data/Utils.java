/*
 * Converts authentication realms between JSON array text and lists of AuthRealm, and picks one
 * realm from a parameter map. selectRealm parses the "authentication_realms" string with
 * parseRealms, then looks up "selected_realm" by id with findRealmById, or, when that key is
 * absent, takes the only realm if there is exactly one.
 */
package com.velrino.VPN.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class Utils {

    public static ArrayList parseRealms(String string) {
        try {
            JSONArray array = new JSONArray(string);
            // An empty array yields null rather than an empty list, so callers see it the same as
            // a parse failure.
            if (array.length() == 0) {
                return null;
            }
            ArrayList realms = new ArrayList(array.length());

            for (int i = 0, len = array.length(); i < len; i++) {
                realms.add(AuthRealm.fromJSONObject( array.getJSONObject(i)));
            }
            return realms;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Linear scan by id that returns null when nothing matches; each realm's id must be non-null
     * because equals is called on it.
     */
    public static AuthRealm findRealmById(String id, ArrayList realms) {
        Iterator i = realms.iterator();
        while (i.hasNext()) {
            AuthRealm r = (AuthRealm) i.next();
            if (r.id.equals(id)) {
                return r;
            }
        }
        return null;
    }

    public static AuthRealm selectRealm(Map parameters) {
        if (!parameters.containsKey("authentication_realms") || TextUtils.isEmpty((CharSequence) parameters.get("authentication_realms"))) {
            return null;
        }

        ArrayList realms = parseRealms((String) parameters.get("authentication_realms"));
        if (realms == null) {
            return null;
        }

        // An explicit selection wins even if it matches nothing; then null is returned instead of
        // falling back to a single realm.
        if (parameters.containsKey("selected_realm")) {
            return findRealmById((String) parameters.get("selected_realm"), realms);
        }

        if (realms.size() == 1) {
            return (AuthRealm) realms.get(0);
        }

        return null;
    }

    public static String realmsToJson(List realms) {
        JSONArray array = new JSONArray();
        // A realm whose serialisation throws is skipped, so the output can hold fewer entries than
        // the list.
        for (Object realm : realms) {
            try {
                array.put(((AuthRealm) realm).toJSONObject());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return array.toString();
    }
}
