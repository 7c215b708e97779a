/*
 * Passes a storage-permission check, built for the given context, to ExecUtils to run.
 */
package com.velrino.VPN.AppController;

import android.content.Context;

import com.velrino.VPN.utils.ExecUtils;
import com.velrino.VPN.utils.CheckStoragePermission;

abstract class AppHelper {

    static void checkStoragePermission(Context context) {
        ExecUtils.execute(new CheckStoragePermission(context));
    }
  
}
