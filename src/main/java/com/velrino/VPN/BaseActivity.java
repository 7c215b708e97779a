/*
 * Runs one asynchronous control connection command at a time through the application's sync
 * controller and turns its reply or error into dialogs, a site trust screen or follow-up work.
 * showProgress registers a CCCListener and shows progress; a reply clears cccListener and the
 * dialog and, for a certificate reply, may open the trust screen, whose OK result
 * updateSiteAndContinue writes into siteDetails. While the screen is stopped the listener waits in
 * applicationManager.cachedObject, and the next onStart adopts it and replays any reply that came
 * meanwhile. WithEnrollRenew uses this to enroll or renew a client certificate.
 */
package com.velrino.VPN;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrino.VPN.AppController.ApplicationManager;
import com.velrino.VPN.Logging.L;
import com.velrino.VPN.Logging.LogFileWriter;
import com.velrino.VPN.utils.CertUtils;
import com.velrino.VPN.utils.PasswordUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import unnamed.DialogButtonClickHandler;
import unnamed.LifecycleRunnable;
import unnamed.LogDialogClickListener;

/**
 * Implements Constants so TRUST_FAILED_REASONS is reachable unqualified, and is itself the
 * OK-button listener of the error dialog.
 */
public abstract class BaseActivity extends AppCompatActivity implements SyncController.OnCCCReplyListener, Constants, DialogInterface.OnClickListener
{
    public static final String[] SITE_FIELD_KEYS = {"host", "port", "fingerprint", "cn", "cacert", "user", "p12file"};

    /**
     * Text of the error dialog (id 0), built in onCccError and saved across recreation so
     * onPrepareDialog can show it.
     */
    public String   errorMessage     = null;
    /**
     * Resource id put before the error text; R.string.noerrormsg means the current command shows
     * no error dialog.
     */
    public int      errorMsgId;
    /**
     * Resource id of the progress text; R.string.noprogress makes showProgress show no progress
     * dialog.
     */
    public int      progressMsgId;
    /**
     * Opaque value, message type and cancel flag of the last accepted command, saved and restored
     * with the instance state.
     */
    public int      commandOpaque;
    public int      commandType;
    public boolean  commandWithCancel;
    /**
     * Certificate details from the last status 20 reply; updateSiteAndContinue copies them into
     * siteDetails after the trust screen returns OK.
     */
    public Bundle        cccArgs     = null;
    /**
     * True only between onPostResume and onPause; managed dialogs are shown only while it is set.
     */
    public boolean  resumed          = false;
    public boolean  stateRestored    = false;
    /**
     * Progress dialog on screen, either managed dialog 9 or one from Utils.showProgressDialog;
     * every reply and error dismisses and clears it.
     */
    public Dialog   progressDialog   = null;
    /**
     * Managed error dialog (id 0), dismissed and cleared on each new error and in onDestroy.
     */
    public AlertDialog errorDialog   = null;

    // site details used as default fields for various screens
    public Map<String, String> siteDetails;

    // a handle to the application manager so we don't need to cast all the time
    public ApplicationManager applicationManager;

    // listener for results of Control Connection Commands
    public static class CCCListener implements SyncController.OnCCCReplyListener
    {
        /**
         * Set by either callback; onStart uses it to replay a reply that came while no screen was
         * attached.
         */
        public boolean replyReceived;
        /**
         * Tells the replay in onStart which callback to call.
         */
        public boolean replyIsError;
        /**
         * Screen that receives callbacks; null while the screen is stopped or after a synchronous
         * cancel, and then the reply is kept in the fields below.
         */
        public BaseActivity activity;

        public int      replyCode;
        public int      replyStatus;
        public boolean  replySuccess;
        public Bundle   replyBundle;

        public String   errorMessage;
        public String   errorDetail;

        @Override
        public final void onCccReply(int code, int status, boolean success, Bundle bundle)
        {
            L.debugWithException("In BaseActivity::onCCCReply()", null);
            replyReceived = true;
            // Forwarded replies are not stored; only a detached listener keeps the values for
            // replay.
            if (activity != null)
                activity.onCccReply(code, status, success, bundle);
            else
            {
                replyCode = code;
                replyStatus = status;
                replySuccess = success;
                replyBundle = bundle;
            }
        }

        @Override
        public final void onCccError(int status, String message, String detail)
        {
            replyReceived = true;
            replyIsError = true;
            if (activity != null)
                activity.onCccError(status, message, detail);
            else
            {
                // For an error the status is kept in replyCode, which the replay in onStart passes
                // back as the status.
                replyCode = status;
                errorMessage = message;
                errorDetail = detail;
            }
        }
    }

    /**
     * Listener of the command in flight; while it is non-null showProgress refuses a new command.
     * Cleared when a reply or error arrives and by a synchronous cancel.
     */
    public CCCListener cccListener;

    @Override
    public void onCccReply(int code, int status, boolean success, Bundle bundle)
    {
        // Cleared first so that work started from this reply, such as the posted
        // LifecycleRunnable, can issue a new command through showProgress.
        cccListener = null;
        L.debugWithException("In BaseActivity::onCCCReply(): got reply", null);

        // reply carrying the gateway's certificate details
        if (status == 20)
        {
            // Kept by reference; updateSiteAndContinue later reads its cn, cacert, fingerprint and
            // reasons, and onSaveInstanceState saves it.
            cccArgs = bundle;

            Intent intent = new Intent(this, SiteTrustScreenActivity.class);
            // The site's stored values go in under curr_ keys beside the gateway's new cn and
            // fingerprint, so the trust screen gets both.
            bundle.putString("curr_reasons", (String)siteDetails.get("reasons"));
            bundle.putBoolean("site_creation", false);
            bundle.putString("host",(String) siteDetails.get("host"));
            bundle.putString("curr_cn", (String)siteDetails.get("cn"));

            // A CN or fingerprint that differs from the stored site adds a trust-failed reason;
            // each check calls equals on the stored value.
            if(!((String)siteDetails.get("cn")).equals(bundle.getString("cn")))
                Utils.addTrustFailedReason(bundle, TRUST_FAILED_REASONS.GW_CN_CHANGED);

            if(!((String)siteDetails.get("fingerprint")).equals(bundle.getString("fingerprint")))
                Utils.addTrustFailedReason(bundle, TRUST_FAILED_REASONS.GW_FINGERPRINT_CHANGED);

            intent.putExtras(bundle);

            // Only these three reason names open the trust screen, under request code 20 handled
            // in onActivityResult; GW_CN_CHANGED and GW_FINGERPRINT_CHANGED contain none of them,
            // so such a change alone takes the else branch, as do null reasons.
            String reasons = bundle.getString("reasons");
            if (reasons != null && (reasons.contains("CA_NOT_IN_OS_CERTS_DB")
                    || reasons.contains("GW_CN_DIFFERENT_FROM_HOST")
                    || reasons.contains("GW_CERT_EXPIRED")))
            {
                L.debugWithException("In BaseActivity::onCCCReply() start site trust screen", null);
                startActivityForResult(intent, 20);
            }
            else
            {
                L.debugWithException("In BaseActivity::onCCCReply() certificate is valid, update site and enroll", null);
                // Otherwise the certificate is accepted as it is and LifecycleRunnable is posted
                // to run after this callback returns.
                Handler handler = new Handler();
                LifecycleRunnable runnable = new LifecycleRunnable(3, this);
                handler.post(runnable);
            }
        }


        // Any reply, whatever its status, ends the progress dialog.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onCccError(int status, String message, String detail)
    {
        cccListener = null;
        L.debugWithException("In BaseActivity::onCCCError(): got error", null);

        // An expired gateway certificate opens the trust screen instead of an error dialog, unless
        // the command was issued with no error message. The reasons go in as EnumSet.toString()
        // text, e.g. "[GW_CERT_EXPIRED]".
        if(message != null && message.contains("SSL error - a certificate has expired") && errorMsgId != R.string.noerrormsg)
        {
            Bundle bundle = new Bundle();
            Intent intent = new Intent(this, SiteTrustScreenActivity.class);
            EnumSet<Constants.TRUST_FAILED_REASONS> reasons = EnumSet.noneOf(Constants.TRUST_FAILED_REASONS.class);
            reasons.add(Constants.TRUST_FAILED_REASONS.GW_CERT_EXPIRED);
            bundle.putString("reasons", reasons.toString());
            bundle.putBoolean("site_creation", false);
            bundle.putString("cn", (String)siteDetails.get("cn"));
            bundle.putString("fingerprint",(String)siteDetails.get("fingerprint"));
            intent.putExtras(bundle);
            // Started without a request code, so its result never reaches onActivityResult.
            startActivity(intent);
            // Marks the error as handled so the error dialog below is skipped.
            errorMsgId = R.string.noerrormsg;
        }

        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Any earlier error dialog is closed before its text is replaced.
        if (errorDialog != null)
        {
            errorDialog.dismiss();
            errorDialog = null;
        }

        // getText throws Resources.NotFoundException for an id with no string, such as the -1
        // default from onCreate, and the error is then dropped. When the screen is not resumed,
        // the text is only kept in errorMessage.
        if (errorMsgId != R.string.noerrormsg)
            try
            {
                errorMessage = getText(errorMsgId) + "\n" + message + ".";
                if (resumed)
                    showDialog(0);
            }
            catch (Resources.NotFoundException e) { }
    }

    /**
     * Only logs when the instance is garbage collected, then defers to the superclass.
     */
    @Override
    public final void finalize() throws Throwable
    {
        L.debugWithException("********** finalize: " + getClass().toString() + " **********", null);
        super.finalize();
    }

    // cancels the current command
    public final void cancelCommand(boolean synchronous)
    {
        // Does nothing when no command is in flight.
        if (cccListener != null)
        {
            // With synchronous false only the cancel request is made; the listener stays attached
            // and cccListener stays set.
            applicationManager.getSyncController().cancelCccReply(cccListener, synchronous);
            if (synchronous)
            {
                // Detached so any later callback is only stored in the listener; onStop, which
                // runs before onDestroy, has already parked this listener in cachedObject, hence
                // the check below.
                cccListener.activity = null;
                // A stopped command is not adopted by the next screen.
                if (applicationManager.cachedObject == cccListener)
                    applicationManager.cachedObject = null;
                cccListener = null;
                L.debugWithException("In BaseActivity::onCCCCancel(): stopped listener", null);
            }
        }
    }

    /**
     * Default only logs an error naming the screen.
     */
    public void onProgressCancel(Dialog dialog, View view, int opaque)
    {
        L.error("Activity " + getClass().toString() + " request a progress dialog with a Cancel button but did not implement onCancel()!", null);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        L.debugWithException("In BaseActivity::onActivityResult(): got request = " + requestCode + " with result = " + resultCode, null);
        switch (requestCode)
        {
            // site trust screen
            case 20:
                // OK from the trust screen writes the accepted certificate into the site; any
                // other result sends message type 23 with no progress dialog and no error dialog.
                if (resultCode == RESULT_OK)
                    updateSiteAndContinue();
                else
                {
                    showProgress(R.string.noprogress, R.string.noerrormsg, 0, 23, true, null, null, false);
                }
                break;
        }
    }

    // restores the saved state and loads the selected site
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        L.debugWithException(getClass().getSimpleName() + "::onCreate " + LogFileWriter.logDir, null);
        applicationManager = (ApplicationManager)this.getApplication();

        // A fresh instance owns no command; a running one is adopted in onStart from cachedObject.
        cccListener = null;
        // Loaded from the currently selected site unless already set.
        if (siteDetails == null)
            siteDetails = applicationManager.getSite(applicationManager.selectedSite);
        if (savedInstanceState != null)
        {
            stateRestored = true;
            // Keys match those written in onSaveInstanceState; when a key is absent, errorMsgId
            // becomes -1 and progressMsgId noprogress.
            errorMessage    = savedInstanceState.getString("errorDialogMessage");
            errorMsgId      = savedInstanceState.getInt("errorMsgId", -1);
            progressMsgId   = savedInstanceState.getInt("progressMsgId", R.string.noprogress);
            commandOpaque   = savedInstanceState.getInt("commandOpaque");
            commandType     = savedInstanceState.getInt("commandType");
            commandWithCancel = savedInstanceState.getBoolean("commandWithCancel");
            cccArgs         = savedInstanceState.getBundle("cccArgs");
        }

    }

    // invoked when we're about to be destroyed.
    // cancels any outstanding connection async control connection command
    public void onDestroy()
    {
        L.debugWithException(getClass().getSimpleName() + "::onDestroy", null);
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (errorDialog != null)
        {
            errorDialog.dismiss();
            errorDialog = null;
        }

        // A configuration change such as a rotation keeps the command running for the new
        // instance, which adopts the listener that onStop parked; a real destroy cancels it
        // synchronously.
        if (!isChangingConfigurations())
            cancelCommand(true);

        super.onDestroy();
    }

    public void onPause()
    {
        resumed = false;
        super.onPause();
    }

    // resume our main activity.
    public final void onPostResume()
    {
        // Set once resuming has finished, the point from which showDialog is called.
        resumed = true;
        super.onPostResume();
    }

    // prepare a dialog to be shown on-screen (0: error dialog, 9: progress dialog)
    public void onPrepareDialog(int id, Dialog dialog)
    {
        // The managed-dialog API calls onCreateDialog once per id, then this method before every
        // display.
        switch (id)
        {
            case 0:
            {
                // dynamically (re)load text to be used for the message prior to invoking the dialog
                AlertDialog errorDialog = (AlertDialog)dialog;
                errorDialog.setMessage(errorMessage);
                // Returns without calling the superclass, unlike case 9.
                return;
            }
            case 9:
            {
                // remember the dialog and set its message and cancel button
                if (progressDialog == null)
                    progressDialog = dialog;

                TextView txtView = ((TextView)dialog.findViewById(R.id.progress_dialog_message));
                // Text is read again each time, since progressMsgId changes with every command.
                txtView.setText(getText(progressMsgId));
                Button cancelButton = ((Button)dialog.findViewById(R.id.progress_dialog_cancel));
                cancelButton.setText(getText(R.string.button_cancel));

                txtView.requestLayout();
                // The handler is rebuilt on each display, bound to this screen and this dialog.
                cancelButton.setOnClickListener(new DialogButtonClickHandler(0, this, dialog));
            }
        }
        super.onPrepareDialog(id, dialog);
    }

    // Save our configuration settings when we are asked to save our state.
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes everything onCreate restores; cccArgs keeps the trust-screen certificate details
        // across recreation so updateSiteAndContinue still has them.
        outState.putString("errorDialogMessage", errorMessage);
        outState.putInt("progressMsgId", progressMsgId);
        outState.putInt("errorMsgId", errorMsgId);
        outState.putInt("commandOpaque", commandOpaque);
        outState.putInt("commandType", commandType);
        outState.putBoolean("commandWithCancel", commandWithCancel);
        outState.putBundle("cccArgs", cccArgs);
        super.onSaveInstanceState(outState);
    }

    // called when we are asked to show a dialog (0: error dialog, 9: progress dialog)
    public Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 0:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Placeholder text; onPrepareDialog sets the real message before each display. Not
                // cancelable, so only OK, handled by onClick, or Send logs closes it.
                builder.setMessage(R.string.noerrormsg)
                       .setCancelable(false)
                       .setNeutralButton(R.string.button_ok, this)
                       .setNegativeButton(R.string.send_logs, new LogDialogClickListener(this, 0));
                errorDialog = builder.create();
                return(errorDialog);
            }
            case 9:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                View progress = factory.inflate(R.layout.custom_progress, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false)
                       .setView(progress);
                // Recorded so replies and errors can dismiss it.
                progressDialog = builder.create();
                // onPrepareDialog looks up the content's views, so the content is made now.
                progressDialog.create();
                return(progressDialog);
            }
        }
        return(super.onCreateDialog(id));
    }

    public void onStart()
    {
        super.onStart();
        // retrieve the listener cached on our application context
        // this is used when we rotate the screen so we can continue "listening"
        // on our new activity object
        ApplicationManager appContext = (ApplicationManager)getApplication();
        Object cache = appContext.cachedObject;
        // Cleared at once so a parked listener is adopted by one screen only.
        appContext.cachedObject = null;
        if (cache != null)
        {
            // Only onStop and cancelCommand write cachedObject here, with a CCCListener or null.
            cccListener = (CCCListener)cache;
            cccListener.activity = this;
            if (cccListener.replyReceived)
            {
                // a reply arrived while no activity was attached - deliver it now
                final CCCListener listener = cccListener;
                // Posted to the main looper so the replay runs after onStart returns; the check
                // inside skips it if onStop detached the listener in between.
                new Handler().post(new Runnable()
                {
                    public final void run()
                    {
                        if (listener.activity != null)
                        {
                            L.debugWithException("Activity " + getClass().toString() + " run CCC reply", null);
                            if (listener.replyIsError)
                                listener.activity.onCccError(listener.replyCode, listener.errorMessage, listener.errorDetail);
                            else
                                listener.activity.onCccReply(listener.replyCode, listener.replyStatus, listener.replySuccess, listener.replyBundle);
                        }
                    }
                });
            }
        }
    }

    public void onStop()
    {
        super.onStop();
        // Detached so a reply while stopped is stored in the listener instead of calling into this
        // screen.
        if (cccListener != null)
            cccListener.activity = null;
        // retain the listener for later restoral
        ApplicationManager appContext = (ApplicationManager)getApplication();
        // Writes null when no command is running, which clears any older entry.
        appContext.cachedObject = cccListener;
    }

    public final boolean showProgress(int progressMsgId, int errorMsgId, int opaque, int msgType, boolean cancellable, String name, Bundle cccArgs, boolean cancelCommand)
    {
        // Message ids are set before the busy check, so even a refused call replaces them.
        this.errorMsgId = errorMsgId;
        this.progressMsgId = progressMsgId;

        if (cccListener != null)
        {
            // We already have an ongoing communication with the engine. We can't handle 2 asynchronous calls
            // We should never get here
            L.warning("Activity " + getClass().toString() + ": there's already a command running", null);
            return(false);
        }

        CCCListener newCCCListener = new CCCListener();
        newCCCListener.replyReceived = false;
        newCCCListener.replyIsError = false;
        newCCCListener.activity = this;

        // opaque, msgType, cancellable, name and cccArgs pass unchanged to the sync controller; on
        // false nothing is recorded and no dialog is shown.
        boolean ok = applicationManager.getSyncController().tryCccRequest
            (newCCCListener, opaque, msgType, cancellable, name, cccArgs);
        if (ok)
        {
            cccListener = newCCCListener;
            commandOpaque = opaque;
            commandType = msgType;
            commandWithCancel = cancelCommand;

            L.debugWithException("Activity " + getClass().toString() + " showProgress", null);
            // A dialog appears only when a progress text was asked for and none is showing.
            // Cancellable request types issued with cancelCommand get managed dialog 9 with a
            // Cancel button, shown only while resumed; all others get a plain dialog from Utils,
            // replacing any hidden one.
            if (this.progressMsgId != R.string.noprogress && (progressDialog == null || !progressDialog.isShowing()))
            {
                if (Service.cancellableRequests.contains(commandType) && commandWithCancel)
                {
                    if (resumed)
                        showDialog(9);
                }
                else
                {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    progressDialog = Utils.showProgressDialog(this, getText(this.progressMsgId));
                }
            }
        }
        return(ok);
    }

    /**
     * OK button of the error dialog; only logs, and the dialog closes by itself.
     */
    public void onClick(DialogInterface dialogInterface, int which)
    {
        L.debugWithException("error dialog has been dismissed", null);
    }


    // result of site trust screen
    public void updateSiteAndContinue()
    {
        // Needs both the site map and the bundle from the status 20 reply; otherwise it only logs.
        if (siteDetails != null && cccArgs != null)
        {
            if (!siteDetails.isEmpty() && siteDetails.get("name") != null)
            {
                L.debugWithException("In BaseActivity::updateSiteAndContinue() updating site: " + ((String)siteDetails.get("name")) +
                                           "\n changing CN from: " + ((String)siteDetails.get("cn")) + " to: " + cccArgs.getString("cn") +
                                           "\n changing FINGERPRINT from: " + ((String)siteDetails.get("fingerprint")) + " to: " + cccArgs.getString("fingerprint"), null);
            }
            else
                L.debugWithException("In BaseActivity::updateSiteAndContinue()", null);

            // The gateway's cn, cacert and fingerprint replace the stored ones; reasons is copied
            // when present and removed otherwise, so the site keeps no older reasons.
            siteDetails.put("cn", cccArgs.getString("cn"));
            siteDetails.put("cacert", cccArgs.getString("cacert"));
            siteDetails.put("fingerprint", cccArgs.getString("fingerprint"));
            String trustFailedReasons = cccArgs.getString("reasons");
            if(trustFailedReasons != null)
                siteDetails.put("reasons", trustFailedReasons);
            else
                siteDetails.remove("reasons");
            applicationManager.saveState();
        }
        else
            L.error("BaseActivity::updateSiteAndContinue: site and/or arguments are null! Bailing out!", null);
    }



    // abstract class for easier management of enroll/renew tasks
    public static abstract class WithEnrollRenew extends BaseActivity
    {
        /**
         * Password of the p12 file, kept from doEnrollOrRenew until the reply so the file can be
         * read; enroll wipes it after reading, renew drops the reference.
         */
        public char[]  certPassword;
        /**
         * Salt of a derived password, null when the caller gave one; stored as hex with the
         * certificate and then zeroed.
         */
        public byte[]  passwordSalt;
        /**
         * File named in the request and read back by the reply handler.
         */
        public String  p12FileName;
        /**
         * Stored with a new certificate as cert_pass_req.
         */
        public boolean certPasswordRequired;

        /**
         * Only replies that arrive while it is set get the enroll or renew handling; cleared after
         * any reply or error.
         */
        public boolean enrollPending = false;

        // handles replies to enroll (7) and renew (8) commands:
        // stores the resulting certificate details and returns them to the caller.
        @Override
        public void onCccReply(int opaque, int status, boolean success, Bundle result)
        {
            // Base handling runs first: it clears cccListener, dismisses the progress dialog and
            // handles a status 20 certificate reply.
            super.onCccReply(opaque, status, success, result);
            L.debugWithException("In BaseActivity::onCCCReply() WithEnrollRenew type=" + status + " status = " + success, null);
            if (enrollPending)
            {
                HashMap certDetails;
                switch (status)
                {
                    // Status 11 on the enroll screen closes its dialog, when still open, and turns
                    // the Enroll button back on.
                    case 11:
                        if (this instanceof EnrollActivity)
                        {
                            EnrollActivity enActivity = (EnrollActivity)this;
                            if (enActivity.dialog != null)
                            {
                                enActivity.dialog.dismiss();
                                enActivity.dialog = null;
                                Button enroll = ((Button)enActivity.findViewById(R.id.enroll_screen_enroll));
                                enroll.setEnabled(true);
                            }
                        }
                        break;

                    case 7:
                    case 8:
                    {
                        // Stays -1 unless an enroll appends a certificate; then it is the last
                        // index, e.g. 2 when three certificates exist after the add.
                        int newCertPos = -1;
                        boolean failed = false;
                        // Empty strings stand for a missing subject or expiration in the reply.
                        String certUser = "";
                        if (result.containsKey("subject"))
                            certUser = Utils.parseCertUser(result.getString("subject"), "/");
                        else
                            L.error("In WithEnrollRenew.onCCCReply(): reply doesn't have SUBJECT", null);

                        String expires  = "";
                        if (result.containsKey("expiration"))
                            expires = Long.toString(result.getLong("expiration"));
                        else
                            L.error("In WithEnrollRenew.onCCCReply(): reply doesn't have EXPIRATION", null);

                        if (status == 7)
                        {
                            // Reads the new file with the password held since the request, then
                            // wipes that password.
                            certDetails = CertUtils.certInfoFromFile(p12FileName, certPassword);
                            PasswordUtils.wipe(certPassword);
                            certPassword = null;
                            if (certDetails != null)
                            {
                                // The record also gets whether a password was required and, for a
                                // derived password, its salt as hex.
                                certDetails.put("cert_pass_req", Boolean.toString(certPasswordRequired));
                                if (passwordSalt != null)
                                {
                                    certDetails.put("cert_pass_salt", Utils.bytesToHex(passwordSalt));
                                    if (passwordSalt != null)
                                        Arrays.fill(passwordSalt, (byte)0);
                                }
                                applicationManager.addCertificate(certDetails);
                                // Index of the certificate just appended to
                                // applicationManager.certificates.
                                newCertPos = applicationManager.certificates.size() - 1;
                                applicationManager.saveState();
                            }
                            else
                            {
                                failed = true;
                                L.error("In WithEnrollRenew.onCCCReply(): failed to load certificate details", null);
                            }
                        }
                        else
                        {
                            // Renew refreshes the stored record for the same file name and leaves
                            // newCertPos at -1.
                            certDetails = CertUtils.certInfoFromFile(p12FileName, certPassword);
                            if (certDetails != null)
                            {
                                applicationManager.updateCertificate(p12FileName, certDetails);
                                applicationManager.saveState();
                            }
                            else
                            {
                                failed = true;
                                L.error("In WithEnrollRenew.onCCCReply(): failed to load certificate details", null);
                            }
                            certPassword = null;
                        }

                        // Failure returns RESULT_CANCELED and skips the result and the toast
                        // below.
                        if (failed)
                        {
                            setResult(RESULT_CANCELED);
                            finish();
                            break;
                        }
                        // The caller gets certuser, certnotafter as text seconds, and certPos.
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("certuser", certUser);
                        resultIntent.putExtra("certnotafter", expires);
                        resultIntent.putExtra("certPos", newCertPos);

                        setResult(RESULT_OK, resultIntent);

                        // The expiration is in seconds and Date expects milliseconds. For example,
                        // 1000 becomes 1000000. Without one there is no date to show.
                        if (!expires.isEmpty())
                        {
                            String msgText = String.format(getString(R.string.new_cert),certUser,new Date(Long.decode(expires) * 1000) );
                            L.debugWithException(msgText, null);
                            Toast.makeText(this, msgText,Toast.LENGTH_LONG).show();
                        }

                        finish();
                        break;
                    }
                }
            }
            // Cleared for every status, including status 20 and statuses not handled above.
            enrollPending = false;
        }

        @Override
        public void onCccError(int status, String message, String detail)
        {
            L.debugWithException("In BaseActivity::onCCCError(): " + message, null);
            super.onCccError(status, message, detail);
            // Cleared after the base class has shown or suppressed the error.
            enrollPending = false;
        }

        // start an enroll or renew request based on the user-given parameters
        public final void doEnrollOrRenew(String regKey, String p12FileName, char[] p12Passwd, String host, String port, String fingerprint, String cn, String cacert, boolean certPasswordRequired, boolean cancelCommand, boolean updateSite)
        {
            L.debugWithException("BaseActivity::doEnrollOrRenew() enrollUpdate="+updateSite, null);
            // host, port, fingerprint, cn and cacert must all be non-empty; regKey and p12FileName
            // are not checked here.
            boolean valid = !(Utils.isEmpty(host) || Utils.isEmpty(port) || Utils.isEmpty(fingerprint) || Utils.isEmpty(cn)  || Utils.isEmpty(cacert));
            if (valid)
            {
                this.certPasswordRequired = certPasswordRequired;

                if (p12Passwd == null)
                {
                    // no password given: derive one from the device id and a fresh salt
                    passwordSalt = new byte[12];
                    p12Passwd = PasswordDerivation.derivePassword(Utils.getDeviceId(this), passwordSalt, true);
                }
                else
                    passwordSalt = null;

                // A non-null regKey means enroll and null means renew; e.g. regKey null with
                // updateSite false gives renewing, renewfailed and type 8.
                int progressMsg = regKey != null ? R.string.enrolling : R.string.renewing;
                int errorMsg    = regKey != null ? R.string.enrollfailed : R.string.renewfailed;
                // 7: enroll, 8: renew
                int command     = regKey != null ? 7 : 8;

                Bundle cccArgs = new Bundle();
                // The registration key is sent as a char array.
                if(regKey != null)
                    cccArgs.putCharArray("regkey", PasswordUtils.concatChars(regKey));
                cccArgs.putString("host", host);
                cccArgs.putString("port", port);
                cccArgs.putString("fingerprint", fingerprint);
                cccArgs.putString("cn", cn);
                cccArgs.putString("cacert", cacert);
                cccArgs.putString("p12file", p12FileName);
                cccArgs.putCharArray("p12pass", p12Passwd);

                // Set before the request so its reply gets handled.
                enrollPending = true;
                // With updateSite the message type is 25 and the request is not cancellable; the
                // site name comes from siteDetails.
                showProgress(progressMsg, errorMsg, 0, updateSite ? 25 : command, !updateSite, (String)(siteDetails.get("name")), cccArgs, cancelCommand);
                // A copy is kept for the reply handler; the array placed in cccArgs is the
                // caller's or the derived one.
                certPassword = Arrays.copyOf(p12Passwd, p12Passwd.length);
                this.p12FileName = p12FileName;
            }
            else
                L.error("Missing parameters for doEnrollOrRenew.", null);
        }
    }
}
