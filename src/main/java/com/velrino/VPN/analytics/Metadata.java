/*
 * Collects the descriptive fields that go into metadata.json beside an uploaded zip. These are
 * build and OS details from Build, Wi-Fi and carrier names from NetworkUtils, a formatted local
 * date and a generated zip file name. Every value is fixed in the constructor. toJson always
 * writes the required fields and adds appVersion, carrierName, wifiName and developerMessage only
 * when they are non-empty.
 */
package com.velrino.VPN.analytics;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velrino.VPN.Utils;
import com.velrino.VPN.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Upload logs" metadata portion of the request to the HTTP server
 */
public class Metadata {
    @NonNull
    final String projectCode;

    @NonNull
    final String deviceType;

    @NonNull
    final String date;

    @NonNull
    final String label;

    @Nullable
    final String appVersion;

    @NonNull
    final String libVersion;

    @NonNull
    final String osVersion;

    @NonNull
    final String filename;

    @NonNull
    final String tag;

    @NonNull
    final String platform;

    @NonNull
    final String component;

    @Nullable
    final String carrierName;

    @Nullable
    final String wifiName;

    @Nullable
    final String developerMessage;

    /**
     * The timestamp is kept from the constructor argument, but toJson does not write it.
     */
    final long timestamp;

    public Metadata(@NonNull Context context,
                    @NonNull String tag,
                    @Nullable String label,
                    long timestamp,
                    @Nullable String developerMessage) {
        // This may be null or empty; toJson then leaves the appVersion key out.
        this.appVersion = Utils.getAppVersion(context);
        this.libVersion = "1.601.26";

        this.osVersion = Build.VERSION.RELEASE;

        this.platform = "android";
        this.projectCode = "urlr";

        // Manufacturer, brand and model are joined with single spaces, so a manufacturer that
        // equals the brand appears twice.
        this.deviceType = Build.MANUFACTURER + " " + Build.BRAND  + " " + Build.MODEL;

        this.tag = tag;

        // The date uses the device time zone and a 24-hour clock at one-second resolution. Hyphens
        // keep it safe inside a file name, and Locale.ENGLISH keeps the digits ASCII whatever the
        // device locale is.
        this.date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH).format(new Date());
        // The filename reuses this exact date string, so the two fields always agree.
        this.filename = buildFilename(tag, this.date);

        this.wifiName = NetworkUtils.getWifiName(context);
        this.carrierName = NetworkUtils.getCarrierName(context);

        this.developerMessage = developerMessage;
        this.component = "Android - URLR and Corporate Block";
        // A null or empty label becomes "Error".
        this.label = TextUtils.isEmpty(label) ? "Error" : label;

        this.timestamp = timestamp;
    }

    @NonNull
    private static String buildFilename(@NonNull String tag,
                                        @NonNull String date)
    {
        // nanoTime has an arbitrary origin. It is not a wall-clock time and only makes names built
        // within the same second differ.
        long platformSpecificTimestamp = System.nanoTime();

        // Replace reserved characters in the tag with '-'
        String escapedTag = tag.replaceAll("[:|_/#? ]", "-");
        escapedTag = escapedTag.replace("\\", "-");

        // For the tag "analytics", this yields "Android_analytics_" followed by the date, the OS
        // release and the nanoTime value, joined by underscores and ending in ".zip".
        String result = "Android_" + escapedTag+"_"+date+"_"+ Build.VERSION.RELEASE +
                "_" +
                platformSpecificTimestamp + ".zip";
        return result;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("projectCode", projectCode);
        json.put("deviceType", deviceType);
        json.put("date", date);
        // TextUtils.isEmpty is true for both null and "", so either one drops the key.
        if (!TextUtils.isEmpty(appVersion)) {
            json.put("appVersion", appVersion);
        }
        json.put("libVersion", libVersion);
        json.put("osVersion", osVersion);
        json.put("filename", filename);
        json.put("tag", tag);
        json.put("platform", platform);
        json.put("component", component);
        json.put("label", label);

        if (!TextUtils.isEmpty(carrierName)) {
            json.put("carrierName", carrierName);
        }

        if (!TextUtils.isEmpty(wifiName)) {
            json.put("wifiName", wifiName);
        }

        if (!TextUtils.isEmpty(developerMessage)) {
            json.put("developerMessage", developerMessage);
        }

        return json;
    }
}
