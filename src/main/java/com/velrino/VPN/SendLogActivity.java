/*
 * Collects debug log files into a zip and hands it to a share chooser, then closes itself.
 * onCreate builds a time-stamped zip path under the app's external files directory and starts
 * CollectLogTask. onPreExecute shows a progress dialog, doInBackground writes the zip off the main
 * thread, and onPostExecute either shows an error dialog or shares the zip and finishes. The
 * activity and the task share logFile and progressDialog. onPause cancels a running task and
 * onDestroy dismisses the dialog.
 */
package com.velrino.VPN;

import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ShareCompat;
import androidx.core.content.FileProvider;

import com.velrino.VPN.Logging.L;
import com.velrino.VPN.Logging.LogFileWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import unnamed.LogDialogClickListener;
import unnamed.StringHelpers;

/**
 * Create, zip and send debug logs
 */
public class SendLogActivity extends AppCompatActivity {

    public static final int INITIAL_STATE = 0;

    /**
     * Target zip path, set in onCreate before the task starts; doInBackground overwrites it and
     * onPostExecute shares it.
     */
    public File logFile;

    public CollectLogTask collectTask;
    public ProgressDialog progressDialog = null;

    /**
     * Runs one log collection. The Boolean result is true only when the zip was written without an
     * exception, and onPostExecute branches on it.
     */
    public class CollectLogTask extends AsyncTask<String, Void, Boolean> {
        public static final int DEFAULT_VALUE = 0;

        /**
         * Set in the background when external storage is not mounted, so onPostExecute can show
         * the more specific error message.
         */
        public boolean mediaNotMounted;

        @Override
        public final void onPreExecute() {
            mediaNotMounted = false;

            progressDialog = Utils.showProgressDialog(SendLogActivity.this, SendLogActivity.this.getString(R.string.log_collecting));
        }

        @Override
        public final Boolean doInBackground(String... params) {
            // Result flag: stays true unless storage is unmounted or an exception is caught.
            boolean isLoggingEnabled = true;
            ZipOutputStream out = null;
            FileOutputStream fos = null;
            FileInputStream fis = null;
            // The logging state in force, restored by the finally block whatever happens.
            boolean enabled = L.instance.enabled;

            try {
                // Without mounted external storage nothing is written and the task reports failure
                // with mediaNotMounted set.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    String logsDirectory = LogFileWriter.logDir;

                    // delete previous file if exist
                    logFile.delete();

                    logFile.createNewFile();
                    // The zip is removed when the process exits, so shared archives don't pile up
                    // across runs.
                    logFile.deleteOnExit();

                    enabled = L.instance.enabled;
                    // Logging through L stays off while its files are copied; the finally block
                    // restores the saved state even after an exception.
                    L.setEnabled(false);
                    fos = new FileOutputStream(logFile);
                    out = new ZipOutputStream(new BufferedOutputStream(fos));

                    // walk on files in directory
                    File folder = new File(logsDirectory);
                    // If the directory can't be listed, iterating the result throws, and the catch
                    // turns that into a failure result.
                    File[] logFiles = folder.listFiles(new TxtFileFilter());
                    for (File fileToZip : logFiles) {
                        // Empty files get no zip entry.
                        if (fileToZip.length() > 0) {
                            fis = new FileInputStream(fileToZip);
                            out.putNextEntry(new ZipEntry(fileToZip.getName()));

                            // copy data
                            byte[] buf = new byte[4096];
                            int len;
                            // read returns -1 at end of file. A 10000-byte file is copied as
                            // chunks of 4096, 4096 and 1808 bytes.
                            while ((len = fis.read(buf)) >= 0) {
                                out.write(buf, 0, len);
                            }

                            out.flush();
                            out.closeEntry();

                            fis.close();
                            // Cleared so the finally block closes only a stream left open by an
                            // interrupted copy.
                            fis = null;
                        }
                    }
                } else {
                    mediaNotMounted = true;
                    isLoggingEnabled = false;
                }
            } catch (Exception ee) {
                isLoggingEnabled = false;
                Log.d("NEMO", "failed to collect logs because of exception", ee);
            } finally {
                L.setEnabled(enabled);
                if (fos != null) {
                    try {
                        fos.flush();
                    } catch (IOException e) {
                        L.error("Failed to flush file", e);
                    }
                }

                if (null != out) {
                    try {
                        //noinspection ThrowFromFinallyBlock
                        out.close();
                    } catch (IOException ignored) {
                    }
                }

                if (null != fis) {
                    try {
                        //noinspection ThrowFromFinallyBlock
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return isLoggingEnabled;
        }

        @Override
        public final void onPostExecute(Boolean canceled) {
            dismissProgressDialog();

            if (!canceled) {
                String errorMessage = SendLogActivity.this.getString(R.string.log_failed_to_prepare);
                if (mediaNotMounted)
                    errorMessage = SendLogActivity.this.getString(R.string.log_media_not_mounted);
                try {
                    new AlertDialog.Builder(SendLogActivity.this)
                            .setTitle(SendLogActivity.this.getString(R.string.app_name))
                            .setMessage(errorMessage)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(R.string.button_ok, new LogDialogClickListener(SendLogActivity.this, 1))
                            .show();
                } catch (Exception e) {
                    Log.e("Nemo", "failed to show error dialog", e);
                }
            } else {
                // get zip file URI
                Uri zipUri = FileProvider.getUriForFile(getApplicationContext(),
                        getApplicationContext().getPackageName() + ".utils.GenericFileProvider", logFile);

                // and send it
                Intent shareIntent = ShareCompat.IntentBuilder.from(SendLogActivity.this)
                        .setChooserTitle(R.string.log_choose)
                        .setType("application/zip")
                        .setSubject("Debug logs from " + SendLogActivity.this.getString(R.string.app_name))
                        .setText("Debug logs from " + SendLogActivity.this.getString(R.string.app_name))
                        .setStream(zipUri)
                        .createChooserIntent();
                PackageManager pm = SendLogActivity.this.getPackageManager();
                List<ResolveInfo> resInfoList = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
                // Each activity that resolves the chooser intent gets read access to the zip URI,
                // so the receiving app can open the file.
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    SendLogActivity.this.grantUriPermission(packageName, zipUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                try {
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Toast.makeText(SendLogActivity.this, "Failed to send logs: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

                // The activity finishes even if startActivity threw and only the toast was shown.
                SendLogActivity.this.finish();
            }
        }
    }

    /**
     * Returns the installed versionName, or "?" if the package lookup throws; a package without a
     * versionName yields null.
     */
    public static String getAppVersion(ContextWrapper context) {
        String appVersion = "?";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (Exception ignored) {
        }

        return appVersion;
    }

    /**
     * Safe to call repeatedly: it does nothing once the dialog is gone or was never shown, and it
     * clears the field after dismissing.
     */
    public final void dismissProgressDialog() {
        // dismiss the indeterminate "logging" dialog
        if ((null != progressDialog) && (progressDialog.isShowing())) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appVer = getAppVersion(this);
        Log.d("NEMO", "Version: " + appVer);

        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH-mm", Locale.ENGLISH);
        String sdDate = sdf.format(new Date(System.currentTimeMillis()));
        // Spaces become underscores, so the file name holds day, month abbreviation, year and
        // hour-minute with no spaces.
        sdDate = sdDate.replace(' ', '_');

        File logDir = getExternalFilesDir(null);
        // Without an external files directory no task is started and the activity stays open with
        // logFile null.
        if (null == logDir) {
            Log.e("NEMO", "failed to get files directory");
            return;
        }

        logFile = new File(logDir.toString(),
                StringHelpers.concat("logfile_", sdDate, ".zip"));

        // collect data and zip it asynchronously
        // on post execute it shares the file with the user and finishes the activity
        collectTask = new CollectLogTask();
        collectTask.execute();
    }

    @Override
    public final void onDestroy() {
        L.debugWithException(this.getClass().getSimpleName() + ":onDestroy", null);
        dismissProgressDialog();
        super.onDestroy();
    }

    // Cancel a running log collection and dismiss the progress dialog
    @Override
    public final void onPause() {
        // Cancelling with interruption means onPostExecute is not called, so neither the share
        // sheet nor the error dialog appears and the activity does not finish.
        if (null != collectTask && collectTask.getStatus() == AsyncTask.Status.RUNNING) {
            try {
                collectTask.cancel(true);
                collectTask = null;
            } catch (Exception ignored) {
            }
        }

        dismissProgressDialog();

        super.onPause();
    }
}
