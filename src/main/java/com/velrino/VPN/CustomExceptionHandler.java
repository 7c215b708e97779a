package com.velrino.VPN;

import com.velrino.VPN.Logging.L;

/**
 * Logs an uncaught exception to the app's log, then hands it to the handler that was in place
 * before, so the process ends as it would have.
 */
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    public Thread.UncaughtExceptionHandler defaultHandler;

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        L.error("Uncaught exception in thread " + thread.getName(), ex);
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
