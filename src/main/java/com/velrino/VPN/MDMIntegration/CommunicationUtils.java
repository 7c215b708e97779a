/*
 * Builds a pooled Message that carries the command code, a reply Messenger and a Bundle holding
 * the map's "host" and "port" strings.
 */
package com.velrino.VPN.MDMIntegration;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import java.util.Map;

public abstract class CommunicationUtils {

    public static Message createMessage(Map map, Messenger messenger, int siteWizardIntegrationCmd) {
        Message msg = Message.obtain();
        msg.what = siteWizardIntegrationCmd;
        msg.arg1 = 1;
        msg.replyTo = messenger;

        Bundle bundle = new Bundle();
        // A missing key stores null, and a value that is not a String throws ClassCastException.
        bundle.putString("host", (String)map.get("host"));
        bundle.putString("port", (String)map.get("port"));

        msg.setData(bundle);
        return msg;
    }
}
