/*
 * Connects the app to a bound Service by exchanging android.os.Message objects over two
 * Messengers, and keeps the VPN status that the Service reports. The constructor starts and binds
 * the Service and builds the Handler that receives every reply. Each outgoing request goes through
 * sendCccRequest, which stores a single pending CCCListener in cccListener; the next reply is
 * handed to that listener and then the field is cleared. Messages 100 to 102 arrive without a
 * request: an OS disconnect, a status update, and a query about whether a request is pending.
 * status is read and written under statusLock, while serviceMessenger is static, so every instance
 * shares one binding.
 */
package com.velrino.VPN;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.utils.ExecUtils;

import unnamed.StringHelpers;
import unnamed.ThrowHelper;

public class SyncController implements ServiceConnection, Constants {
    /**
     * Stays STARTING_UP until onServiceConnected sets DISCONNECTED; onServiceDisconnected sets
     * STARTING_UP again.
     */
    public VPNStatus status = VPNStatus.STARTING_UP;
    public final Object statusLock = new Object();
    /**
     * Both values are filled only by a status update (101) that maps to CONNECTED; sessionStart is
     * in seconds when it is filled in locally.
     */
    public long expiration = 0;
    public long sessionStart = 0;

    public final Context context; // application context
    public final Messenger replyMessenger; // receives the replies from the service

    /**
     * Static, so it is shared by every instance; null means not bound, which isServiceBound and
     * the send paths check.
     */
    public static Messenger serviceMessenger;
    /**
     * The one listener awaiting a reply; while it is non-null, sendCccRequest rejects new requests
     * except command 10.
     */
    public CCCListener cccListener;
    /**
     * Set by startCccRequest and cleared after the first callback; tryCccRequest and
     * cancelCccReply compare against it.
     */
    public OnCCCReplyListener cccReplyListener; // callback for startCccRequest()
    public OnDetailsListener detailsListener;

    public OnStatusChangeListener statusChangeListener;
    public OnOSDisconnectListener osDisconnectListener;

    public SyncController(Context context) {
        L.debug("Ctor - " + this.getClass(), null);
        this.context = context.getApplicationContext();
        Intent service = new Intent(context, Service.class);
        service.putExtra("type", "internal");
        // Try to start the service with startService(); if that fails, try startForegroundService().
        try {
            this.context.startService(service);
        } catch (IllegalStateException e){
            try {
                this.context.startForegroundService(service);
            } catch (Throwable th) {
                Log.w("SyncController", th + "");
            }
        }
        // Built with the no-argument Handler, so replies run on the looper of the thread that
        // constructs this controller.
        replyMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                int errorCode = msg.getData().getInt("error_code");
                VPNStatus oldStatus = getStatus();
                // Codes above 99 are unsolicited notifications; codes 100 to 102 return early, and
                // any other code above 99 logs an error and then falls through to reply dispatch.
                if (msg.what > 99) {
                    switch (msg.what) {
                        case 100:
                            L.debug("SyncController::handleMessage: got os disconnect request from service", null);
                            if (osDisconnectListener != null)
                                osDisconnectListener.onOsDisconnect();
                            setStatus(VPNStatus.DISCONNECTED);
                            return;
                        case 101:
                            // While no site is defined, service updates do not overwrite the
                            // status and no change is reported.
                            if (getStatus() != VPNStatus.NO_SITE_DEFINED) { // update status only if a site is defined
                                setStatus(fromServiceState(msg.arg1));
                                L.debug("SyncController::handleMessage: got status update from service: " + getStatus().toString(), null);

                                if (getStatus() == VPNStatus.CONNECTED) {
                                    expiration = msg.getData().getLong("expiration");
                                    sessionStart = msg.getData().getLong("session_start");
                                    // An expiring session with no start time from the service is
                                    // stamped with the current time in seconds, for example 5000
                                    // ms since the epoch gives 5.
                                    if (expiration != 0 && sessionStart == 0) {
                                        sessionStart = System.currentTimeMillis() / 1000;
                                    }
                                }
                                // Listeners are notified only on a real change, compared against
                                // the status captured before this message was handled.
                                if (oldStatus != getStatus() && statusChangeListener != null) {
                                    statusChangeListener.onStatusChanged(getStatus());
                                }
                            }
                            return;
                        case 102:
                            // Answers the service with arg2 = 1 when a request is still pending
                            // and 0 otherwise.
                            Message vpnIsRun = Message.obtain();
                            vpnIsRun.arg1 = 1;
                            if(cccListener != null) {
                                vpnIsRun.arg2 = 1;
                            }
                            else {
                                vpnIsRun.arg2 = 0;
                            }
                            vpnIsRun.what = 102;
                            try {
                                serviceMessenger.send(vpnIsRun);
                            } catch (RemoteException e) {
                                L.error("service request", e);
                            }
                            return;

                        default: //all other messages signal replies
                            L.error("SyncController::handleMessage: got an unknown message type =" + Integer.toString(msg.what), null);
                    } // switch
                }

                // The listener is taken and the field is cleared before dispatch, so a callback
                // that starts a new request is not rejected as another pending request.
                CCCListener listener = cccListener;
                cccListener = null;
                // commandNames is indexed by msg.what, and codes past its end get a fallback label
                // so the lookup never goes out of bounds.
                StringHelpers.logError(new StringBuilder("SyncController::handleMessage: got msg from service: type = "), msg.what < commandNames.length ? commandNames[msg.what] : "systematic (unknown?)", null);
                if (listener == null) {
                    L.warning("SyncController::handleMessage: no listener registered to handle the reply type = " + (msg.what < commandNames.length ? commandNames[msg.what] : "systematic (unknown?)"), null);
                    return;
                }

                // The reply flags success through arg2 == 1, but a non-zero error_code sends the
                // reply to onError whatever arg2 says.
                boolean success = (msg.arg2 == 1);
                boolean anyError = (errorCode != 0);

                Bundle data = msg.getData();

                StringBuilder s = new StringBuilder();
                s.append(msg.what < commandNames.length ? commandNames[msg.what] : "systematic (unknown?)");

                //noinspection IfStatementWithTooManyBranches
                if (success) {
                    s.append(" Success: ");
                } else {
                    s.append(" Failure: ");
                }

                boolean log = true;
                boolean summary = true;
                //noinspection IfStatementWithTooManyBranches
                if (msg.what == 12) {
                    if (data.getBoolean("done")) {
                        s.append("done: 'true'");
                        summary = false;
                    }

                    // "challenge" may be a URL, which is not logged
                    String challenge = data.getString("challenge");
                    if (challenge != null && challenge.startsWith("http")) {
                        log = false;
                    }
                }

                if (summary && log) {
                    for (String key : data.keySet()) {
                        Object value = data.get(key);
                        if (value == null) {
                            continue;
                        }

                        s.append(key);
                        s.append(": '");
                        s.append(value.toString());
                        s.append("', ");
                    }
                    int i = s.length();
                    // Removes the comma of the last "', " separator appended in the loop.
                    s.delete(i - 2, i - 1);
                }

                if (log) {
                    L.debug("service says: " + s, null);
                }

                //noinspection IfStatementWithTooManyBranches
                if (anyError) {
                    listener.onError(data.getString("error_msg"), Integer.toString(data.getInt("error_code")));
                } else {
                    listener.onReply(msg.what, success, data);
                }
            }
        });

        this.context.bindService(new Intent(context, Service.class), this, Context.BIND_AUTO_CREATE);
    }

    /* ServiceConnection overrides */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        L.debug("Service connected", null);
        // Wraps the binder so requests can be sent; from here isServiceBound returns true.
        serviceMessenger = new Messenger(service);
        setStatus(VPNStatus.DISCONNECTED);
        Message msg = Message.obtain();
        msg.arg1 = 1;
        // Command 17 is sent directly with replyTo set, and no listener is registered for it, so
        // any answer it produces goes to whatever CCCListener is pending at that time.
        msg.what = 17;
        msg.replyTo = replyMessenger;
        try {
            serviceMessenger.send(msg);
        } catch (RemoteException e) {
            L.error("service request", e);
        }
        // request is sent, now setting loglevel
        CCCListener propertySetListener = new CCCListener() {
            @Override
            public void onReply(int reply, boolean success, Bundle vData) {
                if (vData.containsKey("status")) {
                    setStatus(fromServiceState(vData.getInt("status")));
                }
                if (statusChangeListener != null) {
                    statusChangeListener.onStatusChanged(getStatus());
                }
            }

            @Override
            public void onError(String errorMessage, String errorCode) {
                if (statusChangeListener != null) {
                    statusChangeListener.onStatusChanged(getStatus());
                }
            }
        };
        Bundle bun = new Bundle();
        // Casts the application context, so the application object must be an ApplicationManager,
        // or a ClassCastException is thrown.
        bun.putInt("debug", ((ApplicationManager)context).debugLevel);
        // Command 13 sends the debug level; it goes through sendCccRequest, so it fails with the
        // another-request error if a listener is already pending.
        sendCccRequest(replyMessenger, propertySetListener, 13, false, null, bun);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        L.debug("Service disconnected", null);
        // Clearing the shared messenger makes every later send report servicenotbound.
        serviceMessenger = null;
        setStatus(VPNStatus.STARTING_UP);
        if (statusChangeListener != null) {
            statusChangeListener.onStatusChanged(getStatus());
        }
    }

    public void setStatus(VPNStatus status) {
        synchronized (statusLock) {
            this.status = status;
        }
    }

    public VPNStatus getStatus() {
        synchronized (statusLock) {
            return status;
        }
    }

    /**
     * Maps a service state ordinal to a VPNStatus. NO_INTERNET, CONNECTING and CONNECTED keep their
     * names, RECONNECTING and RECONNECT_WAIT give RECONNECTING. Any other value, including
     * out-of-range values such as -1, gives DISCONNECTED.
     */
    public static VPNStatus fromServiceState(int stateId) {
        // This default is returned for unknown ids and for service states not listed in the
        // switch.
        VPNStatus nemoState = VPNStatus.DISCONNECTED;
        vpnServiceState[] serviceStates = vpnServiceState.values();

        if (stateId < 0 || stateId >= serviceStates.length) {
            L.debug("unknown state id " + stateId, null);
        } else {
            switch (serviceStates[stateId]) {
                case RECONNECTING:
                case RECONNECT_WAIT:
                    nemoState = VPNStatus.RECONNECTING;
                    break;
                case CONNECTING:
                    nemoState = VPNStatus.CONNECTING;
                    break;
                case CONNECTED:
                    nemoState = VPNStatus.CONNECTED;
                    break;
                case NO_INTERNET:
                    nemoState = VPNStatus.NO_INTERNET;
                    break;
            }
        }
        return nemoState;
    }

    @Override
    public void finalize() throws Throwable {
        L.debug("********** finalize: " + this.getClass().toString() + " **********", null);
        // The static messenger is cleared for every instance, and the unbind happens only when it
        // was still set.
        if (serviceMessenger != null) {
            serviceMessenger = null;
            context.unbindService(this);
        }
        super.finalize();
    }

    public static boolean isServiceBound() {
        return serviceMessenger != null;
    }

    public abstract class CCCListener {
        public abstract void onReply(int reply, boolean success, Bundle data);

        public abstract void onError(String errorMessage, String errorCode);
    }

    public interface OnCCCReplyListener {
        void onCccReply(int requestId, int reply, boolean success, Bundle data);

        void onCccError(int requestId, String errorMessage, String errorCode);
    }

    public interface OnDetailsListener {
        void onDetails(VPNStatus vpnStatus, Bundle vParams);
    }

    public interface OnOSDisconnectListener {
        void onOsDisconnect();
    }

    public interface OnStatusChangeListener {
        void onStatusChanged(VPNStatus status);
    }


    public void setStatusChangeListener(OnStatusChangeListener listener) {
        try {
            statusChangeListener = listener;
        } catch (ClassCastException e) {
            ThrowHelper.throwClassCast(listener, " must implement OnStatusChangeListener");
        }
    }

    public void setOsDisconnectListener(OnOSDisconnectListener listener) {
        try {
            osDisconnectListener = listener;
        } catch (ClassCastException e) {
            ThrowHelper.throwClassCast(listener, " must implement OnOSDisconnectListener");
        }
    }

    public void requestDetails(OnDetailsListener listener) {
        detailsListener = listener;
        CCCListener detailsCccListener = new CCCListener() {

            @Override
            public void onReply(int reply, boolean success, Bundle data) {
                if (detailsListener != null) {
                    // A reply without "status" uses -1, which fromServiceState maps to
                    // DISCONNECTED.
                    VPNStatus vpnStatus = fromServiceState(data.getInt("status", -1));
                    detailsListener.onDetails(vpnStatus, data);
                    detailsListener = null;
                }
            }

            @Override
            public void onError(String errorMessage, String errorCode) {
                if (detailsListener != null) {
                    // On error the caller receives null for both the status and the data, and must
                    // check for null.
                    detailsListener.onDetails(null, null);
                    detailsListener = null;
                }
            }
        };
        // Only one details listener is kept, so a second call made before the reply replaces the
        // first caller, which is then never notified.
        sendCccRequest(replyMessenger, detailsCccListener, 9, false, null, null);
    }

    public boolean tryCccRequest(OnCCCReplyListener listener, int requestId, int commandId, boolean refreshData, String timeZonePresentationUri, Bundle dataToServer) {
        if (isServiceBound()) {
            // Refuses, returning false, while an earlier reply listener is still set, and also
            // when the service is unbound; startCccRequest performs neither check.
            if (cccReplyListener == null) {
                return startCccRequest(listener, requestId, commandId, refreshData, timeZonePresentationUri, dataToServer);
            }
            L.warning("the SyncController is handling another CCC request (" + cccReplyListener.getClass().toString() + ")", null);
        }

        return false;
    }

    public boolean startCccRequest(OnCCCReplyListener listener, final int requestId, int commandId, boolean refreshData, String urlForSsoRedirect, Bundle dataToServer) {
        cccReplyListener = listener;

        // Adds requestId to the plain CCC callbacks; the field check drops callbacks after
        // cancelCccReply(force = true) has cleared the listener.
        CCCListener replyCccListener = new CCCListener() {
            @Override
            public void onReply(int reply, boolean success, Bundle data) {
                if (cccReplyListener != null) {
                    cccReplyListener.onCccReply(requestId, reply, success, data);
                    cccReplyListener = null;
                }
            }

            @Override
            public void onError(String errorMessage, String errorCode) {
                if (cccReplyListener != null) {
                    cccReplyListener.onCccError(requestId, errorMessage, errorCode);
                    cccReplyListener = null;
                }
            }
        };

        return sendCccRequest(replyMessenger, replyCccListener, commandId, refreshData, urlForSsoRedirect, dataToServer);
    }

    public boolean sendCccRequest(Messenger me, CCCListener listener, int commandType, boolean refreshData, String urlForSsoRedirect, Bundle dataToServer) {
        CCCListener initialListener = cccListener;
        String errorMsg = null;

        if (initialListener != null) {
            // Command 10 takes over from a pending request: the old listener is detached and
            // handed to CCCDoerRunnable with code 6 on ExecUtils, and then the new request goes
            // out.
            if (commandType == 10) {
                cccListener = null;

                ExecUtils.execute(new CCCDoerRunnable(6, initialListener));
            } else {
                errorMsg = context.getString(R.string.anotherrequest);
            }
        }

        if (errorMsg == null) {
            if (isServiceBound()) {
                L.debug("SyncController::cccRequest: set mCCCListener", null);
                // The listener is installed before sending so that a fast reply still finds it; if
                // sending fails, it is removed again.
                cccListener = listener;
                if (sendMessage(me, commandType, refreshData, urlForSsoRedirect, dataToServer)) {
                    return true;
                }

                L.debug("SyncController::cccRequest: set mCCCListener to null", null);
                cccListener = null;
                errorMsg = context.getString(R.string.serviceexception);
            } else {
                errorMsg = context.getString(R.string.servicenotbound);
            }
        }

        final CCCListener finalListener = listener;
        final String finalErrorMsg = errorMsg;

        //call the listener asynchronously
        Handler handler = new Handler();
        // Every failure path returns false and still reports the error message to the listener
        // later, through a Handler on the calling thread's looper.
        handler.post(new CallbackRunnable(finalListener, finalErrorMsg, 1));

        return false;
    }

    /**
     * arg1 is always 1, arg2 carries refreshData as 1 or 0, and obj carries the redirect URL.
     */
    public static boolean sendMessage(Messenger me, int commandType, boolean refreshData, String urlForSsoRedirect, Bundle dataToServer) {
        Message msg = Message.obtain();
        msg.arg1 = 1;
        msg.setData(dataToServer);

        if (refreshData) {
            msg.arg2 = 1;
        } else {
            msg.arg2 = 0;
        }

        msg.what = commandType;
        msg.replyTo = me;
        msg.obj = urlForSsoRedirect;

        try {
            // A null messenger skips the send and still returns true; only a RemoteException
            // returns false.
            if (serviceMessenger != null) {
                serviceMessenger.send(msg);
            }
            return true;
        } catch (RemoteException e) {
            L.error("service request", e);
            return false;
        }
    }

    public void cancelCccReply(OnCCCReplyListener listener, boolean force) {
        // Acts only when the given listener owns the current request; force also detaches it
        // locally, so the wrapper ignores any later reply.
        if (cccReplyListener == listener) {
            if (force) {
                cccReplyListener = null;
            }
            if (isServiceBound()) {
                Message msg = Message.obtain();
                msg.arg1 = 1;
                // Command 11 is sent directly and does not touch cccListener.
                msg.what = 11;
                msg.replyTo = replyMessenger;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    L.error("service request", e);
                }
            }
        }

    }
}
