/*
 * Lists the VPN connection states, and each state holds the string resource id of its display text
 * in textResId.
 */
package com.velrino.VPN;

public enum VPNStatus {
    STARTING_UP (R.string.initializing),
    NO_INTERNET (R.string.no_internet),
    DISCONNECTED (R.string.disconnected),
    CONNECTING (R.string.connecting),
    RECONNECTING (R.string.reconnecting),
    NO_SITE_DEFINED (R.string.nosites),
    CONNECTED (R.string.connected);

    public final int textResId;

    VPNStatus(final int textResId) {
        this.textResId = textResId;
    }
}
