package com.velrino.VPN.UI;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.MainHandler;

/**
 * Runs on the UI thread. The activity must be MainHandler, or the cast throws.
 */
public final class SetTokenTask implements Runnable {

    public final IdpAuthFragment.HtmlListener listener;
    public final String token;

    public SetTokenTask(final IdpAuthFragment.HtmlListener listener, final String token) {
        this.listener = listener;
        this.token = token;
    }

    @Override
    public void run() {
        // Connects the currently selected site, passing the token as a char array.
        ((MainHandler) listener.activity).connectSite(ApplicationManager.instance.selectedSite, "", token.toCharArray());
    }

}
