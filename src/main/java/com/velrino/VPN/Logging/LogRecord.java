package com.velrino.VPN.Logging;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One queued log line: when and on which thread it was logged, its logcat priority, the text and
 * an optional throwable. format() gives the line that LogFileWriter writes.
 */
public class LogRecord {
    private static final String LEVELS = "??VDIWEA";

    public final long timeMillis;
    public final long threadId;
    public final int priority;
    public final String message;
    public final Throwable throwable;

    public LogRecord(long timeMillis, long threadId, int priority, String message, Throwable throwable) {
        this.timeMillis = timeMillis;
        this.threadId = threadId;
        this.priority = priority;
        this.message = message;
        this.throwable = throwable;
    }

    public String format() {
        StringBuilder sb = new StringBuilder();
        sb.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(timeMillis)));
        sb.append(" [").append(threadId).append("] ");
        sb.append(priority >= 0 && priority < LEVELS.length() ? LEVELS.charAt(priority) : '?');
        sb.append(": ").append(message);
        if (throwable != null) {
            sb.append("\r\n").append(Log.getStackTraceString(throwable));
        }
        return sb.toString();
    }
}
