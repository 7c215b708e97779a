/*
 * Shows a long toast saying SAML authentication failed; HtmlListener.setToken runs it on the UI
 * thread when no token could be read.
 */
package com.velrino.VPN.UI;

import android.widget.Toast;

public final class ToastFailureTask implements Runnable {

    public final IdpAuthFragment.HtmlListener listener;

    public ToastFailureTask(final IdpAuthFragment.HtmlListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Any exception from the toast is swallowed, so a failure to show it cannot crash the UI
        // thread.
        try {
            Toast.makeText(listener.activity, "SAML authentication failure, please contact support", Toast.LENGTH_LONG).show();
        } catch (Throwable ex) {
        }
    }
}
