/*
 * Turns a numeric action into one step on a Service: posting a state event (connect, auth timeout,
 * reconnect timeout or tunnel disconnected), sending an empty response through its CCCDoer, or
 * ending an expired reconnect. An unknown action acts like action 0.
 */
package com.velrino.VPN;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.utils.OSUtils;

public final class ServiceEventRunnable implements Runnable {

    public final Service service;
    public final int action;

    public ServiceEventRunnable(
            final Service service,
            final int type) {
        this.action = type;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                service.changeState(Service.event.CONNECT);
                return;
            case 1:
                service.cccDoer.sendEmptyResponse();
                return;
            case 2:
                L.debugWithException("In service: session expiration timeout occurred", null);
                service.changeState(Service.event.AUTH_TIMEOUT);
                return;
            case 3:
                service.changeState(Service.event.RECONNECT_TIMEOUT);
                return;
            case 4:
                L.debugWithException("Service::reconnect_expired_cb: reconnect expiration reached. " +
                        "posting DISCONNECT event", null);

                // A service that is already disconnected is left alone. Otherwise any request in
                // flight is cleared first, then doDisconnect runs before disconnect. disconnect's
                // argument comes from shouldConnectNow, given whether always-on VPN is set.
                if (service.state != Constants.vpnServiceState.DISCONNECTED) {
                    if (service.currentRequest!=null) {
                        // service is in reconnecting state, but there is a request currently being processed
                        service.cccDoer.clearRequest();
                    }

                    service.doDisconnect();
                    service.disconnect( service.shouldConnectNow(OSUtils.isAlwaysOnVpn(service)) );
                }
                return;
            case 5:
                service.changeState(Service.event.TUNNEL_DISCONNECTED);
                return;
            default:
                service.changeState(Service.event.CONNECT);
                return;
        }
    }
}
