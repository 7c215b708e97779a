/*
 * Routes each log call to logcat under the tag NEMO and, while enabled, also as a LogRecord onto
 * LogFileWriter's shared queue, which a consumer thread drains into rotating log files. Records
 * offered before start stay queued until a consumer thread exists. start prepares the log
 * directory, launches a LogUnifier thread and, when file logging is on, creates the file writer
 * and a LogcatCollector thread after killing logcat processes left under this app's uid.
 * setEnabled later starts or stops both threads, and setExternalStorage moves output between
 * storage areas. start, startLogcatCollector and setExternalStorage serialize on the L class lock.
 */
package com.velrino.VPN.Logging;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import unnamed.LogFileFilter;

/**
 * Application logger: queues log records for the log files written by LogFileWriter,
 * mirrors them to logcat, and optionally collects logcat output into its own files.
 */
public class L {

    /**
     * Set only at the end of a successful start. A failed LogFileWriter.initialize leaves it
     * false, so start can be called again.
     */
    public static volatile boolean started = false;
    /**
     * Info and debug need level >= 1 and verbose needs level >= 2. Error and warning ignore it.
     * start never sets it.
     */
    public static volatile int level = 0;
    /**
     * Gates only the queueing of records for the files; logcat output happens either way. It
     * starts true, so records offered before start wait in the queue until a consumer drains them.
     */
    public boolean enabled = true;
    /**
     * Created by start or setEnabled only while enabled; its constructor starts the consumer
     * thread.
     */
    public LogFileWriter fileWriter = null;
    /**
     * Non-null from launch until setEnabled(false) clears it; startLogcatCollector checks it so a
     * second logcat reader is not started.
     */
    public static volatile Thread collectorThread = null;
    /**
     * Kept so setEnabled(false) can destroy the logcat process, which ends the collector's
     * blocking read.
     */
    public static LogcatCollector logcatCollector = null;
    /**
     * Read by LogFileWriter.initialize, cleanOldLogFiles and LogUnifier to choose external over
     * internal storage.
     */
    public static volatile boolean externalStorage;
    /**
     * Holds enabled and fileWriter; the static methods reach those fields through it.
     */
    public static final L instance ;

    /**
     * Times of up to eight logcat-only errors, oldest at the head, used by logRateLimitedError as
     * a sliding window.
     */
    public static final LinkedList<Long> recentErrorTimes = new LinkedList<>();
    /**
     * 60,000 ms: once eight times are kept, a new error is logged only if the oldest of them is
     * older than this.
     */
    public static final long errorRateLimitMillis = 1 * 60 * 1000; // 1 minute

    static
    {
        instance = new L();
    }

    // prevent replication of L objects
    @Override
    public final Object clone() throws CloneNotSupportedException {
        // Throwing here keeps instance the only L object, even for callers of clone.
        throw new CloneNotSupportedException();
    }

    public static void start(Context context, int loggingLevel)
    {
        // Once started, later calls return at once; holding the class lock keeps two concurrent
        // calls from launching the threads twice.
        synchronized (L.class) {
            if (started) {
                return;
            }

            // Any level above zero turns file logging on, e.g. 1 or 2 enables it and 0 disables
            // it; this is set even if initialize then fails.
            L.instance.enabled = (loggingLevel > 0);
            // Without a writable log directory start stops here with started still false, so no
            // thread is launched and a later call tries again.
            if (!LogFileWriter.initialize(context)) {
                return;
            }

            // Merges logs left in the other storage area on its own thread, so start doesn't wait
            // on file copying.
            Thread unification = new Thread(new LogUnifier(context), "UnifyLogs");
            unification.start();

            if (L.instance.enabled)
            {
                L.instance.fileWriter = new LogFileWriter();
                // Stale logcat readers of this uid are killed only while no collector runs, so a
                // running collector's own logcat process is left alone.
                if (collectorThread == null)
                {
                    cleanOldLogcat(context);
                    startLogcatCollector();
                }
            }

            // Runs whether or not file logging is enabled and removes log files older than one
            // day.
            cleanOldLogFiles(context);
            started = true;
        }
    }

    public static void cleanOldLogcat(Context context)
    {
        // Kills logcat processes running under this app's uid in two passes: those listed by
        // ActivityManager, then those found by reading /proc status files.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            Log.e("NEMO", "L::cleanOldLogcat(): failed to get ActivityManager");
            return;
        }

        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) {
            Log.e("NEMO", "L::cleanOldLogcat(): failed to get process list");
            return;
        }
        final int myUid = android.os.Process.myUid();
        for (ActivityManager.RunningAppProcessInfo pi : appProcesses) {
            if (pi.processName.equals("logcat") && pi.uid == myUid) {
                android.os.Process.killProcess(pi.pid);
            }
        }

        // find out the other pid of the logcat process, and kill it. This hack is based on the content of /proc/<pid>/status
        File proc = new File("/proc");
        File[] pids = proc.listFiles(new LogFileFilter(1));
        if (pids != null) {
            // Only the first 100 bytes of each status file are read; an index past the split lines
            // is caught below and that entry is skipped.
            byte[] buffer = new byte[100];  // read only 100 bytes
            for (File pid : pids) {
                String str = pid.toString() + "/status";
                File file = new File(str);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    fis.read(buffer);

                    String contents = new String(buffer);
                    String[] lines = contents.split("\n");
                    // Reads the name from lines[0] after 6 characters, the uid from lines[6] after
                    // 5 characters up to the first tab (char 9), and the pid from lines[3] after 5
                    // characters; the process is killed only when the name is logcat and the uid
                    // matches.
                    if (lines[0].substring(6).equals("logcat")) {
                        String numbers = lines[6].substring(5);
                        int tabPos = numbers.indexOf(9);
                        if (Integer.decode(numbers.substring(0, tabPos)).intValue() == myUid) {
                            String pidToKill = lines[3].substring(5);
                            android.os.Process.killProcess(Integer.decode(pidToKill).intValue());
                        }
                    }

                } catch (IOException | NumberFormatException | IndexOutOfBoundsException e) {
                    // skip processes whose status can't be read or parsed
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException ioex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * clean old files: both logcat and log
     */
    public static void cleanOldLogFiles(Context context) {
        File logFileDir = externalStorage ? new File(context.getExternalFilesDir(null).toString()) : context.getFilesDir();
        File[] oldFiles = logFileDir.listFiles(new LogFileFilter(0));
        if (oldFiles != null) {
            SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy HH-mm", Locale.US);
            long now = System.currentTimeMillis();
            for (File oldFile : oldFiles) {
                try {
                    String fileName = oldFile.getName();
                    // Takes the 16 characters from index 8 of the name as the stamp and turns
                    // underscores into spaces to fit the pattern "d MMM yyyy HH-mm" in US locale.
                    String dateTimeStr = fileName.substring(8, 24);
                    dateTimeStr = dateTimeStr.replace('_', ' ');
                    Date fileDateTime = format.parse(dateTimeStr);
                    long delta = (now - fileDateTime.getTime()); // milliseconds
                    // 86,400,000 ms: a file stamped 25 hours ago gives a delta of 90,000,000 and
                    // is deleted, while one stamped 23 hours ago is kept.
                    if (delta > (1000 * 60 * 60 * 24)) { // 1 day
                        oldFile.delete();
                    }
                } catch (ParseException parseEx) {
                    // A name that doesn't parse is reported through error and its file is kept.
                    error("", parseEx);
                }
            }
        }
    }

    public static void startLogcatCollector() {
        // The null check and the launch share the class lock, so two callers can't each start a
        // collector.
        synchronized (L.class) {
            if (collectorThread != null) {
                return;
            }
            logcatCollector = new LogcatCollector();
            logcatCollector.process = null;
            collectorThread = new Thread(logcatCollector, "LogcatCollector");
            collectorThread.start();
        }
    }

    /**
     *
     * @param newState whether logging to files is enabled
     */
    public static void setEnabled(final boolean newState) {
        // Enabling creates the writer or restarts its consumer and starts a collector if none
        // runs; disabling stops both background threads.
        instance.enabled = newState;
        if (instance.enabled) {
            if (collectorThread == null) {
                startLogcatCollector();
            }
            if (instance.fileWriter == null) {
                instance.fileWriter = new LogFileWriter();
            } else {
                // Records still in the shared queue are taken by the new consumer.
                instance.fileWriter.startConsumerThread();
            }
        } else {
            if (collectorThread != null) {
                synchronized (L.class) {
                    if (collectorThread != null) {
                        // Cleared before the interrupt so startLogcatCollector sees no collector;
                        // destroying the process closes its output, which ends the collector's
                        // read loop.
                        Thread temp = collectorThread;
                        collectorThread = null;
                        temp.interrupt();
                        if (logcatCollector.process != null) {
                            logcatCollector.process.destroy();
                            logcatCollector.process = null;
                        }

                    }
                }
                collectorThread = null;
            }
            if (instance.fileWriter != null) {
                Thread temp = null;
                // Uses the writer's own lock, the one startConsumerThread holds, so a stop and a
                // restart don't swap consumerThread under each other.
                synchronized (instance.fileWriter) {
                    if (instance.fileWriter.consumerThread != null) {
                        temp = instance.fileWriter.consumerThread;
                        instance.fileWriter.consumerThread = null;
                    }
                }
                if (temp != null) temp.interrupt(); // interrupt outside the synchronized block
            }

        }
    }

    public static void setExternalStorage(Context context, boolean newState) {
        Log.d("NEMO" , "Logger external storage = "+newState);
        externalStorage = newState;
        synchronized (L.class) {
            if (started) {
                // Recomputes logDir so later lines go to the newly chosen storage. Before start
                // has finished, only the flag changes.
                LogFileWriter.initialize(context);
            }
        }
    }

    /**
     * @param info the info string to log to file
     */

    public static void info(final String info) {
        info(info, null);
    }

    public static void info(final String info, final Throwable ex) {
        if (level >= 1) {
            if (instance.enabled) {
                // Time and thread id are taken here, so the file shows when and where the call
                // happened, not when the consumer wrote it.
                LogFileWriter.queue.offer(new LogRecord(System.currentTimeMillis(), Thread.currentThread().getId(), android.util.Log.INFO, info, ex));
            }
            Log.i("NEMO", info, ex);
        }
    }

    public static void error(final String errorString, final Throwable ex) {
        // Errors are never filtered by level; only queueing for the files depends on enabled.
        if (instance.enabled) {
            LogFileWriter.queue.offer(new LogRecord(System.currentTimeMillis(), Thread.currentThread().getId(), android.util.Log.ERROR, errorString, ex));
        }
        Log.e("NEMO", errorString, ex);
    }

    /*
    logging an error to logcat only, at a rate of at most 8 errors per minute
     */
    public static void logRateLimitedError(String error, Exception ex)
    {
        // Goes to logcat only, never to the queue, so LogFileWriter can report its own write
        // failures with it without producing more file records.
        long currentTime = System.currentTimeMillis();
        if (recentErrorTimes.size() < 8) // keep the times of the last eight errors at the most
        {
            recentErrorTimes.add(currentTime);

            Log.e("NEMO", error, ex);
            return;
        }

        // Example: eight errors at 0 s to 7 s fill the window; one at 30 s is dropped and not
        // recorded, since 30,000 - 0 is not above 60,000; one at 61 s is logged and the 1 s entry
        // becomes the oldest.
        long oldestTime = recentErrorTimes.peek();

        if (currentTime - oldestTime > errorRateLimitMillis)
        {
            recentErrorTimes.add(currentTime);
            recentErrorTimes.poll(); //remove oldest time.
            Log.e("NEMO", error, ex);
        }
    }
    public static void error(final String errorString) {
        error(errorString, null);
    }

    public static void warning(final String warningString) {
        warning(warningString, null);
    }

    public static void warning(final String warningString, final Exception ex) {
        // Warnings, like errors, ignore level.
        if (instance.enabled) {
            LogFileWriter.queue.offer(new LogRecord(System.currentTimeMillis(), Thread.currentThread().getId(), android.util.Log.WARN, warningString, ex));
        }
        Log.w("NEMO", warningString, ex);
    }
    public static void debug(final String debugString) {
        debugWithException(debugString, null);
    }

    public static void debugWithException(final String debugString, final Exception ex) {
        // Forwards to debug(String, Throwable), so the same level gate applies.
        debug(debugString, ex);
    }

    public static void debug(final String debugString, final Throwable ex) {
        if (level >= 1) {
            if (instance.enabled) {
                LogFileWriter.queue.offer(new LogRecord(System.currentTimeMillis(), Thread.currentThread().getId(), android.util.Log.DEBUG, debugString, ex));
            }
            Log.d("NEMO", debugString, ex);
        }
    }

    public static void verbose(final String verboseString) {
        // Needs level 2 or more, e.g. level 1 logs info and debug but drops verbose.
        if (level >= 2) {
            if (instance.enabled) {
                LogFileWriter.queue.offer(new LogRecord(System.currentTimeMillis(), Thread.currentThread().getId(), android.util.Log.VERBOSE, verboseString, null));
            }
            Log.v("NEMO", verboseString, null);
        }
    }
}
