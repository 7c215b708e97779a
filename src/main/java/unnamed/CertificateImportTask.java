/*
 * Runs one step of certificate handling for the certificate list screen, chosen by mode: an
 * import, a message dialog, or a refresh of the list. The import (mode 5) reads the chosen file
 * and password from the activity. It first tries the input as a content URI and, if that does not
 * succeed, falls back to reading it as a file path. It rejects duplicates and copies the accepted
 * certificate to a new key file before registering it. Each outcome sets the activity's
 * messageDialogText and then posts a new task in mode 0 to 3 through runOnUiThread to show the
 * message dialog.
 */
package unnamed;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.velrino.VPN.Certificate;
import com.velrino.VPN.CertificateListActivity;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.R;
import com.velrino.VPN.Utils;
import com.velrino.VPN.utils.CertUtils;
import com.velrino.VPN.utils.PasswordUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public final class CertificateImportTask implements Runnable {
    /**
     * Picks the branch in run: 0 to 3 show dialog 101, 4 closes the import dialog and refreshes
     * the list, 5 imports, and any other value only refreshes the list.
     */
    public final int mode;
    /**
     * Shared state lives on this activity and is read and written here: selectedImportFile,
     * password, messageDialogText, certificates and the adapter.
     */
    public final CertificateListActivity activity;

    public CertificateImportTask(CertificateListActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                // Rebinds the adapter to the activity's current list before notifying, so rows
                // reflect any certificates added since the last refresh.
                this.activity.certificateAdapter.certificates = this.activity.certificates;
                this.activity.certificateAdapter.notifyDataSetChanged();
                return;
            }
            case 5: {
                // Both the file and the password are required; returning here leaves them as they
                // are.
                if (this.activity.selectedImportFile == null || this.activity.password == null) {
                    L.error("CertificateListActivity: doImport() called but mFileToImport is null", null);
                    return;
                }
                StringHelpers.logError(new StringBuilder("CertificateListActivity: about to import certificate from "), this.activity.selectedImportFile, null);
                // A content URI is read through the content resolver; if that fails, it is retried as a plain file path below.
                contentImport : {
                    // A path starting with '/' skips the content resolver and goes straight to
                    // certInfoFromFile below.
                    if (this.activity.selectedImportFile.charAt(0) == '/') break contentImport;
                    Uri uri = Uri.parse(this.activity.selectedImportFile);
                    // A string that parses to Uri.EMPTY is also handled only as a file path.
                    if (uri.compareTo(Uri.EMPTY) == 0) break contentImport;
                    // Copies the array reference only, so this is the same array wiped below and
                    // must be used before that wipe.
                    char[] password = this.activity.password;
                    try {
                        ParcelFileDescriptor parcelFileDescriptor = this.activity.getContentResolver().openFileDescriptor(uri, "r");
                        // A null descriptor means the resolver could not open the URI, so the
                        // file-path attempt follows.
                        if (parcelFileDescriptor == null) {
                            L.warning(new StringBuilder().append("CertificateListActivity: failed to open ").append(this.activity.selectedImportFile).toString(), null);
                            break contentImport;
                        }
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        FileInputStream fileInputStream = new FileInputStream(fileDescriptor);
                        // Reads in 1024-byte chunks. For example, reads of 1024 then 300 bytes
                        // give a 1024-byte array, then a 1324-byte one.
                        byte[] buffer = new byte[1024];
                        byte[] data = null;
                        while (true) {
                            int n;
                            try {
                                if ((n = fileInputStream.read(buffer)) == -1) break;
                                // The array grows by exactly n each read. The old bytes go at the
                                // front and the new chunk goes at offset grown.length - n, for
                                // example 1324 - 300 = 1024.
                                byte[] grown = new byte[n + (data != null ? data.length : 0)];
                                if (data != null) {
                                    System.arraycopy(data, 0, grown, 0, data.length);
                                }
                                System.arraycopy(buffer, 0, grown, grown.length - n, n);
                                data = grown;
                                continue;
                            }
                            catch (IOException iOException) {
                                // A read that fails ends the read; the data so far is checked
                                // below.
                                iOException.printStackTrace();
                                break;
                            }
                        }
                        // The bytes are read, so the descriptor is released.
                        fileInputStream.close();
                        parcelFileDescriptor.close();
                        HashMap<String, String> certificateInfo;
                        // Nothing read, whether from an empty stream or a first read that failed,
                        // sends the input to the file-path attempt.
                        if (data == null || data.length == 0) {
                            L.error("CertificateListActivity: failed to read from uri", null);
                            break contentImport;
                        }
                        try {
                            // Any exception from building the certificate or its info map yields
                            // null info rather than leaving the method.
                            Certificate certificate = new Certificate(data, password);
                            certificateInfo = CertUtils.certInfo(certificate);
                            CertUtils.putValidityDates(certificateInfo, certificate);
                        }
                        catch (Exception exception) {
                            L.error("", exception);
                            certificateInfo = null;
                        }
                        // A certificate the manager already has is refused. A parse failure leaves
                        // this block, and the same input is then tried by the file-path code below.
                        if (certificateInfo != null && this.activity.applicationManager.hasCertificate(certificateInfo)) {
                            this.activity.messageDialogText = this.activity.getString(R.string.import_duplicate);
                            this.activity.runOnUiThread(new CertificateImportTask(this.activity, 2));
                            PasswordUtils.wipe(this.activity.password);
                            this.activity.password = null;
                            return;
                        }
                        if (certificateInfo == null) {
                            break contentImport;
                        }
                        // A fresh random UUID names the key file, so each import gets its own
                        // file.
                        String keyFilePath = Utils.getKeyFilePath(this.activity, UUID.randomUUID().toString());
                        File file = new File(keyFilePath);
                        // The bytes already read are written out, so the URI is not opened a
                        // second time.
                        FileUtils.writeByteArrayToFile(file, data);
                        this.activity.storeRenewedCertificate(keyFilePath, certificateInfo);
                        // Wiped and cleared after a successful store, so the password does not
                        // outlive the import.
                        PasswordUtils.wipe(this.activity.password);
                        this.activity.password = null;
                        return;
                    }
                    catch (IOException iOException) {
                        L.error(new StringBuilder().append("CertificateListActivity: failed to copy file ").append(this.activity.selectedImportFile).toString(), iOException);
                    }
                }
                // The file-path route wipes the password right after parsing, whatever the result.
                HashMap<String, String> certificateInfo = CertUtils.certInfoFromFile(this.activity.selectedImportFile, this.activity.password);
                PasswordUtils.wipe(this.activity.password);
                this.activity.password = null;
                // A parse failure shows the import_failed text with the file name, in mode 3.
                if (certificateInfo == null) {
                    CertificateListActivity certificateListActivity = this.activity;
                    certificateListActivity.messageDialogText = String.format(certificateListActivity.getString(R.string.import_failed), this.activity.selectedImportFile);
                    this.activity.runOnUiThread(new CertificateImportTask(this.activity, 3));
                    L.error(new StringBuilder().append("CertificateListActivity: failed to get certificate details from file ").append(this.activity.selectedImportFile).toString(), null);
                } else if (!this.activity.applicationManager.hasCertificate(certificateInfo)) {
                    String keyFilePath = Utils.getKeyFilePath(this.activity, UUID.randomUUID().toString());
                    File source = new File(this.activity.selectedImportFile);
                    File target = new File(keyFilePath);
                    File parentFile = target.getParentFile();
                    // The parent folder is created only when it is missing. If mkdirs fails,
                    // nothing is copied and the save-failed text is shown.
                    if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                        String parentPath = parentFile.getAbsolutePath();
                        L.error(new StringBuilder().append("CertificateListActivity: failed to create path: ").append(parentPath).toString(), null);
                        CertificateListActivity certificateListActivity = this.activity;
                        certificateListActivity.messageDialogText = String.format(certificateListActivity.getString(R.string.import_save_failed), this.activity.selectedImportFile);
                        // Modes 0 to 3 all show dialog 101 with messageDialogText as its text, so the
                        // message must be set before posting.
                        this.activity.runOnUiThread(new CertificateImportTask(this.activity, 0));
                    } else {
                        try {
                            // The certificate is registered only after the copy succeeds, so a
                            // failed copy registers nothing.
                            FileUtils.copyFile(source, target);
                            this.activity.storeRenewedCertificate(keyFilePath, certificateInfo);
                        }
                        catch (IOException iOException) {
                            // A copy failure reports import_failed with the file name through mode
                            // 1.
                            CertificateListActivity certificateListActivity = this.activity;
                            certificateListActivity.messageDialogText = String.format(certificateListActivity.getString(R.string.import_failed), this.activity.selectedImportFile);
                            this.activity.runOnUiThread(new CertificateImportTask(this.activity, 1));
                            L.error(new StringBuilder().append("CertificateListActivity: failed to copy file ").append(this.activity.selectedImportFile).toString(), iOException);
                        }
                    }
                } else {
                    // A certificate the manager already has is not copied, and the duplicate text
                    // is shown through mode 2.
                    L.debugWithException("CertificateListActivity: certificate with these details exists", null);
                    this.activity.messageDialogText = this.activity.getString(R.string.import_duplicate);
                    this.activity.runOnUiThread(new CertificateImportTask(this.activity, 2));
                }
                // Reached after each file-path outcome, so the selection is cleared on success,
                // failure or duplicate alike.
                this.activity.selectedImportFile = null;
                return;
            }
            case 4: {
                // mImportDialog may be null. removeDialog(100) drops the managed dialog, so a
                // later showDialog(100) creates it anew.
                if (this.activity.mImportDialog != null) {
                    this.activity.mImportDialog.dismiss();
                    this.activity.removeDialog(100);
                }
                this.activity.certificateAdapter.certificates = this.activity.certificates;
                this.activity.certificateAdapter.notifyDataSetChanged();
                return;
            }
            // Modes 0 to 3 share dialog 101. Only messageDialogText, set by the caller, differs.
            case 3: {
                this.activity.showDialog(101);
                return;
            }
            case 2: {
                this.activity.showDialog(101);
                return;
            }
            case 1: {
                this.activity.showDialog(101);
                return;
            }
            case 0: {
                this.activity.showDialog(101);
                return;
            }
        }
    }
}
