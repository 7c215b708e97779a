/*
 * Logs the device IP address from NetworkUtils at debug level, and logs nothing when the result is
 * null or empty.
 */
package com.velrino.VPN.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velrino.VPN.Logging.L;

public abstract class LogUtils {
    public static void logIpAddress(Context context) {
        String ipAddress = NetworkUtils.getIpAddress(context);
        if (!TextUtils.isEmpty(ipAddress)) {
            L.debug("My IP: " + ipAddress);
        }
    }
}
