/*
 * Runs one task picked by a type code. Codes 0 to 5 run the matching runnable field of a
 * Service.CCCDoer target: its timeouts, its cancels or its notify thread. Any other code reports a
 * "disconnected" error with code "-1" to a SyncController.CCCListener target.
 */
package com.velrino.VPN;

public final class CCCDoerRunnable implements Runnable {

    public final Object target;
    /**
     * The target's class must suit the code, or run throws a ClassCastException.
     */
    public final int type;

    public CCCDoerRunnable(
            final int type,
            final Object target) {
        this.type = type;
        this.target = target;
    }

    @Override
    public final void run() {
        switch(type) {
            case 0:
                ((Service.CCCDoer) target).chl_resp_timeout.run();
                return;
            case 1:
                ((Service.CCCDoer) target).chl_resp_cancel.run();
                return;
            case 2:
                ((Service.CCCDoer) target).requestTimeout.run();
                return;
            case 3:
                ((Service.CCCDoer) target).policyTimeout.run();
                return;
            case 4:
                ((Service.CCCDoer) target).policyCancel.run();
                return;
            case 5:
                ((Service.CCCDoer) target).notifyThread.run();
                return;
            default:
                ((SyncController.CCCListener)target).onError("disconnected", "-1");
                return;
        }
    }
}
