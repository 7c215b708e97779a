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
    /** A message sent before the Service was connected; it goes out on connection. */
    public Message pending;
    /** The one whose replies come over this connection, kept alive as long as the connection. */
    public Object owner;

    /**
     * Before the Service is bound, the message waits for the connection. A null message is dropped
     * silently. A RemoteException is logged and not rethrown.
     */
    public final void sendMessage(Message msg) {
        if (messenger == null) {
            pending = msg;
        } else if (msg != null) {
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
        Message first = pending;
        pending = null;
        sendMessage(first);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Cleared on disconnect so later sendMessage calls do nothing until the service
        // reconnects.
        messenger = null;
    }
}
