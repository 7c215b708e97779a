/*
 * Executor that routes each runnable by mode. Mode 0 passes it to ArchTaskExecutor.a, mode 1
 * passes it to ArchTaskExecutor.b, and any other value runs it directly before execute returns.
 */
package unnamed;

import androidx.arch.core.executor.ArchTaskExecutor;

import java.util.concurrent.Executor;

public final class SwitchingExecutor implements Executor {
    public final int mode;

    public SwitchingExecutor(int mode) {
        super();
        this.mode = mode;
    }
    @Override
    public final void execute(Runnable runnable) {
        switch (this.mode) {
            case 0: {
                ArchTaskExecutor.a(runnable);
                break;
            }
            case 1: {
                ArchTaskExecutor.b(runnable);
                break;
            }
            // The runnable runs on the calling thread with no queuing, so any exception it throws
            // reaches the caller of execute.
            default: {
                runnable.run();
                break;
            }
        }
    }
}
