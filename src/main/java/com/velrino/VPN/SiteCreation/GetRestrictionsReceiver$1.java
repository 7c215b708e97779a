package com.velrino.VPN.SiteCreation;

import com.velrino.VPN.Logging.L;

class GetRestrictionsReceiver$1 implements CreationCallback {
    public final GetRestrictionsReceiver receiver;

    public GetRestrictionsReceiver$1(GetRestrictionsReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * errorMessage must be non-null, or concat throws NullPointerException.
     */
    public final void onSiteCreationFailed(String errorMessage) {
        String error = "In GetRestrictionsReceiver::handleSiteCreation(): site creation failed - ".concat(errorMessage);
        L.error(error, null);
    }
}
