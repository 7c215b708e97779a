/*
 * Reads one boolean from the app-private "Nemo" preferences file and returns defaultValue when the
 * key is absent.
 */
package com.velrino.VPN.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrino.VPN.AppController.ApplicationManager;

public abstract class SharedPreferencesUtils {
    public static boolean getBooleanPreference(String name, boolean defaultValue) {
        // ApplicationManager.appContext must be set before any call.
        SharedPreferences prefs = ApplicationManager.appContext.getSharedPreferences("Nemo", Context.MODE_PRIVATE);
        return prefs.getBoolean(name, defaultValue);
    }
}
