/*
 * Receives replies from the site-creation service and routes each one to a CreationResultRunnable
 * on ExecUtils, running on the main looper. It holds its CreationFlowCallbacks only weakly, set by
 * CreationManager after construction; once the callbacks are collected, replies are logged and
 * dropped. msg.what selects the runnable's mode: 6 and 7 pass the reply bundle with modes 0 and 1,
 * and 30 converts "authentication_realms" to JSON, which is passed on only when non-empty. An arg2
 * of 1 means success.
 */
package com.velrino.VPN.SiteCreation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.utils.ExecUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SCHandler extends Handler {
    /**
     * Must be set before the first message arrives, since handleMessage dereferences it without a
     * null check.
     */
    public WeakReference callbacksRef;

    /** Replies arrive on the main thread, whichever thread starts the creation. */
    public SCHandler() {
        super(android.os.Looper.getMainLooper());
    }

    @Override
    public final void handleMessage(Message msg) {
        final Bundle bundle = msg.getData();
        CreationFlowCallbacks callbacksStrongRef = (CreationFlowCallbacks) callbacksRef.get();
        if (callbacksStrongRef == null) {
            L.error("In SiteCreationHandler: callbacks is null, bailing out", null);
            return;
        }

        final boolean success = msg.arg2 == 1;

        switch (msg.what) {
            case 6:
                ExecUtils.execute(new CreationResultRunnable(callbacksStrongRef, success, bundle, 0));
                break;
            case 7:
                ExecUtils.execute(new CreationResultRunnable(callbacksStrongRef, success, bundle, 1));
                break;
            case 30: // authentication realms
                ArrayList realms = bundle.getParcelableArrayList("authentication_realms");
                String realm = realms == null ? null : com.velrino.VPN.data.Utils.realmsToJson(realms);
                if (!TextUtils.isEmpty(realm)) {
                    ExecUtils.execute(new CreationResultRunnable(callbacksStrongRef, success, realm, 2));
                }
                break;
        }
        super.handleMessage(msg);
    }
}
