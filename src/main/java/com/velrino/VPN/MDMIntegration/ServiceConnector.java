package com.velrino.VPN.MDMIntegration;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.velrino.VPN.Logging.L;

public class ServiceConnector implements ServiceConnection {
    public Messenger messenger;

    /**
     * Sends only while bound. A null message is dropped silently. A RemoteException is logged and
     * not rethrown.
     */
    public final void sendMessage(Message msg) {
        if (messenger != null && msg != null) {
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                L.error("ServiceConnector", e);
            }
        }
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        messenger = new Messenger(service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Cleared on disconnect so later sendMessage calls do nothing until the service
        // reconnects.
        messenger = null;
    }
}
