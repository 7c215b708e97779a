package com.velrino.VPN.Logging;

import android.util.Log;

import java.util.concurrent.BlockingQueue;

/**
 * this class is responsible for reading log entry from the queue, and writing to file. It run in its own thread
 */
public class LogConsumerRunnable implements Runnable {

    public BlockingQueue queue;

    @Override
    public final void run() {

        // One step more favorable than the default thread priority, so queued records drain
        // promptly.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT - 1);
        try {
            // Exits on the interrupt flag between writes, or through InterruptedException from
            // take. Records not yet written stay in the shared queue for the next consumer.
            while (!Thread.interrupted()) {
                LogRecord record = (LogRecord) queue.take();
                LogFileWriter.writeLine(record.format(), LogFileWriter.Source.Internal);
            }
            return;
        } catch (InterruptedException interruptException) {
            Log.v("LogConsumerRunnable", "::run() logs consumer thread interrupted");
            return;
        }
    }
}
