/*
 * Supplies DEFAULT_VALUE, a zero constant that SiteCreationUtils' static initializer reads; the
 * static block here runs once, when the class first loads.
 */
package com.velrino.VPN.MDMIntegration;

import java.util.ArrayList;
import java.util.Collections;

public abstract class Utils {

    public static final int DEFAULT_VALUE = 0;

    static {
        String[] siteWizardParams = {"host", "user"};
        Collections.addAll(new ArrayList<>(2), siteWizardParams);
        String[] splParams = {"cert", "regkey", "fingerprint", "auth", "tuntype"};
        Collections.addAll(new ArrayList<>(5), splParams);
    }
}
