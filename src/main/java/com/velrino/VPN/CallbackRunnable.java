/*
 * Hands a string to a target picked by type. Code 0 passes it as progress to a
 * CertificateListActivity.SDCardScanner, and any other code reports it as an error with code "-1"
 * to a SyncController.CCCListener.
 */
package com.velrino.VPN;

public final class CallbackRunnable implements Runnable {


    public final String argument;
    public final Object target;
    public final int type;

    public CallbackRunnable(
            final Object target,
            final String argument,
            final int type) {
        this.type = type;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch(type) {
            case 0:
                ((CertificateListActivity.SDCardScanner)target).onProgressUpdate(argument);
                return;
            default:
                ((SyncController.CCCListener)target).onError(argument, "-1");
        }


    }
}
