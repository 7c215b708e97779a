/*
 * Dialog button handler for MainHandler that picks its action by mode. Mode 0 cancels the pending
 * CCC reply through the sync controller, mode 1 dismisses the dialog and finishes with
 * RESULT_CANCELED, and any other value sends a user-disconnect CCC request.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.velrino.VPN.MainHandler;

public final class MainHandlerClickListener implements DialogInterface.OnClickListener {
    public final MainHandler handler;
    public final int mode;

    public MainHandlerClickListener(MainHandler handler, int mode) {
        super();
        this.mode = mode;
        this.handler = handler;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                // Passes null and false to the cancel call. The which argument is ignored in every
                // mode.
                handler.appManager.getSyncController().cancelCccReply(null, false);
                break;
            }
            case 1: {
                // The dialog is dismissed before finish() so it is not left showing on a finishing
                // activity.
                dialog.dismiss();
                // The result is set before finish() so the caller receives RESULT_CANCELED.
                handler.setResult(Activity.RESULT_CANCELED);
                handler.finish();
                break;
            }
            default: {
                handler.sendCccRequest(MainHandler.CCC_REQUEST.CCC_REQUEST_USER_DISCONNECT);
                break;
            }
        }
    }
}
