package com.velrino.VPN.UI;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.AuthFragment;
import com.velrino.VPN.MainHandler;

/**
 * Runs on the UI thread. The activity must implement both AuthFragment.OnConnectListener and
 * MainHandler, or the casts throw.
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
        AuthFragment.OnConnectListener connectListener = (AuthFragment.OnConnectListener) listener.activity;
        int selectedSite = ApplicationManager.instance.selectedSite;
        MainHandler h = (MainHandler) connectListener;
        // Connects the currently selected site, passing the token as a char array.
        h.connectSite(selectedSite, "", token.toCharArray());
    }

}
