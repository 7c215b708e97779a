/*
 * Makes threads for any executor given this factory, each at Thread.MAX_PRIORITY (10) and all
 * under one shared name, so the threads cannot be told apart by name.
 */
package unnamed;

import com.velrino.VPN.utils.ExecUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;

public final class BackgroundThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        ExecutorService executor = ExecUtils.namedExecutor;
        Thread thread = new Thread(runnable);
        thread.setPriority(10);
        thread.setName("BackThread(P)");
        return thread;
    }
}
