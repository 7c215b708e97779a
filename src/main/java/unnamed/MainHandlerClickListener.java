package unnamed;

import android.content.DialogInterface;
import android.os.Handler;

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
    public final void onClick(DialogInterface _dialog, int _which) {
        // Mode 0 passes null and false to the controller, mode 1 cancels and closes, and any other
        // mode asks for a user disconnect.
        switch (mode) {
            case 0: {
                MainHandler mainHandler = handler;
                mainHandler.appManager.getSyncController().cancelCccReply(null, false);
                break;
            }
            case 1: {
                MainHandler mainHandler = handler;
                Handler uiHandler = MainHandler.uiHandler;
                // The dialog is dismissed before finish() so it is not left showing on a finishing
                // activity; result 0 is RESULT_CANCELED.
                _dialog.dismiss();
                mainHandler.setResult(0);
                mainHandler.finish();
                break;
            }
            default: {
                MainHandler mainHandler = handler;
                Handler uiHandler = MainHandler.uiHandler;
                mainHandler.sendCccRequest(MainHandler.CCC_REQUEST.CCC_REQUEST_USER_DISCONNECT);
                break;
            }
        }
    }
}
