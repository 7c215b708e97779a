/*
 * Loads the named KeyChain certificate, then has the service send request 0x05 with the bundle and
 * post event 0x06 to cccDoer after the same delay.
 */
package unnamed;

import android.os.Bundle;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.Service;
import com.velrino.VPN.ServiceEventRunnable;

// Sets up the certificate, then sends the connect request and schedules the follow-up event
public final class ConnectRunnable implements Runnable {
    public final long delay;
    public final Bundle bundle;
    public final String certName;
    public final Service service;

    public ConnectRunnable(Service svc, String certName, Bundle bundle, long delay) {
        service = svc;
        this.certName = certName;
        this.bundle = bundle;
        this.delay = delay;
    }

    @Override
    public final void run() {
        Service svc = service;
        // If the certificate fails to load, the method logs and returns, so neither the request
        // nor the follow-up event is sent.
        if (!svc.loadKeyChainCertificate(certName)) {
            L.error("In Service::doConnect(): failed to setup certificate", null);
            return;
        }
        Bundle bundle = this.bundle;
        long delay = this.delay;
        // The request and the event posted on the next line both use the one delay value.
        svc.sendRequestMessage("Service::doConnect", 0x05, bundle, delay);
        svc.cccDoer.postDelayed(new ServiceEventRunnable(svc, 0x06), delay);
    }
}
