/*
 * Copies log files from the CheckPointLog folder of the storage area not in use into the one
 * L.externalStorage selects, so logs written before a storage switch end up together. run does
 * nothing unless both the internal and external folders exist as directories. unify skips the copy
 * when the destination already holds a file at least as new as the source's newest.
 */
package com.velrino.VPN.Logging;

import android.content.Context;
import android.util.Log;

import com.velrino.VPN.utils.FileUtils;

import java.io.File;
import java.io.IOException;

class LogUnifier implements Runnable {
    public final Context context;
    public LogUnifier(Context context)
    {
        this.context = context;
    }


    public static void unify(File destDir, File[] srcFiles, File[] dstFiles) {
        // With an empty or null destination listing every source file is copied; otherwise only
        // when the source file FileUtils.newestFile picks was modified after the one it picks for
        // the destination.
        if (srcFiles != null && srcFiles.length != 0) {
            if (dstFiles != null && dstFiles.length != 0) {
                File srcFile = FileUtils.newestFile(srcFiles);
                // A null from newestFile ends the call with nothing copied.
                if (srcFile == null) {
                    return;
                }
                File dstFile = FileUtils.newestFile(dstFiles);
                if (dstFile != null && !org.apache.commons.io.FileUtils.isFileNewer(srcFile, dstFile)) {
                    return;
                }

            }

            for (File file : srcFiles) {
                try {
                    // A failed copy is logged and the remaining files are still tried.
                    org.apache.commons.io.FileUtils.copyFileToDirectory(file, destDir);
                } catch (IOException e) {
                    Log.e("NEMO", "Logger: copy file failed", e);
                }
            }
        }
    }

    @Override
    public final void run()
    {
        File externalPath = context.getExternalFilesDir(null);
        File externalDir;
        if (externalPath == null) {
            externalDir = null;
        } else {
            externalDir = new File(externalPath.getPath() + File.separator + "CheckPointLog");
        }

        File internalPath = context.getFilesDir();
        File internalDir;
        if (internalPath == null) {
            internalDir = null;
        } else {
            internalDir = new File(internalPath.getPath() + File.separator + "CheckPointLog");
        }

        if ((internalDir != null) && internalDir.exists() && internalDir.isDirectory() && (externalDir != null) && externalDir.exists() && externalDir.isDirectory()) {
            File[] internalFiles = internalDir.listFiles();
            File[] externalFiles = externalDir.listFiles();
            // Source is the other area and destination the selected one.
            if (L.externalStorage) {
                unify(externalDir, internalFiles, externalFiles);
            } else {
                unify(internalDir, externalFiles, internalFiles);
            }
        }

    }
}
