package com.velrino.VPN;

/**
 * Runs one CCCDoer timer or thread body, chosen by types 0 to 5. Any other type treats the target
 * as a CCCListener and reports a "disconnected" error with code "-1".
 */
public final class CCCDoerRunnable implements Runnable {

    public final Object target;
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
                Service.CCCDoer.runChallengeTimeout((Service.CCCDoer) target);
                return;
            case 1:
                Service.CCCDoer.runChallengeCancel((Service.CCCDoer) target);
                return;
            case 2:
                Service.CCCDoer.runRequestTimeout((Service.CCCDoer) target);
                return;
            case 3:
                Service.CCCDoer.runPolicyTimeout((Service.CCCDoer) target);
                return;
            case 4:
                Service.CCCDoer.runPolicyCancel((Service.CCCDoer) target);
                return;
            case 5:
                Service.CCCDoer.runNotifyThread((Service.CCCDoer) target);
                return;
            default:
                ((SyncController.CCCListener)target).onError("disconnected", "-1");
                return;
        }
    }
}
