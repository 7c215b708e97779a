/*
 * Captures one analytics event as a fixed snapshot. The constructor reads the package name, SDK
 * level, device id and connectivity from the Context, and derives scope, MDM flag and deployment
 * type from the peParams map. It then stamps the current wall-clock time. toJson writes a fixed
 * subset of these fields as one flat JSON object for the sender to log and upload.
 */
package com.velrino.VPN.analytics;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.velrino.VPN.Utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Analytics event data sent to the log server
 */
public class AnalyticsEvent
{
    public final String platform;

    /** Event types we send */
    public enum Type {
        SITE_CREATION, CONNECT, DISCONNECT
    }

    public enum Deployment_Type
    {
        MDM, OTHER
    }

    public final Type type;

    public final long timeStamp;

    // App specifics
    public final String packageName;
    public final String appVersion;
    public final String osVersion; // android version
    public final String deviceId;

    public final String connectivityType;

    public final String site;
    public final String scope;
    public final String label;

    public final String tunType;

    public final String details;

    public final String message;

    public final String mdmManaged;
    public final String deploymentType;

    /**
     * Creates an event
     * @param context context
     * @param type event type
     * @param site site
     */
    public AnalyticsEvent
    (
            @NonNull Context context,
            @NonNull Type type,
            @NonNull String site,
            @NonNull String details,
            @NonNull Map<String,String> peParams,
            @NonNull String label
    )
    {
        this.platform = "Android";

        this.type = type;
        this.packageName = context.getPackageName();
        this.appVersion = "1.601.26";
        // This holds the SDK integer level as text, not the release name that Metadata uses for
        // its osVersion.
        this.osVersion = Integer.toString(Build.VERSION.SDK_INT);
        this.deviceId = Utils.getDeviceId(context).toString();

        this.connectivityType = Utils.getConnectivityType(context).name();

        this.site = site;
        // Scope depends only on whether the per_app key is present, never on its value.
        this.scope = !peParams.containsKey("per_app") ? "device_wide" : "per_app";
        this.label = label;
        // This is null when peParams has no tuntype key, because Map.get returns null for an
        // absent key.
        this.tunType = peParams.get("tuntype");

        this.message = details;

        // Any value under mdm_ce counts, even an empty one. The flag is stored as the text "true"
        // or "false", not as a boolean.
        this.mdmManaged = peParams.containsKey("mdm_ce") ? "true" : "false";
        // An absent key falls back to "OTHER". A present value is passed through as is, so it need
        // not match a Deployment_Type name.
        this.deploymentType = peParams.containsKey("deployment_type")
                ? peParams.get("deployment_type")
                : Deployment_Type.OTHER.name();

        this.details = details;

        // The time is in milliseconds since the epoch, taken when the event is built, not when it
        // is sent.
        this.timeStamp = System.currentTimeMillis();
    }

    /**
     * Get JSONObject version of the event - as expected by the backend server
     * @return JSONObject of the object
     * @throws JSONException JSON exception
     */
    public JSONObject toJson() throws JSONException
    {
        // Only these eight keys are written. Scope, label, tun type, connectivity and the MDM
        // fields stay on the object but do not appear in this JSON.
        JSONObject ret = new JSONObject();
        ret.put("type", type.name());
        ret.put("time_stamp", timeStamp);
        ret.put("package_name", packageName);
        ret.put("app_version", appVersion);
        ret.put("os_version", osVersion);
        ret.put("device_id", deviceId);
        ret.put("site", site);
        ret.put("details", details);

        return ret;
    }
}
