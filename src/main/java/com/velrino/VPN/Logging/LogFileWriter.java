/*
 * Writes log lines into two-file rotating logs inside a CheckPointLog folder, one pair for the
 * app's own records and one for logcat output. initialize must set logDir before writeLine runs,
 * and setExternalStorage calls it again to move output. Records reach writeLine through the static
 * queue, drained by a consumer thread that startConsumerThread replaces on each call, while
 * LogcatCollector calls writeLine directly. Each line opens, appends to and closes the current
 * file, and a new or rotated file first gets a device-parameters header.
 */
package com.velrino.VPN.Logging;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.velrino.VPN.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.util.concurrent.LinkedBlockingQueue;

public class LogFileWriter {

    public static String logDir;
    /**
     * Unbounded and shared by every writer, so records outlive a consumer restart; L offers
     * LogRecord objects and the consumer takes them.
     */
    public static final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    /**
     * Guarded by this writer's lock; setEnabled(false) nulls and interrupts it to stop writing.
     */
    public Thread consumerThread = null;

    public enum Source {
        Internal, Logcat
    }

    public LogFileWriter() {
        // Constructing a writer starts its consumer at once.
        this.startConsumerThread();
    }

    private static String appendTwo(StringBuilder builder, String first, String second) {
        // Clears the builder first so writeLine can reuse one builder for both paths.
        builder.setLength(0);
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static String buildDateText() {
        // Any Throwable while formatting gives an empty string.
        try {
            DateFormat instance = DateFormat.getDateInstance();
            return instance.format(BuildConfig.buildDate);
        } catch (Throwable e) {
        }
        return "";
    }

    public static String deviceParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("Device params - ");
        sb.append("OS Version: ");
        sb.append(Build.VERSION.RELEASE);
        sb.append(";  Device: ");
        sb.append(Build.MANUFACTURER);
        sb.append(" ");
        sb.append(Build.BRAND);
        sb.append(" ");
        sb.append(Build.MODEL);
        sb.append(" ,Build Fingerprint: ");
        sb.append(Build.FINGERPRINT);
        sb.append("\n");
        return sb.toString();
    }

    public static String appVersion(Context context) {
        // Empty string when the package info can't be read.
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            return packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
        } catch (Throwable e) {
            return "";
        }
    }

    /**
     * Uses the external files dir only when L.externalStorage is set and storage is "mounted";
     * otherwise it uses the internal files dir. logDir ends with a separator so file names can be
     * appended directly. A false result makes start stop.
     */
    public static boolean initialize(Context context) {
        File storageDir;
        if (!L.externalStorage || !"mounted".equals(Environment.getExternalStorageState())) {
            storageDir = context.getFilesDir();
        } else {
            storageDir = context.getExternalFilesDir((String) null);
        }

        if (storageDir != null && storageDir.exists() && storageDir.canWrite()) {
            // For a storage dir P this gives P, a separator, CheckPointLog and a trailing
            // separator.
            logDir = storageDir.getPath() + File.separator + "CheckPointLog" + File.separator;
            File logDirFile = new File(logDir);
            // An existing folder passes without mkdirs; only a failed creation returns false.
            if (!logDirFile.exists() && !logDirFile.mkdirs()) {
                Log.w("LogFileWriter", "initialize: failed to create log files directory");
                return false;
            }
            return true;
        } else {
            Log.v("LogFileWriter", "initialize: failed to get storage dir");
            return false;
        }
    }


    public static void writeLine(String logLine, Source source) {
        final String filename1, filename2;
        // Internal records go to logfile1/logfile2 and logcat lines to logcatfile1/logcatfile2;
        // the first file of each pair is always the current one.
        if (source == Source.Internal) {
            filename1 = "logfile1.txt";
            filename2 = "logfile2.txt";
        } else {
            filename1 = "logcatfile1.txt";
            filename2 = "logcatfile2.txt";
        }
        boolean writeDateAndVersion = false;
        StringBuilder stringBuilder = new StringBuilder();
        String currentPath = appendTwo(stringBuilder, logDir, filename1);
        File file = new File(currentPath);
        // Rotates past 5,242,880 bytes (5 MiB): e.g. logfile1.txt at 5,300,000 bytes replaces a
        // deleted logfile2.txt, and this line starts a fresh logfile1.txt, so a pair holds about
        // the last 10 MiB.
        if (file.length() > 5242880L) {
            String previousPath = appendTwo(stringBuilder, logDir, filename2);
            File previousFile = new File(previousPath);
            boolean fileDeleted = previousFile.delete();
            if (!fileDeleted) {
                String errorMessage = "failed to delete file " + previousPath;
                // Failures go to logcat only, through the rate-limited path, so a broken file
                // doesn't flood logcat or queue more records for this writer.
                L.logRateLimitedError(errorMessage, null);
            }
            boolean renamed = file.renameTo(previousFile);
            if (!renamed) {
                String errorMessage = "failed to rename " + currentPath + " to " + previousPath;
                L.logRateLimitedError(errorMessage, null);
            }
            // After a successful rename the path is free, so the append below creates a new file.
            file = new File(currentPath);
            writeDateAndVersion = true;
        } else {
            // A missing file also reports length 0, so it gets the header too.
            if (file.length() == 0) {
                writeDateAndVersion = true;  // file is empty, so write params
            }
        }
        FileWriter fileWriter = null;
        try {
            // Append mode keeps earlier lines; the file is closed after each line, so no handle
            // stays open between calls.
            fileWriter = new FileWriter(file, true);
        } catch (Exception exc) {
            String errorMessage = "filed to create FileWriter";
            L.logRateLimitedError(errorMessage, exc);
        }

        if (fileWriter != null) {
            try {
                if (writeDateAndVersion) {
                    fileWriter.append(deviceParams());
                }

                fileWriter.append(logLine);
                // Each entry ends with CRLF.
                fileWriter.append("\r\n");
                fileWriter.flush();
                fileWriter.close();
            } catch (Exception exc) {
                String errorMessage = "failed to write log line";
                L.logRateLimitedError(errorMessage, exc);
                // The file is closed on a failed line too.
                try {
                    fileWriter.close();
                } catch (Exception closeExc) {
                    // already reported above
                }
            }
        }

    }

    /**
     * Create consumer runnable thread, interrupting the previous one first.
     */
    public final synchronized void startConsumerThread() {
        Thread oldConsumerThread = null;
        // The same monitor as the synchronized method; Java locks are reentrant, so taking it
        // again is allowed.
        synchronized (this) {
            if (consumerThread != null) {
                oldConsumerThread = consumerThread;
                consumerThread = null;
            }
        }

        if (oldConsumerThread != null) {
            // The old consumer stops at its next take or loop check; both read the same queue, so
            // records left in it go to the new consumer.
            oldConsumerThread.interrupt();
        }

        Log.v("LogFileWriter", "::startConsumerThread() Starting log consumer thread");
        LogConsumerRunnable consumerRunnable = new LogConsumerRunnable();
        consumerRunnable.queue = queue;
        consumerThread = new Thread(consumerRunnable);
        consumerThread.setName("consumerLogsThread");
        consumerThread.start();
        return;
    }
}
