/*
 * Stand-in for the Service's one native method, which sets the engine's environment.
 */
package nemo;

import com.velrino.VPN.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Service.class)
public class ShadowService extends org.robolectric.shadows.ShadowVpnService {
    @Implementation
    protected void putenv(String value) {
    }
}
