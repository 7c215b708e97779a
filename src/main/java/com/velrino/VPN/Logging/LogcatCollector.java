/*
 * Runs logcat in a child process and passes every line it prints to LogFileWriter.writeLine for
 * the logcat file pair. The loop ends when the process output closes, as when setEnabled(false)
 * destroys the process, or on a read error; the process is then destroyed and the field cleared.
 */
package com.velrino.VPN.Logging;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatCollector implements Runnable {
    /**
     * Public so L.setEnabled can destroy it from another thread to end the blocking read.
     */
    public Process process;

    @Override
    public final void run() {
        BufferedReader bufferedReader = null;
        LogFileWriter.Source logSource = LogFileWriter.Source.Logcat;
        try {
            // E - error, D - debug, I - information, V - verbose, W - warning
            this.process = Runtime.getRuntime().exec("logcat -v threadtime AndroidRuntime:E dalvikvm:E DhcpStateMachine:E WifiStateMachine:E VpnJni:D Vpn:I *:W *:S");
        } catch (IOException exc) {
            // A start failure is written straight to the logcat file pair with its stack trace,
            // and the thread ends.
            LogFileWriter.writeLine("Can't start logcat" + Log.getStackTraceString(exc), logSource);
            return;
        }

        L.debugWithException("Log collector started", null);

        // A 1024-character read buffer for the process output.
        final int logWriterBufferSize = 1024;
        try {
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()),
                    logWriterBufferSize);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                LogFileWriter.writeLine(line, logSource);
            }
        } catch (IOException e) {
            L.error("Error reading from process logcat", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ignored) {

                }
            }
            if (process != null) {
                process.destroy();
                process = null;
            }
        }
        L.debugWithException("Log collector stopped", null);
    }
}
