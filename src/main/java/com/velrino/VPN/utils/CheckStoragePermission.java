/*
 * Checks whether the app's external files directory is usable and records the outcome through
 * L.setExternalStorage, implemented as a Runnable with a single run method. run records false when
 * the medium is not mounted or the directory is missing or unwritable. Otherwise it writes a fixed
 * sentence to a scratch file, judges success by the file's length or content, and deletes the file
 * again, recording false if that delete fails.
 */
package com.velrino.VPN.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.velrino.VPN.Logging.L;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import unnamed.StringHelpers;

public class CheckStoragePermission implements Runnable {
    public final Context context;

    public CheckStoragePermission(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        final String TAG = "CheckStoragePermission";
        Log.v(TAG, "starting check");
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            L.setExternalStorage(context, false);
            return;
        }
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir == null || !externalDir.exists() || !externalDir.canWrite()) {
            L.setExternalStorage(context, false);
            return;
        }
        // The probe file sits directly in the external files directory; an earlier copy is deleted
        // first so the length check below measures only this write.
        File saveFile = new File(StringHelpers.appendTwo(new StringBuilder().append(externalDir.getPath()), File.separator, "myTempFile"));
        //write the bytes in file
        try {
            if (saveFile.exists() && !saveFile.delete()) {
                L.setExternalStorage(context, false);
                return;
            }
            FileWriter fw;
            fw = new FileWriter(saveFile);
            String s = String.format("This is a test, it is my test, although there are many like it this one is mine");
            fw.write(s);
            fw.flush();
            fw.close();
            long len = saveFile.length();
            // File length is in bytes and the sentence is plain ASCII, so a full write gives a
            // length equal to the sentence length and counts as success.
            if (len >= s.length()) {
                L.setExternalStorage(context, true);
            } else if (len == 0) {
                L.setExternalStorage(context, false);
            } else {
                // A short but non-empty file is read back into a buffer sized to the sentence; the
                // check passes only if the text read occurs inside the sentence.
                FileReader fr = new FileReader(saveFile);
                char[] buff = new char[s.length()];
                fr.read(buff);
                fr.close();
                String sw = new String(buff);
                if (s.contains(sw)) {
                    L.setExternalStorage(context, true);
                    return;
                }
                L.setExternalStorage(context, false);
            }
        } catch (IOException e) {
            Log.w(TAG, "failed to write to external storage", e);
            L.setExternalStorage(context, false);
        } finally {
            // Cleanup runs on every path, including after a true result, and a probe file that
            // cannot be removed overrides that result with false.
            if (saveFile.exists() && !saveFile.delete()) {
                L.setExternalStorage(context, false);
            }
        }
    }
}
